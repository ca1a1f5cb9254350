/*
 * Shows the launch screen: it scales the logo to the display, counts the launch and picks a
 * background, then decides where to go next. With no network, a dialog that cannot be cancelled
 * offers only an exit. Otherwise a runnable posted for 700 ms checks Google Play Services. It then
 * opens Search, shows Google's error dialog for a recoverable problem, or disables Play Services
 * in the FeedMe application object and opens Search anyway. onActivityResult handles the return
 * from that dialog, onDestroy drops a hand-off still waiting, and onStart/onStop bracket analytics
 * tracking.
 */
package com.elvato.feedme;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Splash extends SherlockActivity {
    
    /**
     * Set from getApplication() at the start of onCreate; setBackground and the posted runnable
     * both read it, so they depend on onCreate having run first.
     */
    FeedMe mFeedMe;
    private ImageView mSplashLogo;
    private final int SPLASH_DISPLAY_LENGTH = 700;
    /**
     * Request code passed to the Play Services error dialog; onActivityResult compares against it
     * to know the result came from that dialog.
     */
    private final int PLAY_SERVICES_REQUEST = 1;
    /**
     * Created only in the online branch, so it stays null when the offline dialog is shown.
     */
    private Handler mHandler;
    
    Tracker mTracker;
    
    @Override
    @SuppressLint("NewApi")
	public void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        mFeedMe = (FeedMe) getApplication();
        
        if (mFeedMe.isDebug()) {
        	Log.d("FeedMe", "Starting Splash.onCreate");
        }
        
        setContentView(R.layout.splash);
        
        // Hide titlebar
        try {
        	if (getSupportActionBar() != null) {
        		getSupportActionBar().hide();
        	}
        } catch (Exception e) {
        	// If failed, not important that titlebar is hidden
        	e.printStackTrace();
        }
        
        // Counted before the network check, so launches made while offline are counted too.
        mFeedMe.incrementLaunches();
        
        mSplashLogo = (ImageView) findViewById(R.id.splash_logo);

        // Setup screen display dimensions
        int width = 0;
	    int height = 0;
	    
        Display display = getWindowManager().getDefaultDisplay();
        
        // getSize was added in API 13
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	width = display.getWidth();
	    	height = display.getHeight();
	    } else {
	    	Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	        height = size.y;
	    }
	    
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode fills outWidth/outHeight without allocating pixels, letting the
        // sample size be chosen before the full bitmap is built.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.v3_logo, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        if (mFeedMe.isDebug()) {
        	Log.d("FeedMe", "Splash sample size calculated to: " + String.valueOf(calculateInSampleSize(options, width, height)));
        }
        // Cleared so the second decode returns real pixels, shrunk by the inSampleSize set above.
        options.inJustDecodeBounds = false;
        mSplashLogo.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.v3_logo, options));
        
        if (mFeedMe.isDebug()) {
        	Log.d("FeedMe", "APK: " + String.valueOf(Build.VERSION.SDK_INT) + ", Max: " + String.valueOf(Runtime.getRuntime().maxMemory()));
        }
        
        // The offline branch never posts the hand-off, so Splash stays on screen until the exit
        // button is pressed.
        if (!isOnline()) {
        	// Pop up a dialog notifying the user that it's not online
        	final Dialog errorDialog = new Dialog(this);
    		// Not cancellable, so Back cannot dismiss it and leave a bare splash; the exit button
    		// is the only way out.
    		errorDialog.setCancelable(false);
    		errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    errorDialog.setContentView(R.layout.not_online_dialog);
    	    View dialogView = errorDialog.findViewById(R.id.error_dialog_layout);
    	    
    	    mFeedMe.applyCustomFont(this, (ViewGroup) dialogView);
    	    
    	    Button exitButton = (Button) errorDialog.findViewById(R.id.error_exit_button);
    	    exitButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				errorDialog.dismiss();
    				finish();
    			}
    		});
    	    
    	    errorDialog.show();
        } else {
	        mHandler = new Handler();
	        mHandler.postDelayed(new Runnable() {
		            public void run() {
		            	// Check to make sure they have required version of Google Play Services
		            	int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Splash.this);
		            	if (playServices == ConnectionResult.SUCCESS) {
		            		Intent intent = new Intent(Splash.this, Search.class);
		                    if (mFeedMe.isDebug()) {
		                    	Log.d("FeedMe", "Launching Search");
		                    }
		                    startActivity(intent);
		                    Splash.this.finish();
		            	} else if (GooglePlayServicesUtil.isUserRecoverableError(playServices)) {
		            		Dialog playDialog = GooglePlayServicesUtil.getErrorDialog(playServices, Splash.this, PLAY_SERVICES_REQUEST);
		            		playDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		            			public void onCancel(DialogInterface dialogInterface) {
		            				Splash.this.finish();
		            			}
		            		});
		            		playDialog.show();
		            	} else {
		            		// Errors the user cannot fix still lead to Search, with Play Services
		            		// switched off in the application object.
		            		mFeedMe.disablePlayServices();
		            		Intent intent = new Intent(Splash.this, Search.class);
		                    startActivity(intent);
		                    Splash.this.finish();
		            	}
		            }
		        }, SPLASH_DISPLAY_LENGTH);
        }
        
        // Runs in both branches, so the background is set even behind the offline dialog.
        setBackground();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// The context is given before the tracker is fetched and the activity start is reported.
    	EasyTracker.getInstance().setContext(this);
    	mTracker = EasyTracker.getTracker();
    	EasyTracker.getInstance().activityStart(this);
    }
    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance().activityStop(this);
    }
    // Setup listener for configuration change (screenrotation, etc.)
    @Override
	public void onConfigurationChanged(Configuration newConfiguration) {
	    if (mFeedMe.isDebug()) {
	    	Log.d("FeedMe", "onConfigurationChanged() Called");
	    }
		super.onConfigurationChanged(newConfiguration);
		// Re-measures the display, so a rotation that changes the width makes setBackground
		// regenerate rather than reuse the cached bitmap.
		setBackground();
	}
    
    // Back from the Play Services dialog's fix: Search opens if they are now available, else
    // Splash finishes as when the dialog is cancelled.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any other request code is left alone; for this one Splash always finishes, opening
    	// Search first only if Play Services now report SUCCESS.
    	if (requestCode == PLAY_SERVICES_REQUEST) {
    		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
    			startActivity(new Intent(this, Search.class));
    		}
    		finish();
    	}
    }
    
    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        // A hand-off still waiting would open Search after Splash is gone.
        if (mHandler != null) {
        	// Null token clears every pending runnable on this handler, including the delayed Play
        	// Services check.
        	mHandler.removeCallbacksAndMessages(null);
        }
    }
    
    public boolean isOnline() {
    	ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// Null when there is no active network; a connection still being set up counts as online.
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    	    return true;
    	}
    	return false;
    }
    
    /**
     * Worked example: a 3000x2000 image for an 800x600 screen gives widthRatio round(3.75)=4 and
     * heightRatio round(3.33)=3, so 3 is returned.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only shrinks: if the image fits within both requested sizes the result stays 1.
        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Taking the smaller ratio shrinks less, so the image is not reduced further than the
            // less-constrained side needs.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
    
    @SuppressLint("NewApi")
	private void setBackground() {
    	/* Only setting the generated background if it is at least API level 10, with 24MB of max memory available
    	 * and a screen no larger than 5000x5000, else just use the tiled background image
    	 */
    	
    	// Setup screen display dimensions
        int width = 0;
	    int height = 0;
	    
        Display display = getWindowManager().getDefaultDisplay();
        
        // getSize was added in API 13
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
	    	width = display.getWidth();
	    	height = display.getHeight();
	    } else {
	    	Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	        height = size.y;
	    }
    	
    	// Generating is limited to API 10 and up, at least 25165824 bytes of heap and a display no
    	// more than 5000 on either side; anything else gets the tiled image.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && Runtime.getRuntime().maxMemory() >= 25165824L && width <= 5000 && height <= 5000) {
    		try {
    			// The cached bitmap is reused only when it was made for this same width and the
    			// application reports it in use; otherwise a new one is generated.
    			if (mFeedMe.getBackgroundWidth() != width || !mFeedMe.useBackgroundImage()) {
    				mFeedMe.generateBackground(width, height);
    				// Checked again after generating: the bitmap is shown only if the application
    				// now reports one of this width in use; otherwise the view keeps what the
    				// layout gives it.
    				if (mFeedMe.getBackgroundWidth() == width && mFeedMe.useBackgroundImage()) {
    					((ImageView) findViewById(R.id.splash_background)).setImageDrawable(new BitmapDrawable(getResources(), mFeedMe.getBackground()));
		    		}
    			} else {
    				((ImageView) findViewById(R.id.splash_background)).setImageDrawable(new BitmapDrawable(getResources(), mFeedMe.getBackground()));
    			}
    		} catch (Exception e) {
    			// A failure during generation falls back to the tiled image;
    			// setBackground(Drawable) exists only from API 16, so older devices use
    			// setBackgroundDrawable.
    			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    				findViewById(R.id.splash_layout).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background_tiles));
    			} else {
    				findViewById(R.id.splash_layout).setBackground(this.getResources().getDrawable(R.drawable.background_tiles));
    			}
    		}
    	} else {
    		// Devices below the limits skip generation and go straight to the tiled drawable.
    		findViewById(R.id.splash_layout).setBackgroundDrawable(this.getResources().getDrawable(R.drawable.background_tiles));
    	}
    }
}
