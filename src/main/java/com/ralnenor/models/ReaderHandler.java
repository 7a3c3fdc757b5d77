package com.ralnenor.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import audioreader.sdk.core.DebugLog;

/**
 * Delivers the reader events to the user's handlers on the Looper's thread.
 */
final class ReaderHandler extends Handler {
    /**
     * The Reader object that initialized this particular handler
     */
    private Reader owner;

    /**
     * Constructor for the ReaderHandler receiving a Reader and a Looper
     *
     * @param reader - The Reader used to initialize this handler
     * @param looper - The Looper
     */
    ReaderHandler(Reader reader, Looper looper) {
        // Reader passes the main looper, so the user's handlers run on the UI thread.
        super(looper);
        owner = reader;
    }

    /**
     * Dispatches a reader event to the device handler or the AutoConfig handler.
     *
     * @param message - The message with the proper ID
     */
    public final void handleMessage(Message message) {

        // Nothing to notify without a device handler
        if (owner.deviceHandler == null) {
            // With no device handler every message, AutoConfig ones included, is dropped.
            DebugLog.log("Reader cardFlightDeviceHandler = null");
            return;
        }

        DebugLog.log("handleMessage: " + message.what + " : " + message.toString());
        switch (message.what) {

            case 0:
                DebugLog.log("Reader calls readerIsConnecting");
                owner.deviceHandler.readerIsConnecting();
                return;

            case 10:
                DebugLog.log("Reader calls autoConfigFailed");
                // autoConfigHandler is set only by the three-argument constructor with a non-null
                // handler.
                owner.autoConfigHandler.autoConfigFailed();
                return;

            case 1:
                DebugLog.log("Reader calls readerIsAttached");
                owner.deviceHandler.readerIsAttached();
                // The SDK is told of the attach after the user's callback returns.
                owner.sdkReader.notifyAttached();
                return;

            case 2:
                DebugLog.log("Reader calls readerIsDisconnected");
                owner.deviceHandler.readerIsDisconnected();
                // Clears the serial number read from the previous reader.
                Reader.serialNumber = "";
                return;

            case 3:
                DebugLog.log("Reader calls deviceBeginSwipe");
                owner.deviceHandler.deviceBeginSwipe();
                return;

            case 4:
                DebugLog.log("Reader calls readerCardResponse");
                owner.deviceHandler.readerCardResponse((Card) message.obj);
                return;

            case 5:
                DebugLog.log("Reader calls deviceSwipeFailed");
                owner.deviceHandler.deviceSwipeFailed();
                return;

            case 6:
                // A timeout during AutoConfig ends the run and is reported as an AutoConfig
                // failure, not a swipe timeout.
                if (owner.autoConfigRunning && owner.autoConfigEnabled) {
                    DebugLog.log("Reader calls autoConfigFailed();");
                    owner.autoConfigRunning = false;
                    owner.autoConfigHandler.autoConfigFailed();
                } else {
                    DebugLog.log("Reader calls deviceSwipeTimeout");
                    owner.deviceHandler.deviceSwipeTimeout();
                }
                return;

            case 7:
                // "Not supported" starts AutoConfig when it is enabled and not already running;
                // during a run it goes to deviceNotSupported.
                if (owner.autoConfigEnabled && !owner.autoConfigRunning) {
                    // If we receive a device not supported message in the middle
                    // of of using a reader that is already set up.  We should start
                    // auto config; otherwise we got a device not supported
                    owner.startAutoConfigProcess();

                } else {

                    DebugLog.log("Reader calls deviceNotSupported");

                    owner.deviceHandler.deviceNotSupported();
                }
                return;

            case 8:
                DebugLog.log("Reader calls autoConfigUpdate");
                // Reads the current field, which may be newer than when the message was posted.
                owner.autoConfigHandler.autoConfigProgressUpdate(owner.autoConfigProgress);
                return;

            case 9:
                DebugLog.log("Reader calls autoConfigFinished");
                owner.autoConfigHandler.autoConfigFinished();
                return;

            default:
                DebugLog.log("Reader throws Unknown handler");
                // An unknown code throws on the main thread.
                throw new AssertionError("Unknown handler message received: " + message.what);
        }
    }
}
