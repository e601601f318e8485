import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Elimination, mirror, pause and the missions, chosen in the menu (one phone). */
public class ModesTest {

    /**
     * Main-page item 3 starts an elimination (mode 4).
     */
    @Test(timeout = 60000)
    public void anEliminationEndsWhenThePlayerFallsALapBehindEveryRival() throws Exception {
        GameScreen screen = Phone.race(3);
        assertEquals(4, GameScreen.mode);
        // An elimination runs one lap fewer than it has racers: 4 racers give 3 laps.
        assertEquals(screen.racerCount - 1, GameScreen.totalLaps);
        // The player's kart runs into the wall and stays there while the others lap it.
        Phone.waitFor("end of the elimination", 40000, () -> GameScreen.state == 7);
        // A lower placement than kart 1 means the player has been lapped.
        assertFalse(screen.passed);
        assertTrue(screen.world.karts[0].placement < screen.world.karts[1].placement);
        // The result waits for a key; the FIRE pressed on the grid was for the grid only.
        Thread.sleep(2500);
        // Still state 7 after 2.5 s without a key, so the grid's FIRE did not carry over into the
        // results.
        assertEquals(7, GameScreen.state);
        Phone.leave();
    }

    @Test(timeout = 60000)
    public void anEliminationEndsWhenTheLastRivalIsRetired() throws Exception {
        GameScreen screen = Phone.race(3);
        Kart[] karts = screen.world.karts;
        // Every rival but kart 1 is out, and kart 1 is a lap behind the player.
        screen.rowCount = karts.length - 2;
        screen.racerCount = 2;
        for (int i = 2; i < karts.length; i++) karts[i].activate();
        karts[1].placement = karts[0].placement - 1;
        Phone.waitFor("end of the elimination", 5000, () -> GameScreen.state == 7);
        Thread.sleep(200);
        // At the end every row is filled, and the player (kart 0) holds the last slot of
        // rankOrder.
        assertEquals(karts.length, screen.rowCount);
        assertEquals(0, screen.rankOrder[karts.length - 1]);
        Phone.leave();
    }

    @Test(timeout = 60000)
    public void theMirrorLoadsTheTrackMirroredAndAPauseStopsTheRaceClockUntilItGoesOn() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Phone.tap(0, 0, 0, 0, 0, 1);
        Phone.waitFor("Grand Prix on the grid", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        Vector3D[] points = Clock.game.screen.world.track.trackPoints;
        // The right soft key pauses; leaving drops the race.
        Phone.press(Phone.RIGHT_SOFT);
        GameScreen left = Clock.game.screen;
        Phone.tap(1);
        Phone.waitForMenu();
        // Leaving the pause drops both the screen and its world.
        assertNull(Clock.game.screen);
        assertNull(left.world);

        GameScreen screen = Phone.race(4);
        assertEquals(5, GameScreen.mode);
        Vector3D[] mirrored = screen.world.track.trackPoints;
        // Section s lies at the section count less s, with x turned over.
        int step = screen.world.track.segmentsPerSection, n = points.length;
        for (int i = 0; i < n; i += step) {
            assertEquals(-points[(n - i) % n].getX(), mirrored[i].getX(), 1e-3f);
            assertEquals(points[(n - i) % n].getZ(), mirrored[i].getZ(), 1e-3f);
        }

        Thread.sleep(500);
        // The phone hiding the canvas pauses the race into menu mode 2.
        Clock.game.canvas.hideNotify();
        assertEquals(2, Format.mode);
        // Lets a frame already under way finish before the stopped time is read.
        Thread.sleep(100);
        long stopped = screen.raceTime;
        Thread.sleep(1000);
        assertEquals(stopped, screen.raceTime);
        Clock.game.canvas.showNotify();
        Phone.tap(0);
        Phone.waitFor("race going on", 2000, () -> screen.raceTime > stopped);
        // It must resume within 500 ms of the stopped time, so the paused second was not added to
        // the race time.
        assertTrue(screen.raceTime < stopped + 500);
        // A tap in the race (FIRE, mid-screen) only marks the time: the race goes on.
        Phone.tap(4);
        Thread.sleep(300);
        assertEquals(3, Format.mode);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tap(1);
        Phone.waitForMenu();
    }

    @Test(timeout = 90000)
    public void aMissionRunsFromItsBriefingToItsResultAndOpensTheNext() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        assertFalse(Clock.game.hud.unlocked[1]);
        // Mission 2 is locked, so the tap stays on the page; mission 1, the first character and kart.
        Phone.tap(5, 1, 0, 0, 0);
        Phone.waitFor("mission intro", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        assertEquals(1, GameScreen.mode);
        assertEquals(0, GameScreen.trackIndex * 3 + GameScreen.raceIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("briefing", 5000, () -> Format.mode == 2);
        Thread.sleep(2000);
        Phone.press(Phone.FIRE);
        long closed = System.currentTimeMillis();
        // The three seconds before the start count from the close of the briefing.
        Phone.waitFor("start", 6000, () -> GameScreen.state == 6);
        // The start comes about three seconds after the briefing closes. 2.5 s leaves room for the
        // polling.
        assertTrue(System.currentTimeMillis() - closed > 2500);
        GameScreen screen = Clock.game.screen;
        Phone.drive("end of the mission", 45000, () -> GameScreen.state == 7);
        assertTrue(screen.passed);
        assertTrue(Clock.game.hud.unlocked[1]);
        Phone.leave();

        // The next mission, new in this run, opens with its message.
        Phone.tap(5, 1, 0, 0);
        Phone.waitFor("mission intro", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("message", 5000, () -> Format.mode == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("countdown", 2000, () -> Format.mode == 3 && GameScreen.state == 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.tap(1);
        Phone.waitForMenu();
    }
}
