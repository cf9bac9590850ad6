/*
 * Caches loaded code systems in one process-wide map, keyed by name. Language variants are stored
 * under name + "_" + language keys. getCS loads a missing system through the reader, using a
 * locked double check. For a language other than the system's default, it builds a translated
 * clone with setLanguageDisplays and LangUtil and caches that too. reloadCS unloads the cached
 * system, drops its language variants, reloads it and swaps the map entry, telling listeners
 * before and after. The static initializer starts the reload thread. A failure there is kept in
 * initError and makes getCS and loadCS throw.
 */
package com.lanbelor.cs.store;

import com.lanbelor.codesystem.COBOnDemandCleanThread;
import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COB;
import com.lanbelor.codesystem.model.COBAttribute;
import com.lanbelor.codesystem.model.CS;
import com.lanbelor.codesystem.model.Language;
import com.lanbelor.codesystem.reader.CSReader;
import com.lanbelor.cs.reader.CSReaderJDOM;
import com.lanbelor.cs.reader.LangUtil;
import com.lanbelor.cs.thread.COBReloadThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class CSStoreImpl
{

    /**
     * Shared by all threads; every access in this class locks on this map object, and getMapCS
     * hands out the same object.
     */
    private HashMap<String, SpiritCodeSystem> _mapCS = new HashMap<String, SpiritCodeSystem>();
    private CSReader reader = new CSReaderJDOM();
    /**
     * Created during class initialization, before the static block below runs.
     */
    private static CSStoreImpl _instance = new CSStoreImpl();
    private static Throwable initError = null;
    private final static Logger logger = Logger.getLogger(CSStoreImpl.class.getName());

    /**
     * Runs once when the class loads; a failure is not rethrown but stored, so the class still
     * loads and later loads report it.
     */
    static
    {
        try
        {
            CSStoreImpl.instance();
            startReloadThread();
            initError = null;
        }
        catch (Throwable e)
        {
            initError = e;
            initError.printStackTrace();
        }
    }

    public static void stopReloadThread()
    {
        COBReloadThread.instance().stop();
    }

    public static void startReloadThread()
    {
        COBReloadThread.instance().start();
    }

    /**
     * Only checks the cache; exists asks the reader whether the system can be loaded at all.
     */
    public boolean loaded(String key)
    {
        return cached(key) != null;
    }

    private SpiritCodeSystem cached(String key)
    {
        synchronized (_mapCS)
        {
            return _mapCS.get(key);
        }
    }

    public boolean exists(String key)
    {
        return reader.csExists(key);
    }

    /**
     * Keys are tested with String.matches, which must match the whole key; "ORDERS.*" matches both
     * "ORDERS" and its variant "ORDERS_DE".
     */
    public ArrayList<SpiritCodeSystem> getMatchingCS(String regEx, String lang) throws CodeSystemException
    {

        if (regEx == null)
        {
            throw new IllegalArgumentException(
                    "Given Regex to get matching CodeSystems is NULL!");
        }

        ArrayList<SpiritCodeSystem> list = new ArrayList<SpiritCodeSystem>();

        synchronized (_mapCS)
        {
            Iterator<String> cs = _mapCS.keySet().iterator();

            while (cs.hasNext())
            {
                String key = cs.next();
                if (key.matches(regEx))
                {
                    list.add(_mapCS.get(key));
                }
            }
        }

        return list;
    }

    public SpiritCodeSystem getCS(String key, String lang) throws CodeSystemException
    {
        if (initError != null)
            throw new CodeSystemException("CCStoreImpl having initError :" + initError.getMessage(),
                    initError);

        // stop is the start time, used only for the elapsed milliseconds in the log messages.
        long stop = System.currentTimeMillis();
        if (lang != null)
        {
            // Upper-casing makes "de" and "DE" share one cache key.
            lang = lang.toUpperCase();
        }
        // Other threads put into the map meanwhile, so every read takes its lock; a miss falls
        // through to the locked double check below.
        SpiritCodeSystem csLang = cached(key + "_" + lang);
        // With a null lang the lookup key is key + "_null", so this fast path only hits cached
        // language variants.
        if (csLang != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("return LANG specific CS :" + key + "_" + lang + ", from cache in :"
                        + (System.currentTimeMillis() - stop) + ".ms");
            }
            return csLang;
        }

        // The second read inside the lock ensures only one thread loads a missing key; if the
        // reader throws, nothing is put into the map.
        SpiritCodeSystem cs = cached(key);
        if (cs == null)
        {
            synchronized (_mapCS)
            {
                cs = _mapCS.get(key);
                if (cs == null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("CS '" + key + "' is null - loadCS now");
                    }

                    cs = reader.loadCS(key);
                    _mapCS.put(key, cs);
                }
            }
        }

        if (lang == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("NO language provided for access - return default CS '"
                        + key + "' in :" + (System.currentTimeMillis() - stop) + ".ms");
            }
            return cs;
        }
        else
        {
            // A request for the default language returns the untranslated instance, and no
            // language entry is created.
            if (lang.equals(cs.getLanguage()))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Default language '" + cs.getLanguage() + "' matches lang for access - return default CS '"
                            + key + "' in :" + (System.currentTimeMillis() - stop) + ".ms");
                }
                return cs;
            }

            // clone is true so the cached default instance is not overwritten by the translation.
            return setLanguageDisplays(cs, lang, key, stop, true);
        }
    }

    /**
     * Loads from the directory on every call without caching the default system; the absolute path
     * serves as the key for any language variant. Unlike getCS, lang is not upper-cased here.
     */
    public SpiritCodeSystem loadCS(File dir, String lang, boolean add2ReloadMonitor) throws CodeSystemException
    {
        if (initError != null)
            throw new CodeSystemException("CCStoreImpl having initError :" + initError.getMessage(),
                    initError);

        long stop = System.currentTimeMillis();

        SpiritCodeSystem cs = reader.loadCS(dir.getAbsolutePath(), add2ReloadMonitor);

        if (lang == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("NO language provided for access - return default CS '"
                        + dir.getAbsolutePath() + "' in :" + (System.currentTimeMillis() - stop) + ".ms");
            }
            return cs;
        }
        else
        {
            if (lang.equals(cs.getLanguage()))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Default language '" + cs.getLanguage() + "' matches lang for access - return default CS '"
                            + dir.getAbsolutePath() + "' in :" + (System.currentTimeMillis() - stop) + ".ms");
                }
                return cs;
            }

            return setLanguageDisplays(cs, lang, dir.getAbsolutePath(), stop, true);
        }
    }

    /**
     * Builds (or returns the cached) language specific CS, optionally as a clone of the given one.<br>
     * 
     * NOTE: method is synchronized over _mapCS !!!
     */
    private SpiritCodeSystem setLanguageDisplays(SpiritCodeSystem cs, String lang,
            String key, long stop, boolean clone) throws CodeSystemException
    {

        // The whole build holds the map lock, so concurrent callers for the same language wait and
        // then find the finished entry in the cache check below.
        synchronized (_mapCS)
        {
            // A null parent list makes the lookup use the system's own langRef or the static LANG_
            // list.
            Language langList = LangUtil.getLangList(cs, null, lang);

            SpiritCodeSystem csLang = _mapCS.get(key + "_" + lang);
            if (csLang != null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("CS for lang '" + key + "_" + lang + "' not NULL - return from cache in :"
                            + (System.currentTimeMillis() - stop) + ".ms");
                }
                return csLang;
            }

            // Without a list, the default instance itself is cached under the language key, so
            // later calls return it straight from the cache.
            if (langList == null)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("NO language list found for '" + key + "_" + lang + "' use default :"
                            + cs.getLanguage());
                }
                csLang = cs;
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("found language list '" + key + "_" + lang + "' init now");
                }

                if (clone)
                    csLang = (SpiritCodeSystem) ((COB) cs).cloneMe();
                else
                    csLang = cs;

                // The variant records its language, its original key as orgKey, and its own key;
                // for "ORDERS" and "DE" the key becomes "ORDERS_DE". reloadCS uses orgKey to find
                // variants.
                csLang.getAttributes().put(COBAttribute.lang.name(), lang);
                csLang.getAttributes().put("orgKey", key);
                csLang.getAttributes().put(COBAttribute.key.name(), key + "_" + lang);

                if (csLang.getAttrVal(COBAttribute.unloadAfter.name()) != null)
                {
                    // ATTENTION: add to monitor - even if same as NON Lang :)
                    COBOnDemandCleanThread.instance().addLangCOB2Monitor(csLang);
                }

                // A fresh map per build, so each translation pass starts with no objects marked as
                // done.
                HashMap<String, String> hashCheckLang = new HashMap<String, String>();
                LangUtil.switchLangInChilds(csLang.iteratorChilds(), langList, lang, hashCheckLang);

                COBOnDemandCleanThread.instance().unloadLangLanguage(lang);
            }
            // Stored under the language key even when csLang is the default instance.
            _mapCS.put(key + "_" + lang, csLang); // use lang specific key

            if (logger.isDebugEnabled())
            {
                logger.debug("load CS for language '" + key + "_" + lang + "' handled in :"
                        + (System.currentTimeMillis() - stop) + ".ms");
            }
            return csLang;
        }
    }

    public SpiritCodeSystem removeCS(String key)
    {
        synchronized (_mapCS)
        {
            return _mapCS.remove(key);
        }
    }

    /**
     * An existing entry under the same key is replaced.
     */
    public void addCS(String key, SpiritCodeSystem cs)
    {
        synchronized (_mapCS)
        {
            _mapCS.put(key, cs);
        }
    }

    /**
     * If the key is not cached, the system is simply loaded through getCS. Otherwise the cached
     * instance is unloaded, its language variants are removed, and it is reloaded.
     */
    public SpiritCodeSystem reloadCS(String key) throws CodeSystemException
    {
        SpiritCodeSystem cs = cached(key);
        if (cs == null)
        {
            cs = getCS(key, null);
            cs.loaded(null);
            return cs;
        }
        ArrayList<CSListener> listener = ((CS) cs).listeners();
        // The object returned by unload is handed to loaded() on whichever instance ends up in
        // use.
        Object unloadObject = cs.unload();
        for (CSListener list : listener)
            list.reloadStart(cs);
        ArrayList<String> langRefs = new ArrayList<String>();
        // The walk runs over a copy taken under the map lock, since other threads add and remove
        // entries meanwhile.
        HashMap<String, SpiritCodeSystem> mapCopy;
        synchronized (_mapCS)
        {
            mapCopy = new HashMap<String, SpiritCodeSystem>(_mapCS);
        }
        Set<String> keys = mapCopy.keySet();
        for (String CSNameKey : keys)
        {
            SpiritCodeSystem ccs = mapCopy.get(CSNameKey);
            // A variant is an entry whose orgKey is key, such as "ORDERS_DE" with orgKey "ORDERS",
            // or one whose own key is key but is stored under another map key.
            if ((ccs.getAttrVal("orgKey") != null && ccs.getAttrVal("orgKey").equals(key))
                    || (ccs.getKey().equals(key) && !CSNameKey.equals(ccs.getKey())))
            {
                System.out.println("reloadCS remove lang ref :" + ccs.getKey());
                langRefs.add(CSNameKey);
                ((CS) ccs).unLoadOnDemand();
            }
            else
            {
                System.out.println("NO lang relevant map :" + ccs.getKey());
            }
        }

        // Entries are removed from the map under its lock after the walk.
        for (String k : langRefs)
        {
            removeCS(k);
        }

        // The old instance is cleared from the clean thread before the reload, so only the new
        // instance is monitored afterwards.
        COBOnDemandCleanThread.instance().clearForReload(cs);
        SpiritCodeSystem csNew = null;

        try
        {
            // On success the new instance replaces the map entry before the old one is unloaded,
            // so lookups keep finding a system during the swap.
            csNew = ((CS) cs).reload();
            System.out.println("reload CS - add :" + key + ", with :" + csNew.buildCfgHierarchyInfo());
            addCS(key, csNew);
            ((CS) cs).unLoadOnDemand();
            cs = null;
            csNew.loaded(unloadObject);

            for (CSListener list : listener)
                list.reloadFinihsed(csNew);
        }
        catch (CodeSystemException e)
        {
            // On failure the old instance is still in the map, because addCS was not reached. With
            // the attribute unset, it is reused and marked loaded again. Otherwise the error is
            // rethrown. Either way, its language variants are already gone and are rebuilt on
            // demand.
            if (cs.getAttrValBool("useOldInstanceOnReloadError", true))
            {
                System.err.println("Reload CS :" + key + ", failed with error:" + e.getMessage()
                        + " - reuse OLD instance");
                cs.reloadError(e);
                cs.loaded(unloadObject);
                return cs;
            }
            else
            {
                cs.reloadError(e);
                throw e;
            }
        }
        return csNew;
    }

    @Override
    public String toString()
    {
        // The output lists every cached system, including language variants, between two banner
        // lines.
        StringBuffer sb = new StringBuffer();
        // The walk runs under the map lock, since other threads add and remove entries meanwhile.
        synchronized (_mapCS)
        {
            sb.append("\n******************************* CodeSystemStore [" + _mapCS.size()
                    + " CS's] *******************************" + "\n");
            Iterator<SpiritCodeSystem> it = _mapCS.values().iterator();
            while (it.hasNext())
            {
                SpiritCodeSystem cs = (SpiritCodeSystem) it.next();
                sb.append(cs.toString());
            }
        }
        sb.append("******************************* CodeSystemStore *******************************\n");

        return sb.toString();
    }

    /**
     * Returns the single store created when the class loaded.
     */
    public static CSStoreImpl instance()
    {
        return _instance;
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public HashMap<String, SpiritCodeSystem> getMapCS()
    {
        return _mapCS;
    }

}
