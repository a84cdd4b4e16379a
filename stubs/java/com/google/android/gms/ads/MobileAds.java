// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: it records
// the app id; AdView loads its banner only once this was done. No network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    static String appId;

    public static void initialize(Context context, String applicationId) {
        appId = applicationId;
    }
}
