/*
 * Stand-in for the audio-jack reader SDK's AutoConfig profile, which can't be had here: the
 * profile's settings held as one String, so that it can be stored and built again.
 */
package audioreader.sdk.profile;

public class ReaderProfile {

    private final String settings;

    public ReaderProfile(String settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return settings;
    }
}
