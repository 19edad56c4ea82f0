/*
 * Stands in for com.google.android.gms.vision.face.Face (Google Mobile Vision, not to be had here): a face
 * reported by the FaceDetector stand-in, which detects no faces (see there). The app only counts them.
 */
package com.google.android.gms.vision.face;

public class Face {
	Face() {
	}
}
