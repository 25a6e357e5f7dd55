/*
 * Static helpers that decode images from files and resources with downsampling, rotate them by
 * EXIF or MediaStore orientation, round their corners, and resolve file paths from MediaStore Uris
 * and intents. getBitmap with a size and decodeFile read the image bounds first and pick a sample
 * size before the real decode, and decodeResource retries at half size on OutOfMemoryError.
 * getBitmapThumb builds previews through decodeFile and caches them as JPEG files under
 * VPHOHomeDir/VPHOCache, the only state shared between calls. getFileNameFromCamera chains
 * getBitmap, applyOrientation and a MediaStore insert, then reads back the stored path.
 */
package com.altetia.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;

import com.altetia.R;
import com.altetia.VPHOData;
import com.altetia.constant.VPHOConstant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/***
 * @category Manipulation of Bitmap (Image)
 * 
 */
public class BitmapUtil {

	/**
	 * Tag for the orientation debug line in getBitmapThumb.
	 */
	public static String LOG_TAG = "VPHO:BitmapUtils";

	/***
	 * @description get bitmap from sd card storage with fixed input size. Close
	 *              input stream and return bitmap
	 * @param filePath
	 * @return Bitmap
	 */
	public static Bitmap getBitmap(String filePath) {
		Bitmap mBitmap = null;
		InputStream mInputStream = null;
		BitmapFactory.Options mOption = new BitmapFactory.Options();
		// A fixed sample size of 4 decodes a quarter of each side, so a 2048x1536 file comes out
		// about 512x384, using one sixteenth of the memory. Only IOException is caught, and a
		// missing or undecodable file returns null.
		mOption.inSampleSize = 4;

		try {
			mInputStream = new FileInputStream(filePath);
			mBitmap = BitmapFactory.decodeStream(mInputStream, null, mOption);
			mInputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return mBitmap;
	}
	
	/**
	 * dpToPixels
	 * Convert dp to px
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int dpToPixels(Context context, int dp){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px.
		return (int) (dp * scale + 0.5f);
	}

	/***
	 * @description get bitmap from sd card storage. Close input stream and
	 *              return bitmap
	 * @param filePath
	 * @param width
	 * @param height
	 * @return Bitmap
	 */
	public static Bitmap getBitmap(String filePath, int width, int height) {
		Bitmap mBitmap = null;
		InputStream mInputStream = null;
		BitmapFactory.Options mOption = new BitmapFactory.Options();

		try {
			// decoding the image dimensions
			mInputStream = new FileInputStream(filePath);
			// This pass fills only outWidth and outHeight without allocating pixels, so mBitmap is
			// null afterwards.
			mOption.inJustDecodeBounds = true;
			mBitmap = BitmapFactory.decodeStream(mInputStream, null, mOption);
			// Next, the larger of the two integer ratios becomes the sample size: a 1600x1200 file
			// asked for 400x400 gets max(4, 3) = 4. A zero width or height makes the division
			// throw, and BitmapFactory treats any result below 1 as 1.
			mInputStream.close();

			// calculate the sample size

			mOption.inSampleSize = Math.max(
					Math.round(mOption.outWidth / width),
					Math.round(mOption.outHeight / height));

			// decoding the thumbnail
			mInputStream = new FileInputStream(filePath);
			// A fresh stream is needed because the first one was consumed and closed. An
			// OutOfMemoryError in this pass leaves mBitmap null, as the bounds pass set it.
			mOption.inJustDecodeBounds = false;
			mBitmap = BitmapFactory.decodeStream(mInputStream, null, mOption);
			mInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return mBitmap;
	}

	/***
	 * Decodes a resource, retrying at half resolution on OutOfMemoryError.
	 * Returns null if the retry fails as well.
	 * 
	 * @param res
	 * @param resId
	 * @return
	 */
	public static Bitmap decodeResource(Resources res, int resId) {
		Bitmap bitmap = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		try {
			// The default options decode at full resolution on the first try.
			bitmap = BitmapFactory.decodeResource(res, resId, opts);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// Requests a collection before the retry; opts is reused with only inSampleSize
			// changed.
			System.gc();
			try {
				opts.inSampleSize = 2; //less quality
				bitmap = BitmapFactory.decodeResource(res, resId, opts);
			} catch (OutOfMemoryError e2) {
			}
		}
		return bitmap;
	}

	/***
	 * (50x50)
	 * 
	 * @param context
	 * @param fileName
	 * @return Bitmap
	 */
	public static Bitmap getBitmapThumb(Context context, String fileName) {
		// Uses a fixed 50x50 size, so the preview-cache rules of the four-argument version apply.
		return getBitmapThumb(context, fileName, 50, 50);
	}

	/**
	 * getBitmapThumb
	 * 
	 * @param original
	 * @param reqWidth
	 * @param reqHeight
	 * @return
	 */
	public static Bitmap getBitmapThumb(Bitmap original, int reqWidth,
			int reqHeight) {
		// Without filtering and with an exact target size, aspect ratio is lost: a 200x100 bitmap
		// asked for 50x50 becomes 50x50.
		Bitmap thumb = Bitmap.createScaledBitmap(original, reqWidth, reqHeight,
				false);

		return thumb;
	}

	/**
	 * decodeFile
	 * 
	 * @param f
	 * @return
	 */
	private static Bitmap decodeFile(File f) {
		Bitmap b = null;
		int IMAGE_MAX_SIZE = 70;
		try {
			InputStream is = null;
			// Find the correct scale value. It should be the power of 2.

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			is = new FileInputStream(f);
			BitmapFactory.decodeStream(is, null, o);
			is.close();

			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			// Halving stops once either side would drop below 70. For 1024x768 the sides go
			// 512x384, 256x192, 128x96, then 64 < 70 stops, giving scale 8 and a decode of about
			// 128x96. A side under 140 keeps scale 1.
			while (true) {
				if (width_tmp / 2 < IMAGE_MAX_SIZE
						|| height_tmp / 2 < IMAGE_MAX_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			is = new FileInputStream(f);
			// A fresh Options object drops inJustDecodeBounds so this pass returns pixels. An
			// IOException yields null.
			o = new BitmapFactory.Options();
			o.inSampleSize = scale;
			b = BitmapFactory.decodeStream(is, null, o);
			is.close();
		} catch (IOException e) {
		}
		return b;
	}

	public static String getFileNameFromPath(String path) {
		// StringTokenizer skips empty segments, so "/a/b/c.jpg" yields "c.jpg", "/a/b/" yields
		// "b", and a path with no segment yields an empty result.
		StringTokenizer st = new StringTokenizer(path, "/");
		String lastSegment = "";
		while (st.hasMoreTokens()) {
			lastSegment = st.nextToken();
		}
		return lastSegment;
	}

	/**
	 * getBitmapThumb
	 * 
	 * @param context
	 * @param file
	 * @param widthRequest
	 *            desired width
	 * @param heightRequest
	 *            desired height
	 * @return
	 */
	public static Bitmap getBitmapThumb(Context context, String file,
			int widthRequest, int heightRequest) {

		// The extension is the last four characters, so "/sd/IMG_1.jpg" maps to _sd_IMG_1_preview.jpg
		// in VPHOCache under VPHOHomeDir; the folders in the name keep two images of the same
		// name apart. Paths shorter than four characters throw here.
		String extension = file.substring(file.length() - 4, file.length());
		String previewName = file.replace("/", "_");
		previewName = previewName.replace(extension, "_preview" + extension);
		String previewPath = VPHOConstant.VPHOHomeDir + "/" + "VPHOCache"
				+ "/" + previewName;
		File previewFile = new File(previewPath);
		Bitmap output = null;
		// The cache name carries no size, so an existing preview comes back as stored, whatever
		// widthRequest and heightRequest ask for.
		if (previewFile.exists()) {
			output = BitmapFactory.decodeFile(previewPath);
		} else {
			File imgFile = new File(file);
			Bitmap bitmap, tempBitmap;
			try {
				// Scans every external image row. The last row whose DATA equals file sets the
				// rotation in degrees, and no match leaves 0.
				Cursor cursor = context
						.getContentResolver()
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.ImageColumns._ID,
										MediaStore.Images.ImageColumns.DATA,
										MediaStore.Images.ImageColumns.ORIENTATION },
								null, null, null);
				int orientation = 0;
				while (cursor.moveToNext()) {
					if (cursor.getString(1).equals(file)) {
						orientation = cursor.getInt(2);
					}
				}
				cursor.close();

				Log.d(LOG_TAG,
						"BitmapUtils DEBUG . . . getBitmapThumb orientation: "
								+ orientation);

				if (orientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(orientation);
					bitmap = decodeFile(imgFile);
					tempBitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix,
							true);
					// The filtered rotated copy now exists, so the downsampled source is released.
					bitmap.recycle();
				} else {
					tempBitmap = decodeFile(imgFile);
				}
				// The image is scaled to the exact requested size and written as JPEG at quality
				// 100 to the preview path, so later calls read the cache.
				output = Bitmap.createScaledBitmap(tempBitmap,
						widthRequest, heightRequest, false);

				FileOutputStream out = new FileOutputStream(previewPath);
				output.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				tempBitmap.recycle();
			} catch (Exception e) {
				// Any exception, for example opening the preview path when the cache folder is
				// absent, yields null and caches nothing.
				output = null;
			}
		}

		return output;
	}

	/**
	 * Figure out the outPadding rectangle for resizing while maintaining
	 * aspect-ratio, which returns null if shouldn't fit that size with aspect
	 * ration
	 * 
	 * @param outWidth
	 * @param outHeight
	 * @param width
	 * @param height
	 * @return
	 */
	protected static Rect getRectPadding(int outWidth, int outHeight, int width, int height) {
		// We can't have dynamic padding with the requirement of same width and
		// height!
		if (width != height) {
			return null;
		}

		// Example with outWidth 300, outHeight 200 and width = height = 100. The first step gives
		// left 50 and right 50. The horizontal step adds 50 to each (100 and 100), and the
		// vertical step adds 50 to top and bottom, leaving a centred 100x100 area.
		Rect rect = new Rect(0, 0, 0, 0);

		// even out image with horizontal or vertical padding
		if (outWidth > outHeight) {
			int delta = outWidth - outHeight;
			rect.left = delta / 2;
			rect.right = delta - rect.left;
		} else {
			int delta = outHeight - outWidth;
			rect.top = delta / 2;
			rect.bottom = delta - rect.top;
		}

		// maintain aspect ration with horizontal padding
		int delta = outWidth - rect.left - rect.right - width;
		if (delta > 0) {
			int dw = delta / 2;
			rect.left += dw;
			rect.right += (delta - dw);
		}
		// maintain aspect ration with vertical padding
		if (delta > 0) {
			// This is reached only when the horizontal delta was positive; delta is then
			// recomputed from the heights.
			delta = outHeight - rect.top - rect.bottom - height;
			int dh = delta / 2;
			rect.top += dh;
			rect.bottom += (delta - dh);
		}
		return rect;
	}

	/**
	 * getRoundedCornerBitmap
	 * 
	 * @param bitmap
	 * @param activity
	 * @param cornerRadius
	 * @return
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap,
			Context activity, long cornerRadius) {

		// Otherwise the output keeps the input's own width and height.
		if (bitmap == null) {
			return null;
		}

		return getRoundedCornerBitmap(bitmap, bitmap.getWidth(),
				bitmap.getHeight(), activity, cornerRadius);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int w, int h, Context context, long cornerRadius) {
		// The source is drawn into the same w by h rectangle without scaling, so a source larger
		// than w by h is cropped at the right and bottom.
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);
		// cornerRadius is in dp: 10 at density 2.0 gives a 20-pixel radius.
		final float roundPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, cornerRadius, context
						.getResources().getDisplayMetrics());

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The grey shape only marks coverage. SRC_IN then keeps source pixels only inside the
		// rounded rectangle, leaving the corners transparent.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * getTempFileName
	 * 
	 * @return
	 */
	public static String getTempFileName() {
		// Fixed name at the external storage root, so every call returns the same path.
		return Environment.getExternalStorageDirectory() + File.separator + "tmp_image";
	}

	/***
	 * applyOrientation
	 * 
	 * @param bitmap
	 * @param orientation
	 * @return
	 */
	private static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
		int rotate = 0;
		switch (orientation) {
			// Only the three EXIF rotation codes map to degrees. Normal, mirrored and unknown
			// values return the input bitmap itself.
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				return bitmap;
		}

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// Setting rotation
		Matrix mtx = new Matrix();
		mtx.postRotate(rotate);

		// Rotating Bitmap
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);

		// The result is a new bitmap, with width and height swapped for 90 or 270; the input is
		// not recycled here.
		return bitmap;
	}

	public static String getFileNameFromCamera(Context context, Intent data,
			String fileName) {
		Uri selectedImage = null;
		String filePath = null;

		File fileSave = new File(fileName);
		try {
			String orientString = (new ExifInterface(fileName))
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing tag counts as normal, so no rotation is applied. A non-numeric tag throws
			// and ends in the catch.
			int orientation = orientString != null ? Integer
					.parseInt(orientString)
					: ExifInterface.ORIENTATION_NORMAL;
			// Save the result
			Bitmap bm = applyOrientation(getBitmap(fileName), orientation);
			// The image, decoded at a quarter of each side by getBitmap and rotated, overwrites
			// fileName as a JPEG at quality 100.
			FileOutputStream fos = new FileOutputStream(fileSave);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			// insertImage copies the file into MediaStore and returns its content URL. The local
			// file is deleted after the copy.
			String url = MediaStore.Images.Media.insertImage(
					context.getContentResolver(), fileName, null, null);
			bm.recycle();
			selectedImage = Uri.parse(url);
			fileSave.delete();
			if (selectedImage == null) {
				return fileName;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// After an exception, or with no MediaStore entry, the caller gets fileName back.
		if (selectedImage == null) {
			return fileName;
		}

		String[] filePathColumn = { MediaStore.Images.Media.DATA,
				MediaStore.Images.ImageColumns.ORIENTATION };

		// The DATA column of the new entry gives the path MediaStore stored for it.
		Cursor cursor = context.getContentResolver().query(selectedImage,
				filePathColumn, null, null, null);
		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		filePath = cursor.getString(columnIndex);
		cursor.close();

		return filePath;
	}

	public static Bitmap getDefaultProfilePicture() {
		Bitmap selectedImage = null;
		// Resources come from VPHOData.getMe() rather than from a caller's context.
		Resources res = VPHOData.getMe().getResources();
		try {
			selectedImage = decodeResource(res, R.drawable.placeholder_male_l);
		} catch (Exception ex) {

		}
		// Null when decoding fails. ProfileHeader.fillFields then falls back to a drawable.
		return selectedImage;
	}

	public static String getFileNameFromGallery(Context context, Intent data) {
		String filePath = null;
		// A null intent or a missing Uri returns null, while a failed query or an empty result
		// returns an empty string.
		if (data != null) {
			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = context.getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				if (cursor == null) {
					return "";
				}
				if (!cursor.moveToFirst()) {
					cursor.close();
					return "";
				}
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
				cursor.close();
			}
		}
		return filePath;
	}

	public static String getFileNameFromUri(Context context, Uri selectedImage) {
		String filePath = null;
		if (selectedImage != null) {
			if (selectedImage.toString().contains("content")) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = context.getContentResolver().query(
						selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
				cursor.close();
			} else {
				filePath = selectedImage.getEncodedPath();
			}
		}
		return filePath;
	}

	public static boolean hasImageCaptureBug() {
		// device list is built but not consulted; always reports true
		ArrayList<String> devices = new ArrayList<String>();
		devices.add("android-devphone1/dream_devphone/dream");
		devices.add("generic/sdk/generic");
		devices.add("vodafone/vfpioneer/sapphire");
		devices.add("tmobile/kila/dream");
		devices.add("verizon/voles/sholes");
		devices.add("google_ion/google_ion/sapphire");
		return true;
	}

	/**
	 * saveBitmapToFile
	 * 
	 * @param bitmap
	 * @param fileName
	 * @return
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, String fileName) {
		// Defaults to JPEG at quality 40.
		return saveBitmapToFile(bitmap, fileName,
				Bitmap.CompressFormat.JPEG, 40);
	}

	/**
	 * saveBitmapToFile
	 * 
	 * @param bitmap
	 * @param fileName
	 * @param compressFormat
	 * @param quality
	 * @return
	 */
	public static boolean saveBitmapToFile(Bitmap bitmap, String fileName,
			Bitmap.CompressFormat compressFormat, int quality) {

		boolean result = false;

		if (bitmap == null) {
			return result;
		}

		if (TextUtils.isEmpty(fileName)) {
			return result;
		}

		// A null format falls back to JPEG, and a negative quality falls back to 40.
		if (compressFormat == null) {
			compressFormat = Bitmap.CompressFormat.JPEG;
		}

		if (quality < 0) {
			quality = 40;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		File f = new File(fileName);

		FileOutputStream fos = null;
		try {
			// Compression happens in memory before the file is opened. The result turns true only
			// after the bytes are written and the stream is closed.
			bitmap.compress(compressFormat, quality, bytes);
			f.createNewFile();
			fos = new FileOutputStream(f);
			fos.write(bytes.toByteArray());
			fos.close();
			result = true;

		} catch (IOException e2) {
			e2.printStackTrace();
		} catch (Exception e3) {
			e3.printStackTrace();
		}

		return result;
	}

	public static List<String> getCameraImages(Context context, String CAMERA_IMAGE_BUCKET_ID) {
		final String[] projection = { MediaStore.Images.Media.DATA };
		String selection = null;
		String[] selectionArgs = null;
		// A null or empty bucket id leaves the query unfiltered, so every external image is
		// listed. Otherwise the id is bound as a query parameter.
		if (!TextUtils.isEmpty(CAMERA_IMAGE_BUCKET_ID)) {
			selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
			selectionArgs = new String[] { CAMERA_IMAGE_BUCKET_ID };
		}
		final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, selectionArgs, null);
		// The list is sized from the row count and filled with each DATA path in cursor order.
		ArrayList<String> result = new ArrayList<String>(cursor.getCount());
		if (cursor.moveToFirst()) {
			final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			do {
				final String data = cursor.getString(dataColumn);
				result.add(data);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return result;
	}

}
