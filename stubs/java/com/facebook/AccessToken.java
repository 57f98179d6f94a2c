// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the token that a sign-in gives.
package com.facebook;

public class AccessToken {
	private final String mToken;

	public AccessToken(String token) {
		mToken = token;
	}

	public String getToken() {
		return mToken;
	}
}
