// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): starts a sign-in intent for a result and
// turns that result into a callback: OK with a token is a success, a cancel is a cancel, anything else an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.login.SIGN_IN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_TOKEN = "access_token";
	public static final int REQUEST_CODE = 7301;

	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance() {
		if (sInstance == null)
			sInstance = new LoginManager();
		return sInstance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
				if (resultCode == Activity.RESULT_OK && token != null)
					callback.onSuccess(new LoginResult(new AccessToken(token)));
				else if (resultCode == Activity.RESULT_CANCELED)
					callback.onCancel();
				else
					callback.onError(new FacebookException("Sign-in failed with result " + resultCode));
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
