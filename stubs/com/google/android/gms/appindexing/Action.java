// Stand-in for App Indexing's Action: app indexing is not rebuilt here, so an action carries nothing.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action
{
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri)
    {
        return new Action();
    }
}
