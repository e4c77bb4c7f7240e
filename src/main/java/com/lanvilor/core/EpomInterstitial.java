/*
 * Declares interstitial lifecycle methods: create in a container with parameters, then show,
 * pause, resume and destroy.
 */
package com.lanvilor.core;

import android.content.Context;
import android.view.ViewGroup;

public interface EpomInterstitial {
	
	void create(Context context, ViewGroup container, EpomCustomParams customParams);
	void show();
	void pause();
	void resume();
	void destroy();
}
