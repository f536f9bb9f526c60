// Stand-in for the embedded player service's player and its callbacks (the old path, SDK 15 and
// below). No such service runs here: PlayerFragment only ever reports a failure.
package unnamed;

public interface VideoPlayer {
    void loadVideo(String videoId);

    interface Provider {
    }

    interface InitListener {
        void onInitializationSuccess(Provider provider, VideoPlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, InitResult result);
    }
}
