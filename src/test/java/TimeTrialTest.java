/*
 * Runs a one-kart time trial on race 1 against a saved slower best time, waits for the end of the
 * race, and checks that the run is reported and stored as the new record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTrialTest {

    @Test(timeout = 150000)
    public void aTimeTrialFasterThanTheBestTimeReportsANewRecord() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        // An earlier, slower run on group 1, race 1 (trackIndex 0, raceIndex 0) kept its time.
        GameScreen.trackIndex = GameScreen.raceIndex = 0;
        // 599000 still beats the stored time, so a slower best time is saved.
        assertTrue(Clock.game.profile.isRecordBeaten(599000));
        GameScreen screen = Phone.race(1);
        assertEquals(2, GameScreen.mode);
        assertEquals(1, GameScreen.speedClass);
        assertEquals(1, screen.world.karts.length);
        Phone.drive("end of the time trial", 120000, () -> GameScreen.state == 7);
        assertTrue(screen.passed);
        // Presses fire every half second, at most 20 times, until the game leaves state 7.
        for (int i = 0; i < 20 && GameScreen.state == 7; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        assertEquals(8, GameScreen.state);
        assertTrue(screen.newRecord);
        // The new time is now the stored best, so a time one above it no longer counts as a
        // record.
        assertFalse(Clock.game.profile.isRecordBeaten(screen.bestTime + 1));
        Phone.leave();
    }
}
