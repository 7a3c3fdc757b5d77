/*
 * Exercises Reader against the SDK's SwipeController, whose fields record what Reader asked of it,
 * by calling Reader's listener methods as the device would. The tests cover start-up, delivery of
 * events to the handlers on the main thread, swipe parsing, AutoConfig and its stored profile, the
 * serial number from command results, and release. Events collects each handler call in order.
 * await and idleEvents run the main looper so that posted events and background results arrive
 * before the asserts.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import audioreader.sdk.core.SwipeController;
import audioreader.sdk.profile.ReaderProfile;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ProfileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Track layout: after %B comes the account 4111111111111111, then ^DOE/JOHN^, then 2708 as
     * year 27 and month 8, then the rest up to the closing ?.
     */
    static final byte[] TRACK = "%B4111111111111111^DOE/JOHN^2708101000000000000000?".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    /**
     * Records each event the app's handlers get, and whether it came on the main thread.
     */
    static class Events implements CardFlightDeviceHandler, CardFlightAutoConfigHandler {
        final List<String> names = new ArrayList<>();
        Card card;

        private void add(String name) {
            // An event from any other thread is stored with a suffix, so comparing the list also
            // checks the thread.
            names.add(Looper.myLooper() == Looper.getMainLooper() ? name : name + " off the main thread");
        }

        public void readerIsConnecting() { add("connecting"); }
        public void readerIsAttached() { add("attached"); }
        public void readerIsDisconnected() { add("disconnected"); }
        public void deviceBeginSwipe() { add("swipe begun"); }
        public void readerCardResponse(Card card) { this.card = card; add("card"); }
        public void deviceSwipeFailed() { add("swipe failed"); }
        public void deviceSwipeTimeout() { add("swipe timeout"); }
        public void deviceNotSupported() { add("not supported"); }
        public void autoConfigProgressUpdate(int progress) { add("progress " + progress); }
        public void autoConfigFinished() { add("autoconfig finished"); }
        public void autoConfigFailed() { add("autoconfig failed"); }
    }

    /**
     * Runs the main looper until done holds; background tasks post their results to it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Fails with "timed out" once 10 seconds pass without done holding.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> idleEvents() {
        // Returns the live list, so it grows across calls within a test and each comparison lists
        // every event so far.
        shadowOf(Looper.getMainLooper()).idle();
        return events.names;
    }

    @Test
    public void constructorCopiesLoadsConfigThenInitialisesDevice() throws Exception {
        Reader reader = new Reader(context, events);
        SwipeController sdk = reader.sdkReader;
        assertTrue(sdk.opened && sdk.autoDetect);
        assertEquals(20, sdk.swipeTimeout);
        // Config copy, load and init happen in the background, so the test waits for initialised
        // before reading the file's path and contents.
        await(() -> sdk.initialised);
        File config = new File(context.getFilesDir(), "cardflight.xml");
        assertEquals(config.getPath(), sdk.configPath);
        assertTrue(sdk.configLoaded);
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("<config />"));
    }

    @Test
    public void eventsReachHandlerOnMainThread() throws Exception {
        Reader reader = new Reader(context, events);
        Thread sdkThread = new Thread(() -> {
            reader.onReceiveMsgToConnect();
            reader.onReceiveMsgConnected();
            reader.onReceiveMsgToSwipeCard();
            reader.onReceiveMsgTimeout();
            reader.onReceiveMsgDisconnected();
            reader.onReceiveMsgToCalibrateReader();
            reader.onReceiveMsgFailureInfo("no profile");
        });
        sdkThread.start();
        // join makes every call finish first, but the handler calls are still queued on the main
        // looper.
        sdkThread.join();
        // onReceiveMsgInfo is asked on the test thread and answers at once; of these types, only 2
        // returns true.
        assertFalse(reader.onReceiveMsgInfo(1, "unsupported"));
        assertTrue(reader.onReceiveMsgInfo(2, "info"));
        assertFalse(reader.onReceiveMsgInfo(3, "unsupported"));
        assertFalse(reader.onReceiveMsgInfo(5, "unknown"));
        // notifyAttached has not run yet because the connected event still waits in the main
        // looper; after idling it has.
        assertFalse(reader.sdkReader.attachedNotified);
        assertEquals(Arrays.asList("connecting", "attached", "swipe begun", "swipe timeout", "disconnected",
                "not supported", "not supported", "not supported", "not supported"), idleEvents());
        assertTrue(reader.sdkReader.attachedNotified);
    }

    @Test
    public void beginSwipeAndTimeoutDependOnConnection() {
        Reader reader = new Reader(context, events);
        reader.setSwipeTimeoutDuration(5);
        reader.beginSwipe();
        assertTrue(reader.sdkReader.swipeStarted);
        // Before a connection the timeout of 5 does not reach the SDK, and beginSwipe reports
        // disconnected, though the swipe is still started.
        assertEquals(20, reader.sdkReader.swipeTimeout);
        assertEquals(Arrays.asList("disconnected"), idleEvents());

        reader.onReceiveMsgConnected();
        reader.setSwipeTimeoutDuration(5);
        reader.beginSwipe();
        // Once connected, the timeout is passed on and beginSwipe adds no event of its own;
        // attached came from the connected event.
        assertEquals(5, reader.sdkReader.swipeTimeout);
        assertEquals(Arrays.asList("disconnected", "attached"), idleEvents());
    }

    @Test
    public void swipeGivesCard() {
        Reader reader = new Reader(context, events);
        reader.onReceiveMsgCardData((byte) 0, TRACK);
        assertEquals(Arrays.asList("card"), idleEvents());
        Card card = events.card;
        // From TRACK: the account is masked except its last four digits, the name JOHN DOE has a
        // trailing space, 2708 gives month 8 and year 27, prefix 4 gives VISA, and the raw bytes
        // are kept.
        assertEquals("**** **** ****1111", card.getCardNumber());
        assertEquals("1111", card.getLast4());
        assertEquals("JOHN DOE ", card.getName());
        assertEquals(8, card.getExpirationMonth());
        assertEquals(27, card.getExpirationYear());
        assertEquals(CardType.VISA, card.getCardType());
        assertArrayEquals(TRACK, card.getTrackData());
    }

    @Test
    public void badSwipeDataFails() {
        Reader reader = new Reader(context, events);
        // Three bad swipes: a nonzero type with the track cut after the name, an expiry with a
        // letter, and a five-digit account number; each yields swipe failed and no card.
        reader.onReceiveMsgCardData((byte) 4, "%B4111111111111111^DOE/JOHN".getBytes());
        reader.onReceiveMsgCardData((byte) 0, "%B4111111111111111^DOE/JOHN^27A8101?".getBytes());
        reader.onReceiveMsgCardData((byte) 0, "%B41111^DOE/JOHN^2708101?".getBytes());
        assertEquals(Arrays.asList("swipe failed", "swipe failed", "swipe failed"), idleEvents());
    }

    @Test
    public void autoConfigRunsAndStoresProfile() {
        Reader reader = new Reader(context, events, events);
        reader.startAutoConfigProcess();
        // AutoConfig works on the same cardflight.xml that start-up copies.
        assertEquals(new File(context.getFilesDir(), "cardflight.xml").getPath(), reader.sdkReader.autoConfigPath);

        reader.onReceiveMsgAutoConfigProgress(40);
        assertTrue(reader.isAutoConfigRunning());
        // The first timeout during AutoConfig is reported as its failure and ends it, so the
        // second is a plain swipe timeout.
        reader.onReceiveMsgTimeout();
        reader.onReceiveMsgTimeout();
        assertEquals(Arrays.asList("progress 40", "autoconfig failed", "swipe timeout"), idleEvents());

        reader.onReceiveMsgAutoConfigProgress(90);
        idleEvents();
        // Completion stops AutoConfig, saves the profile through ProfileStore and reports
        // finished.
        reader.onReceiveMsgAutoConfigCompleted(new ReaderProfile("gain=7"));
        assertFalse(reader.isAutoConfigRunning());
        ProfileStore store = new ProfileStore(context);
        store.open();
        assertEquals("gain=7", store.loadProfile().toString());
        assertEquals(Arrays.asList("progress 40", "autoconfig failed", "swipe timeout", "progress 90",
                "autoconfig finished"), idleEvents());
    }

    @Test
    public void notSupportedStartsAutoConfigOnlyWhenEnabledAndIdle() {
        Reader reader = new Reader(context, events, events);
        // With an AutoConfig handler and no AutoConfig running, info type 1 starts AutoConfig
        // instead of raising not supported.
        reader.onReceiveMsgInfo(1, "unsupported");
        assertEquals(Arrays.asList(), idleEvents());
        assertTrue(reader.sdkReader.autoConfigStarted);

        reader.onReceiveMsgAutoConfigProgress(10);
        // While AutoConfig runs, a calibrate request is reported as not supported.
        reader.onReceiveMsgToCalibrateReader();
        assertEquals(Arrays.asList("progress 10", "not supported"), idleEvents());

        // A null AutoConfig handler turns AutoConfig off: neither startAutoConfigProcess nor an
        // unsupported info starts it. Events is shared, so the list keeps the first reader's
        // events.
        Reader plain = new Reader(context, events, null);
        plain.startAutoConfigProcess();
        plain.onReceiveMsgInfo(3, "unsupported");
        assertFalse(plain.sdkReader.autoConfigStarted);
        assertEquals(Arrays.asList("progress 10", "not supported", "not supported"), idleEvents());
    }

    @Test
    public void storedProfileIsInstalledAndIsTheFallback() throws Exception {
        Reader first = new Reader(context, events, events);
        first.onReceiveMsgAutoConfigCompleted(new ReaderProfile("gain=7"));

        // A second Reader installs the stored profile in the background as it starts.
        Reader reader = new Reader(context, events, events);
        SwipeController sdk = reader.sdkReader;
        await(() -> sdk.profile != null);
        assertEquals("gain=7", sdk.profile.toString());

        sdk.profile = null;
        // A failure message reinstalls the stored profile instead of reporting not supported; the
        // only event is the first reader's finished.
        reader.onReceiveMsgFailureInfo("lost the signal");
        await(() -> sdk.profile != null);
        assertEquals("gain=7", sdk.profile.toString());
        assertEquals(Arrays.asList("autoconfig finished"), idleEvents());
    }

    @Test
    public void commandResultSetsSerialUntilDisconnect() {
        Reader reader = new Reader(context, events);
        // Command 0x07 whose data starts with 0x06 sets the static serialNumber to the bytes
        // between 0x02 and 0x03, here AB1234.
        reader.onReceiveMsgCommandResult(0x07, new byte[]{0x06, 0x02, 'A', 'B', '1', '2', '3', '4', 0x03, 0x11});
        assertEquals("AB1234", Reader.serialNumber);
        reader.onReceiveMsgCommandResult(0x07, new byte[]{0x15, 0x02, 'X', 0x03, 0x11});
        // A different leading byte or a different command id leaves the serial as it was.
        reader.onReceiveMsgCommandResult(0x05, new byte[]{0x06, 0x02, 'X', 0x03, 0x11});
        assertEquals("AB1234", Reader.serialNumber);
        reader.onReceiveMsgDisconnected();
        idleEvents();
        // After the disconnect event the serial is the empty string again.
        assertEquals("", Reader.serialNumber);
    }

    @Test
    public void destroyReleasesSdk() {
        Reader reader = new Reader(context, events, events);
        reader.destroy();
        // destroy both stops and releases the SDK controller.
        assertTrue(reader.sdkReader.released && reader.sdkReader.stopped);
    }
}
