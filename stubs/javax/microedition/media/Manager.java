// Stand-in for the phone's media manager (javax.microedition.media.Manager), placed ahead of
// MicroEmulator's own on the class path. The emulator makes no player for "audio/amr", the format
// of the game's sound events: MIDI goes to the emulator's MIDI player, AMR gets a silent player.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Non-MIDI types get a silent player. MIDP's Manager throws MediaException for types it
        // cannot play.
        return new SilentPlayer(type);
    }

    /** A sound of no length: start plays nothing and the player is out of STARTED at once. */
    private static final class SilentPlayer extends BasicPlayer {
        private final String type;

        SilentPlayer(String type) {
            this.type = type;
        }

        public void start() {
            setState(PREFETCHED);
        }

        public void close() {
            setState(CLOSED);
        }

        public String getContentType() {
            return type;
        }

        public Control getControl(String controlType) {
            return null;
        }

        public Control[] getControls() {
            return new Control[0];
        }
    }
}
