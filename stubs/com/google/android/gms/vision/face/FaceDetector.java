/*
 * Stands in for com.google.android.gms.vision.face.FaceDetector (Google Mobile Vision, not to be had
 * here). It does NOT detect faces: detect reports one face when the frame's bitmap has pixels, and none
 * otherwise. The builder's settings are accepted for the app's calls and change nothing; it holds nothing to release.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {
	public static final int ALL_LANDMARKS = 1;
	public static final int ALL_CLASSIFICATIONS = 1;

	private FaceDetector() {
	}

	public boolean isOperational() {
		return true;
	}

	public SparseArray<Face> detect(Frame frame) {
		SparseArray<Face> faces = new SparseArray<Face>();
		Bitmap bitmap = frame.getBitmap();
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			faces.put(0, new Face());
		}
		return faces;
	}

	public void release() {
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setClassificationType(int classificationType) {
			return this;
		}

		public Builder setTrackingEnabled(boolean trackingEnabled) {
			return this;
		}

		public Builder setLandmarkType(int landmarkType) {
			return this;
		}

		public Builder setProminentFaceOnly(boolean prominentFaceOnly) {
			return this;
		}

		public FaceDetector build() {
			return new FaceDetector();
		}
	}
}
