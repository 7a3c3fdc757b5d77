/*
 * Drives one Reader through a connect and a swipe under Robolectric by calling its SDK listener
 * methods directly, and prints every device event. It then tokenizes the swiped card against a
 * local TokenService and prints the token or the failure. The handlers record the card and the
 * outcome in fields that the test reads after running the main looper, since Reader and the task
 * deliver their events there.
 */
package com.ralnenor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.models.Card;
import com.ralnenor.models.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tokenservice.TokenService;

/**
 * The app's part: a Reader with handlers that print each event. It plays the reader (connect,
 * then one swipe) and tokenizes the card with the stand-in service.
 * Run it with: mvn -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    private Card swiped;
    private boolean tokenized;

    @Test
    public void swipeAndTokenize() throws Exception {
        Reader reader = new Reader(RuntimeEnvironment.getApplication(), new CardFlightDeviceHandler() {
            public void readerIsConnecting() { System.out.println("reader is connecting"); }
            public void readerIsAttached() { System.out.println("reader is attached"); }
            public void readerIsDisconnected() { System.out.println("reader is disconnected"); }
            public void deviceBeginSwipe() { System.out.println("swipe begun"); }
            public void deviceSwipeFailed() { System.out.println("swipe failed"); }
            public void deviceSwipeTimeout() { System.out.println("swipe timed out"); }
            public void deviceNotSupported() { System.out.println("reader not supported"); }

            public void readerCardResponse(Card card) {
                swiped = card;
                System.out.println("card: " + card.getCardNumber() + ", " + card.getCardType()
                        + ", " + card.getName() + ", expires " + card.getExpirationMonth() + "/" + card.getExpirationYear());
            }
        });

        // The reader's SDK would raise these: it is plugged in, then a card is swiped
        reader.onReceiveMsgToConnect();
        reader.onReceiveMsgConnected();
        reader.beginSwipe();
        reader.onReceiveMsgToSwipeCard();
        // Type 0 with a well-formed track: account 4111111111111111, name DOE/JOHN and expiry
        // 2708, which comes out as a VISA card expiring 8/27.
        reader.onReceiveMsgCardData((byte) 0, "%B4111111111111111^DOE/JOHN^2708101000000000000000?".getBytes());
        // The card event is posted to the main looper, so without idling it swiped would still be
        // null at tokenize().
        shadowOf(Looper.getMainLooper()).idle();

        TokenService service = new TokenService();
        // baseUrl is static and is read when the task runs, so it must point at the service's port
        // before tokenize().
        Card.baseUrl = service.url();
        swiped.tokenize(new CardFlightTokenizationHandler() {
            public void tokenizationSuccessful(String token) {
                tokenized = true;
                System.out.println("token: " + token);
            }

            public void tokenizationFailed(String message) {
                tokenized = true;
                System.out.println("tokenization failed: " + message);
            }
        });
        // Waits at most about 10 seconds (1000 rounds of 10 ms) and runs the main looper each
        // round so the task's result reaches the handler; it ends quietly if no answer comes.
        for (int i = 0; i < 1000 && !tokenized; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.stop();
        reader.destroy();
    }
}
