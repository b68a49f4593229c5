// Stand-in for the Google Mobile Ads SDK (play-services-ads): an ad service is not rebuilt, so
// initializing does nothing and makes no network call.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
