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

    @Test(timeout = 300000)
    public void racesMissionsBestTimesAndOptionsAreKeptAcrossARestart() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        // Options: sound on, items off.
        Phone.tap(7, 0, 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("options switched", 2000, () -> SoundManager.isSoundOn() && !GameScreen.itemsOption);
        Phone.waitForMenu();
        // A best time on group 2, race 3.
        GameScreen.trackIndex = 1;
        GameScreen.raceIndex = 2;
        // isRecordBeaten reads the group and race set just above.
        assertTrue(Clock.game.profile.isRecordBeaten(61000));

        // Mission 1, the seventh character, kart 1; the briefing closes on a key.
        Phone.tap(5, 0, 6, 0);
        Phone.waitFor("mission intro", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("briefing", 5000, () -> Format.mode == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("start", 6000, () -> GameScreen.state == 6);
        Phone.drive("end of the mission", 45000, () -> GameScreen.state == 7);
        assertTrue(Clock.game.hud.unlocked[1]);
        Phone.leave();

        // Grand Prix, group 1, race 1, the seventh character, kart 2 (locked, so the tap stays),
        // kart 1, fast. The rivals' drivers stop after the start, so the player wins. The race
        // alone saves what it opens, when its results are left.
        Phone.tap(0, 0, 0, 6, 1, 0, 2);
        Phone.waitFor("race on the grid", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        assertEquals(0, GameScreen.kartVariant);
        // With items off, the race is built with no coins or cones.
        assertNull(Clock.game.screen.world.coins);
        assertNull(Clock.game.screen.world.cones);
        Phone.press(Phone.FIRE);
        Phone.waitFor("end of the countdown", 10000, () -> GameScreen.state == 6);
        // Actor 0 drives the player's kart; the rivals' actors start at 1.
        for (int a = 1; a < Clock.game.screen.world.actors.length; a++) Clock.game.screen.world.actors[a].halt();
        Phone.drive("end of the race", 120000, () -> GameScreen.state == 7);
        Phone.leave();
        assertTrue(Clock.game.profile.racePassed[0]);
        assertTrue(Clock.game.profile.mapUnlocks[0][1]);
        assertTrue(GameScreen.cupFlags[6][0]);

        // A new MIDlet in a new JVM would start from the game's first statics.
        Format first = Clock.game;
        // The statics are set against what was saved, so the asserts after the restart can only
        // pass on values read back from the record stores.
        GameScreen.cupFlags[6][0] = false;
        GameScreen.itemsOption = true;
        SoundManager.setSoundOn(false);
        Phone.restart();
        // The restart must produce a new Format instance, or the old game would still be read.
        Phone.waitFor("new game", 20000, () -> Clock.game != first);
        Phone.waitForMenu();
        assertTrue(SoundManager.isSoundOn());
        assertFalse(GameScreen.itemsOption);
        assertTrue(GameScreen.cupFlags[6][0]);
        GameScreen.trackIndex = 1;
        GameScreen.raceIndex = 2;
        // The saved best lies between 60.5 s and 61.5 s, which fits the 61 s set above.
        assertFalse(Clock.game.profile.isRecordBeaten(61500));
        assertTrue(Clock.game.profile.isRecordBeaten(60500));
        // Mission 2 and Grand Prix race 2 are open: the character page follows each.
        Phone.tap(5, 1);
        Phone.waitFor("mission 2 open", 2000, () -> Clock.game.menu.menuId == 3);
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForMenu();
        Phone.tap(0, 0, 1);
        Phone.waitFor("race 2 open", 2000, () -> Clock.game.menu.menuId == 3);
        // Every race won with kart 1 of the seventh to tenth characters opens their kart 2.
        Clock.game.profile.cupCompletion[6][0] = true;
        Phone.tap(9, 1);
        Phone.waitFor("kart 2 open", 2000, () -> Clock.game.menu.menuId == 5);
    }
}
