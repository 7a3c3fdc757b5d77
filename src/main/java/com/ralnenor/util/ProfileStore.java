package com.ralnenor.util;

import android.content.Context;
import android.content.SharedPreferences;

import audioreader.sdk.profile.ReaderProfile;

/**
 * Keeps the one AutoConfig profile in the app's private storage, so that every Reader of the app
 * finds it.
 */
public class ProfileStore {

    private static final String PREFERENCES = "com.ralnenor.profile";
    private static final String PROFILE = "profile";

    private final Context context;
    private SharedPreferences preferences;
    /**
     * A saved profile waits here until commit()
     */
    private SharedPreferences.Editor staged;

    public ProfileStore(Context context) {
        this.context = context;
    }

    public void open() {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean hasProfile() {
        return preferences.contains(PROFILE);
    }

    /**
     * @return the stored profile, or null when there is none
     */
    public ReaderProfile loadProfile() {
        String settings = preferences.getString(PROFILE, null);
        return settings == null ? null : new ReaderProfile(settings);
    }

    public void saveProfile(ReaderProfile profile) {
        staged = preferences.edit().putString(PROFILE, profile.toString());
    }

    public void commit() {
        if (staged != null) {
            staged.commit();
            staged = null;
        }
    }

    /**
     * Drops what is not committed; the store must be opened again before it is used.
     */
    public void close() {
        staged = null;
        preferences = null;
    }
}
