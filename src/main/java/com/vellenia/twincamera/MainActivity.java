/*
 * Runs a two-shot camera screen that lays half of a first photo over a full second photo. The
 * surface callbacks open the camera chosen by currentCameraId and start its preview. The capture
 * button calls takePicture, and PhotoHandler.onPictureTaken writes each JPEG to DCIM/Twin Camera
 * and fills the image views. The shared firstShot flag decides each shot's role: a successful
 * write sets it false and recapture sets it true again. Save and share render the whole
 * relativeLayout from its drawing cache into a file, share then hands that file to a chooser, and
 * displayInterstitial shows the interstitial only once it has loaded.
 */
package com.vellenia.twincamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * Set true in surfaceCreated once a preview starts and null before that; nothing here sets it
	 * back to false, and the flip listener compares it with Boolean.TRUE so the null case never
	 * unboxes.
	 */
	Boolean inPreview;	
	SurfaceView surfaceView;
	/**
	 * Camera id passed to Camera.open. Flip toggles it between the back and front constants, and
	 * PhotoHandler reads it to decide whether to mirror each shot.
	 */
	int currentCameraId;
	SurfaceHolder surfaceHolder;
	Button capture, more, recapture, save, share, rate, flipcam;
	ImageView im, im1, im2;
	Camera camera;
	Vibrator vib;
	MediaPlayer mp;
	/**
	 * Written only on the main thread, by the click listener and by the Handler runnable that the
	 * listener posts.
	 */
	boolean canCapture = true;
	/**
	 * True means the next picture becomes the half-width overlay in im; false means it becomes the
	 * full picture in im1.
	 */
	Boolean firstShot = true;
	RelativeLayout rout;
	private StartAppAd startAppAd;
	
	private AdView adView;
    private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID"; 
    /**
     * One id serves both the banner and the interstitial.
     */
    private static final String AD_UNIT_ID = MY_AD_UNIT_ID;
    private InterstitialAd interstitial;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID", false);
		setContentView(R.layout.activity_main);
		
		// The banner is built in code and appended to the LinearLayout with id linearLayout, so
		// that view must exist in activity_main.
		adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        // The interstitial is requested once, here; displayInterstitial shows it only if this
        // request has finished loading.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(AD_UNIT_ID);
        
        AdRequest adRequest1 = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest1);
        StartAppAd.showSlider(this);
        startAppAd = new StartAppAd(this);
        StartAppAd.showSplash(this, savedInstanceState);
		
		rout = (RelativeLayout)findViewById(R.id.relativeLayout);
		capture = (Button) findViewById(R.id.capture);	
		recapture = (Button) findViewById(R.id.recapture);
		save = (Button) findViewById(R.id.save);
		share = (Button) findViewById(R.id.share);
		rate = (Button) findViewById(R.id.rate);
		more = (Button) findViewById(R.id.more);
		flipcam = (Button) findViewById(R.id.flip);
		im = (ImageView) findViewById(R.id.imageView);
		im1 = (ImageView) findViewById(R.id.imageView1);
		im2 = (ImageView) findViewById(R.id.imageView2);	
		im.setBackgroundResource(R.drawable.border);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		// Registering this activity as the callback makes the system call surfaceCreated, which is
		// the only place the camera is first opened.
		surfaceHolder.addCallback(this);
		// Older Android releases need the push-buffers type for a camera preview surface; newer
		// ones set it automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		vib=(Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		
		// Until a second shot completes, only capture and flip are visible. onPictureTaken reveals
		// these buttons and recapture hides them again.
		save.setVisibility(View.INVISIBLE);
		share.setVisibility(View.INVISIBLE);
		recapture.setVisibility(View.INVISIBLE);
		rate.setVisibility(View.INVISIBLE);
		more.setVisibility(View.INVISIBLE);
		
		capture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Debounce: canCapture is cleared on a tap and restored by the handler 2000 ms
				// later, so taps inside that window are ignored. The vibration below still runs
				// for every tap.
				if(canCapture){
					canCapture =false;
					// With no open camera, a tap only starts the cooldown and vibrates.
					if (camera != null) {
						takePicture();	
						// Releasing the previous player before creating the next keeps at most one
						// shutter-sound player alive.
						if (mp != null) mp.release();
						mp = MediaPlayer.create(MainActivity.this, R.raw.csound);
						mp.start();
					}
				       
					// Allow the next capture only after a short delay
					new Handler().postDelayed(new Runnable()
			        {        
			            @Override
			            public void run()
			            {
			                try{
			                     canCapture = true;
			                }catch(Exception e){
			                    e.printStackTrace();
			                }
			            };
			        },2000);
					
					}	
				vib.vibrate(100);  
			}
		});
		
		recapture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
			// Resets to the first-shot state: firstShot is true again, both image views are
			// cleared, and the result buttons are hidden again.
			capture.setEnabled(true);
			im.setImageBitmap(null);
			// Restores the border background that the first shot replaced with the translucent
			// one.
			im.setBackgroundResource(R.drawable.border);	
			im1.setImageBitmap(null);
			firstShot = true;
			save.setVisibility(View.INVISIBLE);	
			share.setVisibility(View.INVISIBLE);
			recapture.setVisibility(View.INVISIBLE);
			rate.setVisibility(View.INVISIBLE);
			more.setVisibility(View.INVISIBLE);
			// Flip is hidden only after the second shot, so the camera can be switched between the
			// two shots of a pair.
			flipcam.setVisibility(View.VISIBLE);
			vib.vibrate(100);
			}	
		});	
		
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 	
					vib.vibrate(100);	
					// The drawing cache renders the layout with both stacked image views, so the
					// saved bitmap shows the overlay and background as one picture.
					rout.setDrawingCacheEnabled(true);
				    Bitmap bitmap = Bitmap.createBitmap(rout.getDrawingCache());
					
				    //Find the dir to save the image
				    File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				    sdDir = new File(sdDir ,"/Twin Camera");
				    boolean success = true;
				    if (!sdDir.exists()){
				        success = sdDir.mkdirs();
				    }
				    if (success){
				        String pictureFile = "Picture_"+ System.currentTimeMillis() +".jpg"; 
				        String filename = sdDir.getPath() +File.separator+ pictureFile;
				        File pictureFileD = new File(filename);

				        try {
				            FileOutputStream fos = new FileOutputStream(pictureFileD);
				            // PNG is lossless, so Bitmap.compress ignores the quality value 10
				            // here.
				            bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
				            fos.flush();
				            fos.close();
				            rout.invalidate();
				            
				            // The toast appends the full path of the written file to the saved
				            // message.
				            Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.imagesaved)+filename, Toast.LENGTH_SHORT).show();
				            
				        } catch (Exception e) {
				            e.printStackTrace();
				            Toast.makeText(MainActivity.this.getApplicationContext(), "Image could not be saved.", Toast.LENGTH_LONG).show();
				        } finally{
				            rout.setDrawingCacheEnabled(false);
				        }
				        // Runs whether the write succeeded or was caught, as long as the directory
				        // exists.
				        displayInterstitial();
				        vib.vibrate(100);
				    }
				    else
				    {
				        Log.d("", "Can't create directory to save image.");
				        Toast.makeText(MainActivity.this.getApplicationContext(), "Can't create directory to save image.", Toast.LENGTH_LONG).show();
				    }
			}
		});
		
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vib.vibrate(100);	
				Bitmap bitmap ;	
				//Capture the entire screen layout and save it.
			     rout.setDrawingCacheEnabled(true);
				    bitmap = Bitmap.createBitmap(rout.getDrawingCache());
					
				    //Find the dir to save the image
				    File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				    sdDir = new File(sdDir ,"/Twin Camera");
				    boolean success = true;
				    if (!sdDir.exists()){
				        success = sdDir.mkdirs();
				    }
				    if (success){
				    	long timeStamp = System.currentTimeMillis();
				        String pictureFile = "Picture_"+ timeStamp +".png"; 
				        String filename = sdDir.getPath() +File.separator+ pictureFile;
				        File pictureFileD = new File(filename);

				        try {
				            FileOutputStream fos = new FileOutputStream(pictureFileD);
				            bitmap.compress(Bitmap.CompressFormat.PNG, 10, fos);
				            fos.flush();
				            fos.close();
				            rout.invalidate();
				        } catch (Exception e) {
				            e.printStackTrace();
				        } finally{
				            rout.setDrawingCacheEnabled(false);
				        }
				      
			        	// The saved file is passed as EXTRA_STREAM with a wildcard image type, and
			        	// the chooser lets the user pick the receiving app.
			        	Uri uri = Uri.fromFile(pictureFileD);
		     			 Intent share = new Intent(android.content.Intent.ACTION_SEND);
		     			 share.setType("image/*");
		     			 share.putExtra(Intent.EXTRA_STREAM, uri);
		     			 startActivity(Intent.createChooser(share, getString(R.string.share)));
					    
						displayInterstitial();	
					vib.vibrate(100);
				    }
				    else
				    {
				        Log.d("", "Can't create directory to save image.");
				        Toast.makeText(MainActivity.this.getApplicationContext(), "Can't create directory to save image.", Toast.LENGTH_LONG).show();
				    }
			}
		});
		rate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Shows the ad held by startAppAd and requests the next one, then opens the app's
				// store listing in a viewer; the other interstitial may also appear.
				startAppAd.showAd(); 
                startAppAd.loadAd();
                String url = "https://play.google.com/store/apps/details?id=com.vellenia.twincamera";
    	        Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
					displayInterstitial();
				vib.vibrate(100);
			}
		});
		
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Same ad sequence as rate, but the viewer opens the developer's store page
				// instead.
				startAppAd.showAd(); 
                startAppAd.loadAd();
                String url = "https://play.google.com/store/apps/developer?id=Sample+Studio";
    	        Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
					displayInterstitial();	
				vib.vibrate(100);
			}
		});
		flipcam.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
			vib.vibrate(100);
			// camera and inPreview stay null when no camera has been opened, and then there is
			// nothing to stop or release.
			if (camera != null) {
				// Stopping the preview before release only happens when a preview was started,
				// which inPreview records.
				if(Boolean.TRUE.equals(inPreview)) camera.stopPreview();
				//NB: if you don't release the current camera before switching, you app will crash
				camera.release();
			}
            //swap the id of the camera to be used
            if(currentCameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            else {
                currentCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            // Opens the chosen camera on the surface as surfaceCreated does. On a device with a
            // single camera that open throws and is caught there, camera is left null, and the
            // next flip opens the first camera again.
            camera = null;
            surfaceCreated(surfaceHolder);
			}	
		});
	}
	
	/**
	 * Needs an open camera; the capture listener checks camera != null before calling. Only the
	 * JPEG callback is given, and the preview stops after the shot until onPictureTaken restarts
	 * it.
	 */
	public void takePicture() {
		camera.takePicture(null, null,
				new PhotoHandler(getApplicationContext()));
	}

		/**
		 * Left empty: the preview is not resized or restarted when the surface changes size.
		 */
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			 
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Opens the camera last chosen with flip, the back camera (0) at first. It throws
				// RuntimeException when the camera is unavailable, and that is caught below.
				camera = Camera.open(currentCameraId);
				try {
					camera.setPreviewDisplay(surfaceHolder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				camera.startPreview();
				inPreview = true; 
			} catch (RuntimeException e) {
				Log.e("TAG", "fail to connect Camera", e);
			}
		}
		
		/**
		 * Stops and releases the camera when the surface goes away. A NullPointerException from a
		 * null camera is a RuntimeException and is caught too, and surfaceCreated opens a new
		 * camera when the surface returns.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			try {
				camera.stopPreview();
				camera.release();
			} catch (RuntimeException e) {
				Log.e("TAG", "fail to connect Camera", e);
			}
		}

	/**
	 * An inner class so it can reach the activity's views, flags and currentCameraId; context is
	 * used only for the toasts.
	 */
	public class PhotoHandler implements Camera.PictureCallback {
		private final Context context;
		public PhotoHandler(Context context) {
			this.context = context;
		}
		/**
		 * Camera callback that saves each shot as a JPEG under DCIM/Twin Camera and drives the
		 * two-shot flow. The first call (firstShot) shows half the frame as an overlay, and any
		 * later call shows the full frame behind it.
		 */
		public void onPictureTaken(byte[] data, Camera camera) {
			// Same directory that save and share write to.
			File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
			sdDir = new File(sdDir ,"/Twin Camera");
			boolean success = true;
			if (!sdDir.exists())
			{	success = sdDir.mkdirs();
			}
		     if(success)
		     {
		    String pictureFile = "Picture_"+ System.currentTimeMillis() +".jpg";
		    String filename = sdDir.getPath() + File.separator+pictureFile;
		    File pictFile = new File(filename); 
		    
			
			try 
			{
				// The output file is opened before decoding, so a failed open skips every view
				// update and goes straight to the catch.
				FileOutputStream fos = new FileOutputStream(pictFile);
				
				BitmapFactory.Options bfo = new BitmapFactory.Options();
	             bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;  
	             Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	             Matrix matrix = new Matrix(); 
	              bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				    
				// First shot: show the left half as a translucent overlay
				if(firstShot){				
								im.setBackgroundResource(R.drawable.trans);
							// Any id other than the back camera's is treated as the front camera
							// and mirrored.
							if(currentCameraId==Camera.CameraInfo.CAMERA_FACING_BACK){	
								// Keeps the left half of the frame: for a 1600x1200 frame that is
								// columns 0 to 799 at full height 1200.
								Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth()/2, bitmap.getHeight());		
								im.setImageBitmap(bm);
							} 
							else{ 	
						          int width = bitmap.getWidth();  
						          int height = bitmap.getHeight();  
						          Matrix matrix1 = new Matrix();  
						          // mirror the front camera image horizontally
						          matrix1.postScale(-1, 1);  
						  
						          // Because the mirror comes first, the left half kept below is
						          // the right half of the raw frame: for width 1600, raw columns
						          // 800 to 1599, flipped.
						          Bitmap bitmapNW = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix1, false);  
	 
									Bitmap bm = Bitmap.createBitmap(bitmapNW, 0, 0, bitmapNW.getWidth()/2, bitmapNW.getHeight());
									im.setImageBitmap(bm);
								}
						// The alpha scale is 0 to 255, so 125 is about 49% opaque and what lies
						// beneath stays visible while lining up the second shot.
						im.setAlpha(125);
						recapture.setVisibility(View.VISIBLE);
				}
				// Second shot: show the full image behind the overlay
				if(!firstShot){
					if(currentCameraId==Camera.CameraInfo.CAMERA_FACING_BACK){				
						im1.setImageBitmap(bitmap);
					}
					else 
					{ 							
						int width = bitmap.getWidth();  
				          int height = bitmap.getHeight();  
				          Matrix matrix1 = new Matrix();  
				          // mirror the front camera image horizontally
				          matrix1.postScale(-1, 1);  
				  
				          Bitmap bitmapNW = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix1, false);  
						im1.setImageBitmap(bitmapNW);
					}
					// 250 of 255 makes the overlay almost opaque over the finished background.
					im.setAlpha(250);
					// Disabling capture ends the pair; only recapture enables it again.
					capture.setEnabled(false);
					save.setVisibility(View.VISIBLE);	
					share.setVisibility(View.VISIBLE);
					rate.setVisibility(View.VISIBLE);
					more.setVisibility(View.VISIBLE);
					flipcam.setVisibility(View.INVISIBLE);
				}
					
	              // The file gets the JPEG exactly as the camera delivered it.
	              fos.write(data);
				fos.close();
				// takePicture stopped the preview, so it is restarted here. firstShot flips only
				// after a successful write, so a failed write leaves the next shot in the same
				// role.
				camera.startPreview();
				firstShot = false;
			}
			catch (Exception error)
			{
				// The catch also covers decode and bitmap errors, and it restarts the preview just
				// as the success path does.
				Log.d("", "File" + filename + "not saved: " + error.getMessage());
				Toast.makeText(context, "Image could not be saved.", Toast.LENGTH_LONG).show();
				camera.startPreview();
			}
		}
		else
		{
		    Log.d("", "Can't create directory to save image.");
		    Toast.makeText(context, "Can't create directory to save image.", Toast.LENGTH_LONG).show();
		    // The preview restarts on this path too, so the screen never stays on the frozen
		    // frame.
		    camera.startPreview();
		 }
	}
  }
	@Override 
	protected void onPause() {
		// Pauses banner work while the activity is not in the foreground.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Destroys the banner so its resources go with the activity.
		if (adView != null) {
		    adView.destroy();
		}
		super.onDestroy();
	}
	public void displayInterstitial() {
		// Does nothing until the ad has loaded, which lets every button call it unconditionally.
		if (interstitial.isLoaded()) { 
		    interstitial.show();
		} 
	}
	
	public void onBackPressed() {
		// Replaces the default back action with a confirmation dialog: yes ends the process
		// through System.exit, and no only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.exit_alert));
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setMessage(getResources().getString(R.string.exit_msg));
		// setButton and setButton2 are the older AlertDialog setters for the first and second
		// buttons.
		alertDialog.setButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	    	  System.exit(0);
	    	  MainActivity.this.finish();
	      }   
	    });
		alertDialog.setButton2(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int which) {
		         dialog.cancel();
		      }
		    });
    alertDialog.show(); 
	}
}
