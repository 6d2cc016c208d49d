// Stand-in for the ad SDK that shows no ads; used to build and run the app, not the real SDK.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

	/**
	 * Does nothing with either id here.
	 */
	public static void init(Context context, String developerId, String appId) {
	}
}
