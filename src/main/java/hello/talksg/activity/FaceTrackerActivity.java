package hello.talksg.activity;

import hello.talksg.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * The front camera used to check the user's face before acknowledging messages. It takes the
 * photo and looks for a face like the registration camera, and returns it the same way
 * (capture_media); only the button reads Verify unless isRegister is set.
 */
@EActivity(R.layout.face_capture_camera)
public class FaceTrackerActivity extends FaceCaptureCameraActivity {

	@Extra("isRegister")
	protected boolean isRegister;

	@AfterViews
	@Override
	void initLayout() {
		super.initLayout();
		if (!isRegister) {
			mCameraButton.setText("Verify");
		}
	}
}
