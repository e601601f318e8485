/*
 * Each track-loading check sets GameScreen's mode, track and race statics, then builds a Scale
 * from the file that combination maps to in LevelData and checks the sizes and bounds of the
 * resulting geometry. Missions also check their checkpoint and coin goals against that geometry.
 * The image check gathers fixed HUD entries and entries generated from character names and track
 * and race numbers into one list. It then opens each entry as a classpath resource and compares
 * the result with a minimum width and height.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The shipped game data: every track the menus can reach builds through Scale.loadTrack, and every
 * image GameScreen.loadImages and Board.loadBackgrounds ask for opens at the size the code draws
 * from it.
 */
public class GameDataTest {

    @Test
    public void everyReachableTrackBuildsItsGeometry() {
        // Races read stageFiles (mode 5 mirrored), missions read missionStageFiles, as Board.initTrack does.
        int[] modes = { 0, 5, 1 };
        // 3 modes by 4 groups by 3 races gives 36 track loads, each in a fresh Scale.
        for (int m = 0; m < modes.length; m++) {
            for (int t = 0; t < 4; t++) {
                for (int c = 0; c < 3; c++) {
                    // The statics are set before loadTrack, so anything it reads from GameScreen
                    // sees the same combination as the file name.
                    GameScreen.mode = modes[m];
                    GameScreen.trackIndex = t;
                    GameScreen.raceIndex = c;
                    // Missions sit in a flat array of three per group: group t = 2, race c = 1
                    // gives index 7.
                    String file = modes[m] == 1 ? LevelData.missionStageFiles[t * 3 + c] : LevelData.stageFiles[t][c];
                    Scale track = new Scale();
                    track.loadTrack(file);
                    assertTrue(file, track.trackPoints.length >= 7);
                    // A vertex cast past the short range shows as a jump between neighbours.
                    for (int i = 0; i < track.roadVertices.length; i++) {
                        // Each entry is compared with the one six places on, wrapping at the end:
                        // with 600 entries, index 597 is paired with index 3.
                        assertTrue(file, Math.abs(track.roadVertices[i] - track.roadVertices[(i + 6) % track.roadVertices.length]) < 5000);
                    }
                    Vector[] groups = track.sectionPoints;
                    // Between 2 and 19 section groups, and group 1 must hold points.
                    assertTrue(file, groups.length >= 2 && groups.length <= 19 && groups[1].size() > 0);
                    assertTrue(file, track.laneCurves.length == 3 && track.laneCurves[0].size() > 0);
                    assertNotNull(file, track.endPoints);
                    if (modes[m] == 1) {
                        PacketCodec mission = LevelData.missions[t * 3 + c];
                        // Only the goals a mission sets are checked against the track.
                        if (mission.checkpointGoal) {
                            assertTrue(file, track.endPoints.length > 0 && track.endPoints.length <= 8);
                        }
                        if (mission.coinGoal) {
                            // Group 0 must offer at least as many points as the coins the mission
                            // asks for.
                            assertTrue(file, groups[0].size() >= mission.minCoins);
                        }
                    }
                }
            }
        }
    }

    @Test
    public void everyHudAndBackgroundImageOpens() throws Exception {
        // The wheel strip is drawn from x = wheelTilt * wheelFrameSize, wheelTilt up to 3.
        int wheel = 4 * Board.wheelFrameSize;
        // Each row is a path, a minimum width and a minimum height; 1 by 1 only requires that the
        // image opens.
        Object[][] images = {
            { "/Sprites/Hud/frame.png", 32, 32 }, { "/Sprites/Hud/gums.png", 1, 1 }, { "/Sprites/Hud/arrow.png", 1, 1 },
            { "/Sprites/Hud/star.png", 1, 1 }, { "/Sprites/Hud/shade.png", 1, 1 }, { "/Sprites/Hud/wheel.png", wheel, Board.wheelFrameSize },
            { "/Sprites/Hud/small.png", 130, 13 }, { "/Sprites/Hud/count.png", 328, 36 }, { "/Sprites/Hud/items.png", 320, 32 } };
        Vector paths = new Vector();
        for (int i = 0; i < images.length; i++) {
            paths.addElement(images[i]);
        }
        for (int i = 0; i < LevelData.characterNames.length; i++) {
            paths.addElement(new Object[] { "/Sprites/Hud/icon_" + LevelData.characterNames[i] + ".png", 1, 1 });
        }
        for (int t = 1; t <= 4; t++) {
            // Group numbers in the file names run from 1 to 4, and each group adds five images
            // (layers 1 and 3, and layer 2 for races 1 to 3), 20 in all.
            paths.addElement(new Object[] { "/Sprites/Track/bg_layer_" + t + "_1.png", 240, 1 });
            paths.addElement(new Object[] { "/Sprites/Track/bg_layer_" + t + "_3.png", 1, 1 });
            for (int c = 1; c <= 3; c++) {
                paths.addElement(new Object[] { "/Sprites/Track/bg_layer_" + t + "_2_" + c + ".png", 1, 1 });
            }
        }
        for (int i = 0; i < paths.size(); i++) {
            Object[] entry = (Object[]) paths.elementAt(i);
            String path = (String) entry[0];
            // A missing resource gives a null stream, which ImageIO.read rejects with an
            // exception; a file no reader understands gives a null image, caught by the next
            // assertion.
            BufferedImage image = ImageIO.read(GameDataTest.class.getResourceAsStream(path));
            assertNotNull(path, image);
            assertTrue(path, image.getWidth() >= ((Integer) entry[1]).intValue() && image.getHeight() >= ((Integer) entry[2]).intValue());
        }
    }
}
