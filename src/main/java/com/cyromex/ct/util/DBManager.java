/*
 * Gives SQLite access to the city database packed as a raw resource. openDatabase copies the
 * resource into the app's database path if the file is missing, then opens that file.
 * closeDatabase closes the handle kept from the last open.
 */
package com.cyromex.ct.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cyromex.ct.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the city database shipped as R.raw.china_city_name, copying it into the app's databases
 * directory the first time.
 */
public class DBManager {
	private static final String DB_NAME = "china_city_name.db";
	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
	}

	public SQLiteDatabase openDatabase() {
		File file = context.getDatabasePath(DB_NAME);
		// The copy is done only once. After that the existing file is opened as it is.
		if (!file.exists()) {
			// The databases directory may not exist yet on a fresh install.
			file.getParentFile().mkdirs();
			try {
				InputStream in = context.getResources().openRawResource(
						R.raw.china_city_name);
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int count;
				// Copies in 8 KB pieces until read returns -1 at the end of the stream.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If the copy failed and left no file, openOrCreateDatabase creates an empty database at
		// this path.
		database = SQLiteDatabase.openOrCreateDatabase(file, null);
		return database;
	}

	/**
	 * Closes the handle kept by the last openDatabase call. Nothing happens if openDatabase was
	 * never called.
	 */
	public void closeDatabase() {
		if (database != null) {
			database.close();
		}
	}
}
