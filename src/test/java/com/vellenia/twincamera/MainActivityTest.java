package com.vellenia.twincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.FrameCamera.class)
public class MainActivityTest {
	/** The host's camera, handing the JPEG callback a frame as a device does. */
	@Implements(Camera.class)
	public static class FrameCamera extends ShadowCamera {
		static byte[] frame;
		@RealObject Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(frame, real);
		}
	}

	private ActivityController<? extends MainActivity> controller;
	private MainActivity main;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// A 200x100 frame: red left half, blue right half.
		Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		Canvas right = new Canvas(frame);
		right.clipRect(100, 0, 200, 100);
		right.drawColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		FrameCamera.frame = jpeg.toByteArray();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.vellenia.twincamera/" + R.raw.csound),
				new ShadowMediaPlayer.MediaInfo(120, 0));
		folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Twin Camera");
		launch(true);
	}

	private void launch(boolean surface) throws Exception {
		controller = Start.launch(surface);
		main = controller.get();
	}

	/** Taps capture, then lets the 2 s delay pass. */
	private void shoot() {
		main.capture.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private List<String> files() {
		String[] names = folder.list();
		return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
	}

	/** The one file that the action added to the folder. */
	private File added(Runnable action) {
		List<String> before = files();
		action.run();
		List<String> after = files();
		after.removeAll(before);
		assertEquals(1, after.size());
		return new File(folder, after.get(0));
	}

	private static Bitmap bitmap(ImageView view) {
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static void assertColour(int expected, Bitmap bitmap, int x) {
		int pixel = bitmap.getPixel(x, bitmap.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
	}

	private void assertVisibility(int visibility, View... views) {
		for (View view : views) {
			assertEquals(visibility, view.getVisibility());
		}
	}

	@Test
	public void startPreviewsTheCameraWithTheBannerAndResultButtonsHidden() {
		assertTrue(shadowOf(main.camera).isPreviewing());
		assertTrue(((LinearLayout) main.findViewById(R.id.linearLayout)).getChildAt(0) instanceof AdView);
		assertVisibility(View.INVISIBLE, main.save, main.share, main.recapture, main.rate, main.more);
		assertVisibility(View.VISIBLE, main.capture, main.flipcam);
	}
}
