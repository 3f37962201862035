// Stand-in for StartApp's Ad: ads are not rebuilt here.
package com.startapp.android.publish;

public class Ad
{
}
