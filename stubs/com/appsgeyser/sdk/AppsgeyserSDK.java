// Stand-in for the ad SDK com.appsgeyser.sdk, which no registry serves: it shows no ads and only
// lets the app's calls run.
package com.appsgeyser.sdk;

import android.app.Activity;

import com.appsgeyser.sdk.ads.FullScreenBanner;

public class AppsgeyserSDK {
    public static void setActivity(Activity activity) {
    }

    public static FullScreenBanner getFullScreenBanner() {
        return new FullScreenBanner();
    }
}
