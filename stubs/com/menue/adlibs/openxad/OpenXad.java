package com.menue.adlibs.openxad;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad library com.menue.adlibs.openxad, which can't be had here: it takes the
 * calls MainMenu makes and serves no ads.
 */
public class OpenXad {

	public OpenXad(Context context) {
	}

	public void Start(String appId, Activity activity, int height) {
	}
}
