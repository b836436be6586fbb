package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stand-in for Google Play services' App Indexing Action: what a person is doing in the app.
 * It keeps its title.
 */
public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String title;

    private Action(String title) {
        this.title = title;
    }

    public static Action newAction(String type, String title, Uri webUrl, Uri appUri) {
        return new Action(title);
    }

    public String getTitle() {
        return title;
    }
}
