package com.lanbelor.cs.thread;

import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.store.CSStoreImpl;
import com.lanbelor.generalpurpose.utils.filesystem.FileSystemUtil;
import com.lanbelor.generalpurpose.utils.thread.pool.SThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class COBReloadThread {

  private ScheduledExecutorService scheduledExecutorService = null;

  private final static Logger l = Logger.getLogger(COBReloadThread.class.getName());

  /**
   * Static, so the scan window is shared by every caller and begins a second before class load
   * time, as scan() keeps it.
   */
  private static long lastChecked = new Date().getTime() - 1000;

  private final static COBReloadThread reloadThread = new COBReloadThread();

  private static int scanTimeSec = 5;

  private COBReloadThread() {
  }

  public static COBReloadThread instance() {
    return reloadThread;
  }

  public static int getScanTimeSec() {
    return scanTimeSec;
  }

  public static void setScanTimeSec(final int scanTimeSeconds) {
    scanTimeSec = scanTimeSeconds;
  }

  public void stop() {
    l.debug("stop :" + this.hashCode() + ", shutdown scheduledExecutorService");
    if (scheduledExecutorService != null) {
      scheduledExecutorService.shutdown();
    }
    // After shutdown the field is cleared so a later start() builds a fresh executor.
    scheduledExecutorService = null;
  }

  public void start() {


    // Calling start() while a live service exists does nothing, so repeated calls create only one
    // thread.
    if (scheduledExecutorService == null || scheduledExecutorService.isShutdown()) {

      // A non-positive interval disables polling entirely; start() then leaves the service null.
      if (scanTimeSec <= 0) {
        return;
      }

      final ScheduledExecutorService service = Executors.newScheduledThreadPool(1, new SThreadFactory("COBReloadThread"));
      scheduledExecutorService = service;

      l.debug("start :" + this.hashCode() + ", scanTimeSec :" + scanTimeSec + ", lastChecked :" + lastChecked);

      // With a fixed delay, a slow scan postpones the next one rather than overlapping it.
      scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
        public void run() {
          l.trace("run :" + this.hashCode() + ", scanTimeSec :" + scanTimeSec + ", lastChecked :" + lastChecked);
          final HashMap<String, String> map = scan(false);
          if (map.size() > 0) {
            // The reload runs as a separate task on the same single thread, so it queues behind
            // the current scan instead of running inside it. Once stop() has shut the service down,
            // it runs here, since lastChecked has already passed the triggers found.
            try {
              service.execute(new Runnable() {
                public void run() {
                  reload(map);
                }
              });
            } catch (RejectedExecutionException e) {
              reload(map);
            }
          }
        }
      }, scanTimeSec, scanTimeSec, TimeUnit.SECONDS);

    }
  }

  /**
   * Reloads the code-system named after the parent directory of the given trigger file,
   * provided that code-system is loaded.
   *
   * @param f the reload trigger file
   * @return the exception raised while reloading, or null on success
   */
  public synchronized CodeSystemException reloadFile(final File f) {
    try {
      // The code-system name is the trigger file's parent directory name, e.g. "dir/abc/x.reload"
      // reloads "abc".
      if (CSStoreImpl.instance().loaded(f.getParentFile().getName())) {
        final long stop = System.currentTimeMillis();
        l.info("COBReloadThread, handle reloadTrigger for specific CS :" + f.getAbsolutePath());
        CSStoreImpl.instance().reloadCS(f.getParentFile().getName());
        l.info("COBReloadThread, handled reloadTrigger for specific CS :" + f.getAbsolutePath() + ", done in :" + (System.currentTimeMillis() - stop));
      } else {
        l.debug("COBReloadThread, DO not reload NOT loaded CS in classPath reloadTrigger for specific CS :" + f.getAbsolutePath());
      }
      return null;
    } catch (CodeSystemException e) {
      e.printStackTrace();
      l.error("COBReloadThread - ERROR for file :" + f.getParentFile().getAbsolutePath());
      l.error(e.getClass().getName() + ":" + e.getMessage());
      return e;
    }
  }

  /**
   * return a list of files which needs to be reloaded
   */
  public synchronized HashMap<String, String> scan(final boolean ignoreLastCheckTime) {
    final ArrayList<File> reloadTriggers = new ArrayList<File>();
    HashMap<String, String> reloadedFiles = new HashMap<String, String>();

    if (CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR() == null) {
      return reloadedFiles;
    }

    final File dir = new File(CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR());

    // the mark is taken before the listing, so a trigger touched during the scan is seen next time
    final long scanStart = new Date().getTime();
    FileSystemUtil.listFiles(dir, ".reload", reloadTriggers, true);
    // compare every trigger against the time of the previous scan
    final long previousCheck = lastChecked;
    for (final File f : reloadTriggers) {
      // A trigger counts only if modified after the previous scan; a scan with ignoreLastCheckTime
      // true returns every trigger found.
      if (!ignoreLastCheckTime && previousCheck >= f.lastModified()) {
        continue;
      }

      // lastChecked moves only when at least one trigger qualifies, so an empty scan leaves the
      // window open from the last hit. It stays a second before the scan, as a file system may
      // store a touch as the start of its second.
      lastChecked = scanStart - 1000;

      reloadedFiles.put(f.getAbsolutePath(), null);
    }

    return reloadedFiles;
  }

  public synchronized void reload(HashMap<String, String> map) {

    if (CSReaderJDOM.getSPIRIT_CODESYSTEM_DIR() == null) {
      return;
    }

    // reload all files which have been maked to be reloaded
    final Iterator<String> itFilesToReload = map.keySet().iterator();
    // Each map key is a trigger path from scan(); its value is unused.
    while (itFilesToReload.hasNext()) {
      reloadFile(new File(itFilesToReload.next()));
    }

    // new reload all files which are within the code-system's internal files to be watched; the
    // walk runs over a copy taken under the map's lock, since reloadCS and other threads remove
    // and replace entries of the live map
    final HashMap<String, SpiritCodeSystem> mapCS = CSStoreImpl.instance().getMapCS();
    final HashMap<String, SpiritCodeSystem> mapCopy;
    synchronized (mapCS) {
      mapCopy = new HashMap<String, SpiritCodeSystem>(mapCS);
    }
    final Iterator<Map.Entry<String, SpiritCodeSystem>> it = mapCopy.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<String, SpiritCodeSystem> entry = it.next();
      final SpiritCodeSystem cs = entry.getValue();
      // An entry that an earlier reload of this walk removed or replaced is not reloaded again.
      synchronized (mapCS) {
        if (mapCS.get(entry.getKey()) != cs) {
          continue;
        }
      }

      // A code-system is also reloaded when any file it watches appears in the map, tried once per
      // walk even if that reload fails, so one change can reload several code-systems.
      for (final String file : cs.filesWatched()) {
        if (map.containsKey(file)) {
          try {

            final long stop = System.currentTimeMillis();
            l.info("COBReloadThread, handle reloadTrigger for watching CS :" + cs.getName());
            CSStoreImpl.instance().reloadCS(cs.getName());
            l.info("COBReloadThread, handled reloadTrigger for watching CS :" + cs.getName() + ", done in :" + (System.currentTimeMillis() - stop));

          } catch (CodeSystemException e) {
            e.printStackTrace();
            l.error("COBReloadThread - ERROR for watching CS :" + cs.getName() + " - " + e.getClass().getName() + ":" + e.getMessage());
          }
          break;
        } else {
          l.debug("COBReloadThread, handle reloadTrigger for watchfile '" + file + "' - is not referenced by CS " + cs.getName());
        }
      }
    }
  }

  public long getLastChecked() {
    return lastChecked;
  }

}
