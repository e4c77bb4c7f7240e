/*
 * A stand-in for the ad network's interstitial, which can't be had here: show() lays a plain
 * placeholder over the container that create() was given; a tap on it closes it.
 */
package com.lanvilor.adclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvilor.app.R;
import com.lanvilor.core.EpomCustomParams;
import com.lanvilor.core.EpomInterstitial;

public class AdClientInterstitial implements EpomInterstitial {

	private ViewGroup mContainer;
	private View mView;

	@Override
	public void create(Context context, ViewGroup container, EpomCustomParams customParams) {
		mContainer = container;
		mView = LayoutInflater.from(context).inflate(R.layout.widget_ad_interstitial, container, false);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContainer.removeView(mView);
			}
		});
	}

	@Override
	public void show() {
		if (mView.getParent() == null) {
			mContainer.addView(mView);
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void destroy() {
		mContainer.removeView(mView);
	}
}
