package com.ralnenor.models;

import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.util.CardType;

/**
 * A card read from a swipe.
 */
public class Card {

    /**
     * Tag for the log
     */
    public static final String TAG = "Card";

    /**
     * Base URL of the tokenization service; tokenize() posts to it plus "/tokens"
     */
    public static String baseUrl = "";

    private String cardNumber;
    private int expirationYear;
    private int expirationMonth;
    private String cvv;
    private String name;
    private String last4;
    private CardType cardType;
    private byte[] trackData;

    /**
     * @param cardNumber      - The masked account number
     * @param expirationYear  - Two-digit year of expiration
     * @param expirationMonth - Month of expiration
     * @param cvv             - The card's security code
     * @param name            - The card holder's name
     * @param last4           - The last four digits of the account number
     * @param cardType        - The card's brand
     */
    public Card(String cardNumber, int expirationYear, int expirationMonth, String cvv, String name,
                String last4, CardType cardType) {
        this.cardNumber = cardNumber;
        this.expirationYear = expirationYear;
        this.expirationMonth = expirationMonth;
        this.cvv = cvv;
        this.name = name;
        this.last4 = last4;
        this.cardType = cardType;
    }

    /**
     * Sends the card to the tokenization service in the background; the handler receives the
     * token or the failure message on the main thread.
     */
    public void tokenize(CardFlightTokenizationHandler handler) {
        TokenizationTask task = new TokenizationTask(new TokenizationListener(this, handler));
        task.execute(this);
    }

    public void setTrackData(byte[] trackData) {
        this.trackData = trackData;
    }

    public byte[] getTrackData() {
        return trackData;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public String getCvv() {
        return cvv;
    }

    public String getName() {
        return name;
    }

    public String getLast4() {
        return last4;
    }

    public CardType getCardType() {
        return cardType;
    }
}
