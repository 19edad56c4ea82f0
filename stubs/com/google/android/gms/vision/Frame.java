/*
 * Stands in for com.google.android.gms.vision.Frame (Google Mobile Vision, not to be had here): an image
 * handed to a detector.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {
	public static final int ROTATION_0 = 0;

	private Bitmap bitmap;

	private Frame() {
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public static class Builder {
		private final Frame frame = new Frame();

		public Builder setBitmap(Bitmap bitmap) {
			frame.bitmap = bitmap;
			return this;
		}

		/** The detector stand-in only looks at the bitmap's size, so the rotation is not kept. */
		public Builder setRotation(int rotation) {
			return this;
		}

		public Frame build() {
			return frame;
		}
	}
}
