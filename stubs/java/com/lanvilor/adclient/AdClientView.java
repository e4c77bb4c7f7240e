/*
 * A stand-in for the ad network's banner view, which can't be had here: a plain placeholder strip
 * that reads "Ad" and, once the screen hands it custom parameters (Utils.updateAdClientViewParams),
 * the title they carry.
 */
package com.lanvilor.adclient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.core.EpomCustomParams;
import com.lanvilor.core.IAdClientView;

public class AdClientView extends TextView implements IAdClientView {

	public AdClientView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void updateParams(Context context, View view, EpomCustomParams customParams) {
		Object title = customParams == null ? null : customParams.get("title");
		setText(title == null ? context.getString(R.string.ad_placeholder)
				: context.getString(R.string.ad_placeholder_about, title));
	}
}
