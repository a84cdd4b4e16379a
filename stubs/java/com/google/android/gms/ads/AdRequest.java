// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: an ad
// request, built with no targeting.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
