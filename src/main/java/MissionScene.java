/*
 * Runs one mission-challenge race, picked from LevelData.missions by trackIndex * 3 + raceIndex,
 * whose flags decide which goals are tested and which overlays are drawn. The constructor picks
 * the mission and builds cumulative item weights. update() sets up the player, an optional rival,
 * the board and the timers, and leaves state at 1. isRaceOver is then a per-frame state machine
 * that uses the world built by update(): intro, announcement, a 3000 ms countdown, the timed race
 * with end and pass tests, the result screen, then exit. Static flags carry mission history across
 * scenes, and autoFail can force the next race frame to fail.
 */
import javax.microedition.lcdui.Graphics;

// Game screen for mission-challenge races.
public final class MissionScene extends GameScreen
{
    /**
     * Cumulative item weights, built in the constructor from six mission-data fields; each
     * entry is the previous one plus the next field, so with item1Chance 10 and item2Chance 5 the
     * first two entries are 10 and 15.
     */
    public static int[] itemThresholds;
    /**
     * The mission record for this scene; its boolean flags choose which end and fail tests run in
     * state 6 and which counters drawContent shows.
     */
    private PacketCodec missionData;
    private int missionIndex;
    /**
     * Set to true whenever a state-6 frame ends a mission, forced failures included; once set,
     * later intros skip the full popup of state 3.
     */
    public static boolean anyMissionEnded = false;
    /**
     * Starts at -1 so the first mission built never counts as a repeat, since computed indices are
     * not negative when trackIndex and raceIndex are not.
     */
    private static int lastMissionIndex = -1;
    /**
     * Set by each constructor; when a mission has already ended and the same index is built again,
     * state 2 skips the message of state 4 and goes straight to the countdown.
     */
    private static boolean sameMissionAsLast = false;
    /**
     * Cleared by every constructor and set by autoFail; only state 6 reads it.
     */
    private static boolean autoFailed = false;

    /**
     * Makes the next scene built count as a new mission even if its index matches the previous
     * one.
     */
    public static void resetLastMission() {
        lastMissionIndex = -1;
    }

    public MissionScene() {
        autoFailed = false;
        // Each track holds three missions, so track 2 with raceIndex 1 gives mission index 7;
        // this indexes LevelData.missions and StringTable.missionIndices.
        int index = trackIndex * 3 + raceIndex;

        if(lastMissionIndex == index)
            sameMissionAsLast = true;
        else
            sameMissionAsLast = false;

        lastMissionIndex = index;
        missionIndex = index;
        missionData = LevelData.missions[index];
        // Static, so the newest scene's weights replace any earlier ones; reset() sets it back to
        // null.
        itemThresholds = new int[6];
        itemThresholds[0] = missionData.item1Chance;
        itemThresholds[1] = itemThresholds[0] + missionData.item2Chance;
        itemThresholds[2] = itemThresholds[1] + missionData.item3Chance;
        itemThresholds[3] = itemThresholds[2] + missionData.item4Chance;
        itemThresholds[4] = itemThresholds[3] + missionData.item5Chance;
        itemThresholds[5] = itemThresholds[4] + missionData.item6Chance;
    }

    public final void reset() {
        super.reset();
        // The thresholds are cleared after the base reset runs.
        itemThresholds = null;
    }

    /**
     * Prepares a fresh race; state 1 makes the next isRaceOver call start the intro.
     */
    public final void update()
    {
        allCompleted = false;
        itemsOn = true;
        progressChanged = false;
        totalLaps = missionData.lapCount;
        state = 1;
        mode = 1;
        racerIds = new int[2][];

        // Coin missions set Kart.maxPlayers to 100 and Kart.totalCoins to 0; other missions use 10
        // and 5.
        if(missionData.coinGoal) {
            Kart.maxPlayers = 100;
            Kart.totalCoins = 0;
        } else {
            Kart.maxPlayers = 10;
            Kart.totalCoins = 5;
        }

        if(missionData.rivalRace) {
            racerIds[0] = new int[2];
            racerIds[1] = new int[2];
        } else {
            racerIds[0] = new int[1];
            racerIds[1] = new int[1];
        }

        // Row 1 holds kart variants and row 0 characters; column 0 is the player and column 1,
        // when present, the rival.
        racerIds[1][0] = kartVariant;
        racerIds[0][0] = charIndex;

        if(missionData.rivalRace) {
            racerIds[1][1] = missionData.rivalKart;
            racerIds[0][1] = missionData.rivalCharacter;
        }

        // The racer count follows the column count, so it is 2 when rivalRace is set and 1
        // otherwise.
        racerCount = racerIds[1].length;
        rowCount = 0;
        // Per-racer arrays are sized to racerCount, so they have one or two entries.
        finishedFlags = new boolean[racerCount];
        rankOrder = new int[racerCount];
        finishTimes = new String[racerCount];
        loadImages();
        world = new Board();
        // The five AI tuning values are copied from the mission into the board's defaults.
        world.defaultParams[0] = missionData.aiSteerThreshold;
        world.defaultParams[1] = missionData.aiLookAhead;
        world.defaultParams[2] = missionData.aiPickupThreshold;
        world.defaultParams[3] = missionData.aiReactionRange;
        world.defaultParams[4] = missionData.aiTurnThreshold;
        // The board keeps this same array, so later changes to racerIds are seen by the world.
        world.lineup = racerIds;
        stateStartTime = 0L;
        raceTime = 0L;
        timeText = Format.formatTime(raceTime);
        labelText = timeText;
        lapNumber = 1;
    }

    /**
     * Returns true only in state 0, or when the result screen in state 7 is dismissed without
     * allCompleted; every call, whatever the state, flips blinkOn and steps the world by dt times
     * LevelData.timeScales[mode].
     */
    public final boolean isRaceOver(float dt)
    {
        boolean result = false;

        switch(state) {
            default:
                break;

            case 0:
                result = true;
                break;

            case 1:
                state = 2;
                world.introActive = true;
                stateStartTime = Clock.lastFrameTime;
                break;

            case 2:
                // Called on every frame spent in state 2, not just once.
                SoundManager.playSound(4);
                timeText = Format.formatTime(missionData.timeLimit);
                labelText = timeText;

                // Key 8 ends the intro early; introActive is read again straight after, so the
                // intro ends whenever it is false for any reason.
                if(controls.wasPressed(8))
                    world.introActive = false;

                if(!world.introActive) {
                    Kart.enableItemLogic();
                    stateStartTime = Clock.lastFrameTime;

                    // First mission ended so far gives state 3 (full popup); a different mission
                    // gives state 4 (short message); a repeat of the same mission goes directly to
                    // the countdown.
                    if(!anyMissionEnded) {
                        state = 3;
                    } else if(!sameMissionAsLast) {
                        state = 4;
                    } else {
                        stateStartTime = Clock.lastFrameTime;
                        state = 5;
                    }
                }

                break;

            case 3:
                String body = (new StringBuffer()).append(StringTable.getString(218)).append(" % %").append(StringTable.getString(283)).toString();
                // The title shows missionIndex + 1, so mission index 7 appears as mission 8.
                String title = (new StringBuffer()).append(StringTable.getString(282)).append(" ").append(missionIndex + 1).append(": ").append(" % %").append(StringTable.getString(StringTable.missionIndices[missionIndex])).append(" % %").append(StringTable.getString(283)).toString();
                controls.clearMessages();
                controls.popup.hide();
                controls.hud.show(title, body);
                controls.setMode(2);
                state = 5;
                // This start time is only provisional; state 5 sets it again when the countdown
                // ends.
                startTime = Clock.lastFrameTime;
                timeText = Format.formatTime(missionData.timeLimit);
                labelText = timeText;
                break;

            case 4:
                controls.showMessage((new StringBuffer()).append(StringTable.getString(282)).append(" ").append(missionIndex + 1).append(": ").append(" % %").append(StringTable.getString(StringTable.missionIndices[missionIndex])).append(" % %").append(StringTable.getString(283)).toString());
                stateStartTime = Clock.lastFrameTime;
                state = 5;
                startTime = Clock.lastFrameTime;
                timeText = Format.formatTime(missionData.timeLimit);
                break;

            case 5:
                // State 3 leaves stateStartTime as set on leaving state 2, so the 3000 ms always
                // runs from the end of the intro.
                if(Clock.lastFrameTime - stateStartTime > 3000L) {
                    state = 6;
                    // Only the player's kart is given throttle here, and startTime restarts so
                    // raceTime counts from the launch.
                    world.karts[0].setThrottleForward();
                    startTime = Clock.lastFrameTime;
                }
                break;

            case 6:
                raceTime = Clock.lastFrameTime - startTime;
                // The label counts down from the mission time budget; it goes negative once
                // raceTime passes timeLimit.
                timeText = Format.formatTime(missionData.timeLimit - raceTime);
                labelText = timeText;

                // Best progress divided by track point count gives laps done; the shown lap is
                // capped at the mission lap total.
                if(world.karts[0].totalLaps / world.track.trackPoints.length > lapNumber)
                    lapNumber = Math.min(missionData.lapCount, world.karts[0].totalLaps / world.track.trackPoints.length);

                // ended means the mission is over and passed means the player passed it. The end
                // tests run first, then the fail tests clear passed. The checks after that can
                // end the mission and pass or fail it whatever the earlier tests decided, so their
                // order matters.
                boolean ended = false;
                // A forced failure ends the mission at once as failed, but still sets
                // anyMissionEnded.
                if(autoFailed) {
                    // The forced-fail path skips every goal test and getPlace, so playerPlace
                    // keeps its old value.
                    passed = false;
                    ended = true;
                    anyMissionEnded = true;
                } else {
                    // Assumed passed on each frame until a test below clears it.
                    passed = true;

                    if(missionData.timeLimited && missionData.timeLimit - raceTime <= 0L)
                        ended = true;

                    // With lapCount 3 this ends the mission once placement reaches 4.
                    if(missionData.lapGoal && world.karts[0].placement > missionData.lapCount)
                        ended = true;

                    if(missionData.coinGoal && world.karts[0].getCoinCount() > missionData.coinLimit)
                        ended = true;

                    if(missionData.rivalRace && world.karts[1].placement > missionData.lapCount)
                        ended = true;

                    if(missionData.checkpointGoal && world.karts[0].getLastGate() >= world.getCheckpointCount() - 1)
                        ended = true;

                    if(missionData.driftGoal && world.karts[0].getDriftCount() >= missionData.minDrifts)
                        ended = true;

                    // Coins must land in [minCoins, coinLimit): with minCoins 5 and coinLimit 10,
                    // 4 or 10 coins fail and 7 passes.
                    if(ended && missionData.coinGoal && (world.karts[0].getCoinCount() < missionData.minCoins || world.karts[0].getCoinCount() >= missionData.coinLimit))
                        passed = false;

                    // The rival finishing while on a higher lap than the player fails the mission.
                    if(ended && missionData.rivalRace && world.karts[1].lap > world.karts[0].lap)
                        passed = false;

                    if(ended && missionData.driftGoal && world.karts[0].getDriftCount() < missionData.minDrifts)
                        passed = false;

                    if(ended && missionData.checkpointGoal && world.karts[0].getLastGate() < world.getCheckpointCount() - 1)
                        passed = false;

                    // This check does not test ended, but the check below also fails every frame
                    // that has not ended.
                    if(missionData.finishRequired && world.karts[0].placement <= missionData.lapCount)
                        passed = false;

                    // Makes passed true only on a frame that ends the mission.
                    if(!ended)
                        passed = false;

                    // A non-zero control mode forces an end and a fail, yet the two win checks
                    // below can still turn it into a pass.
                    if(missionData.failOnControlMode && world.karts[0].getControlMode() != 0) {
                        passed = false;
                        ended = true;
                    }

                    // The coin count landing in [minCoins, coinLimit) ends the mission as a pass
                    // at once.
                    if(missionData.winOnCoins && world.karts[0].getCoinCount() >= missionData.minCoins && world.karts[0].getCoinCount() < missionData.coinLimit) {
                        ended = true;
                        passed = true;
                    }

                    if(missionData.winOnDrifts && world.karts[0].getDriftCount() >= missionData.minDrifts) {
                        ended = true;
                        passed = true;
                    }

                    if(ended) {
                        // The place is taken once, on the ending frame.
                        playerPlace = getPlace();
                        anyMissionEnded = true;
                    }
                }

                if(ended) {
                    if(passed)
                        SoundManager.playSound(23);
                    else
                        SoundManager.playSound(2);

                    world.actors[0].resume();
                    controls.hud.missionPassed[0] = passed;

                    if(passed) {
                        // Passing unlocks the next mission slot, for example index 4 unlocks slot
                        // 5; this happens only the first time, and passing index 11 for the first
                        // time also sets allCompleted.
                        if(!controls.hud.unlocked[missionIndex + 1]) {
                            if(missionIndex == 11)
                                allCompleted = true;

                            controls.hud.unlocked[missionIndex + 1] = true;
                            progressChanged = true;
                        }
                    }

                    state = 7;
                    stateStartTime = Clock.lastFrameTime;
                    // Progress is saved on every ending frame; state 7 saves again on exit if an
                    // unlock happened.
                    controls.saveProgress();
                }

                handleInput();
                break;

            case 7:
                raceTime = Clock.lastFrameTime - startTime;
                timeText = Format.formatTime(raceTime);
                handleInput();

                // The 2000 ms wait matches the delay before drawContent shows the press-any-key
                // prompt.
                if(controls.wasPressed(999) && Clock.lastFrameTime - stateStartTime > 2000L) {
                    stateStartTime = Clock.lastFrameTime;

                    if(progressChanged) {
                        controls.saveProgress();
                    }

                    if(allCompleted) {
                        // State 12 shows a closing message on the next frame, then state 0 returns
                        // true on the frame after.
                        state = 12;
                    } else {
                        result = true;
                        state = 0;
                    }
                }
                break;

            case 12:
                controls.showMessage(StringTable.getString(200));
                state = 0;
                break;
        }

        blinkOn = !blinkOn;
        world.update(LevelData.timeScales[mode] * dt);
        return result;
    }

    /**
     * Overlays are painted in call order, so later ones cover earlier ones; state 0 paints the
     * background last, over everything.
     */
    protected final void drawContent(Graphics graphics)
    {
        drawBurst(graphics);
        drawSteeringWheel(graphics);

        if(state == 5 || state == 6)
            drawCountdown(graphics);

        drawLetterbox(graphics);
        drawPositionMarkers(graphics);
        drawIcon(graphics);
        drawItemBox(graphics);

        // The wrong-way warning replaces the lap message whenever drawWrongWay returns true.
        if(state == 6 && missionData.rivalRace) {
            if(!drawWrongWay(graphics))
                drawLapMessage(graphics);
        }

        if(state < 7 && state > 0) {
            if(missionData.driftGoal)
                drawDriftCount(graphics);

            if(missionData.checkpointGoal)
                drawGateCount(graphics);
        }

        if(missionData.lapGoal && state < 7 && state > 0)
            drawLapCounter(graphics);

        if(missionData.rivalRace && state != 0)
            drawPlaceInfo(graphics);

        drawCoins(graphics);

        // The time label is drawn only from the announcement states through the race.
        if(missionData.timeLimited && (state == 5 || state == 3 || state == 4 || state == 6))
            drawLabel(graphics);

        if(state == 7) {
            drawOutcome(graphics);

            if(Clock.lastFrameTime - stateStartTime > 2000L)
                drawPressAnyKey(graphics);
        }

        if(state < 7 && state > 0)
            drawArrow(graphics);

        if(state == 0)
            drawBackground(graphics);
    }

    /**
     * Takes effect on the next state-6 frame; the next constructor clears it.
     */
    public static void autoFail()
    {
        autoFailed = true;
        System.out.println("MISSION AUTO FAIL!");
    }
}
