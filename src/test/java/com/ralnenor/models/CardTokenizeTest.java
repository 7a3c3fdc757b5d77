/*
 * Checks Card.tokenize against a local TokenService. A card from a swipe gets the service's token
 * and sends its track, name, expiry and last four digits. A failure answer and a refused
 * connection both reach tokenizationFailed. Each result is recorded with a marker when it arrives
 * off the main thread.
 */
package com.ralnenor.models;

import static com.ralnenor.models.ReaderTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.util.Base64;

import com.ralnenor.interfaces.CardFlightTokenizationHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tokenservice.TokenService;

@RunWith(RobolectricTestRunner.class)
public class CardTokenizeTest {

    private TokenService service;
    private volatile String result;

    /**
     * Results land in result as "token …" or "failed …", or as "off the main thread", so a
     * callback on the wrong thread fails the equality checks.
     */
    private final CardFlightTokenizationHandler handler = new CardFlightTokenizationHandler() {
        public void tokenizationSuccessful(String token) {
            result = Looper.myLooper() == Looper.getMainLooper() ? "token " + token : "off the main thread";
        }

        public void tokenizationFailed(String message) {
            result = Looper.myLooper() == Looper.getMainLooper() ? "failed " + message : "off the main thread";
        }
    };

    @Before
    public void startService() throws Exception {
        service = new TokenService();
        // Each test gets a new service on a new port, and baseUrl is static, so it is reset before
        // each test.
        Card.baseUrl = service.url();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void swipedCardTokenizes() throws Exception {
        ReaderTest.Events events = new ReaderTest.Events();
        Reader reader = new Reader(RuntimeEnvironment.getApplication(), events);
        reader.onReceiveMsgCardData((byte) 0, ReaderTest.TRACK);
        await(() -> events.card != null);

        events.card.tokenize(handler);
        await(() -> result != null);
        assertNotNull(service.lastToken);
        assertEquals("token " + service.lastToken, result);
        JSONObject sent = new JSONObject(service.lastRequest);
        assertEquals(Base64.encodeToString(ReaderTest.TRACK, Base64.NO_WRAP), sent.getString("track_data"));
        // Name and expiry come from the track's DOE/JOHN and 2708: the name is reversed with a
        // trailing space, the month is 8 and the year 27.
        assertEquals("JOHN DOE ", sent.getString("name"));
        assertEquals(8, sent.getInt("expiration_month"));
        assertEquals(27, sent.getInt("expiration_year"));
        assertEquals("1111", sent.getString("last4"));
    }

    @Test
    public void failuresReachHandler() throws Exception {
        // No track data, so the body lacks track_data and the service answers 400 with its
        // message.
        Card card = new Card("**** **** ****1111", 27, 8, "", "JOHN DOE ", "1111", null);
        card.tokenize(handler);
        await(() -> result != null);
        assertEquals("failed track data is required", result);

        result = null;
        // With the server stopped the connection is refused, and the IOException's message becomes
        // the failure text.
        service.stop();
        card.setTrackData(ReaderTest.TRACK);
        card.tokenize(handler);
        await(() -> result != null);
        assertEquals("failed Connection refused", result);
    }
}
