/*
 * Stand-in for the audio-jack reader SDK's listener, which can't be had here: the events that the
 * SDK raises to the app.
 */
package audioreader.sdk.core;

import audioreader.sdk.profile.ReaderProfile;

public interface SwipeListener {

    void onReceiveMsgCardData(byte type, byte[] data);

    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgTimeout();

    void onReceiveMsgToConnect();

    void onReceiveMsgToSwipeCard();

    boolean onReceiveMsgInfo(int type, String message);

    void onReceiveMsgFailureInfo(String message);

    void onReceiveMsgCommandResult(int commandId, byte[] data);

    void onReceiveMsgAutoConfigProgress(int progress);

    void onReceiveMsgAutoConfigCompleted(ReaderProfile profile);
}
