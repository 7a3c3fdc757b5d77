package com.ralnenor.models;

import android.util.Log;

import audioreader.sdk.core.DebugLog;

import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.interfaces.RequestCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a listener for when a new card is submitted to CardFlight.
 */
final class TokenizationListener implements RequestCallback {

    /**
     * Receives the token or the failure message; the card given to the constructor is not kept.
     */
    private CardFlightTokenizationHandler callback;

    /**
     * Constructor for the TokenizationListener requiring a Card and a CardFlightTokenizationHandler
     *
     * @param newCard   - The card being tokenized
     * @param handler   - The callback for when the tokenization is complete
     */
    TokenizationListener(Card newCard, CardFlightTokenizationHandler handler) {
        callback = handler;
    }

    /**
     * If the Card has correctly been submitted to CardFlight, the token from the
     * response is passed to the callback.
     *
     * @param response - The response returned by CardFlight
     */
    @Override
    public final void onSuccess(JSONObject response) {
        DebugLog.log("Card tokenize successful");
        try {
            // A response without a "token" string is reported to the callback as a failure.
            String cardFlightToken = response.getString("token");
            callback.tokenizationSuccessful(cardFlightToken);
        } catch (JSONException e) {
            Log.e(Card.TAG, e.getMessage(), e);
            callback.tokenizationFailed(e.getMessage());
        }
    }

    /**
     * If the card has not correctly been submitted to CardFlight, failed will be called with a
     * message as a String.
     *
     * @param failureMessage - The reason for the failure
     */
    @Override
    public final void onFailure(String failureMessage) {
        DebugLog.log("Card tokenize failed");
        callback.tokenizationFailed(failureMessage);
    }

}
