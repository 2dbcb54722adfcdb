package com.calbetro.wellet.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Blurs a picture (a box blur, three passes, on a downscaled copy) and puts the result into an
 * ImageView. execute runs on the caller's (background) thread and reports on the UI thread; the
 * blurred picture stays in the one instance until the next execute.
 */
public class BlurBehind {

	/** The longer side of the copy that is blurred; it is stretched back when shown. */
	private static final int BLUR_SIZE = 96;
	private static final int BLUR_RADIUS = 4;
	private static final int BLUR_PASSES = 3;

	private static BlurBehind sInstance;

	private final Context context;
	private Bitmap blurred;
	private int alpha = 255;
	private int filterColor = -1;

	private BlurBehind(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The one instance. dateValue is the server time the splash screen stored ("dATE"); the blur
	 * does not depend on it.
	 */
	public static synchronized BlurBehind getInstance(Context context, long dateValue) {
		if (sInstance == null) {
			sInstance = new BlurBehind(context);
		}
		return sInstance;
	}

	/**
	 * Blurs the bitmap on the calling thread, keeps the result, then runs onDone on the activity's
	 * UI thread. Nothing is run when the activity is gone.
	 */
	public void execute(Bitmap bitmap, Runnable onDone, Activity activity) {
		Bitmap result = blur(bitmap);
		synchronized (this) {
			blurred = result;
		}
		if (activity != null && onDone != null) {
			activity.runOnUiThread(onDone);
		}
	}

	public BlurBehind withAlpha(int alpha) {
		this.alpha = alpha;
		return this;
	}

	/** The colour drawn behind the picture's transparent parts. -1 (opaque white) is the default. */
	public BlurBehind withFilterColor(int filterColor) {
		this.filterColor = filterColor;
		return this;
	}

	/** Shows the last blurred picture in the ImageView; nothing happens before one is ready. */
	public void setImageDrawable(Activity activity, ImageView imageView) {
		Bitmap bitmap;
		synchronized (this) {
			bitmap = blurred;
		}
		if (bitmap == null || imageView == null) {
			return;
		}
		BitmapDrawable drawable = new BitmapDrawable(
				activity != null ? activity.getResources() : context.getResources(), bitmap);
		drawable.setAlpha(alpha);
		drawable.setColorFilter(filterColor, PorterDuff.Mode.DST_ATOP);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageDrawable(drawable);
	}

	private static Bitmap blur(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		if (width <= 0 || height <= 0) {
			return source;
		}
		float scale = Math.min(1f, (float) BLUR_SIZE / Math.max(width, height));
		int w = Math.max(1, Math.round(width * scale));
		int h = Math.max(1, Math.round(height * scale));
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		Bitmap out = small.copy(Bitmap.Config.ARGB_8888, true);

		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		out.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < BLUR_PASSES; pass++) {
			boxBlur(pixels, buffer, w, h, BLUR_RADIUS, true);
			boxBlur(buffer, pixels, w, h, BLUR_RADIUS, false);
		}
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return out;
	}

	/**
	 * One box-blur pass along rows (horizontal) or columns, with a running sum per channel; the
	 * edge pixels are repeated beyond the border.
	 */
	private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int window = radius * 2 + 1;
		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[start + clamp(i, length) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				out[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
						| ((g / window) << 8) | (b / window);
				int leaving = in[start + clamp(i - radius, length) * step];
				int entering = in[start + clamp(i + radius + 1, length) * step];
				a += (entering >>> 24) - (leaving >>> 24);
				r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
				g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
				b += (entering & 0xff) - (leaving & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}
}
