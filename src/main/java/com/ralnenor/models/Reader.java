package com.ralnenor.models;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import audioreader.sdk.core.DebugLog;
import audioreader.sdk.core.SwipeController;
import audioreader.sdk.core.SwipeListener;
import audioreader.sdk.profile.ReaderProfile;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ProfileStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Bridges the audio jack SwipeController to the user's handlers. SDK callbacks arrive on another
 * thread, so each event is posted to the main-looper handler as a code: 0 connecting, 1 attached,
 * 2 disconnected, 3 swipe begun, 4 card read, 5 swipe failed, 6 timeout, 7 not supported, 8
 * AutoConfig progress, 9 AutoConfig finished.
 */
public class Reader implements SwipeListener {

    /**
     * The underlying audio jack reader
     */
    SwipeController sdkReader = null;

    /**
     * The application's context. Required for some methods.
     */
    private Context context;
    /**
     * Receives the reader events
     */
    CardFlightDeviceHandler deviceHandler;

    /**
     * Receives the AutoConfig events, if one was supplied
     */
    CardFlightAutoConfigHandler autoConfigHandler;
    /**
     * The AutoConfig progress
     */
    int autoConfigProgress;
    /**
     * Indicates whether or not a reader is connected
     */
    private boolean connected = false;
    /**
     * Indicates AutoConfig is currently running
     */
    boolean autoConfigRunning;
    /**
     * Indicates AutoConfig is enabled
     */
    boolean autoConfigEnabled;
    /**
     * Serial Number of the current reader plugged in
     */
    public static String serialNumber = "";
    /**
     * Handles sending messages back to the user (messages come in on another thread)
     */
    private Handler handler = new ReaderHandler(this, Looper.getMainLooper());

    /**
     * The currently active AutoConfig profile
     */
    ReaderProfile profile = null;
    /**
     * stores profile for AudioJack reader.
     */
    private ProfileStore profileStore = null;

    /**
     * Creates a reader without AutoConfig support
     */
    public Reader(Context context, CardFlightDeviceHandler cardFlightDeviceHandler) {

        // Initialize Context and DeviceHandler
        this.context = context;
        this.deviceHandler = cardFlightDeviceHandler;
        // Without an AutoConfig handler, profileStore stays null, so neither a stored profile nor
        // the AutoConfig fallback is ever used.
        this.autoConfigEnabled = false;

        initialize();
    }

    /**
     * This constructor should be used to perform the initial configuration. It
     * accepts a CardFlightAutoConfigHandler to notify when the AutoConfig is
     * finished
     */
    public Reader(Context context, CardFlightDeviceHandler cardFlightDeviceHandler, CardFlightAutoConfigHandler cardFlightAutoConfigHandler) {

        // Initialize Context and DeviceHandler
        this.context = context;
        this.deviceHandler = cardFlightDeviceHandler;

        // A null AutoConfig handler gives the same setup as the two-argument constructor.
        if (cardFlightAutoConfigHandler != null) {

            // Setup AutoConfig parameters
            this.autoConfigHandler = cardFlightAutoConfigHandler;

            this.autoConfigEnabled = true;

            // Create the profile store for AutoConfig
            profileStore = new ProfileStore(this.context);
            // The store must be open before initialize() asks it for a stored profile.
            profileStore.open();
        }

        initialize();
    }

    /**
     * Completes the construction of the Reader object
     */
    private void initialize() {

        // ReInit
        if (sdkReader != null) {
            // Any existing controller is shut down before a new one is built.
            sdkReader.stop();
            sdkReader.release();
            sdkReader = null;
        }

        sdkReader = new SwipeController(this, context);
        sdkReader.setAutoDetect(true);
        sdkReader.setSwipeTimeout(20);

        // Open the port to the device
        sdkReader.openDevice();

        // If we need to load a profile, we will load it in the background
        // rather than do it here
        if (this.profileStore != null && this.profileStore.hasProfile()) {
            // We have another thread load the profile in the background
            loadAutoConfigProfile();

        } else {
            // Use the bundled config file if it could be copied out
            String path = (fileExists(getConfigPath())) ? getConfigPath() : null;
            DebugLog.log("Config exists: " + fileExists(getConfigPath()));

            // Above API level 11 the config is loaded in an AsyncTask
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // A null path is passed on when the copy failed. The task calls initDevice() once
                // loading finishes.
                ConfigLoadTask task = new ConfigLoadTask(this, path);
                task.execute(sdkReader);
            } else {
                DebugLog.log("Loading config in foreground");
                sdkReader.loadConfig(path);
                sdkReader.setConfigLoaded(true);
            }
        }
    }

    /**
     * Starts waiting for a card swipe. Reports a disconnect first if no
     * reader is connected.
     */
    public void beginSwipe() {
        if (!connected) {
            // The disconnect event is reported, but a swipe is still requested from the SDK.
            handler.sendMessage(handler.obtainMessage(2));
        }
        sdkReader.startSwipe();
    }

    /**
     * Destroys the current instance of the Reader object and cleans up the
     * resources.
     */
    public void destroy() {

        if (sdkReader != null) {
            sdkReader.stop();
            sdkReader.release();
            if (profileStore != null) {
                profileStore.close();
            }
        }
    }

    /**
     * @param duration sets timeout duration
     */
    public void setSwipeTimeoutDuration(int duration) {
        // The value is dropped, not stored, while no reader is connected; the controller keeps its
        // previous timeout.
        if (connected) {
            sdkReader.setSwipeTimeout(duration);
        }
    }

    /**
     * @return the autoConfigRunning
     */
    public boolean isAutoConfigRunning() {
        return this.autoConfigRunning;
    }

    /**
     * Loads the stored AutoConfig profile in a background task
     */
    public void loadAutoConfigProfile() {
        DebugLog.log("Loading profile from database");

        // The stored profile is read at most once per Reader, on the calling thread; later calls
        // reinstall the cached one. Only the install runs in ProfileLoadTask.
        if (profile == null && this.profileStore != null) {
            profile = profileStore.loadProfile();
        }
        DebugLog.log("Auto config profile is loading. Profile: " + profile);
        ProfileLoadTask task = new ProfileLoadTask(this);
        task.execute(this.sdkReader);
    }


    /**
     * When a Card Swipe is detected, bytes of data will be sent to the method.
     * This method builds a Card object from the track data and passes it on to
     * the handler.
     */
    @Override
    public final void onReceiveMsgCardData(byte type, byte[] data) {

        // Both branches of the type bit build the same String, so the data is decoded for any
        // type.
        String temporaryCardData = null;

        // 0100...
        if ((type & 4) == 0)
            temporaryCardData = new String(data);

        if ((type & 4) == 4)
            temporaryCardData = new String(data);

        byte[] trackData = new byte[data.length];
        // A separate copy of the raw bytes is attached to the Card.
        System.arraycopy(data, 0, trackData, 0, data.length);

        // Creating the card from the scanned output
        Card scannedCard = null;

        //Looking for card to scan for credit card number, name, and exp
        String[] fields = temporaryCardData.split("\\^");
        // Fields are split on '^': field 0 holds "%B" and the account number (at least 16 chars),
        // field 1 the name, field 2 starts with four expiration digits. Shorter input yields
        // message 5.
        if (fields.length >= 3 && fields[0].length() >= 16 && fields[2].length() >= 4) {
            // The four digits after "%B" are the account number's prefix for CardType.fromPrefix.
            String prefix = fields[0].substring(2, 6);
            DebugLog.log(prefix);
            String last4 = fields[0].substring(fields[0].length() - 4, fields[0].length());
            String creditCardNumber = "**** **** ****" + last4;
            // A name "LAST/FIRST" is reversed to "FIRST LAST " with the trailing space kept.
            String[] nameParts = fields[1].split("/");
            StringBuilder holderName = new StringBuilder(nameParts.length);
            for (int i = nameParts.length - 1; i >= 0; i--) {
                holderName.append(nameParts[i]).append(" ");
            }
            String expirationString = fields[2].substring(0, 4);
            Integer expYear = null;
            Integer expMonth = null;
            try {
                // Digits 0-1 are the year and 2-3 the month (YYMM): "2708" gives year 27, month 8.
                // Non-numeric digits leave the card null.
                expYear = Integer.valueOf(expirationString.substring(0, 2));
                expMonth = Integer.valueOf(expirationString.substring(2, 4));
            } catch (NumberFormatException e) {
                DebugLog.log("Invalid expiration date in track data");
            }
            if (expYear != null && expMonth != null) {
                scannedCard = new Card(creditCardNumber, expYear, expMonth, "", holderName.toString(), last4, CardType.fromPrefix(prefix));
                scannedCard.setTrackData(trackData);
            }
        }

        if (scannedCard == null) {
            handler.sendMessage(handler.obtainMessage(5));
        } else {
            handler.sendMessage(handler.obtainMessage(4, scannedCard));
        }
    }

    @Override
    public final void onReceiveMsgToCalibrateReader() {
        DebugLog.log("onReceiveMsgToCalibrateReader called!");
        // A calibration request is handled like "not supported", which may start AutoConfig.
        handler.sendMessage(handler.obtainMessage(7));
    }

    @Override
    public final void onReceiveMsgConnected() {
        DebugLog.log("onReceiveMsgConnected");
        connected = true;
        // A connect or disconnect ends any AutoConfig run, so a later timeout is reported as a
        // swipe timeout.
        this.autoConfigRunning = false;

        handler.sendMessage(handler.obtainMessage(1));
    }

    @Override
    public final void onReceiveMsgDisconnected() {
        DebugLog.log("onReceiveMsgDisconnected");
        connected = false;
        this.autoConfigRunning = false;

        handler.sendMessage(handler.obtainMessage(2));
    }

    @Override
    public final void onReceiveMsgTimeout() {
        DebugLog.log("onReceiveMsgTimeout");
        handler.sendMessage(handler.obtainMessage(6));
    }

    @Override
    public final void onReceiveMsgToConnect() {
        DebugLog.log("onReceiveMsgToConnect");
        handler.sendMessage(handler.obtainMessage(0));
    }

    @Override
    public final void onReceiveMsgToSwipeCard() {
        DebugLog.log("onReceiveMsgToSwipeCard");
        handler.sendMessage(handler.obtainMessage(3));
    }

    /**
     * Receives an info message from the reader. Types 1 and 3 are reported
     * as an unsupported device.
     */
    @Override
    public final boolean onReceiveMsgInfo(int type, String message) {
        DebugLog.log("type: " + type + " message: " + message);
        // Types 1 and 3 become message 7; 0, 2 and 4 return true, any other type false.
        switch (type) {
            case 0:
                return true;
            case 1:
                handler.sendMessage(handler.obtainMessage(7));
                return false;
            case 2:
                return true;
            case 3:
                handler.sendMessage(handler.obtainMessage(7));
                return false;
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Falls back to the stored AutoConfig profile if there is one, otherwise
     * reports the device as not supported.
     */
    @Override
    public final void onReceiveMsgFailureInfo(String message) {
        DebugLog.log("onReceiveMsgFailureInfo: " + message);
        // Only a Reader built with an AutoConfig handler can fall back to a stored profile.
        if (this.profileStore != null && this.profileStore.hasProfile()) {
            loadAutoConfigProfile();
        } else {
            handler.sendMessage(handler.obtainMessage(7));
        }
    }

    @Override
    public final void onReceiveMsgCommandResult(int commandId, byte[] data) {
        //If commandID is for serial number, set serial number.
        DebugLog.log("onReceiveMsgCommandResult called. commandId: " + commandId);
        // The reply is 0x06, 0x02, serial bytes, 0x03, one trailing byte; the serial is everything
        // between 0x02 and 0x03. A 10-byte reply yields a 6-byte serial. The length check keeps
        // the copy size non-negative.
        if (commandId == 0x07) {
            if (data != null && data.length >= 4
                    && 0x06 == data[0] && 0x02 == data[1] && 0x03 == data[data.length - 2]) {
                byte[] serialBytes = new byte[data.length - 4];
                System.arraycopy(data, 2, serialBytes, 0, data.length - 4);
                // Static, so shared by all Reader instances; cleared when a disconnect is handled.
                serialNumber = new String(serialBytes);
            }
        }
    }

    /**
     * Copies the bundled reader configuration into the app's files directory.
     *
     * @return the path to the copied configuration file, or null on failure
     */
    private String getConfigPath() {
        String configPath = null;
        String name = "cardflight.xml";
        try {
            // Each call deletes and rewrites the copy. If the resource is absent,
            // getResourceAsStream returns null and the resulting exception is caught, so null is
            // returned.
            InputStream in = Reader.class.getClassLoader().getResourceAsStream("com/ralnenor/" + name);
            // The resource is read to its end: available() need not be its size.
            byte[] buffer = TokenizationTask.readAll(in);
            in.close();

            context.deleteFile(name);

            FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(buffer);
            out.close();

            File filesDir = context.getFilesDir();
            // Parent plus name rebuilds the files directory path.
            configPath = filesDir.getParent() + File.separator + filesDir.getName();
            configPath += File.separator + name;
        } catch (Exception e) {
            DebugLog.log("GetXML Error :" + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return configPath;
    }

    /**
     * @return true, if file exists
     */
    private static boolean fileExists(String fileName) {
        if (fileName == null) {
            return false;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return false;
        }
        return true;
    }

    /*
     * ---------------------------- Auto Config ----------------------------
     */

    /**
     * This method is called by an external application to run an AutoConfig process
     */
    public void startAutoConfigProcess() {

        // Enabled only by the three-argument constructor with a non-null handler.
        if (autoConfigEnabled) {

            DebugLog.log("Starting AutoConfigProcess");

            this.autoConfigProgress = 0;

            // Use the bundled config file if it could be copied out
            String filename = getConfigPath();
            if (!fileExists(filename)) {
                filename = null;
            }
            DebugLog.log("AutoConfigProcess filename: " + filename);

            this.sdkReader.startAutoConfig(filename);
        } else
            DebugLog.log("Unable to start AutoConfigProcess -- AutoConfigHanlder not configured");
    }

    @Override
    public final void onReceiveMsgAutoConfigProgress(int progress) {
        DebugLog.log("onReceiveMsgAutoConfigProgress 1: " + progress);

        // Progress reports are what mark AutoConfig as running; a timeout while running is
        // reported as autoConfigFailed.
        this.autoConfigRunning = true;
        // Set before posting because the handler reads this field, not the message, when it runs.
        this.autoConfigProgress = progress;

        handler.sendMessage(handler.obtainMessage(8));
    }

    @Override
    public final void onReceiveMsgAutoConfigCompleted(ReaderProfile profile) {
        //profile is found so store the result
        DebugLog.log("A profile has been found, trying to connect...");

        this.autoConfigRunning = false;
        this.autoConfigProgress = 100;

        this.profile = profile;
        // Saved and committed so the next Reader built with an AutoConfig handler installs it from
        // initialize(). profileStore exists here because AutoConfig only runs when it was created.
        this.profileStore.saveProfile(profile);
        this.profileStore.commit();

        handler.sendMessage(handler.obtainMessage(9));
    }
}
