/*
 * Checks CardType.fromPrefix on the first and last prefix of each brand's range and on the values
 * just outside them, plus short, empty, non-digit and null input.
 */
package com.ralnenor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardTypeTest {

    private static void assertType(CardType expected, String... prefixes) {
        for (String prefix : prefixes) {
            // The prefix is the assert message, so a failure names the input.
            assertEquals(prefix, expected, CardType.fromPrefix(prefix));
        }
    }

    @Test
    public void visa() {
        assertType(CardType.VISA, "4111", "4999");
    }

    @Test
    public void masterCardRanges() {
        assertType(CardType.MASTERCARD, "5100", "5599", "2221", "2720");
        assertType(CardType.UNKNOWN, "5000", "5600", "2220", "2721");
    }

    @Test
    public void americanExpress() {
        assertType(CardType.AMERICAN_EXPRESS, "3400", "3782");
        assertType(CardType.UNKNOWN, "3500", "3600");
    }

    @Test
    public void discoverRanges() {
        assertType(CardType.DISCOVER, "6011", "6440", "6499", "6500");
        assertType(CardType.UNKNOWN, "6010", "6012", "6430", "6600");
    }

    @Test
    public void otherInputIsUnknown() {
        // Too-short input makes the longer digit checks give -1, and "A411" is not all digits, so
        // none of these reach a brand.
        assertType(CardType.UNKNOWN, "", "12", "1234", "A411", null);
    }
}
