/*
 * Prepares photos taken or picked on the device. It creates temporary JPEG files with a timestamp
 * in their names in the external cache, and copies content URIs into them. It also downsamples an
 * image, turns it to match its EXIF orientation and recompresses it in place, and makes square
 * thumbnails. compressImageFile runs the main path, calling calculateInSampleSize and
 * rotateBitmapIfNecessary in turn, and deleteTempImage removes a file afterwards.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

	public static File createImageFile(Context context) throws IOException {
		// createTempFile adds random digits after the prefix, so two files made in the same second
		// still get different names.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
		String imageFileName = "photo-" + timeStamp;

		File storageDir = context.getExternalCacheDir();

		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	public static File compressImageFile(File file) {
		try {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// The first decode only reads the image size into bmOptions, without loading pixels,
			// so the sample size is known before the full decode.
			bmOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
			bmOptions.inSampleSize = calculateInSampleSize(bmOptions, 200, 200);
			bmOptions.inJustDecodeBounds = false;

			Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
			if (imageBitmap == null) {
				// Not an image: the file is left as it is.
				return file;
			}
			imageBitmap = rotateBitmapIfNecessary(file.getAbsolutePath(), imageBitmap);

			// Overwrites the original file with the smaller JPEG at quality 80. After an
			// IOException the trace is printed and the same file is still returned.
			FileOutputStream out = new FileOutputStream(file);
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Returns the largest power of two that keeps half of each side above the requested size, and
	 * 1 when the image already fits. For example, a 4000x3000 image at 200x200 has halves
	 * 2000x1500; the size doubles while 1500/n > 200 and 2000/n > 200. That gives 8, since 1500/8
	 * = 187, and decoding yields 500x375.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static File writeUriToFile(Context ctx, Uri uri) {
		File imageFile = null;

		try {
			imageFile = createImageFile(ctx);

			InputStream input = ctx.getContentResolver().openInputStream(uri);
			OutputStream os = new FileOutputStream(imageFile);
			byte[] data = new byte[1024];
			int read;
			// Stops on a read of zero or less; the streams are closed whatever happens.
			try {
				while ((read = input.read(data)) > 0) {
					os.write(data, 0, read);
				}
			} finally {
				os.close();
				input.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			imageFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			imageFile = null;
		}

		// Returns null after an I/O error, never a missing or partly written file.
		return imageFile;
	}

	/**
	 * Reads the EXIF orientation of the file at imgPath and applies the matching matrix. For
	 * normal, undefined or unknown values, after an IOException, or when memory runs out, it
	 * returns originalImage unchanged.
	 */
	public static Bitmap rotateBitmapIfNecessary(String imgPath, Bitmap originalImage) {
		try {
			ExifInterface ei = new ExifInterface(imgPath);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Matrix transform;
			switch (orientation) {
				case ExifInterface.ORIENTATION_UNDEFINED:
				case ExifInterface.ORIENTATION_NORMAL:
					return originalImage;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					transform = new Matrix();
					transform.setScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					transform = new Matrix();
					transform.setRotate(180);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					transform = new Matrix();
					// A 180-degree turn followed by a horizontal mirror turns the image upside
					// down.
					transform.setRotate(180);
					transform.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					transform = new Matrix();
					transform.setRotate(90);
					// A 90-degree turn followed by a horizontal mirror gives the transpose.
					transform.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					transform = new Matrix();
					transform.setRotate(90);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					transform = new Matrix();
					transform.setRotate(-90);
					transform.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					transform = new Matrix();
					transform.setRotate(-90);
					break;
				default:
					return originalImage;
			}

			try {
				// Builds a new, filtered bitmap, and originalImage stays with the caller.
				return Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), transform, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return originalImage;
	}

	public static Bitmap getThumbnailFromFile(File file) {
		// decodeFile loads the whole image before extractThumbnail crops and scales it to a
		// 128x128 square.
		int dim = 128;
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath()), dim, dim);
	}

	/**
	 * Returns false for null; otherwise it returns the result of File.delete, which is false when
	 * the file could not be removed.
	 */
	public static boolean deleteTempImage(File imageFile) {
		if (imageFile != null) {
			return imageFile.delete();
		}
		return false;
	}
}
