// Stand-in for StartApp's listener of an ad load.
package com.startapp.android.publish;

public interface AdEventListener
{
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
