/*
 * Plays one Grand Prix race end to end on the emulated phone. Menu key presses choose the race,
 * and GameScreen's statics are checked against that choice. The test then waits for the countdown,
 * for every kart to pass a checkpoint, and for the driven laps to end. Finally it presses FIRE
 * until the game is back in the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GrandPrixTest {

    @Test(timeout = 180000)
    public void aRaceChosenInTheMenuRunsThroughItsLapsToTheResultsAndBackToTheMenu() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        // Grand Prix, group 1; race 2 is locked so FIRE stays on it, race 1; the second
        // character, kart 1, the middle speed class.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE,
                Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("race on the grid", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        // Indices count from 0, so race 1 shows as raceIndex 0 and the second character as
        // charIndex 1.
        assertEquals(0, GameScreen.mode);
        assertEquals(0, GameScreen.trackIndex);
        assertEquals(0, GameScreen.raceIndex);
        assertEquals(1, GameScreen.charIndex);
        assertEquals(0, GameScreen.kartVariant);
        assertEquals(1, GameScreen.speedClass);

        Phone.press(Phone.FIRE);
        Phone.waitFor("end of the countdown", 10000, () -> GameScreen.state == 6);
        Kart[] karts = Clock.game.screen.world.karts;
        // Each kart's starting counter is kept so the wait can require all of them, rivals
        // included, to move on.
        int[] checkpoints = new int[karts.length];
        for (int i = 0; i < karts.length; i++) checkpoints[i] = karts[i].totalLaps;
        Phone.hold(Phone.UP);
        Phone.waitFor("checkpoint passed by every kart", 90000, () -> {
            for (int i = 0; i < karts.length; i++) if (karts[i].totalLaps <= checkpoints[i]) return false;
            return true;
        });
        // Three laps, steering toward the track point two ahead of the player's kart.
        Phone.drive("end of the race", 150000, () -> GameScreen.state == 7);
        // A finished player's placement is one past the lap count: 3 laps give 4.
        assertEquals(GameScreen.totalLaps + 1, karts[0].placement);
        // At most 20 presses half a second apart, about ten seconds, to get from the results to
        // the menu.
        for (int i = 0; i < 20 && Format.mode != 2; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        assertEquals(2, Format.mode);
    }
}
