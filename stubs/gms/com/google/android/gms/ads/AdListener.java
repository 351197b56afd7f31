/* Stand-in for Google's AdMob ad listener (an ad service, which is not rebuilt here). */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
