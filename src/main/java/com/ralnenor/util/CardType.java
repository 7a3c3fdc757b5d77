package com.ralnenor.util;

/**
 * The brand of a card, named by the leading digits of its account number.
 */
public enum CardType {
    VISA,
    MASTERCARD,
    AMERICAN_EXPRESS,
    DISCOVER,
    UNKNOWN;

    /**
     * @param prefix the leading digits of the account number
     * @return the brand those digits belong to, or UNKNOWN
     */
    public static CardType fromPrefix(String prefix) {
        int two = leadingDigits(prefix, 2);
        int three = leadingDigits(prefix, 3);
        int four = leadingDigits(prefix, 4);
        if (prefix != null && prefix.startsWith("4")) {
            return VISA;
        }
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return MASTERCARD;
        }
        if (two == 34 || two == 37) {
            return AMERICAN_EXPRESS;
        }
        if (four == 6011 || (three >= 644 && three <= 649) || two == 65) {
            return DISCOVER;
        }
        return UNKNOWN;
    }

    /**
     * @return the first count characters of prefix as a number, or -1 when they are not all digits
     */
    private static int leadingDigits(String prefix, int count) {
        if (prefix == null || prefix.length() < count || !prefix.substring(0, count).matches("\\d+")) {
            return -1;
        }
        return Integer.parseInt(prefix.substring(0, count));
    }
}
