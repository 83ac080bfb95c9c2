/*
 * Static helpers for the JPEG optimizer's file handling: they pick images through the system
 * picker and register the returned URIs with the shared Document, copy content URIs into the
 * cache, carry selected EXIF tags from an input image to its output, and read orientation and
 * pixel size. Results reach the calling activity through the Callbacks interface, but only if that
 * activity implements it. The zip and PDF helpers return either a fixed name in the cache's ToSend
 * folder or a non-clashing name in a public output folder. A small preference counter limits how
 * often the picker tip is shown.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageFileUtils {

	/**
	 * Implemented by the host activity; every call site here first checks instanceof, so an
	 * activity that does not implement it gets no notifications.
	 */
	public interface Callbacks {

		boolean useUri();
		void onPictureTaken(boolean single);
		void onMultiplePicturesTaken();
		void onFilesSaved(String path);
		void onFileDeleted(int position);
		boolean fromMDScan();
		void startCompress(int position);
		void stopCompress(int position);
	}


	/**
	 * Request codes for startActivityForResult; ProcessResult acts only on GETIMAGE_CODE, and the
	 * adapter launches FileActivity with FILEACTIVITY_CODE.
	 */
	public final static int GETIMAGE_CODE = 1309;
	public final static int FILEACTIVITY_CODE = 1310;
	public final static int JPEG_FOLDER_CODE = 1311;
	public final static int PDF_WRITE_CODE = 1312;
	public final static int ZIP_WRITE_CODE = 1313;
	public final static int JPEG_WRITE_CODE = 1314;

	/**
	 * Returns null when the ToSend folder is missing and cannot be created, so callers must check
	 * before using it.
	 */
	public static File getTmpFileDir(Context context) {
		File tmpFileDir = new File(context.getCacheDir(), "ToSend");
		if (tmpFileDir.exists() || tmpFileDir.mkdirs())
			return tmpFileDir;
		else
			return null;
	}

	public static String getTmpZip(Activity context) {
		File tmpDir = getTmpFileDir(context);
		String tmpZip = null;

		if (tmpDir != null) {
			File tmp = new File(tmpDir, "images.zip");
			tmpZip = tmp.getPath();
		}
		return tmpZip;
	}

	/**
	 * Writes to public Documents, or Pictures before KitKat, under "Optimized JPEGs"; returns an
	 * empty string rather than null if that folder cannot be made.
	 */
	public static String getOutputZip(Activity context) {
		String outDir = Environment.getExternalStoragePublicDirectory((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
				Environment.DIRECTORY_DOCUMENTS : Environment.DIRECTORY_PICTURES).getPath() + "/Optimized JPEGs";
		File dd = new File(outDir);
		if (dd.exists() || dd.mkdirs())
			return uniqueFile("images.zip", outDir).getPath();
		else
			return "";
	}

	public static String getTmpPdf(Activity context) {
		String tmpPdf = null;
		File tmpDir = getTmpFileDir(context);
		if (tmpDir != null) {
			File tmp = new File(tmpDir, "images.pdf");
			tmpPdf = tmp.getPath();
		}
		return tmpPdf;
	}

	public static String getOutputPdf(Activity context) {
		String outDir = Environment.getExternalStoragePublicDirectory((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
				Environment.DIRECTORY_DOCUMENTS : Environment.DIRECTORY_PICTURES).getPath() + "/Optimized JPEGs";
		File dd = new File(outDir);
		if (dd.exists() || dd.mkdirs())
			return uniqueFile("images.pdf", outDir).getPath();
		else
			return "";
	}


	/**
	 * Always the same name for a given fileName, so a second call with the same name points at the
	 * same cache file.
	 */
	public static String tmpImageFile(Context context, String fileName) {
		File outDir = context.getCacheDir();
		outDir.mkdirs();
		return outDir.getPath() + "/" + fileName + ".jpg";
	}

	/**
	 * Copies any readable URI to cache/image.jpg in 16 KB chunks, so each call overwrites the
	 * previous copy; any failure, including a null stream, yields null.
	 */
	public static String writeTmpFile(Context context, Uri uri) {
		String r = tmpImageFile(context, "image");
		File of = new File(r);
		try (InputStream is = context.getContentResolver().openInputStream(uri);
			 FileOutputStream fo = new FileOutputStream(of)) {

			byte[] buf = new byte[16384];
			int x;

			while (true) {
				x = is.read(buf, 0, buf.length);
				if (x == -1)
					break;
				fo.write(buf, 0, x);
			}

			return r;
		} catch (Exception e) {
		}
		return null;
	}


	/**
	 * Copies only the listed tags that the source actually has; tags absent in the source are left
	 * as they are in the target file.
	 */
	public static void copyExif(ExifInterface exif, String fName) throws IOException {

		final String[] tags = new String[]
				{"FNumber", "DateTime", "DateTimeDigitized",
				"ExposureTime", "Flash", "FocalLength", "GPSAltitude",
				"GPSAltitudeRef", "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef",
				"GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp",
				"ISOSpeedRatings", "Make", "Model", "SubSecTime", "SubSecTimeDigitized",
				"SubSecTimeOriginal", "WhiteBalance"};

		ExifInterface out = new ExifInterface(fName);

		String v;
		for (int i = 0; i < tags.length; i++) {
			if ((v = exif.getAttribute(tags[i])) != null)
				out.setAttribute(tags[i], v);
		}
		out.saveAttributes();

	}

	public static void copyExif(Context context, ExifInterface exif, Uri uri) throws IOException {

		final String[] tags = new String[]
				{"FNumber", "DateTime", "DateTimeDigitized",
						"ExposureTime", "Flash", "FocalLength", "GPSAltitude",
						"GPSAltitudeRef", "GPSDateStamp", "GPSLatitude", "GPSLatitudeRef",
						"GPSLongitude", "GPSLongitudeRef", "GPSProcessingMethod", "GPSTimeStamp",
						"ISOSpeedRatings", "Make", "Model", "SubSecTime", "SubSecTimeDigitized",
						"SubSecTimeOriginal", "WhiteBalance"};

		// Opened "rw" because saveAttributes rewrites the target's EXIF block in place through the
		// same descriptor.
		try (ParcelFileDescriptor pFD = context.getContentResolver().openFileDescriptor(uri, "rw")) {
			ExifInterface out = new ExifInterface(pFD.getFileDescriptor());

			String v;
			for (int i = 0; i < tags.length; i++) {
				if ((v = exif.getAttribute(tags[i])) != null)
					out.setAttribute(tags[i], v);
			}
			out.saveAttributes();
		}
	}


	/**
	 * Content URIs usually have no real file path, so the input is first copied to the cache; all
	 * errors are swallowed and the output is simply left without copied tags.
	 */
	public static void preserveExif(Context context, Uri inUri, String outUri) {
		try {
			String fName = inUri.getPath();
			if (fName == null || !new File(fName).exists()) {
				String fnn = writeTmpFile(context, inUri);
				if (fnn != null)
					fName = fnn;
			}
			ExifInterface exif = new ExifInterface(fName);
			copyExif(exif, outUri);

		} catch (Throwable e) {
		}
	}

	public static void preserveExif(Context context, Uri inUri, Uri outUri) {
		try {
			String fName = inUri.getPath();
			if (fName == null || !new File(fName).exists()) {
				String fnn = writeTmpFile(context, inUri);
				if (fnn != null)
					fName = fnn;
			}
			ExifInterface exif = new ExifInterface(fName);
			copyExif(context, exif, outUri);

		} catch (Throwable e) {
		}
	}

	static void getImage(Activity context) {

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		showFilePickerTip(context);

		context.startActivityForResult(intent, GETIMAGE_CODE);
	}

	/**
	 * Multi-select results arrive as ClipData and go through process; a single pick falls back to
	 * getData and is reported with onPictureTaken(true).
	 */
	static boolean ProcessResult(Activity context, int requestCode, int resultCode, Intent intent) {

		if (requestCode == GETIMAGE_CODE && resultCode == Activity.RESULT_OK) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				ClipData clipData = intent.getClipData();

				if (clipData != null) {
					return ImageFileUtils.process(context, clipData, intent);
				}
			}

			Uri uri = intent.getData();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				grantPermission(context, uri, intent);
			}
			Document.getInstance().addFile(uri, context);
			if (context instanceof Callbacks) {
				((Callbacks) context).onPictureTaken(true);
			}
			return true;
		}
		return false;
	}


	/**
	 * First asks for read plus persistable access and, if that combination is rejected, retries
	 * with read only; then keeps only the read bit the picker granted when taking the persistable
	 * grant.
	 */
	private static void grantPermission(Activity context, Uri mUri, Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				context.grantUriPermission(context.getPackageName(), mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			} catch (IllegalArgumentException iae) {
				context.grantUriPermission(context.getPackageName(), mUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException se) {
			}
			try {
				final int takeFlags = intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
				context.getContentResolver().takePersistableUriPermission(mUri, takeFlags);
			} catch (SecurityException e) {
			}
		}
	}

	/**
	 * Each item gets onPictureTaken(false), and onMultiplePicturesTaken fires once after the loop,
	 * even for an empty clip.
	 */
	private static boolean process(Activity context, ClipData data, Intent intent) {
		ClipData.Item item;
		int items = data.getItemCount();

		for (int i = 0; i < items; i++) {
			item = data.getItemAt(i);
			Uri uri = item.getUri();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				grantPermission(context, uri, intent);
			}
			Document.getInstance().addFile(uri, context);
			if (context instanceof Callbacks) {
				((Callbacks) context).onPictureTaken(false);
			}

		}
		if (context instanceof Callbacks) {
			((Callbacks) context).onMultiplePicturesTaken();
		}
		return true;
	}

	/**
	 * Maps EXIF rotate codes to degrees; any other value, such as a flip or a read failure, leaves
	 * 0.
	 */
	private static float GetEXIFOrientation(Context context, Uri uri) {

		float orientation = 0;

		try {
			String fName = uri.getPath();
			if (fName == null || !new File(fName).exists()) {
				String fnn = writeTmpFile(context, uri);
				if (fnn != null)
					fName = fnn;
			}
			ExifInterface exif = new ExifInterface(fName);
			int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (o) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e1) {
		}
		return orientation;
	}

	public static float getOrientation(Uri uri, Context context) {
		float rotate = 0;
		try {
			rotate = GetEXIFOrientation(context, uri);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return rotate;
	}

	/**
	 * Decodes bounds only, without pixels; for 90 or 270 degree rotation width and height are
	 * swapped, so a 4000x3000 photo tagged rotate 90 reports {3000, 4000}. Any failure returns {0,
	 * 0}.
	 */
	public static int[] getImageSize(Uri imageUri, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try {
			InputStream o = context.getContentResolver().openInputStream(imageUri);
			BitmapFactory.decodeStream(o, null, options);
			o.close();

			float r = getOrientation(imageUri, context);
			if (r == 90 || r == 270)
				return new int[]{options.outHeight, options.outWidth};
			else
				return new int[]{options.outWidth, options.outHeight};

		} catch (Throwable r) {
		}

		return new int[]{0, 0};

	}


	/**
	 * Adds 0.009 before rounding to two decimals: 1536 bytes gives 1.5 + 0.009, shown as "1.51KB";
	 * 2097152 bytes gives 2.009, shown as "2.01MB".
	 */
	public static String getSizeString(long bytes) {
		float b = bytes / 1024f;

		float mb = b / 1024;

		if (mb >= 1)
			return String.format("%.2fMB", mb + 0.009);
		else
			return String.format("%.2fKB", b + 0.009);
	}


	/**
	 * File URIs take the last path segment and other URIs the DISPLAY_NAME column; "image.jpg" is
	 * used if neither yields a name.
	 */
	public static String getName(Uri uri, Context context, boolean jpegIt) {

		String result = "image.jpg";
		boolean isFile = uri.getScheme().equals("file");
		if (isFile) {
			result = uri.getLastPathSegment();
		} else {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
				}

			} catch (Throwable t) {
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		if (result == null)
			result = "image.jpg";

		if (!jpegIt)
			return result;

		// With jpegIt, a name without a dot gets ".jpg" appended, and a last extension other than
		// jpg (any case) is replaced, so "photo.png" becomes "photo.jpg".
		String resultArr[] = result.split("\\.");

		if (resultArr == null || resultArr.length < 2)
			result += ".jpg";
		else if (resultArr[resultArr.length - 1].compareToIgnoreCase("jpg") != 0) {
			result = "";
			for (int i = 0, len = resultArr.length; i < len - 1; i++)
				result += resultArr[i];
			result += ".jpg";
		}

		return result;
	}


	public static File uniqueFile(String fileName, String path) {

		File fil = new File(path + "/" + fileName);

		if (!fil.exists())
			return fil;

		// Treats the last four characters as the extension, so an existing "images.zip" leads to
		// trying "images(1).zip", "images(2).zip" and so on until a free name is found.
		String ext = fileName.substring(fileName.length() - 4, fileName.length());
		String name = fileName.substring(0, fileName.length() - 4);

		for (int i = 1; ; i++) {
			fil = new File(path + "/" + name + "(" + Integer.toString(i) + ")" + ext);
			if (!fil.exists())
				return fil;
		}

	}

	/**
	 * Copies in 1 KB chunks until read returns zero or less; any exception gives false.
	 */
	static boolean copyFile(String src, String dest) {
		try (InputStream is = new FileInputStream(new File(src));
			 OutputStream os = new FileOutputStream(new File(dest))) {

			byte[] buffer = new byte[1024];
			int length;

			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	static boolean copyFile(Activity context, Uri src, Uri dest) {
		ContentResolver cr = context.getContentResolver();
		try (InputStream is = cr.openInputStream(src);
			 // "wt" truncates: plain "w" leaves the tail of a longer file that is written over.
			 OutputStream os = cr.openOutputStream(dest, "wt")) {

			byte[] buffer = new byte[1024];
			int length;

			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * From Android M on, uses this package's ".tmpfileprovider" authority; if that throws, or on
	 * older versions, a plain file URI is returned.
	 */
	public static Uri getUriForFile(Activity activity, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				return FileProvider.getUriForFile(activity,
						activity.getPackageName() + ".tmpfileprovider",
						file);
			} catch (Throwable t) {
			}
		}
		return Uri.fromFile(file);

	}

	/**
	 * Every character found in the set becomes an underscore, so "a.b/c" becomes "a_b_c".
	 */
	static String normalizeFName(String fn) {

		String set = ".|\\?*<\":>+[]/'()";
		int llen = fn.length();
		String res = "";

		for (int i = 0; i < llen; i++) {
			if (set.indexOf(fn.charAt(i)) == -1)
				res += fn.charAt(i);
			else
				res += "_";
		}

		return res;
	}

	public static void showFilePickerTip(Activity context) {

		final String TIP_KEY = "picker_tip";

		// The counter goes 0, 1, 2 before the check stops it at 3, so the toast is shown at most
		// three times.
		int cnt = PreferenceManager.getDefaultSharedPreferences(context).getInt(TIP_KEY, 0);
		if (cnt > 2)
			return;
		else {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putInt(TIP_KEY, cnt + 1);
			editor.apply();
		}

		Toast.makeText(context, R.string.file_picker_tip, Toast.LENGTH_LONG).show();

	}

}
