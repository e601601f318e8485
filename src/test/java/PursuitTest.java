/*
 * Drives a pursuit from menu item 2 and checks that the passed flag matches whether the player's
 * placement went beyond the lap count.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PursuitTest {

    @Test(timeout = 150000)
    public void aPursuitEndsWhenThePlayerIsCaughtOrHasDoneTheLaps() throws Exception {
        GameScreen screen = Phone.race(2);
        assertEquals(3, GameScreen.mode);
        Phone.drive("end of the pursuit", 120000, () -> GameScreen.state == 7);
        assertEquals(screen.world.karts[0].placement > GameScreen.totalLaps, screen.passed);
        Phone.leave();
    }
}
