// Stand-in for StartApp's interstitial: a load always reports no ad, so nothing is ever shown.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd extends Ad
{
    public StartAppAd(Context context)
    {
    }

    public void loadAd(AdEventListener listener)
    {
        listener.onFailedToReceiveAd(this);
    }

    public void showAd()
    {
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }
}
