// Stand-in for StartApp's SDK set-up: there is no ad service to set up here.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK
{
    public static void init(Context context, String appId, boolean returnAds)
    {
    }
}
