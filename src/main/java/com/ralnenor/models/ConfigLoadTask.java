/*
 * Loads the reader configuration file through the SwipeController passed as the first execute
 * argument on a background thread, flags it loaded, then starts the device on the main thread.
 */
package com.ralnenor.models;

import android.os.AsyncTask;

import audioreader.sdk.core.DebugLog;
import audioreader.sdk.core.SwipeController;

/**
 * Loads the reader configuration file in the background.
 */
final class ConfigLoadTask extends AsyncTask {

    private Reader owner = null;
    private String configPath = null;

    ConfigLoadTask(Reader reader, String configPath) {
        this.owner = reader;
        this.configPath = configPath;
    }

    protected final Object doInBackground(Object[] params) {
        DebugLog.log("Loading config in background");
        SwipeController sdkReader = (SwipeController) params[0];

        // Load the config and flag it as loaded
        sdkReader.loadConfig(this.configPath);
        sdkReader.setConfigLoaded(true);

        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // This runs on the main thread only after doInBackground returns, so the device starts
        // with its configuration already in place.
        owner.sdkReader.initDevice();
        super.onPostExecute(result);
    }
}
