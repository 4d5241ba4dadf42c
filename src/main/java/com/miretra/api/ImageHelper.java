package com.miretra.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Downloads images and keeps them in a disk cache under the app's image cache dir, one folder
 * per owner id (the festival, an event, a banner, a place...).
 */
public class ImageHelper {

	public static Bitmap getThumbnailBitmap(String url, int id) {
		return getThumbnailBitmap(url, id, true);
	}

	public static Bitmap getThumbnailBitmap(String url, int id, boolean cache) {
		return getThumbnailBitmap(url, id, cache, false);
	}

	/**
	 * The cached copy when there is one (unless refresh is set), else a download. Null when the
	 * URL is empty or the image can't be had.
	 */
	public static Bitmap getThumbnailBitmap(String url, int id, boolean cache, boolean refresh) {
		if (FQUtils.isStringEmpty(url)) { return null; }
		File cached = getCacheFile(url, id);
		if (!refresh && cached.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
			if (bitmap != null) { return bitmap; }
		}
		return createThumbnailBitmap(url, id, cache, refresh);
	}

	/**
	 * Downloads the image, and with cache set stores it for the next call.
	 */
	public static Bitmap createThumbnailBitmap(String url, int id, boolean cache, boolean refresh) {
		if (FQUtils.isStringEmpty(url)) { return null; }
		try {
			InputStream in = FQUtils.fetchInputStream(FQUtils.cleanUrl(url));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FQUtils.copy(in, bytes);
			byte[] data = bytes.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null && cache) {
				File cached = getCacheFile(url, id);
				cached.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(cached);
				out.write(data);
				out.close();
			}
			return bitmap;
		} catch (Exception e) {
			FQUtils.logEvent(Log.WARN, "ImageHelper", "createThumbnailBitmap", url + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The thumbnail with the play mark drawn over its centre.
	 */
	public static Bitmap addPlayButton(Bitmap thumb, Bitmap playButton) {
		if (thumb == null || playButton == null) { return thumb; }
		Bitmap result = thumb.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(playButton,
				(result.getWidth() - playButton.getWidth()) / 2f,
				(result.getHeight() - playButton.getHeight()) / 2f, null);
		return result;
	}

	/**
	 * A flat file name from the URL's path: http://host/images/logo.png gives images_logo.
	 */
	public static String getImagePathFromUrl(String url) {
		String path = Uri.parse(url).getPath();
		if (path == null) { path = url; }
		int dot = path.lastIndexOf('.');
		if (dot > path.lastIndexOf('/')) { path = path.substring(0, dot); }
		return path.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_+|_+$", "");
	}

	private static File getCacheFile(String url, int id) {
		return new File(new File(Globals.getAppImageCacheDir(), String.valueOf(id)), getImagePathFromUrl(url));
	}
}
