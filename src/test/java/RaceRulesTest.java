import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules a race rests on, in one world of the last Grand Prix race, built the way
 * Format starts a race and stepped in 50 ms frames as GameLevel steps it. The player's kart is
 * steered toward the track two points ahead. The race runs on from test to test, in name order
 * (the pickups are laid at the grid).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    /**
     * Shared by every test. Each test starts where the one before it stopped, in name order.
     */
    private static GameLevel level;
    private static Board world;
    private static Kart player;
    private static int points;
    private static boolean reversing;

    @BeforeClass
    public static void buildRace() throws Exception {
        Phone.start();
        // Only the menu mode is awaited; the race below is built off the screen.
        Phone.waitFor("main menu", 20000, () -> Clock.game != null && Format.mode == 2);
        GameScreen.mode = 0;
        GameScreen.trackIndex = 3;
        GameScreen.raceIndex = 2;
        GameScreen.charIndex = 1;
        GameScreen.kartVariant = 0;
        GameScreen.speedClass = 1;
        level = new GameLevel();
        level.update();
        world = level.world;
        world.initTrack();
        world.loadBackgrounds();
        world.initKarts();
        world.createObstacles();
        world.initDoors();
        world.initView();
        // what GameLevel does when the countdown starts
        Kart.enableItemLogic();
        // State 6 is the racing state the other tests wait for.
        GameScreen.state = 6;
        player = world.karts[0];
        points = world.track.trackPoints.length;
    }

    /** One frame: the player's pedal and steering, every driver, then the world. */
    private static void frame() {
        if (reversing) player.reverseThrottle();
        else player.setThrottleForward();
        Vector3D ahead = new Vector3D(world.track.trackPoints[(player.bodyIndices[0] + 2) % points]);
        ahead.subtract(player.getTransform());
        Vector3D heading = player.getBodyDirection();
        // The same cross-product test as Phone.drive: 1 here matches LEFT there.
        player.setInputDirection((byte) (heading.getZ() * ahead.getX() > heading.getX() * ahead.getZ() ? 1 : -1));
        for (int a = 0; a < world.actors.length; a++) world.actors[a].update();
        // The world steps 0.6 of the speed class's time scale per frame.
        world.update(LevelData.timeScales[GameScreen.speedClass] * 0.6f);
    }

    /** Runs frames until done holds, failing after the given number. */
    private static void runUntil(int frames, BooleanSupplier done) {
        // The condition is checked before each frame, so one already true costs no frames.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == frames) fail("not done after " + frames + " frames");
            frame();
        }
    }

    @Test
    public void aKartCollectsTheGumAndTheItemBoxOnItsWay() {
        // The pickups sit on the kart and share its slots, so the next frame reaches both.
        Unit gum = world.enemies[0], box = world.coins[0];
        player.coinCount = 5;
        for (Unit pickup : new Unit[] { gum, box }) {
            pickup.position = new Vector3D(player.getTransform());
            pickup.slots = player.bodyIndices;
            pickup.active = true;
        }
        frame();
        // The gum adds one coin: 5 becomes 6.
        assertEquals(6, player.coinCount);
        // -2 is the item state right after the pickup; it must turn positive within 100 frames.
        assertEquals(-2, player.getItemState());
        assertFalse(gum.active || box.active);
        runUntil(100, () -> player.getItemState() > 0);
    }

    @Test
    public void aKartUnderThrottleGetsUpToSpeedAlongTheTrackOnTheGround() {
        frame();
        // Starts once the kart is down, with no vertical speed.
        runUntil(100, () -> player.verticalVelocity.getY() == 0);
        float ground = player.getTransform().getY(), top = 0;
        int start = player.totalLaps;
        for (int f = 0; f < 100; f++) {
            frame();
            top = Math.max(top, player.velocity.length());
            // on the ground except in a hop (a hit)
            if (player.verticalVelocity.getY() == 0) assertEquals(ground, player.getTransform().getY(), 1);
        }
        assertTrue(top > 0.6f * player.getMaxSpeed());
        // totalLaps counts track points passed: at least 5 in 100 frames.
        assertTrue(player.totalLaps - start >= 5);
        // the player drives: the AI driver of kart 0 stays halted
        assertTrue(world.actors[0].halted);
    }

    @Test
    public void aKartsGettersGiveItsPositionItsVelocityAndAJumpReadyOnTheGround() {
        runUntil(100, () -> player.verticalVelocity.getY() == 0 && player.velocity.length() > 1);
        // getPosition hands back the transform itself, while getVelocityCopy keeps the same
        // length.
        assertTrue(player.getPosition() == player.getTransform());
        assertEquals(player.velocity.length(), player.getVelocityCopy().length(), 1e-3f);
        assertTrue(player.isJumpReady());
        assertFalse(player.isAirborne());
    }

    @Test
    public void aVectorScaledOrDividedByANegativeFactorKeepsAPositiveLength() {
        // A 3-4-5 triangle: scaled by -2 it is 10 long, then divided by -5 it is 2.
        Vector3D v = new Vector3D(3, 0, 4);
        assertEquals(5, v.length(), 1e-4f);
        v.scale(-2);
        assertEquals(10, v.length(), 1e-4f);
        v.divide(-5);
        assertEquals(2, v.length(), 1e-4f);
    }

    @Test
    public void aiKartsFollowTheTrack() {
        int[] start = new int[world.karts.length];
        for (int k = 1; k < start.length; k++) start[k] = world.karts[k].totalLaps;
        for (int f = 0; f < 200; f++) {
            frame();
            for (int k = 1; k < start.length; k++) {
                int point = world.karts[k].bodyIndices[0];
                Vector3D off = new Vector3D(world.karts[k].getTransform());
                off.subtract(world.track.trackPoints[point]);
                off.setY(0);
                Vector3D along = new Vector3D(world.track.trackPoints[point + 1]);
                along.subtract(world.track.trackPoints[point]);
                // across the track, at most its half width (and a little into the wall)
                float side = off.length() * Math.abs(off.sineXZ(along));
                assertTrue("kart " + k + " off the track", side < 1.1f * world.track.pointWidths[point]);
            }
        }
        // Each AI kart must pass at least 20 track points in 200 frames.
        for (int k = 1; k < start.length; k++) assertTrue("kart " + k + " stuck", world.karts[k].totalLaps - start[k] >= 20);
    }

    @Test
    public void lapsCountAtTheStartLineAndPlacesByLap() {
        int laps = player.placement;
        runUntil(1000, () -> player.placement > laps);
        // With 100 points, placement 2 and point 7, lap is 207.
        assertEquals(player.placement * points + player.bodyIndices[0], player.lap);
        // totalLaps over points gives whole laps, so crossing the line adds exactly one.
        assertEquals(laps + 1, player.totalLaps / points);
        // Backing over the line takes the lap away; driving over it again gives it back once.
        reversing = true;
        runUntil(200, () -> player.placement == laps);
        assertEquals(laps + 1, player.totalLaps / points);
        reversing = false;
        runUntil(200, () -> player.placement > laps);
        for (int f = 0; f < 20; f++) frame();
        assertEquals(laps + 1, player.placement);

        // Kart 1 is a lap ahead and karts 2 and 3 a lap behind, so the player is second.
        world.karts[1].lap = player.lap + points;
        world.karts[2].lap = player.lap - points;
        world.karts[3].lap = player.lap - points;
        assertEquals(2, level.getPlace());
        world.karts[1].lap = player.lap - 1;
        // With kart 1 one point behind, the player leads.
        assertEquals(1, level.getPlace());
    }
}
