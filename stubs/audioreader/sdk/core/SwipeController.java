/*
 * Stand-in for the audio-jack reader SDK's controller, a device driver that can't be had here. It
 * keeps its listener and what it is told, where a test can read it, and raises no events itself:
 * tests and the example play the device by calling the listener's methods, as the SDK would.
 */
package audioreader.sdk.core;

import android.content.Context;

import audioreader.sdk.profile.ReaderProfile;

public class SwipeController {

    public final SwipeListener listener;
    public boolean autoDetect;
    public int swipeTimeout;
    public boolean opened;
    // Set by the background tasks that load the config and install a profile
    public volatile String configPath;
    public volatile boolean configLoaded;
    public volatile ReaderProfile profile;
    public boolean initialised;
    public boolean attachedNotified;
    public boolean swipeStarted;
    public boolean autoConfigStarted;
    public String autoConfigPath;
    public boolean stopped;
    public boolean released;

    public SwipeController(SwipeListener listener, Context context) {
        this.listener = listener;
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setSwipeTimeout(int seconds) {
        this.swipeTimeout = seconds;
    }

    public void openDevice() {
        opened = true;
    }

    public void loadConfig(String path) {
        configPath = path;
    }

    public void setConfigLoaded(boolean loaded) {
        configLoaded = loaded;
    }

    public void initDevice() {
        initialised = true;
    }

    public void notifyAttached() {
        attachedNotified = true;
    }

    public void startSwipe() {
        swipeStarted = true;
    }

    public void loadProfile(ReaderProfile profile) {
        this.profile = profile;
    }

    public void startAutoConfig(String path) {
        autoConfigStarted = true;
        autoConfigPath = path;
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        released = true;
    }
}
