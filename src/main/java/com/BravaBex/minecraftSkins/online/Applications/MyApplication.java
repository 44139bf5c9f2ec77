package com.BravaBex.minecraftSkins.online.Applications;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ads.BannerAdView;

public class MyApplication extends Application {

    public BannerAdView bannerAdView;

    /**
     * Puts a banner from the ad network into the given layout, in place of any earlier one.
     */
    public final void loadBanner(RelativeLayout bannerLayout) {
        // Releasing first keeps only one banner: a second call takes the earlier one out of its
        // old layout.
        releaseAds();
        bannerAdView = new BannerAdView(this);
        bannerLayout.addView(bannerAdView);
    }

    /**
     * Takes the banner out of its layout and lets it go.
     */
    public final void releaseAds() {
        if (bannerAdView == null)
            return;
        if (bannerAdView.getParent() != null)
            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
        // Nulling the field makes repeated calls return at once.
        bannerAdView = null;
    }
}
