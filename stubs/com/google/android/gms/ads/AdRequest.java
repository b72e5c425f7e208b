/*
 * Stand-in for the Google Mobile Ads request. The ad service is not rebuilt here: a request
 * carries nothing and AdView.loadAd ignores it.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		/**
		 * Always empty here, unlike the real builder.
		 */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
