/*
 * Checks SoundManager: its on/off flag and static players array are shared by every test in the
 * JVM, so soundOff resets both after each one. One test turns sound on through the game's options
 * and runs a time trial; the others fill the players array by hand with real MIDI players, whose
 * state shows whether playSound started them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The sound option and the event sounds. */
public class SoundTest {

    private static Player raceLost() throws Exception {
        // Prefetched, so a player that playSound leaves alone stays PREFETCHED and one it starts
        // shows STARTED.
        Player player = Manager.createPlayer(SoundTest.class.getResourceAsStream("/Audio/RaceLost.mid"), "audio/midi");
        player.prefetch();
        return player;
    }

    /** Other tests in this JVM start with sound off and nothing loaded. */
    @After
    public void soundOff() {
        SoundManager.setSoundOn(false);
        SoundManager.players = null;
    }

    @Test(timeout = 150000)
    public void withSoundOnInTheOptionsATimeTrialRunsPastTheStartSignal() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.tap(7, 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("sound on", 2000, SoundManager::isSoundOn);
        GameScreen screen = Phone.race(1);
        for (Player player : SoundManager.players) assertNotNull(player);
        long time = screen.raceTime;
        Phone.waitFor("race clock", 5000, () -> screen.raceTime > time + 1000);
        // The race clock moved on by over a second with sound loaded, and the game is in state 6.
        assertEquals(6, GameScreen.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tap(1);
        Phone.waitForMenu();
    }

    @Test
    public void switchingSoundOnLoadsThePlayersOnce() {
        SoundManager.setSoundOn(true);
        Player[] loaded = SoundManager.players;
        assertNotNull(loaded);
        SoundManager.setSoundOn(false);
        SoundManager.setSoundOn(true);
        // assertSame: switching off keeps the loaded array, and switching on again reuses it
        // instead of loading new players.
        assertSame(loaded, SoundManager.players);
    }

    @Test
    public void anEventPlaysItsPlayerOnlyWhileSoundIsOn() throws Exception {
        Player startBeep = raceLost(), other = raceLost();
        // Sized to the event list so that any event index playSound looks up is in range.
        SoundManager.players = new Player[SoundEvents.eventNames.length];
        SoundManager.players[22] = startBeep;
        SoundManager.players[2] = other;
        // With sound still off, event 22's player must not start.
        SoundManager.playSound(22);
        assertEquals(Player.PREFETCHED, startBeep.getState());
        SoundManager.setSoundOn(true);
        SoundManager.playSound(22);
        assertEquals(Player.STARTED, startBeep.getState());
        // Only the player of the event played starts; event 2's is untouched.
        assertEquals(Player.PREFETCHED, other.getState());
    }
}
