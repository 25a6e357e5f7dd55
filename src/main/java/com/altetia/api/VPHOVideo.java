package com.altetia.api;

import android.graphics.Bitmap;

import com.altetia.constant.VPHOConstant;
import com.altetia.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Shows the frames the native video side hands back (SendVideo/getVideo of the video screens):
 * raw RGB_565 pixels, 2 bytes a pixel, row after row. One Bitmap is kept per video buffer and
 * refilled with every frame.
 */
public class VPHOVideo {

	private static final String LOG_TAG = "VPHO:VPHOVideo";

	private static Bitmap sWaitBitmap = null;

	/**
	 * Frame bitmaps by video buffer id. A buffer with no initVideo gets the stack's default video
	 * size (VPHOConstant.DEFAULT_VIDEOWIDTH x DEFAULT_VIDEOHEIGHT).
	 */
	private static HashMap<Integer, Bitmap> sRawBitmaps = new HashMap<Integer, Bitmap>();

	/**
	 * Picture shown while no frame has arrived yet.
	 */
	public static void setWaitBitmap(Bitmap bitmap) {
		sWaitBitmap = bitmap;
	}

	public static Bitmap getWaitBitmap() {
		return sWaitBitmap;
	}

	/**
	 * Sets the frame size of video buffer buffer.
	 */
	public static synchronized void initVideo(int width, int height, int buffer) {
		Log.i(LOG_TAG, "initVideo(" + width + "x" + height + ", buffer " + buffer + ")");
		sRawBitmaps.put(buffer, Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
	}

	/**
	 * The frame of video buffer buffer as a Bitmap; the wait bitmap while there is no frame (null).
	 * A frame shorter than the buffer's size throws a RuntimeException.
	 */
	public static synchronized Bitmap getRawBitmap(byte[] frame, int buffer) {
		if (frame == null) {
			return sWaitBitmap;
		}
		Bitmap bitmap = sRawBitmaps.get(buffer);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(VPHOConstant.DEFAULT_VIDEOWIDTH, VPHOConstant.DEFAULT_VIDEOHEIGHT, Bitmap.Config.RGB_565);
			sRawBitmaps.put(buffer, bitmap);
		}
		bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame));
		return bitmap;
	}
}
