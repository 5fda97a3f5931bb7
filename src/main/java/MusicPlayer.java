/*
 * Plays one of two bundled MIDI tracks as endless background music through a single shared MMAPI
 * Player. play releases the old player when the track changes and otherwise reuses it.
 * createPlayer loads and prefetches the resource, and the release path stops, deallocates and
 * closes it. The public entry points that change the player are synchronized on the single
 * instance.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {
    private static MusicPlayer instance = null;
    /**
     * Starts at -1, which is not a real track, so the first play always counts as a change of
     * track.
     */
    private int currentTrack = -1;
    private Player player;

    private MusicPlayer() {}

    public static final MusicPlayer getInstance() {
        if (instance == null) instance = new MusicPlayer();
        return instance;
    }

    public final void stopAndRelease() { pause(); releasePlayer(); }

    /**
     * Stops before deallocating. If any step throws, the player reference is still dropped, so the
     * next play creates a new player.
     */
    public final synchronized void releasePlayer() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (Exception e) { player = null; }
        }
    }

    public final synchronized void play(int track, int option) {
        try {
            // A negative track releases the player and then plays nothing, because the block below
            // is skipped.
            if (currentTrack != track) { releasePlayer(); currentTrack = track; }
            if (currentTrack >= 0) {
                if (player == null) {
                    // Track 0 selects the first file, and any other non-negative value selects the
                    // second.
                    if (track == 0) player = createPlayer("/res/s/1.mid", "audio/midi");
                    else player = createPlayer("/res/s/2.mid", "audio/midi");
                    // If createPlayer returned null, this call throws, play's catch absorbs it,
                    // and nothing plays.
                    player.addPlayerListener(this);
                }
                if (player != null && player.getState() != Player.STARTED) {
                    // Loop count -1 repeats the track forever. Because play also rewinds to zero,
                    // resuming after pause starts the track over rather than continuing it.
                    player.setLoopCount(-1);
                    player.setMediaTime(0L);
                    player.start();
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final synchronized void stopPlayback() { pause(); releasePlayer(); }
    /**
     * Replays the last requested track, or does nothing if that track was negative.
     */
    public final synchronized void restart() { play(currentTrack, 0); }

    public final synchronized void pause() {
        try {
            // With no player, the resulting exception is caught and the call simply returns.
            if (player.getState() == Player.STARTED) player.stop();
        } catch (Exception e) { return; }
    }

    private Player createPlayer(String path, String mediaType) {
        Player p = null;
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream(path);
            p = Manager.createPlayer(in, mediaType);
            // Prefetching here moves the loading cost out of the first start call.
            p.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
            // A stream that no player took is closed here.
            try { if (p == null && in != null) in.close(); } catch (Exception c) {}
        }
        return p;
    }

    /**
     * Player events are ignored; the listener is only registered.
     */
    public final void playerUpdate(Player player, String event, Object data) {
    }
}
