import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
    private static Graphics3D renderer = new Graphics3D();
    public Scale track;
    public Kart[] karts;
    private Scenery[] helpers;
    public Item[] items;
    public Entity[] enemies, projectiles, coins, cones;
    private Door[] doors;
    private int[][] faceIndices;
    private Banner finishBanner;
    private Banner[] bannerPair = new Banner[2];
    private boolean[] actorVisible;
    private static Vector3 cameraPos;
    private static Vector3 cullBox;
    private static Vector3 tempVec;
    private int frameIndex;
    public boolean isTiltedLeft;
    public int currentSegment;
    public static int cullDistance = 40;
    private Image bgLayer1, bgLayer2, bgLayer3;
    private float cameraAngle;
    private Vector3 tempVector = new Vector3();
    private float actorRange = Clock.SCALED_600 / 3.0F;
    private float enemyRange = Clock.SCALED_600 / 3.0F;
    /**
     * Holds up to ten karts, and indices 1 and up are used.
     */
    private boolean[] actorCulled = new boolean[10];
    private Vector3 scratch = new Vector3();

    public final void render(Graphics graphics) {
        int offset;
        // Scroll offset falls as the camera turns. With a 480-wide image at 90 degrees, offset =
        // 480 - 120 = 360, so the image starts at -360.
        offset = (int) (bgLayer1.getWidth() - cameraAngle / 360.0F * bgLayer1.getWidth());
        graphics.drawImage(this.bgLayer1,-offset, 40, 0);
        // The screen is 240 wide. If the first copy ends before the right edge, a second copy
        // fills the gap on the right. Otherwise a positive left edge gets a copy on the left.
        if (this.bgLayer1.getWidth() - offset < 240) {
            graphics.drawImage(this.bgLayer1, this.bgLayer1.getWidth() - offset, 40, 0);
        } else if (-offset > 0) {
            graphics.drawImage(this.bgLayer1, -offset - this.bgLayer1.getWidth(), 40, 0);
        }

        // This layer moves once across the screen, from -width to 240, over a full turn, with no
        // wrapping.
        graphics.drawImage(this.bgLayer2, (int)((cameraAngle / 360.0F) * (float)(240 + bgLayer2.getWidth())) - bgLayer2.getWidth(), 30, 0);
        if (GameScreen.trackIndex != 1) {
			// The nearest layer scrolls four times as fast as the far layer and is skipped on
			// track 1.
			offset = (int) (bgLayer3.getWidth() - cameraAngle / 360.0 * (float) bgLayer3.getWidth() * 4.0);
			graphics.drawImage(bgLayer3, -offset, 60, 0);
			graphics.drawImage(bgLayer3, -offset + bgLayer3.getWidth(), 60, 0);
			graphics.drawImage(bgLayer3, -offset + (bgLayer3.getWidth() << 1), 60, 0);
			graphics.drawImage(bgLayer3, -offset + bgLayer3.getWidth() * 3, 60, 0);
			if (-offset + (bgLayer3.getWidth() << 1) < 240) {
				for (int i = 1; i <= 4; i++) {
					graphics.drawImage(bgLayer3, -offset + bgLayer3.getWidth() * i, 60, 0);
				}
			}
			if (-offset > 0) {
				for (int i = 1; i <= 4; i++) {
					graphics.drawImage(bgLayer3, -offset - bgLayer3.getWidth() * i, 60, 0);
				}
			}
		}

        Board.renderer.bind(graphics);
        track.renderTrack(renderer, faceIndices);
        track.renderSegments(renderer, faceIndices);
        track.renderWalls(renderer, faceIndices);

        for (int i = 0; i < items.length; i++) {
            if (isWithinRange(items[i].position, Clock.SCALED_500)) {
                items[i].render(renderer);
            }
        }

        // Banners are drawn only near the start and finish, within the first two or last three
        // sections of track points.
        if (isWithinRange(finishBanner.getPosition(), Clock.SCALED_1000)
                && faceIndices[0][1] == 0
                && (faceIndices[0][0] < 2 * track.segmentsPerSection
                || faceIndices[0][0] > track.trackPoints.length - 3 * track.segmentsPerSection)) {
            bannerPair[0].render(renderer);
            bannerPair[1].render(renderer);
        }

        for (int i = 0; i < helpers.length; i++) {
            if (isWithinRange(helpers[i].getPosition(), Clock.SCALED_600)) {
                helpers[i].draw(renderer);
            }
        }

        if (isWithinRange(finishBanner.getPosition(), Clock.SCALED_1000) && faceIndices[0][1] == 0
                && (faceIndices[0][0] < 2 * track.segmentsPerSection
                || faceIndices[0][0] > track.trackPoints.length - 3 * track.segmentsPerSection)) {
            finishBanner.render(renderer);
        }

        if (GameScreen.mode != 2) {
            for (int i = 0; i < enemies.length; i++) {
                // The flag is cleared every frame. An entity closer than enemyRange is flagged and
                // drawn later, after the scenery and doors.
                enemies[i].blocked = false;
                if ((enemies[i].active || enemies[i].finished)
                        && isWithinRange(enemies[i].position, Clock.SCALED_500)) {
                    scratch.copyFrom(enemies[i].position);
                    scratch.subtract(cameraPos);
                    if (scratch.length() > enemyRange) {
                        enemies[i].render(renderer);
                    } else {
                        enemies[i].blocked = true;
                    }
                }
            }

            if (GameScreen.paused) {
                for (int i = 0; i < projectiles.length; i++) {
                    if (projectiles[i].active && isWithinRange(projectiles[i].position, Clock.SCALED_1000)) {
                        projectiles[i].render(renderer);
                    }
                }
                for (int i = 0; i < coins.length; i++) {
                    coins[i].blocked = false;
                    if ((coins[i].active || coins[i].finished)
                            && isWithinRange(coins[i].position, Clock.SCALED_500)) {
                        scratch.copyFrom(coins[i].position);
                        scratch.subtract(cameraPos);
                        if (scratch.length() > enemyRange) {
                            coins[i].render(renderer);
                        } else {
                            coins[i].blocked = true;
                        }
                    }
                }
                for (int i = 0; i < cones.length; i++) {
                    if (cones[i].active && isWithinRange(cones[i].position, Clock.SCALED_500)) {
                        cones[i].render(renderer);
                    }
                }
            }
        }

        // The player kart always updates particles. Other karts update only within range, and
        // their visibility is recorded for the passes below.
        karts[0].updateParticles();
        for (int i = 1; i < karts.length; i++) {
            if (isWithinRange(karts[i].getPosition(), Clock.SCALED_600)) {
                karts[i].updateParticles();
                actorVisible[i] = true;
            } else {
                actorVisible[i] = false;
            }
        }

        for (int i = 1; i < karts.length; i++) {
            // Karts farther than actorRange are fully drawn here, before the doors. Near ones wait
            // for the later passes.
            actorCulled[i] = false;
            if (actorVisible[i]) {
                scratch.copyFrom(karts[i].getPosition());
                scratch.subtract(cameraPos);
                if (scratch.length() > actorRange) {
                    actorCulled[i] = true;
                    karts[i].renderAll(renderer);
                }
            }
        }

        // The flush commits the far geometry before doors are added.
        Board.renderer.flush();

        for (int i = 0; i < doors.length; i++) {
            if (isWithinRange(doors[i].getPosition(), Clock.SCALED_400)) {
                doors[i].render(renderer);
            }
        }

        Board.renderer.flush();

        // Entities close to the camera are drawn after the scenery
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].blocked) {
                    enemies[i].render(renderer);
                }
            }
        }
        if (coins != null) {
            for (int i = 0; i < coins.length; i++) {
                if (coins[i].blocked) {
                    coins[i].render(renderer);
                }
            }
        }

        // A near kart's body is drawn only within one track point of the player, using the index
        // difference modulo the track length.
        for (int i = 1; i < karts.length; i++) {
            if (actorVisible[i] && !actorCulled[i]
                    && Math.abs(karts[i].trackPos[0] - karts[0].trackPos[0]) % track.trackPoints.length <= 1) {
                karts[i].render(renderer);
            }
        }

        // The player kart is drawn after the other karts.
        karts[0].render(renderer);

        Board.renderer.flush();

        // The remaining parts of near karts follow their bodies, with the player's parts last.
        for (int i = 1; i < karts.length; i++) {
            if (actorVisible[i] && !actorCulled[i]) {
                karts[i].renderAll(renderer);
            }
        }

        karts[0].renderAll(renderer);

        Board.renderer.flush();

        Board.renderer.release(graphics);
    }

    // Distance check against the camera; below the largest range the point must also pass the view test
    private static boolean isWithinRange(Vector3 point, float range) {
        tempVec.copyFrom(point);
        tempVec.subtract(cameraPos);
        // Comparing squared lengths avoids a square root.
        if (tempVec.lengthSquared() < range * range) {
            if (range == Clock.SCALED_1600) {
                return true;
            }
            if (cullBox.isAcuteXZ(tempVec)) {
                return true;
            }
        }
        return false;
    }

    private void updateDepthOrder() {
        int i;
        int j;
        // A kart's rank is the number of karts with strictly more laps, so tied karts share a rank
        // and the leader gets 0.
        for (i = 0; i < karts.length; i++) {
            j = 0;
            for (int n = 0; n < karts.length; n++) {
                if (karts[n].lap > karts[i].lap) {
                    j++;
                }
            }
            karts[i].rank = j;
        }
    }

    // Steps the tilt toward the given direction; a zero step eases it back toward centre
    private void adjustTilt(byte step) {
        int tiltSteps = 3;
        // frameIndex is clamped to [-3, 3]. currentSegment is |frameIndex| * cullDistance, so 2
        // gives 80.
        frameIndex += step;
        if (frameIndex < 0) {
            isTiltedLeft = true;
            if (frameIndex < -tiltSteps) {
                frameIndex = -tiltSteps;
            }
            currentSegment = -frameIndex * cullDistance;
            // With a zero step the index moves one toward centre after currentSegment is set, so
            // the value lags one frame.
            if (step == 0) {
                frameIndex++;
            }
        } else if (frameIndex > 0) {
            isTiltedLeft = false;
            if (frameIndex > tiltSteps) {
                frameIndex = tiltSteps;
            }
            currentSegment = frameIndex * cullDistance;
            if (step == 0) {
                frameIndex--;
            }
        } else {
            // At centre isTiltedLeft keeps its last value.
            currentSegment = 0;
        }
    }

}
