package com.ralnenor.interfaces;

/**
 * Receives the result of a card's tokenization on the main thread.
 */
public interface CardFlightTokenizationHandler {

    void tokenizationSuccessful(String token);

    void tokenizationFailed(String message);
}
