package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' App Indexing API. Instead of reporting to the Play services
 * app it keeps, for each client, the view action started while the client was connected.
 */
public class AppIndexApi {

    private final Map<GoogleApiClient, Action> viewActions = new HashMap<GoogleApiClient, Action>();

    public void start(GoogleApiClient client, Action action) {
        if (client.isConnected()) {
            viewActions.put(client, action);
        }
    }

    public void end(GoogleApiClient client, Action action) {
        viewActions.remove(client);
    }

    public Action getViewAction(GoogleApiClient client) {
        return viewActions.get(client);
    }
}
