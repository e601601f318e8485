/*
 * Abstract base for race screens on a fixed 240x320 display. It keeps race settings and progress
 * tables in static fields, loads the HUD images and works out static layout coordinates, feeds
 * player input into kart 0, and offers drawing helpers that subclasses combine in drawContent.
 * render draws the world only in the band y 40..280, then lifts the clip so drawContent can paint
 * the overlay and the two 40-pixel bars. loadImages must run before any helper draws, because the
 * helpers read its images and layout values; world must be set before handleInput, render or
 * resume. All timing reads Clock.lastFrameTime, and pause/resume shift the race clocks past a
 * pause.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Abstract base game screen class.
 *
 */
public abstract class GameScreen {
    /**
     * Screen phase shared by all screens; the helpers branch on it: rankings in 0, 4 and 5, the
     * start countdown in 5, and live place and race time from 6 up.
     */
    public static int state;
    /**
     * Mode 1 selects the alternative pair of outcome strings in drawOutcome.
     */
    public static int mode;
    public static int kartVariant;
    public static int charIndex;
    public static int spawnGroup;
    public static int trackIndex;
    public static int raceIndex;
    public static int speedClass;
    /**
     * Default lap count of 3; unlike totalLaps, it is not read by this class.
     */
    public static int lapsPerRace = 3;
    /**
     * Laps shown in the "n/total" counter and lap message; it also sizes the results block in
     * loadImages, so set it before that call.
     */
    public static int totalLaps;
    public static boolean itemsOption = true;
    public static boolean itemsOn;
    protected Board world;
    /** Row 0 holds each racer's character and row 1 its kart variant; slot 0 is the player. */
    protected int[][] racerIds;
    /**
     * Moved forward by resume together with startTime so that state timing skips the pause.
     */
    protected long stateStartTime;
    private long pausedAt;
    /**
     * Reference time of the start countdown; the count reaches 1 at startTime + 2000 ms.
     */
    protected long startTime;
    /**
     * Elapsed race time in ms; compared with lapStartTime for the lap message and below 1000 for
     * the intro sprite.
     */
    protected long raceTime;
    /** Time string. */
    protected String timeText;
    protected String labelText;
    protected boolean placedFirst;
    protected boolean passed;
    protected boolean timedOut;
    /** Racer count. */
    protected int racerCount;
    /**
     * One entry per racer.
     */
    protected boolean[] finishedFlags;
    /**
     * Number of rows drawRankings draws; it must not exceed the length of rankOrder or
     * finishTimes.
     */
    protected int rowCount;
    /**
     * Row i of the ranking holds the racer slot rankOrder[i], which selects a column of racerIds.
     */
    protected int[] rankOrder;
    /**
     * Preformatted time text for each ranking row, drawn as given.
     */
    protected String[] finishTimes;
    protected int lapNumber;
    /**
     * Drawn by drawResults in the last row, under the lap times.
     */
    protected long bestTime;
    protected int playerPlace;
    protected long lapStartTime;
    /**
     * One entry per lap, listed by drawResults as "Lap 1", "Lap 2", and so on.
     */
    protected long[] lapTimes;
    protected long bestLapTime;
    /**
     * 1-based: drawResults stars row bestLapIndex - 1, so 0 stars no row.
     */
    protected int bestLapIndex;
    protected boolean newRecord;
    protected boolean allCompleted;
    protected boolean progressChanged;
    /** Message index. */
    protected int messageCount;
    /**
     * Starts as four empty strings.
     */
    protected String[] messages;
    /**
     * Four rows of three flags, all false at class load; being static they persist across screen
     * instances.
     */
    public static boolean[][] unlockFlags = { { false, false, false }, { false, false, false }, { false, false, false }, { false, false, false } };
    /**
     * Seven rows of twelve flags, all false at class load and shared by every screen.
     */
    public static boolean[][] cupFlags = { { false, false, false, false, false, false, false, false, false, false, false, false }, { false, false, false, false, false, false, false, false, false, false, false, false }, { false, false, false, false, false, false, false, false, false, false, false, false }, { false, false, false, false, false, false, false, false, false, false, false, false }, { false, false, false, false, false, false, false, false, false, false, false, false }, { false, false, false, false, false, false, false, false, false, false, false, false }, { false, false, false, false, false, false, false, false, false, false, false, false } };
    private Image frameImage;
    private Image gumsImage;
    private Image iconImage;
    private Image arrowImage;
    private Image starImage;
    private Image shadeImage;
    private Image wheelImage;
    protected Random random;
    /**
     * Gates every blinking element: the record line, the "press any key" line, the lap message,
     * and the boost and autopilot effects near their end.
     */
    public boolean blinkOn;
    /**
     * Scratch vectors reused by drawWrongWay each frame instead of allocating new ones.
     */
    private Vector3D trackDir;
    private Vector3D carDir;
    /**
     * Minimap size that loadImages fixes at 60 by 80; drawPositionMarkers assumes the minimap
     * image has this width.
     */
    public static int mapWidth;
    public static int mapHeight;
    private static int margin;
    private static int frameTop;
    private static int iconTop;
    private static int gumsX;
    private static int iconTextX;
    private static int infoY;
    private static int rowStartY;
    private static int rowHeight;
    private static int numberX;
    private static int colorX;
    private static int timeX;
    private static int lapLabelX;
    private static int resultsTop;
    private static int rowSpacing;
    /**
     * Input source read by handleInput; it must be assigned before the first call.
     */
    public static Format controls;
    /**
     * introStartTime and introPending let sound 7 follow sound 22 once, within 2 seconds of the
     * intro.
     */
    private long introStartTime;
    private boolean introPending;
    /**
     * Sprite cells as {x, y, w, h}, one table per hudImages layer: layer 0 has ten 13x13 colour
     * swatches indexed by character, layer 1 has four 82x36 countdown cells (0 for the intro, 1 to
     * 3 for the count), and layer 2 has ten 32x32 item cells whose x order does not follow the
     * index.
     */
    private static final int[][][] spriteRects = { { { 0, 0, 13, 13 }, { 13, 0, 13, 13 }, { 26, 0, 13, 13 }, { 39, 0, 13, 13 }, { 52, 0, 13, 13 }, { 65, 0, 13, 13 }, { 78, 0, 13, 13 }, { 91, 0, 13, 13 }, { 104, 0, 13, 13 }, { 117, 0, 13, 13 } }, { { 0, 0, 82, 36 }, { 82, 0, 82, 36 }, { 164, 0, 82, 36 }, { 246, 0, 82, 36 } }, { { 96, 0, 32, 32 }, { 0, 0, 32, 32 }, { 288, 0, 32, 32 }, { 224, 0, 32, 32 }, { 192, 0, 32, 32 }, { 256, 0, 32, 32 }, { 128, 0, 32, 32 }, { 160, 0, 32, 32 }, { 32, 0, 32, 32 }, { 64, 0, 32, 32 } } };
    /**
     * Static, so every screen shares it, and each loadImages call replaces it.
     */
    private static Image[] hudImages;

    public GameScreen() {
        // Sized so that messageCount may range from 0 to 3.
        messages = new String[] { "", "", "", "" };
        random = new Random();
        trackDir = new Vector3D();
        carDir = new Vector3D();
        new Vector3D();
        introPending = false;
    }

    public abstract void update();

    /**
     * Loads the HUD images, then fills the static layout fields. Coordinates assume a 240x320
     * screen with 40-pixel bars at top and bottom. Every image that loaded is kept; a load failure
     * only prints a message and the method goes on.
     */
    protected final void loadImages() {
        try {
            frameImage = Image.createImage("/Sprites/Hud/frame.png");
            gumsImage = Image.createImage("/Sprites/Hud/gums.png");
            arrowImage = Image.createImage("/Sprites/Hud/arrow.png");
            starImage = Image.createImage("/Sprites/Hud/star.png");
            shadeImage = Image.createImage("/Sprites/Hud/shade.png");
            wheelImage = Image.createImage("/Sprites/Hud/wheel.png");
            // The icon path is built from the name of the selected character, so charIndex must be
            // set first.
            iconImage = Image.createImage(new StringBuffer().append("/Sprites/Hud/icon_").append(LevelData.characterNames[charIndex]).append(".png").toString());
        } catch (final Exception ex) {
            System.out.println("Error: Unable to load InGame images.");
            System.out.println(new StringBuffer().append("gameChar: ").append(charIndex).toString());
        }
        hudImages = new Image[3];
        try {
            hudImages[0] = Image.createImage("/Sprites/Hud/small.png");
            hudImages[1] = Image.createImage("/Sprites/Hud/count.png");
            hudImages[2] = Image.createImage("/Sprites/Hud/items.png");
        } catch (final IOException ex2) {
            System.out.println("HUD tiles init FAILED.");
        }
        GameScreen.mapWidth = 60;
        GameScreen.mapHeight = 80;
        GameScreen.margin = 5;
        // Centres the frame in the 40-pixel top bar when it fits inside the margins. A 20-pixel
        // frame gives (40 - 20) >> 1 = 10; a 36-pixel frame, 46 >= 40, is pinned at margin 5.
        if (frameImage.getHeight() + (GameScreen.margin << 1) >= 40)
            GameScreen.frameTop = GameScreen.margin;
        else
            GameScreen.frameTop = 40 - frameImage.getHeight() >> 1;
        // Rows are at least 14 pixels tall so the 13-pixel colour swatch fits.
        if (Fonts.smallFont.getHeight() >= 14)
            GameScreen.rowHeight = Fonts.smallFont.getHeight();
        else
            GameScreen.rowHeight = 14;
        // Results rows use the taller of the two fonts, since each mixes a font label with a
        // smallFont time.
        if (Fonts.smallFont.getHeight() >= Fonts.font.getHeight())
            GameScreen.rowSpacing = Fonts.smallFont.getHeight();
        else
            GameScreen.rowSpacing = Fonts.font.getHeight();
        // Centres totalLaps + 1 rows (the laps plus the best-time row) on the 320-pixel height.
        // With 3 laps and 16-pixel rows: (320 - 64) >> 1 = 128.
        GameScreen.resultsTop = 320 - (totalLaps + 1) * GameScreen.rowSpacing >> 1;
        int spare;
        // spare is what is left of the 120-pixel left half after margins, half the frame (centred
        // at x 120), the icon, the widest place-and-coin text and the gum icon. With at least 10
        // pixels to spare the whole group sits in the top bar; otherwise the icon and place text
        // move below it.
        if ((spare = 120 - (GameScreen.margin + (GameScreen.margin >> 1) + (frameImage.getWidth() >> 1) + iconImage.getWidth() + Fonts.smallFont.stringWidth("4/4x10") + gumsImage.getWidth())) >= GameScreen.margin << 1) {
            // Puts the gum icon after the icon and place text, with half the spare width added as
            // a gap.
            GameScreen.gumsX = GameScreen.margin + (GameScreen.margin >> 1) + iconImage.getWidth() + Fonts.smallFont.stringWidth("4/4") + gumsImage.getWidth() + (spare >> 1);
            if (iconImage.getHeight() + (GameScreen.margin << 1) >= 40)
                GameScreen.iconTop = GameScreen.margin;
            else
                GameScreen.iconTop = 40 - iconImage.getHeight() >> 1;
            // y 20 is the vertical middle of the 40-pixel bar.
            GameScreen.infoY = 20;
            // Centre of the place text, just right of the icon.
            GameScreen.iconTextX = GameScreen.margin + (GameScreen.margin >> 1) + iconImage.getWidth() + (Fonts.smallFont.stringWidth("4/4") >> 1);
            if (iconImage.getHeight() + GameScreen.margin >= 40)
                GameScreen.rowStartY = GameScreen.frameTop + iconImage.getHeight() + GameScreen.margin + (GameScreen.rowHeight >> 1);
            else
                GameScreen.rowStartY = 40 + GameScreen.margin + (GameScreen.rowHeight >> 1);
            GameScreen.numberX = GameScreen.margin;
        } else {
            // Narrow layout: the gum icon stays in the bar, right-anchored at margin + width so
            // its left edge sits at the margin.
            GameScreen.gumsX = GameScreen.margin + gumsImage.getWidth();
            final int belowBar = 40 + GameScreen.margin;
            GameScreen.iconTop = belowBar;
            // The place text goes under the icon, which itself starts margin pixels below the bar.
            GameScreen.infoY = belowBar + iconImage.getHeight() + GameScreen.margin + (Fonts.smallFont.getHeight() >> 1);
            GameScreen.iconTextX = GameScreen.margin + (iconImage.getWidth() >> 1);
            if (frameImage.getHeight() + GameScreen.margin >= 40)
                GameScreen.rowStartY = GameScreen.frameTop + frameImage.getHeight() + GameScreen.margin + (GameScreen.rowHeight >> 1);
            else
                GameScreen.rowStartY = 40 + GameScreen.margin + (GameScreen.rowHeight >> 1);
            // keep the results table below the ranking rows
            if (GameScreen.resultsTop - GameScreen.rowSpacing < GameScreen.rowStartY + GameScreen.rowHeight * racerCount)
                GameScreen.resultsTop = GameScreen.rowStartY + GameScreen.rowHeight * racerCount + GameScreen.rowSpacing;
            // Centres a ranking row ("4:" number, 13-pixel swatch, time) on the 240-pixel width,
            // using the widest sample string.
            GameScreen.numberX = 240 - Fonts.smallFont.stringWidth("4:0:00:000") - 13 >> 1;
        }
        // The swatch comes right after the "n:" number, and the time 13 pixels later, past the
        // swatch.
        GameScreen.colorX = GameScreen.numberX + Fonts.smallFont.stringWidth("4:");
        GameScreen.timeX = GameScreen.colorX + 13;
        // The widest label is either the best-time label or "Lap 0 ". That label width plus the
        // time width is centred, so labels start at lapLabelX and times end at 240 - lapLabelX.
        int labelWidth = Fonts.font.stringWidth(new StringBuffer().append(StringTable.getString(236)).append(" ").toString());
        if (Fonts.font.stringWidth(new StringBuffer().append(StringTable.getString(234)).append(" 0 ").toString()) > labelWidth)
            labelWidth = Fonts.font.stringWidth(new StringBuffer().append(StringTable.getString(234)).append(" 0 ").toString());
        GameScreen.lapLabelX = 240 - labelWidth - Fonts.smallFont.stringWidth("0:00:000") >> 1;
    }

    /**
     * Player one's input is read only while its AI actor is halted; all actors are updated
     * every frame. Held checks run before pressed checks, so a release seen in the same frame
     * undoes the held action.
     */
    protected final void handleInput() {
        // Set only by UP/DOWN handling; when set, controls.clear() runs after all actors have
        // updated.
        int changed = 0;
        if (world.actors[0].halted) {
            if (GameScreen.controls.isHeld(Canvas.UP)) {
                world.karts[0].releaseBrake();
                world.karts[0].setThrottleForward();
                changed = 1;
            }
            if (GameScreen.controls.isHeld(Canvas.DOWN)) {
                world.karts[0].jump();
                world.karts[0].reverseThrottle();
                changed = 1;
            }
            // If LEFT and RIGHT are both held, RIGHT's -1 wins because it is applied later.
            if (GameScreen.controls.isHeld(Canvas.LEFT))
                world.karts[0].setInputDirection((byte)1);
            if (GameScreen.controls.isHeld(Canvas.RIGHT))
              world.karts[0].setInputDirection((byte)-1);
            if (GameScreen.controls.isPressed(Canvas.FIRE)) {
                world.karts[0].applyItem();
            }
            if (GameScreen.controls.isPressed(Canvas.UP)) {
                world.karts[0].setThrottleNeutral();
                changed = 1;
            }
            if (GameScreen.controls.isPressed(Canvas.DOWN)) {
                world.karts[0].resetJump();
                world.karts[0].releaseBrake();
                changed = 1;
            }
            if (GameScreen.controls.isPressed(Canvas.LEFT))
                world.karts[0].setInputDirection((byte)0);
            if (GameScreen.controls.isPressed(Canvas.RIGHT))
                world.karts[0].setInputDirection((byte)0);
        }
        // Actors update even when the player is not steering, so AI and physics keep running.
        for (int idx = 0; idx < world.actors.length; ++idx)
            world.actors[idx].update();
        if (changed != 0)
            GameScreen.controls.clear();
    }

    public abstract boolean isRaceOver(final float time);

    /**
     * The world is clipped to the 240x240 band between the bars; the clip then reopens to the full
     * screen for drawContent.
     */
    public final void render(final Graphics graphics) {
        graphics.setClip(0, 40, 240, 240);
        world.render(graphics);
        graphics.setClip(0, 0, 240, 320);
        this.drawContent(graphics);
    }

    /**
     * Returns the player's 1-based place. It starts at 1 and adds one for each kart on a higher
     * lap. For a kart on the same lap, both karts are measured against the player's current track
     * point, so the check holds only while they share that segment of the main track.
     */
    protected final int getPlace() {
        int place = 1;
        for (int k = 1; k < world.karts.length; k++) {
            if (world.karts[k].lap > world.karts[0].lap) {
                place++;
            }
            else if (world.karts[k].lap == world.karts[0].lap) {
                // same lap: compare distances to the next track point along the current segment
                final int point = world.karts[0].bodyIndices[0];
                int next = point + 1;
                if (next == world.track.trackPoints.length) {
                    next = 0;
                }
                final Vector3D segmentDir = new Vector3D(world.track.trackPoints[next]);
                segmentDir.subtract(world.track.trackPoints[point]);
                final Vector3D offset = new Vector3D(world.track.trackPoints[next]);
                offset.subtract(world.karts[0].getTransform());
                // The projections onto the segment direction are scaled by its length on both
                // sides, so only their order matters. Example: direction (10,0,0), player 6 units
                // short of the next point and rival 2 units short gives d1 = 60 > d2 = 20, so the
                // rival counts as ahead. Math.abs measures a kart already past the point by how
                // far beyond it is.
                final float d1 = Math.abs(segmentDir.dot(offset));
                offset.copyFrom(world.track.trackPoints[next]);
                offset.subtract(world.karts[k].getTransform());
                final float d2 = Math.abs(segmentDir.dot(offset));
                if (d1 > d2) {
                    place++;
                }
            }
        }
        return place;
    }

    /**
     * Draws random white speed lines radiating from screen centre (120,160) while either boost is
     * active.
     */
    protected final void drawBurst(final Graphics graphics) {
        if (!world.karts[0].boostActive && !world.karts[0].boosted2) {
            return;
        }
        // Once a boost timer has dropped to 10 or less, the lines are drawn only while blinkOn is
        // true.
        if (world.karts[0].boostTimer <= 10.0f && world.karts[0].boost2Timer <= 10.0f && !blinkOn) {
            return;
        }
        graphics.setColor(255, 255, 255);
        // Each line runs from a radius of 30..59 to one of 160..199 pixels; the radii are drawn
        // once per frame and only the angle changes per line.
        final float inner = this.random.nextInt(30) + 30;
        final float outer = this.random.nextInt(40) + 160;
        int idx = 0;
        // number of speed lines grows with velocity
        while (idx < (int)(world.karts[0].velocity.length() / (3 * Scale.scale)) - 3) {
            final float angle = this.random.nextInt(360) * 3.14159f / 180.0f;
            graphics.drawLine((int)((float)(Math.cos(angle) * inner) + 120.0f), (int)((float)(Math.sin(angle) * inner) + 160.0f), (int)((float)(Math.cos(angle) * outer) + 120.0f), (int)((float)(Math.sin(angle) * outer) + 160.0f));
            ++idx;
        }
    }

    /**
     * Shows the wheel only while autopilot is on, blinking once autopilotTimer is at 10 or less.
     */
    protected final void drawSteeringWheel(final Graphics graphics) {
        if (!world.karts[0].autopilot) {
            return;
        }
        if (world.karts[0].autopilotTimer <= 10.0f && !blinkOn) {
            return;
        }
        // Anchor 3 centres the frame on (120,120). Transform 0 draws it as stored and 2 mirrors
        // it, depending on the tilt side.
        if (world.isTiltedLeft)
            graphics.drawRegion(wheelImage, world.wheelFrameX, 0, Board.wheelFrameSize, Board.wheelFrameSize, 0, 120, 120, 3);
        else
            graphics.drawRegion(wheelImage, world.wheelFrameX, 0, Board.wheelFrameSize, Board.wheelFrameSize, 2, 120, 120, 3);
    }

    /**
     * Blacks out the two 40-pixel bars that render leaves outside the world clip.
     */
    protected static void drawLetterbox(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        graphics.fillRect(0, 280, 240, 40);
    }

    /**
     * Dots are at least 5 pixels; a minimapScale of 0.2 gives 3, which is raised to 5.
     */
    protected final void drawPositionMarkers(final Graphics graphics) {
        int size;
        if ((size = (int)(15.0f * world.minimapScale)) < 5) {
            size = 5;
        }
        // Anchor 24 (top-right) pins the map to the right margin, just under the top bar.
        graphics.drawImage(world.minimapImage, 240 - GameScreen.margin, 40 + GameScreen.margin, 24);
        // Draws from the last kart down to slot 0 so the player's dot ends on top. A kart is drawn
        // only when isActive() returns false.
        for (int idx = world.karts.length - 1; idx >= 0; --idx) {
            if (!world.karts[idx].isActive()) {
                final Vector3D position;
                final int x = (int)((position = world.karts[idx].getTransform()).getX() * world.minimapScale) + world.minimapOffsetX;
                final int y = (int)(position.getZ() * world.minimapScale) + world.minimapOffsetY;
                // Each dot first gets an outline 2 pixels wider, black for the player and white
                // for the others, then a fill in the character's colour.
                if (idx != 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
                // The map is right-aligned at 240 - margin, so its left edge is 240 - mapWidth -
                // margin. This assumes the map image is mapWidth pixels wide.
                graphics.fillArc(240 - GameScreen.mapWidth + x - ((size >> 1) + 1) - GameScreen.margin, y - ((size >> 1) + 1) + 40 + GameScreen.margin, size + 2, size + 2, 0, 360);
                graphics.setColor(LevelData.characterColors[racerIds[0][idx]]);
                graphics.fillArc(240 - GameScreen.mapWidth + x - (size >> 1) - GameScreen.margin, y - (size >> 1) + 40 + GameScreen.margin, size, size, 0, 360);
            }
        }
    }

    protected final void drawLapCounter(final Graphics graphics) {
        // Anchor 17 (top, horizontal centre) puts "lap/total" centred just under the minimap.
        Fonts.smallFont.drawString(graphics, new StringBuffer().append(lapNumber).append("/").append(totalLaps).toString(), 240 - GameScreen.margin - (GameScreen.mapWidth >> 1), 40 + GameScreen.margin + GameScreen.mapHeight, 17);
    }

    protected final void drawIcon(final Graphics graphics) {
        graphics.drawImage(iconImage, GameScreen.margin, GameScreen.iconTop, 20);
    }

    /**
     * Once state passes 6, the stored final place is shown. In state 6 the place is computed live,
     * but only while the player is on the main track (bodyIndices[1] == 0); otherwise "?" is
     * shown.
     */
    protected final void drawPlaceInfo(final Graphics graphics) {
        String str;
        if (state > 6) {
            str = new StringBuffer().append("").append(playerPlace).toString();
        } else if (world.karts[0].bodyIndices[1] == 0 && state >= 6) {
            str = new StringBuffer().append("").append(getPlace()).toString();
        } else {
            str = "?";
        }
        Fonts.smallFont.drawString(graphics, new StringBuffer().append(str).append("/").append(racerCount).toString(), GameScreen.iconTextX, GameScreen.infoY, 3);
    }

    protected final void drawCoins(final Graphics graphics) {
        // Anchor 10 right-aligns the gum icon at gumsX and anchor 6 left-aligns the "xN" count
        // there, so they meet at gumsX, centred on y 20.
        graphics.drawImage(gumsImage, GameScreen.gumsX, 20, 10);
        Fonts.smallFont.drawString(graphics, new StringBuffer().append("x").append(world.karts[0].getCoinCount()).toString(), GameScreen.gumsX, 20, 6);
    }

    protected final void drawItemBox(final Graphics graphics) {
        // The item frame is top-centred at x 120.
        graphics.drawImage(frameImage, 120, GameScreen.frameTop, 17);
        int item;
        // -2 shows a random item 1..6 each frame; Math.abs(nextInt() % 6) is 0..5 and the + 1
        // shifts it.
        if ((item = world.karts[0].getItemState()) == -2) {
            item = Math.abs(this.random.nextInt() % 6) + 1;
        }
        // Items 1 and 2 held two or three times use the stacked cells 7..10. The sprite index is
        // item - 1 because cell 0 is item 1. Item 0 has no cell and draws nothing.
        if (item >= 1 && item <= 6) {
            if (item == 1 && world.karts[0].getItemCount() == 2) {
                item = 7;
            } else if (item == 1 && world.karts[0].getItemCount() == 3) {
                item = 8;
            } else if (item == 2 && world.karts[0].getItemCount() == 2) {
                item = 9;
            } else if (item == 2 && world.karts[0].getItemCount() == 3) {
                item = 10;
            }
            // x 104 centres the 32-pixel cell on the frame's centre line at 120.
            drawSprite(graphics, 2, item - 1, 104, GameScreen.frameTop + (frameImage.getWidth() - 32 >> 1));
        }
    }

    protected final void drawLabel(final Graphics graphics) {
        // Right-aligned at the margin, centred vertically in the top bar.
        Fonts.smallFont.drawString(graphics, labelText, 240 - GameScreen.margin, 20, 10);
    }

    protected final void drawArrow(final Graphics graphics) {
        // y 300 is the middle of the bottom bar.
        graphics.drawImage(arrowImage, GameScreen.margin, 300, 6);
    }

    protected final void drawRankings(final Graphics graphics) {
        for (int i = 0; i < rowCount; ++i) {
            // States 0 and 5 list place, colour and finish time. State 4 numbers the rows from the
            // bottom (racers.length - i) and draws no times.
            if (state == 0 || state == 5) {
                Fonts.smallFont.drawString(graphics, new StringBuffer().append(i + 1).append(":").toString(), GameScreen.numberX, GameScreen.rowStartY + GameScreen.rowHeight * i, 6);
                // The swatch's y offset of -6 centres the 13-pixel cell on the row's text, whose
                // anchor is vertical centre.
                drawSprite(graphics, 0, racerIds[0][rankOrder[i]], GameScreen.colorX, GameScreen.rowStartY - 6 + GameScreen.rowHeight * i);
                Fonts.smallFont.drawString(graphics, new StringBuffer().append("").append(finishTimes[i]).toString(), GameScreen.timeX, GameScreen.rowStartY + GameScreen.rowHeight * i, 6);
            }
            if (state == 4) {
                // With 8 karts, row 0 is numbered 8 and row 7 is numbered 1.
                Fonts.smallFont.drawString(graphics, new StringBuffer().append(world.karts.length - i).append(":").toString(), GameScreen.numberX, GameScreen.rowStartY + GameScreen.rowHeight * i, 6);
                drawSprite(graphics, 0, racerIds[0][rankOrder[i]], GameScreen.colorX, GameScreen.rowStartY - 6 + GameScreen.rowHeight * i);
            }
        }
    }

    protected final void drawCountdown(final Graphics graphics) {
        if (state != 5) {
            // Outside state 5, the first second of the race slides count sprite 0 upward from y =
            // 142 to 0, and the goSoundPlayed flag on world makes the sound start only once.
            if (raceTime < 1000L) {
                if (!world.goSoundPlayed) {
                    world.goSoundPlayed = true;
                    SoundManager.playSound(22);
                    introStartTime = Clock.lastFrameTime;
                    introPending = true;
                }
                // Example: a raceTime of 500 puts the sprite at y 71; x 79 centres the 82-pixel
                // cell on 120.
                drawSprite(graphics, 1, 0, 79, (int)((1000L - raceTime) * 142L / 1000L));
            }
            else {
                // Within 2 seconds of the intro starting, once player 22 is not at state
                // Player.STARTED, sound 7 plays once and introPending turns off.
                if (SoundManager.players != null && SoundManager.players[22].getState() != Player.STARTED && introPending && Clock.lastFrameTime - introStartTime < 2000L) {
                    SoundManager.playSound(7);
                    introPending = false;
                }
            }
            return;
        }
        // In state 5, sound 4 plays on any frame where SoundManager reports no player in STARTED
        // state.
        try {
            boolean allStopped = true;
            if (SoundManager.players != null) {
                for (int idx = 0; idx < SoundManager.players.length; ++idx) {
                    if (SoundManager.players[idx].getState() == Player.STARTED) {
                        allStopped = false;
                    }
                }
                if (allStopped) {
                    SoundManager.playSound(4);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        final int countdown;
        // The count is the whole seconds left plus 1, with Java division truncating. At startTime
        // + 500 it is 2500/1000 + 1 = 3, at + 1500 it is 2, at + 2500 it is 1. Before startTime it
        // exceeds 3 and nothing is drawn.
        if ((countdown = (int)((startTime + 3000L - Clock.lastFrameTime) / 1000L) + 1) > 3) {
            return;
        }
        int y = 160;
        if (countdown == 3) {
            // During "3" the sprite drops from y 0 to 160 over its first second; "2" and "1" stay
            // at 160.
            y = (int)((Clock.lastFrameTime - startTime) * 160L / 1000L);
        }
        // Each flag on world makes its number act once: 3 only sets its flag, while 2 and 1 each
        // play sound 21 once.
        if (countdown == 3 && !world.countThreePlayed) {
            world.countThreePlayed = true;
        } else if (countdown == 2 && !world.countTwoPlayed) {
            world.countTwoPlayed = true;
            SoundManager.playSound(21);
        } else if (countdown == 1 && !world.countOnePlayed) {
            world.countOnePlayed = true;
            SoundManager.playSound(21);
        }
        // y - 18 centres the 36-pixel cell vertically.
        drawSprite(graphics, 1, countdown, 79, y - 18);
    }

    /**
     * Shows the wrong-way warning and returns true when the kart's facing is more than 120 degrees
     * from the track direction in the XZ plane (cosine below -0.5). bodyIndices[0] is the current
     * point, and bodyIndices[1] is 0 on the main track or a 1-based index into track.segments.
     */
    protected final boolean drawWrongWay(final Graphics graphics) {
        final int point = world.karts[0].bodyIndices[0];
        int next = point + 1;
        if (world.karts[0].bodyIndices[1] == 0) {
            // Both branches wrap the last point to point 0 so the closing segment is still
            // measured.
            if (next == world.track.trackPoints.length) {
                next = 0;
            }
            this.trackDir.copyFrom(world.track.trackPoints[next]);
            this.trackDir.subtract(world.track.trackPoints[point]);
        }
        else {
            final TubeMesh segment = (TubeMesh) world.track.segments.elementAt(world.karts[0].bodyIndices[1] - 1);
            if (next == segment.vertices.length) {
                next = 0;
            }
            this.trackDir.copyFrom(segment.vertices[next]);
            this.trackDir.subtract(segment.vertices[point]);
        }
        // The facing is taken as the vector from limb position 5 to limb position 6.
        this.carDir.copyFrom(world.karts[0].getLimbPositions()[6]);
        this.carDir.subtract(world.karts[0].getLimbPositions()[5]);
        if (this.carDir.cosineXZ(this.trackDir) < -0.5f) {
            Fonts.font.drawString(graphics, StringTable.getString(247), 120, 160, 3);
            return true;
        }
        return false;
    }

    protected final void drawLapMessage(final Graphics graphics) {
        // Shows "Lap 2/3" for 3 seconds after each new lap begins, but not for the first lap.
        if (lapNumber > 1 && lapNumber <= totalLaps && this.raceTime - this.lapStartTime < 3000L && this.blinkOn) {
            Fonts.font.drawString(graphics, new StringBuffer().append(StringTable.getString(234)).append(" ").append(lapNumber).append("/").append(totalLaps).toString(), 120, 160, 3);
        }
    }

    protected final void drawOutcome(final Graphics graphics) {
        String text;
        // Mode 1 uses strings 244/245 and every other mode uses 242/243, each pair chosen by
        // passed.
        if (mode == 1) {
            if (passed) {
                text = StringTable.getString(244);
            } else {
                text = StringTable.getString(245);
            }
        }
        else if (passed) {
            text = StringTable.getString(242);
        } else {
            text = StringTable.getString(243);
        }
        Fonts.font.drawString(graphics, text, 120, 160, 3);
    }

    protected final void drawResults(final Graphics graphics) {
        // The flashing record line sits one row above the first lap row.
        if (newRecord && blinkOn) {
            Fonts.font.drawString(graphics, StringTable.getString(246), 120, GameScreen.resultsTop - GameScreen.rowSpacing, 3);
        }
        for (int i = 0; i < lapTimes.length; ++i) {
            Fonts.font.drawString(graphics, new StringBuffer().append(StringTable.getString(234)).append(" ").append(i + 1).toString(), GameScreen.lapLabelX, GameScreen.resultsTop + GameScreen.rowSpacing * i, 6);
            // Anchor 10 right-aligns each time at 240 - lapLabelX, and the star is left-anchored
            // at that same x so it sits just right of the best lap's time.
            Fonts.smallFont.drawString(graphics, Format.formatTime(lapTimes[i]), 240 - GameScreen.lapLabelX, GameScreen.resultsTop + GameScreen.rowSpacing * i, 10);
            if (i == bestLapIndex - 1) {
                graphics.drawImage(starImage, 240 - GameScreen.lapLabelX, GameScreen.resultsTop + GameScreen.rowSpacing * i, 6);
            }
        }
        // The best-time row takes row index totalLaps, so lapTimes is expected to hold totalLaps
        // entries for the rows to line up.
        Fonts.font.drawString(graphics, StringTable.getString(236), GameScreen.lapLabelX, GameScreen.resultsTop + GameScreen.rowSpacing * totalLaps, 6);
        Fonts.smallFont.drawString(graphics, Format.formatTime(bestTime), 240 - GameScreen.lapLabelX, GameScreen.resultsTop + GameScreen.rowSpacing * totalLaps, 10);
    }

    protected final void drawMessages(final Graphics graphics) {
        for (int i = 0; i <= messageCount; ++i) {
            // Lines are centred on y 160. With messageCount 2 the offsets are -1, 0, 1 line
            // heights; with 3, since 3/2 = 1, they are -1..2.
            Fonts.font.drawString(graphics, messages[i], 120, 160 + (i - messageCount / 2) * Fonts.font.getHeight(), 3);
        }
    }

    protected final void drawBackground(final Graphics graphics) {
        // Tiles the shade image from the top-left across the whole screen, overhanging the right
        // and bottom edges when the sizes do not divide evenly.
        for (int px = 0; px < 240; px += shadeImage.getWidth()) {
            for (int py = 0; py < 320; py += shadeImage.getHeight()) {
                graphics.drawImage(shadeImage, px, py, 20);
            }
        }
    }

    protected final void drawPressAnyKey(final Graphics graphics) {
        if (blinkOn) {
            // Centred just above the bottom bar.
            Fonts.font.drawString(graphics, StringTable.getString(12), 120, 280 - Fonts.font.getHeight(), 3);
        }
    }

    protected final void drawDriftCount(final Graphics graphics) {
        final String text = new StringBuffer().append(StringTable.getString(69)).append(": ").append(world.karts[0].getDriftCount()).toString();
        // Anchor 36 (bottom-left) sets the text on the bottom edge of the play band.
        Fonts.bigFont.drawString(graphics, text, GameScreen.margin, 280, 36);
    }

    protected final void drawGateCount(final Graphics graphics) {
        // Shows the last gate as 1-based (getLastGate() + 1) together with the checkpoint count
        // from world.
        final String text = new StringBuffer().append(StringTable.getString(68)).append(": ").append(world.karts[0].getLastGate() + 1).append(" ").append(StringTable.getString(70)).append(" ").append(world.getCheckpointCount()).toString();
        Fonts.bigFont.drawString(graphics, text, GameScreen.margin, 280, 36);
    }

    /**
     * Game content rendering.
     *
     * @param graphics Graphics.
     */
    protected abstract void drawContent(final Graphics graphics);

    public void reset() {
        // Dropping world means any later call that reads it fails until a new world is set.
        world = null;
    }

    public final void pause() {
        // Only records when the pause began; resume applies the shift.
        pausedAt = Clock.lastFrameTime;
    }

    /**
     * Moves stateStartTime and startTime forward by the time spent paused so the race clock skips
     * the pause. pause() must have run first, or pausedAt is stale.
     */
    public final void resume() {
        // shift the timers by the time spent paused
        final long elapsed = Clock.lastFrameTime - pausedAt;
        // Example: paused at 10000 and resumed at 14000 gives elapsed 4000, startTime moves from
        // 5000 to 9000, and raceTime comes out at 5000 as it was at the pause.
        stateStartTime += elapsed;
        startTime += elapsed;
        world.karts[0].reset();
        // In racing states the time text is refreshed at once, so the HUD does not show a stale
        // value before the next update.
        if (state >= 6) {
            raceTime = Clock.lastFrameTime - startTime;
            timeText = Format.formatTime(raceTime);
            world.karts[0].releaseBrake();
        }
    }

    /**
     * Copies cell index of the given layer from hudImages to (x, y). Anchor 0 is treated as
     * top-left, and an index outside the layer's table throws ArrayIndexOutOfBoundsException.
     */
    private static void drawSprite(final Graphics graphics, final int layer, final int index, final int x, final int y) {
        graphics.drawRegion(hudImages[layer],
                spriteRects[layer][index][0], spriteRects[layer][index][1],
                spriteRects[layer][index][2], spriteRects[layer][index][3], 0, x, y, 0);
    }
}
