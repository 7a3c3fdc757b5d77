/*
 * Stand-in for the audio-jack reader SDK's debug log, which can't be had here. It hands each line
 * to Android's log.
 */
package audioreader.sdk.core;

import android.util.Log;

public final class DebugLog {

    private DebugLog() {
    }

    public static void log(String message) {
        Log.d("AudioReaderSDK", message);
    }
}
