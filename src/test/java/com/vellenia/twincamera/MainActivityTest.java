/*
 * Drives the main activity through Robolectric with a camera shadow whose pictures are always one
 * fixed JPEG, checking the two-shot flow. The first shot saves the frame and lays its left half,
 * translucent, over the preview. The second fills the image behind and shows the result buttons.
 * Before each test, setUp builds the frame, gives the shutter sound a length in the media player
 * shadow and launches through Start.launch with a surface. The helpers shoot, files and added idle
 * the main looper past the capture delay and watch the DCIM folder for new files.
 * FrameCamera.frame is static and shared, so one test overwriting it is undone by the next setUp.
 */
package com.vellenia.twincamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	/**
	 * The host's camera, acting as a device does: a camera that isn't there fails to open, and a
	 * picture needs the preview, stops it and hands the JPEG callback a frame.
	 */
	@Implements(Camera.class)
	public static class FrameCamera extends ShadowCamera {
		/**
		 * The bytes every JPEG callback receives; static so setUp can set them before the activity
		 * opens any camera.
		 */
		static byte[] frame;
		/**
		 * The camera being shadowed, used so that stopping the preview goes through the real
		 * object and updates the shadow's previewing state.
		 */
		@RealObject Camera real;

		@Implementation
		protected static Camera open(int id) {
			// Ids at or past the registered count fail as on a device: with only the back camera
			// registered the count is 1, so opening the front camera's id 1 throws here.
			if (id >= Camera.getNumberOfCameras()) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(id);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Shooting without a running preview throws, so a test fails if the activity shoots
			// before starting its preview.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			// The preview stops before the callback, so tests that assert isPreviewing after a
			// shot prove the activity restarts it.
			real.stopPreview();
			// Only the JPEG callback is called; the shutter and raw callbacks never run.
			jpeg.onPictureTaken(frame, real);
		}
	}

	/**
	 * Kept so tests can pause, stop and destroy the activity before relaunching it.
	 */
	private ActivityController<? extends MainActivity> controller;
	private MainActivity main;
	/**
	 * DCIM/Twin Camera, the folder the app saves into; it may not exist until the first save.
	 */
	private File folder;

	@Before
	public void setUp() throws Exception {
		// A 200x100 frame: red left half, blue right half.
		Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		Canvas right = new Canvas(frame);
		// drawColor honours the clip, so only x 100 to 200 turns blue and the left half stays red.
		right.clipRect(100, 0, 200, 100);
		right.drawColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Quality 100 keeps the colours within assertColour's tolerance after the JPEG round trip.
		frame.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		FrameCamera.frame = jpeg.toByteArray();
		// A 120 ms length and no preparation delay let the shutter sound's player prepare and
		// start in the shadow.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.vellenia.twincamera/" + R.raw.csound),
				new ShadowMediaPlayer.MediaInfo(120, 0));
		folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Twin Camera");
		// Launching with a surface lets the activity open the back camera and start its preview.
		launch(true);
	}

	/**
	 * Replaces both controller and main, so any earlier activity must be destroyed by the caller
	 * first.
	 */
	private void launch(boolean surface) throws Exception {
		controller = Start.launch(surface);
		main = controller.get();
	}

	/** Taps capture, then lets the 2 s delay pass. */
	private void shoot() {
		main.capture.performClick();
		// idleFor runs every task due within 2 s, including the one that allows capture again, so
		// the next tap is not ignored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private List<String> files() {
		String[] names = folder.list();
		// list returns null while the folder doesn't exist, which counts as no files.
		return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
	}

	/** The one file that the action added to the folder. */
	private File added(Runnable action) {
		List<String> before = files();
		action.run();
		List<String> after = files();
		// The set difference is what the action wrote; asserting exactly one catches an action
		// that writes nothing or several files.
		after.removeAll(before);
		assertEquals(1, after.size());
		return new File(folder, after.get(0));
	}

	private static Bitmap bitmap(ImageView view) {
		// A cleared view yields null so tests can assertNull on it; a drawable that is not a
		// BitmapDrawable would throw.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static void assertColour(int expected, Bitmap bitmap, int x) {
		// Samples the middle row, for example row 50 of a 100-high bitmap. Only red and blue are
		// checked, each within 40, since JPEG shifts colours slightly.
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

	@Test
	public void firstShotSavesTheFrameAndKeepsItsLeftHalfOverThePreview() throws Exception {
		// The click is not followed by idling, so the picture is taken and saved within the click
		// itself.
		File saved = added(main.capture::performClick);
		assertTrue(saved.getName().matches("Picture_\\d+\\.jpg"));
		assertArrayEquals(FrameCamera.frame, Files.readAllBytes(saved.toPath()));
		Bitmap half = bitmap(main.im);
		// The 200-wide frame is cut to its left 100 columns.
		assertEquals(100, half.getWidth());
		assertColour(Color.RED, half, 90);
		assertEquals(125, main.im.getImageAlpha());
		assertVisibility(View.VISIBLE, main.recapture);
		assertNull(bitmap(main.im1));
		assertTrue(shadowOf(main.camera).isPreviewing());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.mp).getState());
		// A shot also plays the shutter sound and vibrates for 100 ms.
		assertEquals(100, shadowOf(main.vib).getMilliseconds());
	}

	@Test
	public void frontCameraShotsAreMirrored() {
		main.flipcam.performClick();
		shoot();
		// Mirrored, the blue right half of the frame lands on the left, so the kept left half
		// shows blue at x 90.
		assertColour(Color.BLUE, bitmap(main.im), 90);
		shoot();
		// The whole second frame is mirrored too: blue at x 50 and red at x 150, the reverse of
		// the back camera.
		assertColour(Color.BLUE, bitmap(main.im1), 50);
		assertColour(Color.RED, bitmap(main.im1), 150);
	}

	@Test
	public void secondShotFillsTheFrameBehindAndShowsTheResultButtons() {
		shoot();
		// The second shot also saves its frame, so the folder gains exactly one new file.
		File saved = added(this::shoot);
		assertTrue(saved.getName().matches("Picture_\\d+\\.jpg"));
		Bitmap whole = bitmap(main.im1);
		assertEquals(200, whole.getWidth());
		assertColour(Color.RED, whole, 50);
		assertColour(Color.BLUE, whole, 150);
		// The top image is raised from 125 to 250 alpha once both shots are in.
		assertEquals(250, main.im.getImageAlpha());
		assertFalse(main.capture.isEnabled());
		assertVisibility(View.VISIBLE, main.save, main.share, main.rate, main.more);
		assertVisibility(View.INVISIBLE, main.flipcam);
	}

	@Test
	public void recaptureGoesBackToTheFirstShot() {
		shoot();
		shoot();
		main.recapture.performClick();
		assertNull(bitmap(main.im));
		assertNull(bitmap(main.im1));
		// Capture is enabled again, so the flow restarts from the first shot.
		assertTrue(main.capture.isEnabled());
		assertVisibility(View.INVISIBLE, main.save, main.share, main.recapture, main.rate, main.more);
		assertVisibility(View.VISIBLE, main.flipcam);
		shoot();
		assertEquals(100, bitmap(main.im).getWidth());
		assertNull(bitmap(main.im1));
	}

	@Test
	public void saveWritesTheScreenAndToastsItsPath() {
		shoot();
		shoot();
		// Save writes the laid-out screen, not the camera frame, hence the width check against
		// rout.
		File saved = added(main.save::performClick);
		assertTrue(saved.getName().matches("Picture_\\d+\\.jpg"));
		Bitmap screen = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(main.rout.getWidth(), screen.getWidth());
		// The toast is the imagesaved string followed directly by the path.
		assertEquals(main.getString(R.string.imagesaved) + saved.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersTheScreenFileItWrote() {
		shoot();
		shoot();
		File saved = added(main.share::performClick);
		// Share writes a PNG, unlike the JPEG files from shots and from save.
		assertTrue(saved.getName().matches("Picture_\\d+\\.png"));
		assertEquals(main.rout.getWidth(), BitmapFactory.decodeFile(saved.getPath()).getWidth());
		// The chooser wraps the send intent, which is read from its EXTRA_INTENT.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(main.getString(R.string.share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rateAndMoreOpenTheirStorePages() {
		main.rate.performClick();
		// Each button starts a view intent at once; getNextStartedActivity returns them in the
		// order they started.
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.vellenia.twincamera", rate.getDataString());
		main.more.performClick();
		Intent more = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Sample+Studio", more.getDataString());
	}

	@Test
	public void flipOpensTheOtherCameraAndRestartsThePreview() {
		Camera back = main.camera;
		main.flipcam.performClick();
		// The old camera is stopped and released before the other one is opened.
		assertTrue(shadowOf(back).isReleased());
		assertFalse(shadowOf(back).isPreviewing());
		assertNotSame(back, main.camera);
		// Ids equal facing values here, so the last opened id shows which camera the activity
		// switched to.
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(main.camera).isPreviewing());
		main.flipcam.performClick();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void flipWithAMissingCameraKeepsGoing() throws Exception {
		// Only the back camera is left, as on a device with one camera.
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
		// Flipping to the front camera, id 1, now throws inside open, and the activity is left
		// with no camera.
		main.flipcam.performClick();
		assertNull(main.camera);
		// Shooting with no camera must not throw.
		shoot();
		// Flipping again goes back to the back camera and starts its preview.
		main.flipcam.performClick();
		assertTrue(shadowOf(main.camera).isPreviewing());
		// No camera was opened when the surface came.
		controller.pause().stop().destroy();
		launch(false);
		main.flipcam.performClick();
		// Flip opens and previews a camera even when surfaceCreated never ran.
		assertTrue(shadowOf(main.camera).isPreviewing());
	}

	@Test
	public void backAsksBeforeLeavingAndNoStays() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A full press, down then up, is what opens the exit dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.exit_alert), shadowOf(dialog).getTitle());
		assertEquals(main.getString(R.string.exit_msg), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the dismissal that the button click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void lifecycleReleasesTheCamera() {
		main.flipcam.performClick();
		Camera camera = main.camera;
		SurfaceHolder holder = main.surfaceView.getHolder();
		// Drives every registered surface callback: destroyed, then created.
		for (SurfaceHolder.Callback callback : shadowOf(main.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(holder);
			assertFalse(shadowOf(camera).isPreviewing());
			// Losing the surface stops the preview and releases the camera.
			assertTrue(shadowOf(camera).isReleased());
			// The surface comes back with the camera that the user flipped to.
			callback.surfaceCreated(holder);
		}
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
		// Destroying afterwards runs the rest of the lifecycle with the newly opened camera.
		controller.pause().stop().destroy();
	}

	@Test
	public void captureWithNoCameraOnlyArmsTheDelay() throws Exception {
		controller.pause().stop().destroy();
		launch(false);
		main.capture.performClick();
		// The tap arms the 2 s delay even though no picture is taken, and no sound player is
		// created.
		assertFalse(main.canCapture);
		assertNull(main.mp);
		assertTrue(files().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Once the delay has passed the activity allows capture again.
		assertTrue(main.canCapture);
	}

	@Test
	public void tapsWithinTwoSecondsAreIgnored() {
		main.capture.performClick();
		main.capture.performClick();
		// idle runs only tasks due now, so the 2 s delay has not passed and the second tap does
		// nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, files().size());
		assertNull(bitmap(main.im1));
	}

	@Test
	public void frameThatCannotBeDecodedLeavesTheFlowAtItsShot() {
		// Bytes that no decoder accepts; setUp restores the real frame before the next test.
		FrameCamera.frame = new byte[] {1, 2, 3};
		shoot();
		assertEquals("Image could not be saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.firstShot);
		assertVisibility(View.INVISIBLE, main.recapture);
		assertTrue(shadowOf(main.camera).isPreviewing());
	}

	@Test
	public void shotAndSaveWithNoFolderSaySo() throws Exception {
		// "Twin Camera" is a link into a plain file, so it can't exist or be made.
		File blocker = new File(folder.getParentFile(), "blocker");
		assertTrue(blocker.createNewFile());
		// The link sits at the folder's path and points under a regular file, so the folder can't
		// exist and can't be made.
		Files.createSymbolicLink(folder.toPath(), new File(blocker, "x").toPath());
		shoot();
		assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(main.camera).isPreviewing());
		// Clearing the toast makes sure the next assertion sees the toast from save, not the one
		// from the shot.
		ShadowToast.reset();
		main.save.performClick();
		assertEquals("Can't create directory to save image.", ShadowToast.getTextOfLatestToast());
	}
}
