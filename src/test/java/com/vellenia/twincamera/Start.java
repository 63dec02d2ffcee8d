/*
 * Launches the app's launcher activity under Robolectric, both for the other tests and, through
 * start, as a runnable screen preview. launch registers two cameras, resolves the activity from
 * the package's launch intent and runs it through setup. It can then fire surfaceCreated on every
 * holder callback so the activity opens and previews a camera, and it idles the main looper before
 * handing back the controller.
 */
package com.vellenia.twincamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, the way Android does, and draws its screen to
 * target/screen.png: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** Registers a back and a front camera, launches the launcher intent and hands over the surface. */
	static ActivityController<? extends MainActivity> launch(boolean surface) throws Exception {
		// Each id doubles as its facing value, so back is id 0 and front is id 1, and
		// FrameCamera.open checks ids against this count.
		for (int id : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Following the launch intent starts whatever activity the manifest marks as launcher;
		// asSubclass throws if it is not a MainActivity.
		Class<? extends MainActivity> activity =
				Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
		// setup takes the activity through create, start, resume and making it visible.
		ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(activity, intent).setup();
		MainActivity main = controller.get();
		// Without a surface no camera is opened, which the no-camera tests rely on.
		if (surface) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(main.surfaceView).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
		// Runs the tasks posted during startup so callers see a settled activity.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		View screen = launch(true).get().getWindow().getDecorView();
		// The size comes from the laid-out decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
