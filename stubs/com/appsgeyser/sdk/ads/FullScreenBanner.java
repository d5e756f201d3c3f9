// Stand-in for the ad SDK com.appsgeyser.sdk, which no registry serves: a load ends later on the
// main thread, as a real one would, and show() only logs.
package com.appsgeyser.sdk.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class FullScreenBanner {
    private IFullScreenBannerListener listener;

    public void setListener(IFullScreenBannerListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadStarted();
                    listener.onLoadFinished();
                }
            }
        });
    }

    public void show() {
        Log.i("FullScreenBanner", "full-screen banner shown");
    }
}
