/*
 * File listing and reading helpers.
 */
package com.lanbelor.generalpurpose.utils.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public final class FileSystemUtil {

	private FileSystemUtil() {
	}

	/**
	 * Adds the files below dir whose name ends with nameEnd, sorted by name, going into subfolders
	 * when recursive. A missing folder adds nothing.
	 */
	public static void listFiles(File dir, String nameEnd, ArrayList<File> result, boolean recursive) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive) {
					listFiles(f, nameEnd, result, true);
				}
			} else if (f.getName().endsWith(nameEnd)) {
				result.add(f);
			}
		}
	}

	public static byte[] readFromFile(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}
}
