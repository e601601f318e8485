import javax.microedition.lcdui.Graphics;

// Game screen for mission-challenge races.
public final class MissionScene extends GameScreen
{
    /**
     * Cumulative stage boundaries, built in the constructor from six mission-data fields; each
     * entry is the previous one plus the next field, so with startFrame 10 and endFrame 5 the
     * first two entries are 10 and 15.
     */
    public static int[] stageOffsets;
    private PacketCodec missionData;
    private int missionIndex;
    public static boolean objectiveMet = false;
    /**
     * Starts at -1 so the first mission built never counts as a repeat, since computed indices are
     * not negative when trackIndex and lapCounter are not.
     */
    private static int lastMissionIndex = -1;
    private static boolean sameMissionAsLast = false;
    private static boolean autoFailed = false;

    /**
     * Makes the next constructed mission never count as a repeat of the one before.
     */
    public static void resetLastMission() {
        lastMissionIndex = -1;
    }

    public MissionScene() {
        autoFailed = false;
        // Each track holds three missions, so track 2 with lapCounter 1 gives mission index 7;
        // this indexes LevelData.missions and StringTable.missionIndices.
        int index = trackIndex * 3 + lapCounter;

        // A repeat of the previous mission skips the intro banner in state 4 and goes straight to
        // the countdown.
        if(lastMissionIndex == index)
            sameMissionAsLast = true;
        else
            sameMissionAsLast = false;

        lastMissionIndex = index;
        missionIndex = index;
        missionData = LevelData.levelConfigs[index];
        // Static, so the last constructed mission's offsets are visible to other classes until
        // reset() nulls them.
        stageOffsets = new int[6];
        stageOffsets[0] = missionData.startFrame;
        stageOffsets[1] = stageOffsets[0] + missionData.endFrame;
        stageOffsets[2] = stageOffsets[1] + missionData.priority;
        stageOffsets[3] = stageOffsets[2] + missionData.layer;
        stageOffsets[4] = stageOffsets[3] + missionData.groupId;
        stageOffsets[5] = stageOffsets[4] + missionData.flags;
    }

    public final void reset() {
        super.reset();
        stageOffsets = null;
    }

    public final void update()
    {
        startSoundPlayed = false;
        paused = true;
        flagVisible = false;
        totalLaps = missionData.frameRate;
        state = 1;
        mode = 1;
        // Row 0 holds character indices and row 1 frame values, one column per racer; a second
        // column is added only for rival missions.
        spriteIndex = new int[2][];

        if(missionData.lit) {
            Kart.maxPlayers = 100;
            Kart.totalCoins = 0;
        } else {
            Kart.maxPlayers = 10;
            Kart.totalCoins = 5;
        }

        if(missionData.cullBack) {
            spriteIndex[0] = new int[2];
            spriteIndex[1] = new int[2];
        } else {
            spriteIndex[0] = new int[1];
            spriteIndex[1] = new int[1];
        }

        spriteIndex[1][0] = frameCount;
        spriteIndex[0][0] = charIndex;

        if(missionData.cullBack) {
            spriteIndex[1][1] = missionData.height;
            spriteIndex[0][1] = missionData.width;
        }

        // The racer count follows the column count, so it is 2 when cullBack is set and 1
        // otherwise.
        racerCount = spriteIndex[1].length;
        rowCount = 0;
        finishedFlags = new boolean[racerCount];
        rankOrder = new int[racerCount];
        names = new String[racerCount];
        loadImages();
        world = new Board();
        world.defaultParams[0] = missionData.posX;
        world.defaultParams[1] = missionData.posY;
        world.defaultParams[2] = missionData.posZ;
        world.defaultParams[3] = missionData.scaleX;
        world.defaultParams[4] = missionData.scaleY;
        // The board keeps this same array, so later changes to spriteIndex are seen by the world.
        world.trackData = spriteIndex;
        totalTime = 0L;
        raceTime = 0L;
        timeText = Format.formatTime(raceTime);
        labelText = timeText;
        lapNumber = 1;
    }

    /**
     * Steps the mission state machine once per frame and returns true only when the player leaves
     * the result screen. The world advances every call, whatever the state.
     */
    public final boolean isRaceOver(float dt)
    {
        boolean result = false;

        switch(state) {
            default:
                break;

            case 0: // '\0'
                result = true;
                break;

            case 1: // '\001'
                state = 2;
                world.introActive = true;
                totalTime = Clock.lastFrameTime;
                break;

            // Waits for the intro to be dismissed by key 8, then chooses a banner in state 3 for a
            // first-time mission, a short message in state 4 for a new one, or no banner in state
            // 5 for a repeat.
            case 2: // '\002'
                SoundManager.setMusicVolume(4);
                timeText = Format.formatTime(missionData.frameCount);
                labelText = timeText;

                if(controls.wasPressed(8))
                    world.introActive = false;

                if(!world.introActive) {
                    Kart.enableItemLogic();
                    totalTime = Clock.lastFrameTime;

                    if(!objectiveMet) {
                        state = 3;
                    } else if(!sameMissionAsLast) {
                        state = 4;
                    } else {
                        totalTime = Clock.lastFrameTime;
                        state = 5;
                    }
                }

                break;

            case 3: // '\003'
                Format panel = controls;
                String s1 = (new StringBuffer()).append(StringTable.getString(218)).append(" % %").append(StringTable.getString(283)).toString();
                String s2 = (new StringBuffer()).append(StringTable.getString(282)).append(" ").append(missionIndex + 1).append(": ").append(" % %").append(StringTable.getString(StringTable.missionIndices[missionIndex])).append(" % %").append(StringTable.getString(283)).toString();
                Format hudPanel = panel;
                panel.clearMessages();
                hudPanel.popup.hide();
                hudPanel.hud.show(s2, s1);
                hudPanel.setMode(2);
                state = 5;
                startTime = Clock.lastFrameTime;
                timeText = Format.formatTime(missionData.frameCount);
                labelText = timeText;
                break;

            case 4: // '\004'
                controls.showMessage((new StringBuffer()).append(StringTable.getString(282)).append(" ").append(missionIndex + 1).append(": ").append(" % %").append(StringTable.getString(StringTable.missionIndices[missionIndex])).append(" % %").append(StringTable.getString(283)).toString());
                totalTime = Clock.lastFrameTime;
                state = 5;
                startTime = Clock.lastFrameTime;
                timeText = Format.formatTime(missionData.frameCount);
                break;

            case 5: // '\005'
                // Holds the countdown for three seconds before the player kart starts.
                if(Clock.lastFrameTime - totalTime > 3000L) {
                    state = 6;
                    world.karts[0].setThrottleForward();
                    startTime = Clock.lastFrameTime;
                }
                break;

            case 6: // '\006'
                raceTime = Clock.lastFrameTime - startTime;
                // The label counts down from the mission time budget; it goes negative once
                // raceTime passes frameCount.
                timeText = Format.formatTime(missionData.frameCount - raceTime);
                labelText = timeText;

                // Best progress divided by track point count gives laps done; the shown lap is
                // capped at the mission lap total.
                if(world.karts[0].totalLaps / world.track.trackPoints.length > lapNumber)
                    lapNumber = Math.min(missionData.frameRate, world.karts[0].totalLaps / world.track.trackPoints.length);

                // flag means the mission has ended and readyFlag means it was passed. The end
                // tests run first, then the fail tests clear readyFlag. The checks after that can
                // end the mission and pass or fail it whatever the earlier tests decided, so their
                // order matters.
                boolean flag = false;
                // A forced failure ends the mission at once as failed, but still sets
                // objectiveMet.
                if(autoFailed) {
                    readyFlag = false;
                    flag = true;
                    objectiveMet = true;
                } else {
                    readyFlag = true;

                    if(missionData.filtered && missionData.frameCount - raceTime <= 0L)
                        flag = true;

                    if(missionData.looping && world.karts[0].placement > missionData.frameRate)
                        flag = true;

                    if(missionData.lit && world.karts[0].getCoinCount() > missionData.wrapMode)
                        flag = true;

                    if(missionData.cullBack && world.karts[1].placement > missionData.frameRate)
                        flag = true;

                    if(missionData.visible && world.karts[0].getLastGate() >= world.getHelperCount() - 1)
                        flag = true;

                    if(missionData.depthTest && world.karts[0].getDriftCount() >= missionData.alpha)
                        flag = true;

                    if(flag && missionData.lit && (world.karts[0].getCoinCount() < missionData.blendMode || world.karts[0].getCoinCount() >= missionData.wrapMode))
                        readyFlag = false;

                    if(flag && missionData.cullBack && world.karts[1].lap > world.karts[0].lap)
                        readyFlag = false;

                    if(flag && missionData.depthTest && world.karts[0].getDriftCount() < missionData.alpha)
                        readyFlag = false;

                    if(flag && missionData.visible && world.karts[0].getLastGate() < world.getHelperCount() - 1)
                        readyFlag = false;

                    if(missionData.smooth && world.karts[0].placement <= missionData.frameRate)
                        readyFlag = false;

                    // Passing always needs an end condition, so any path that did not end the
                    // mission is not a pass.
                    if(!flag)
                        readyFlag = false;

                    // Ends and fails the mission as soon as the player kart's control mode becomes
                    // non-zero.
                    if(missionData.paused && world.karts[0].getControlMode() != 0) {
                        readyFlag = false;
                        flag = true;
                    }

                    // The coin count landing in [blendMode, wrapMode) ends the mission as a pass
                    // at once.
                    if(missionData.transparent && world.karts[0].getCoinCount() >= missionData.blendMode && world.karts[0].getCoinCount() < missionData.wrapMode) {
                        flag = true;
                        readyFlag = true;
                    }

                    if(missionData.dirty && world.karts[0].getDriftCount() >= missionData.alpha) {
                        flag = true;
                        readyFlag = true;
                    }

                    if(flag) {
                        playerPlace = getPlace();
                        objectiveMet = true;
                    }
                }

                if(flag) {
                    if(readyFlag)
                        SoundManager.setMusicVolume(23);
                    else
                        SoundManager.setMusicVolume(2);

                    world.actors[0].resume();
                    controls.hud.flags[0] = readyFlag;

                    if(readyFlag) {
                        int i = missionIndex;

                        // Unlocks the next mission only on the first pass. index + 1 must stay
                        // inside the unlocked array, so a mission index at the array's last
                        // position would overflow.
                        if(!controls.hud.unlocked[i + 1]) {
                            // Passing mission 11 for the first time leads to the extra message in
                            // state 12.
                            if(i == 11)
                                startSoundPlayed = true;

                            controls.hud.unlocked[i + 1] = true;
                            flagVisible = true;
                        }
                    }

                    state = 7;
                    totalTime = Clock.lastFrameTime;
                    controls.saveProgress();
                }

                handleInput();
                break;

            case 7: // '\007'
                raceTime = Clock.lastFrameTime - startTime;
                timeText = Format.formatTime(raceTime);
                handleInput();

                // Input is ignored for two seconds after the result so a held key cannot skip it.
                if(controls.wasPressed(999) && Clock.lastFrameTime - totalTime > 2000L) {
                    totalTime = Clock.lastFrameTime;

                    if(flagVisible) {
                        controls.saveProgress();
                    }

                    if(startSoundPlayed) {
                        state = 12;
                    } else {
                        result = true;
                        state = 0;
                    }
                }
                break;

            case 12: // '\f'
                controls.showMessage(StringTable.getString(200));
                state = 0;
                break;
        }

        // Toggles every frame, giving a two-frame blink.
        running = !running;
        world.update(LevelData.baseScale[mode] * dt);
        return result;
    }

    protected final void drawContent(Graphics graphics)
    {
        drawBurst(graphics);
        drawSteeringWheel(graphics);

        if(state == 5 || state == 6)
            drawCountdown(graphics);

        drawLetterbox(graphics);
        drawPositionMarkers(graphics);
        drawIcon(graphics);
        drawStartLight(graphics);

        if(state == 6 && missionData.cullBack) {
            boolean flag = drawWrongWay(graphics);

            if(!flag)
                drawTimeLabel2(graphics);
        }

        if(state < 7 && state > 0) {
            if(missionData.depthTest)
                drawTimeLabel(graphics);

            if(missionData.visible)
                drawRankLabel(graphics);
        }

        if(missionData.looping && state < 7 && state > 0)
            drawLapCounter(graphics);

        if(missionData.cullBack && state != 0)
            drawPlaceInfo(graphics);

        drawCoins(graphics);

        if(missionData.filtered && (state == 5 || state == 3 || state == 4 || state == 6))
            drawLabel(graphics);

        if(state == 7) {
            drawStartMessage(graphics);

            if(Clock.lastFrameTime - totalTime > 2000L)
                drawPaused(graphics);
        }

        if(state < 7 && state > 0)
            drawArrow(graphics);

        if(state == 0)
            drawBackground(graphics);
    }

    /**
     * Static, so it applies to the current mission; the constructor clears it for each new
     * mission.
     */
    public static void autoFail()
    {
        autoFailed = true;
        System.out.println("MISSION AUTO FAIL!");
    }
}
