/*
 * Stand-in (stubs/) for the Google Mobile Ads SDK, which no registry here serves: no network; loads
 * answer on the main thread, with a blank ad for a well-formed ad unit id.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
