import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the player earns and the options outlive the MIDlet: a new MainMIDlet on the same phone
 * (the same record stores) finds them.
 */
public class ProgressTest {

    /** Holds Up and steers toward the track point two ahead of the player's kart until the state. */
    static void drive(int state, long millis) throws InterruptedException {
        Kart kart = Clock.game.screen.world.karts[0];
        Vector3D[] points = Clock.game.screen.world.track.trackPoints;
        int[] steer = { 0 };
        Phone.hold(Phone.UP);
        Phone.waitFor("state " + state, millis, () -> {
            Vector3D ahead = new Vector3D(points[(kart.bodyIndices[0] + 2) % points.length]);
            ahead.subtract(kart.getTransform());
            Vector3D heading = kart.getBodyDirection();
            int key = heading.getZ() * ahead.getX() > heading.getX() * ahead.getZ() ? Phone.LEFT : Phone.RIGHT;
            if (key != steer[0]) {
                if (steer[0] != 0) Phone.release(steer[0]);
                Phone.hold(steer[0] = key);
            }
            return GameScreen.state == state;
        });
        Phone.release(steer[0]);
        Phone.release(Phone.UP);
    }

    /** Presses FIRE until the menus show again. */
    static void leave() throws InterruptedException {
        for (int i = 0; i < 20 && Format.mode != 2; i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        assertEquals(2, Format.mode);
    }

    @Test(timeout = 300000)
    public void progressBestTimesAndOptionsAreKeptAcrossARestart() throws Exception {
        Phone.start();
        Phone.waitFor("main menu", 20000, () -> Clock.game != null && Format.mode == 2);
        long start = System.currentTimeMillis();
        // Options: sound on, items off; back to the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
        // Grand Prix, group 1, race 1, the seventh character, kart 2 (locked, so FIRE stays),
        // kart 1, fast (the quickest race this steering wins).
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.UP, Phone.UP, Phone.UP,
                Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.waitFor("race on the grid", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        assertTrue(SoundManager.isSoundOn());
        assertEquals(6, GameScreen.charIndex);
        assertEquals(0, GameScreen.frameCount);
        assertNull(Clock.game.screen.world.coins);
        assertNull(Clock.game.screen.world.cones);
        Phone.press(Phone.FIRE);
        Phone.waitFor("end of the countdown", 10000, () -> GameScreen.state == 6);
        drive(7, 150000);
        assertTrue(Clock.game.profile.sessionFlags[0]);
        leave();
        System.out.println("race won in " + (System.currentTimeMillis() - start) + " ms");
        assertTrue(Clock.game.profile.mapUnlocks[0][1]);
        assertTrue(GameScreen.cupFlags[6][0]);

        GameScreen.trackIndex = 1;
        GameScreen.lapCounter = 2;
        assertTrue(Clock.game.profile.isRecordBeaten(61000));
        assertFalse(Clock.game.profile.isRecordBeaten(61000));

        // A new MIDlet in a new JVM would start from the game's first statics.
        Format first = Clock.game;
        GameScreen.cupFlags[6][0] = false;
        GameScreen.musicOn = true;
        SoundManager.setSoundOn(false);
        Phone.restart();
        Phone.waitFor("new main menu", 20000, () -> Clock.game != first && Format.mode == 2);
        assertTrue(SoundManager.isSoundOn());
        assertFalse(GameScreen.musicOn);
        assertTrue(GameScreen.cupFlags[6][0]);
        assertFalse(Clock.game.profile.isRecordBeaten(61500));
        assertTrue(Clock.game.profile.isRecordBeaten(60500));
        // Grand Prix, group 1, race 2: open, so the character page follows.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("character page", 5000, () -> Clock.game.activeGame.menuId == 3);
    }
}
