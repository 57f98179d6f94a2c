/*
 * Runs a card game whose interface is an HTML page in a WebView, loaded from files kept in a
 * private app directory. On create it picks a language, applies it to the app resources, shows a
 * loading layout and asks Communicator for server info. Communicator then either downloads a UI
 * bundle, reporting progress back here, or calls showMainUI directly, which swaps in the layout
 * holding the WebView and an ad banner. Facebook login, image picking and lifecycle events reach
 * the page as loaded javascript: URLs, while user and bundle data are kept in the activity's
 * private preferences.
 */
package com.qualenor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BelotActivity extends Activity {
	public static final String BUNDLE_TIME = "BundleTime";
	public static final String BUNDLE_LANG = "BundleLang";
	public static final String USER_LANG = "UserLang";
	public static final String USER_ID = "UserId";
	public static final String USER_EMAIL = "UserEmail";
    
    /**
     * Each template is filled with String.format where it has a %s, then passed to
     * mWebView.loadUrl so that the page runs the call.
     */
    private final static String JS_FB_LOGGED = "javascript:AuthenticationInterface.LoginWithFacebookAccessToken(Authentication.LoginFinished, '%s', true);";
	private final static String JS_FB_FAILED = "javascript:Authentication.showLoginError('%s')";
	private final static String JS_IMAGE_URI = "javascript:androidSetImageUri('%s')";
	private final static String JS_PHONE_STARTED = "javascript:PlayerInterface.Phone(null, Structures.PhoneState.Start)";
	private final static String JS_PHONE_ENDED = "javascript:PlayerInterface.Phone(null, Structures.PhoneState.End)";
	private final static String JS_BACK_GO = "javascript:androidBackPressed()";
	private final static String JS_LOGOUT = "javascript:Authentication.PerformLogout()";
	
	private final static String URI_ACTIVATION_CODE = "ActivationCode";
	
	/**
	 * mLoggedIn decides what Back does in onBackPressed; mNeedPortrait is computed once in
	 * onCreate and read through needPortrait.
	 */
	protected boolean mLoggedIn, mNeedPortrait;
	private boolean mInPayment;
	private CallbackManager mCallbackManager;
	protected WebView mWebView;
	protected Interfacer mInterfacer;
	protected Communicator mCommunicator;
	protected String mLanguage;
	protected Uri mIntentUri;
	/**
	 * Holds a pending chooser callback from the web page; onActivityResult answers it once and
	 * then clears it.
	 */
	protected ValueCallback<Uri> mImageValue;
	protected File mPhotoFile;

	/**
	 * A screen narrower than 3.5 inches or narrower than 640 pixels counts as needing portrait.
	 */
	private final static float PORTRAIT_INCHES = 3.5f;
	private final static int PORTRAIT_PIXELS = 640;
	/**
	 * Lets onActivityResult tell an image pick apart from results meant for the Facebook callback
	 * manager.
	 */
	private final static int BELOT_IMAGE_PICKUP = 41234;

	public void reloadUI() {
		mWebView.reload();
	}

	// Stores user data given as JSON
	public void updateUserData(String json) {
		// A null argument or the literal text "null" means logged out, and in that case no
		// preference is changed.
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		try {
			if (json != null && !json.equalsIgnoreCase("null")) {
				mLoggedIn = true;
				JSONObject data = new JSONObject(json);
				if (data.has("LanguageId")) {
					// Lower-cased and saved, so on later starts chooseLanguage prefers it over the
					// device locale.
					mLanguage = data.getString("LanguageId").toLowerCase();
					ed.putString(USER_LANG, mLanguage);
				}
				if (data.has("EMail"))
					ed.putString(USER_EMAIL, data.getString("EMail"));
				if (data.has("Id"))
					ed.putString(USER_ID, data.getString("Id"));
			} else
				mLoggedIn = false;
		} catch (JSONException e) {
			// mLoggedIn is already true here, and any keys put before the failing read are still
			// committed below.
			Log.e("Error in JSON data: ", e.getMessage());
			e.printStackTrace();
		}
		ed.commit();
	}

	public void resetLanguage() {
		// A missing bundle language reads as "-", which never equals a real language code, so a
		// download starts.
		if (!getPreferences(MODE_PRIVATE).getString(BUNDLE_LANG, "-")
				.equalsIgnoreCase(mLanguage)) {
			mInterfacer
					.notify(R.string.languageMessage);
			// Passing true requests a full download of the bundle for the new language, not an
			// update since the saved time.
			mCommunicator.obtainUIBundle(mLanguage, true);
		}
	}

	/**
	 * Called after a successful download; doneServerInfo compares these two values on later starts
	 * to decide whether to download again.
	 */
	public void updateBundleData(String timeStr, String lang) {
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		ed.putString(BUNDLE_TIME, timeStr);
		ed.putString(BUNDLE_LANG, lang);
		ed.commit();
	}

	public void updateUserPass(String pass) {
		SharedPreferences.Editor ed = getPreferences(MODE_PRIVATE).edit();
		ed.putString("UserPass", pass);
		ed.commit();
	}
		
	public void startFacebookLogin() {
		LoginManager.getInstance().logInWithReadPermissions(this,
				Arrays.asList("email"));
	}
	
	public void startImagePickup() {		
		// The chooser offers content pickers plus a camera capture that writes into
		// getPhotoFile(), so a camera result can arrive with no data Intent.
		Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
		pickIntent.setType("image/*");
		Intent chooserIntent = Intent.createChooser(pickIntent, getResources().getString(R.string.pickPhoto));
		Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile()));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {takeIntent});
		startActivityForResult(chooserIntent, BELOT_IMAGE_PICKUP);		
	}
	
	public void startImagePickup(ValueCallback<Uri> valueMsg) {
		// A second pick started before the result arrives replaces the earlier callback, and that
		// earlier callback is never answered.
		mImageValue = valueMsg;
		startImagePickup();
  }

	public File getPhotoFile() {
		// Created once per activity instance and reused; if creation throws, this returns null and
		// the next call tries again.
		if (mPhotoFile == null)
			try {
				mPhotoFile = File.createTempFile("photo", "jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
			} catch (IOException e) {
				e.printStackTrace();
			}
		return mPhotoFile;
	}

	@SuppressLint("DefaultLocale")
	public String chooseLanguage(Set<String> available) {
		String result;
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref.contains(USER_LANG)) {
			result = pref.getString(USER_LANG, "-").toLowerCase();
			mLanguage = result;
		}
		else {
			result = Locale.getDefault().getLanguage().toLowerCase();
			if (available == null || !available.contains(result))
				result = "bg";
			mLanguage = result;
		}
		return mLanguage;
	}

	protected boolean mAdCanShow, mAdLoaded, mAdShown;
	private boolean mWebShown;
	protected AdView mAdView;
	public void updateAds() {
		// The ad shows only when the page allows it and an ad has loaded. The layout changes only
		// when that state flips, and it needs mWebView to exist with LinearLayout params.
		boolean show = mAdCanShow && mAdLoaded;
		if (show != mAdShown) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mWebView.getLayoutParams();
			if (show) {
				// Height 0 with weight 1 lets the web view share the LinearLayout with the banner;
				// height MATCH_PARENT with weight 0 gives it the whole space.
				params.height = 0;
				params.weight = 1;
			}
			else {
				params.height = LinearLayout.LayoutParams.MATCH_PARENT;
				params.weight = 0;
			}
			mAdShown = show;
			mWebView.setLayoutParams(params);
		}
	}
	
	public void adShowHide(boolean show) {
		mAdCanShow = show;
		if (mAdView != null) {
			if (show)
				mAdView.resume();
			else
				mAdView.pause();
		}
		Log.d("GoogleAd", String.format("GoogleAd is told to be: %s", show ? "shown" : "hidden"));
		updateAds();
	}
	
	public void installAdView() {
		// The ad view exists only in the main layout, so this must run after
		// setContentView(R.layout.main), as showMainUI does.
		mAdView = findViewById(R.id.adView);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				mAdLoaded = false;
				updateAds();
			}
			@Override
			public void onAdLoaded() {
				mAdLoaded = true;
				updateAds();
			}
			@Override
			public void onAdClosed() {				
			}
		});
		AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        .build();
		mAdView.loadAd(adRequest);		
	}
	
	public void onPayment() {
		// The flag makes the next onResume show the waiting-for-confirmation notice once and then
		// clear it.
		mInPayment = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // Width in inches is pixels divided by xdpi. Example: 720 px at 320 xdpi is 2.25 in, so
    // portrait is needed; 1280 px at 213 xdpi is about 6 in, so it is not.
    mNeedPortrait = metrics.widthPixels / metrics.xdpi < PORTRAIT_INCHES || metrics.widthPixels < PORTRAIT_PIXELS;
		mInPayment = false;
		mAdLoaded = mAdCanShow = mWebShown = false;
		// Starting from true means the first updateAds call computes false and stretches the web
		// view to full height.
		mAdShown = true;
		chooseLanguage(null);
		Configuration config = getResources().getConfiguration();
		// Applies the chosen language to the resources, so R.string lookups such as the progress
		// messages use it; it also changes the JVM default locale.
		if (!config.locale.getLanguage().equalsIgnoreCase(mLanguage)) {
			config.locale = new Locale(mLanguage);
			Locale.setDefault(config.locale);
			getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
    setContentView(R.layout.initial);
    mCommunicator =  new Communicator(this);
		mInterfacer = new Interfacer(this);
    // Runs asynchronously, and mWebView stays null until its result leads to showMainUI.
    mCommunicator.queryServerInfo();
		Intent intent = getIntent();
		// Keeps the URI from a VIEW intent; showMainUI adds its ActivationCode query value to the
		// page URL.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			mIntentUri = intent.getData();
		}
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				String jsStr = String.format(JS_FB_LOGGED, loginResult.getAccessToken().getToken());
				mWebView.loadUrl(jsStr);
			}
			@Override
			public void onCancel() {
				mWebView.loadUrl(JS_LOGOUT);
			}
			@Override
			public void onError(FacebookException exception) {
				String jsStr = String.format(JS_FB_FAILED, getResources().getString(R.string.fbloginFailed));
				mWebView.loadUrl(jsStr);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On OK a data Intent carries a picked content URI, while no data means the camera wrote
		// mPhotoFile. Cancel leaves the URI null, and the pending callback still receives that
		// null.
		if (requestCode == BELOT_IMAGE_PICKUP) {
			Uri image = null;
			if (resultCode == RESULT_OK) {
				if (data != null)
					image = data.getData();
				else 
					image = Uri.fromFile(mPhotoFile);
			}
			if (mImageValue != null) {
				mImageValue.onReceiveValue(image);
				mImageValue = null;
			} else if (image != null) {
				// Backslashes are escaped before quotes so that the backslashes added for quotes
				// are not doubled; "a'b" becomes a\'b inside the single-quoted JS string.
				mWebView.loadUrl(String.format(JS_IMAGE_URI, image.getPath().replace("\\", "\\\\").replace("'", "\\'")));
			}
		} else
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		if (mWebView != null) {
			// The page is told a phone call started; onResume undoes each of these steps in
			// reverse.
			mWebView.loadUrl(JS_PHONE_STARTED);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
			CookieSyncManager.getInstance().stopSync();
		}
		if (mAdView != null)
			mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			CookieSyncManager.getInstance().startSync();
			mWebView.loadUrl(JS_PHONE_ENDED);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (mAdView != null)
			mAdView.resume();
		if (mInPayment) {
			mInPayment = false;
			mInterfacer.notify(R.string.waitingConfirm);
		}
	}
	
	@Override
	public void onDestroy() {
		if (mAdView != null)
			mAdView.destroy();
		mInterfacer.release();
		super.onDestroy();
	}

	protected Runnable mStopTask;
	protected Handler mHandler;
	// Drops the web view if the activity stays stopped long enough
	@Override
	protected void onStop() {
		if (mWebView != null) {
			// The web view is dropped 300000 ms (five minutes) after a stop, unless onRestart
			// cancels the task first.
			mStopTask = new Runnable() {
				@Override
				public void run() {
					((ViewGroup)mWebView.getParent()).removeView(mWebView);
					mWebView = null;
				}
			};
			mHandler = new Handler();
			mHandler.postDelayed(mStopTask, 300000L);
		}
		super.onStop();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		// If the timer already removed the view, mWebShown is still true, so the main UI is
		// rebuilt; otherwise the pending removal is cancelled.
		if (mWebShown && mWebView == null)
				showMainUI();
		else if (mHandler != null) {
				mHandler.removeCallbacks(mStopTask);
				mHandler = null;
		}
	}

	@Override
	public void onBackPressed() {
		// While logged in, the page handles Back itself; otherwise the default handling finishes
		// the activity.
		if (mLoggedIn)
			mWebView.loadUrl(JS_BACK_GO);
		else
			super.onBackPressed();
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// Portrait requests are honored only on small screens and become unspecified elsewhere;
		// other orientations pass through unchanged.
		int correct = requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
				&& !needPortrait()
						 ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
						 : requestedOrientation;
		super.setRequestedOrientation(correct);
	}
	
	public void showProgressMessage(int mess) {
		// The label exists only in the loading layout, so messages are ignored once the main UI is
		// shown.
		if (!mWebShown)
	  	((TextView) findViewById(R.id.loadLabel)).setText(mess);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void showMainUI() {
		// The view is rebuilt when it was never shown or was dropped by the stop timer; otherwise
		// only the page URL is reloaded.
		if (!mWebShown || mWebView == null) {
      setContentView(R.layout.main);
			installAdView();
      mWebView = findViewById(R.id.webview);
      mWebView.setBackgroundColor(Color.BLACK);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
      mWebView.getSettings().setDatabaseEnabled(true);
      mWebView.getSettings().setDomStorageEnabled(true);
      String databasePath = mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
      mWebView.getSettings().setDatabasePath(databasePath);
      CookieSyncManager.createInstance(mWebView.getContext());
      CookieManager cookieMan = CookieManager.getInstance();
      CookieManager.setAcceptFileSchemeCookies(true);
      cookieMan.setAcceptCookie(true);
      mWebView.setWebViewClient(new jsWebClient(this));
      mWebView.setWebChromeClient(new jsWebChrome(this));
      mWebView.addJavascriptInterface(new jsUIMan(this), "UIMan");
      mWebShown = true;
    }
    String mainUrl = "file://" + getUIDir().getPath() + File.separator + "belot.html?languageId=" + mLanguage + "&server="
        + Communicator.SERVER;
  	if (mIntentUri != null)
  		mainUrl += "&" + URI_ACTIVATION_CODE + "=" + Uri.encode(mIntentUri.getQueryParameter(URI_ACTIVATION_CODE));
    mWebView.loadUrl(mainUrl);
	}
	
	public void showProgressUI() {
    ProgressBar progress = findViewById(R.id.loadProgress);
    progress.setMax(100);
    progress.setVisibility(View.VISIBLE);
    findViewById(R.id.loadLabel).setVisibility(View.VISIBLE);
    // Clearing mWebShown turns on progress updates and messages, and makes the next showMainUI
    // rebuild the layout.
    mWebShown = false;
	}
	
	public void updateProgress(float progress) {
		if (!mWebShown) {
			ProgressBar bar = findViewById(R.id.loadProgress);
			// Progress is a fraction converted to percent; 0.42 becomes 42 on the 100-step bar.
			bar.setProgress((int) (100 * progress));
		}
	}
	
	public File getUIDir() {
		// Created on first use; downloaded bundle files land here and belot.html is loaded from
		// here.
		return getDir("UI", MODE_PRIVATE);
	}
	
	public boolean needPortrait() {
		return mNeedPortrait;
	}

	public Interfacer interfacer() {
		return mInterfacer;
	}
}
