package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

/**
 * Receives the reader events on the main thread.
 */
public interface CardFlightDeviceHandler {

    void readerIsConnecting();

    void readerIsAttached();

    void readerIsDisconnected();

    void deviceBeginSwipe();

    void readerCardResponse(Card card);

    void deviceSwipeFailed();

    void deviceSwipeTimeout();

    void deviceNotSupported();
}
