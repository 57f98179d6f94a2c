// Stand-in for Google's ad SDK (an ad service, not rebuilt): a request for an ad; this stand-in serves every
// request alike, test device or not.
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
