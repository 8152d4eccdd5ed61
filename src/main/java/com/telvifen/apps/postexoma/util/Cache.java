/*
 * Keeps a map of Exo objects, keyed by the decimal string of each id, and mirrors it to a
 * serialized file in a directory chosen at startup. initCache must run first to set that
 * directory. initArchive must run next to load or create the map. Until then, the add, remove and
 * lookup methods throw NullPointerException. Each change rewrites the whole map through
 * putPermanentObject, and read or write errors are swallowed.
 */
package com.telvifen.apps.postexoma.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.telvifen.apps.postexoma.model.Exo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class Cache {

	private static HashMap<String, Exo> archivedExos;
	private static final String APP_NAME = "ExoExo";
	private static final String CACHE_NAME = "ExoExo";
	private static final String ARCHIVE_KEY = "archive_exo";

	private static String permanentDir;

	protected static String getPermanentDir() {
		return permanentDir;
	}

	protected static String getPermanentFile() {
		return getPermanentDir() + "/" + CACHE_NAME;
	}

	protected static String getPermanentFileForKey(String key) {
		return getPermanentDir() + "/" + CACHE_NAME + "." + key;
	}

	public static void initCache(Context context) {

		File file = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Below API level 8 a folder under the external storage root is created instead of
			// asking for the app's external cache directory.
			if (Build.VERSION.SDK_INT < 8) {
				file = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + APP_NAME);
				file.mkdirs();
			} else {
				file = context.getExternalCacheDir();
			}
		} else {
			file = context.getCacheDir();
		}
		// getExternalCacheDir can return null, so the external storage root is used as a fallback.
		if (file == null) {
			file = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + APP_NAME);
			file.mkdirs();
		}
		// Example: with base /c this gives /c/ExoExo, and key archive_exo is stored at
		// /c/ExoExo/ExoExo.archive_exo.
		permanentDir = file.getAbsolutePath() + "/" + APP_NAME;

		try {
			File dir = new File(getPermanentDir());
			// A plain file at the target path is deleted so mkdirs can create the directory there.
			if (!dir.isDirectory())
				dir.delete();

			if (!dir.exists())
				dir.mkdirs();
		} catch (Exception e) {

		}

	}

	@SuppressWarnings("unchecked")
	public static void initArchive() {
		HashMap<String, Exo> archive = (HashMap<String, Exo>) Cache
				.getPermanentObject(ARCHIVE_KEY);
		if (archive != null)
			archivedExos = archive;

		else {
			// A file that exists but could not be read is kept, not overwritten with an empty map.
			if (!new File(getPermanentFileForKey(ARCHIVE_KEY)).exists())
				putPermanentObject(new HashMap<String, Exo>(), ARCHIVE_KEY);
			archivedExos = new HashMap<String, Exo>();
		}
	}

	public static HashMap<String, Exo> getArchivedExos() {
		// Returns the shared map itself, not a copy, or null before initArchive.
		return archivedExos != null ? archivedExos : null;
	}

	public static void putExoToArchive(Exo exo) {
		// Id 42 becomes key "42". An id already present is neither replaced nor written again.
		if (!archivedExos.containsKey(exo.getId() + "")) {
			archivedExos.put(exo.getId() + "", exo);
			putPermanentObject(archivedExos, ARCHIVE_KEY);
		}
	}

	public static void removeExoFromArchive(String idExo) {
		if (archivedExos.containsKey(idExo)) {
			archivedExos.remove(idExo);
			putPermanentObject(archivedExos, ARCHIVE_KEY);
		}
	}

	public static boolean existsInArchive(String idExo) {
		if (archivedExos.containsKey(idExo)) {
			return true;
		}
		return false;
	}

	public static Object getPermanentObject(String key) {

		try {
			String fileName = getPermanentFileForKey(key);
			try (FileInputStream fileIn = new FileInputStream(fileName);
					ObjectInputStream in = new ObjectInputStream(fileIn)) {
				// Any failure, such as a missing file or an incompatible class, yields null, which
				// initArchive treats as no readable archive.
				return in.readObject();
			}
		} catch (Exception e) {
			return null;
		}

	}

	public static void putPermanentObject(Serializable data, String key) {

		try {

			String fileName = getPermanentFileForKey(key);
			// Written beside the old file, which is replaced only once the new one is complete.
			File tmp = new File(fileName + ".tmp");
			try (FileOutputStream fileOut = new FileOutputStream(tmp);
					ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
				out.writeObject(data);
			}
			// The old file is deleted first so the rename onto its name can succeed.
			Cache.removePermanentForKey(key);
			tmp.renameTo(new File(fileName));
		} catch (Exception e) {

		}

	}

	public static void removePermanentForKey(String key) {
		try {
			// Remove cache
			File file = new File(Cache.getPermanentFileForKey(key));
			if (file.exists())
				file.delete();
		} catch (Exception e) {
		}
	}

}
