package com.ralnenor.interfaces;

/**
 * Receives the AutoConfig events on the main thread.
 */
public interface CardFlightAutoConfigHandler {

    void autoConfigProgressUpdate(int progress);

    void autoConfigFinished();

    void autoConfigFailed();
}
