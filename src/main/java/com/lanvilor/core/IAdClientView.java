/*
 * Lets a view receive an updated EpomCustomParams map along with its context.
 */
package com.lanvilor.core;

import android.content.Context;
import android.view.View;

public interface IAdClientView {
	
	public void updateParams(Context context, View view, EpomCustomParams customParams);
}
