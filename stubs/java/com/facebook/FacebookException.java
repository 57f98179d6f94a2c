// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the error that a failed sign-in hands to its callback.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
