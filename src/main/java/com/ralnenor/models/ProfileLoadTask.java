/*
 * Installs the owning Reader's profile into the SwipeController passed as the first execute
 * argument, on a background thread; Reader.loadAutoConfigProfile fills that profile field before
 * starting the task.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

import audioreader.sdk.core.DebugLog;
import audioreader.sdk.core.SwipeController;

/**
 * Installs the Reader's AutoConfig profile in the background.
 */
final class ProfileLoadTask extends AsyncTask {

    private Reader owner;

    ProfileLoadTask(Reader reader) {
        owner = reader;
    }

    protected final Object doInBackground(Object[] params) {
        DebugLog.log("Loading profile in background");
        SwipeController sdkReader = (SwipeController) params[0];

        // Install the profile
        sdkReader.loadProfile(owner.profile);
        return null;
    }
}
