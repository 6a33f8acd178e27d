package com.google.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the AdMob SDK's ad view (ad services are not rebuilt here): it shows and loads
 * nothing.
 */
public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void loadAd(AdRequest request) {
	}
}
