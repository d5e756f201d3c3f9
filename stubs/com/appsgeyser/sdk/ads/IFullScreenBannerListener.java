// Stand-in for the ad SDK com.appsgeyser.sdk, which no registry serves: what a banner tells its
// listener.
package com.appsgeyser.sdk.ads;

public interface IFullScreenBannerListener {
    void onLoadStarted();

    void onLoadFinished();

    void onAdFailedToLoad();

    void onAdHided();
}
