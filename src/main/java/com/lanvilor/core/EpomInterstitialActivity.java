package com.lanvilor.core;

/**
 * Activity that shows an Epom interstitial itself.
 */
public interface EpomInterstitialActivity {
	
	/**
	 * Shows the Epom interstitial.
	 */
	public void showEpomInterstitial();
}
