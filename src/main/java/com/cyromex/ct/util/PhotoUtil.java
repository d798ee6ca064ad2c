package com.cyromex.ct.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Photo files of the app: they live in one directory (getImagePath), are kept at most MAX_SIZE
 * pixels on their long side and are sent to the server as Base64.
 */
public class PhotoUtil {
	private static final int MAX_SIZE = 1024;
	private static final int THUMB_SIZE = 600;

	/**
	 * The photo directory, ending in "/"; created when missing.
	 */
	public static String getImagePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "ct/photo");
		if (!dir.exists())
			dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * True for a path of a file on this device, false for a path on the server.
	 */
	public static boolean isLocalFile(String path) {
		// Device paths are absolute ("/..."). A path without the leading slash is treated as a
		// server path.
		return path != null && path.startsWith("/") && new File(path).isFile();
	}

	/**
	 * Turns the camera's file upright and scales it down in place. Returns the same path.
	 */
	public static String writeToFile(String path) {
		int angle = 0;
		try {
			// Orientation values other than the three rotations, such as flips, count as 0
			// degrees.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				angle = 90;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				angle = 180;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				angle = 270;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = decode(path, MAX_SIZE);
		if (bitmap != null)
			save(rotate(bitmap, angle), path);
		return path;
	}

	/**
	 * Stores the image bytes, turned by angle degrees, in a new file named by the time. Returns its
	 * path.
	 */
	public static String writeToFile(byte[] data, int angle) {
		// The name includes milliseconds, e.g. "yyyyMMddHHmmssSSS.jpg" in the photo directory.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
		String path = getImagePath() + sdf.format(new Date()) + ".jpg";
		try {
			// With no turn, the bytes are written unchanged, without re-encoding or scaling.
			if (angle == 0) {
				FileUtils.writeByteArrayToFile(new File(path), data);
			} else {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null)
					save(rotate(bitmap, angle), path);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * The orientation MediaStore holds for the image, 0 when it has none.
	 */
	public static int getAngle(ContentResolver cr, Uri uri) {
		int angle = 0;
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				angle = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return angle;
	}

	/**
	 * A bitmap of the file small enough for a thumbnail, or null.
	 */
	public static Bitmap decodeFile(String path) {
		return decode(path, THUMB_SIZE);
	}

	/**
	 * The file's bytes in Base64 (no line breaks), "" when it cannot be read.
	 */
	public static String bitmapToBase64(String path) {
		try {
			return Base64.encodeToString(FileUtils.readFileToByteArray(new File(path)), Base64.NO_WRAP);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Deletes every file in the photo directory.
	 */
	public static void removeAllPhotoFile() {
		File[] files = new File(getImagePath()).listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isFile())
				file.delete();
		}
	}

	private static Bitmap decode(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halves until the long side fits, e.g. 4000 px with maxSize 1024 tries 1, 2, 4 and stops
		// at 4 (1000 px). An unreadable file reports -1 sizes, keeps 1 and decodes to null.
		while (Math.max(options.outWidth, options.outHeight) / sample > maxSize)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private static Bitmap rotate(Bitmap bitmap, int angle) {
		if (angle == 0)
			return bitmap;
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Filtering smooths the turned image. A 90 or 270 degree turn swaps width and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	private static void save(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Overwrites the file as JPEG at quality 80.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
