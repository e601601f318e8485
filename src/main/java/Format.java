import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import java.util.Vector;

/**
 * The game controller: the menus, the race that runs, the player's keys and progress. Clock
 * draws every frame through render and hands the keys to onKeyDown and onKeyUp; the races read
 * the keys and write the progress through GameScreen.controls, which is this object.
 */
public final class Format {
    /** 2 while the menus (or a message or the pause page over a race) show, 3 while a race runs. */
    public static int mode;
    public static String[] languages = { "en" };
    public static int currentLanguage;
    /** The online ranking the MIDlet hands the server's answers to, or null. */
    public static HighscoreTable highscores;

    /**
     * Menu pages, in the order a Grand Prix race is chosen, then the rankings, the missions, a
     * message over a race, the pause page and the options; a page id is menu.menuId. The
     * other modes skip the speed class, and a mission is chosen in place of the group and race.
     */
    private static final int MAIN = 0, GROUP = 1, RACE = 2, CHARACTER = 3, KART = 4, SPEED = 5, RANKINGS = 6, MISSIONS = 7, MESSAGE = 8, PAUSE = 9, OPTIONS = 10;
    /**
     * Indexed by page id. The message page has no title, since its lines fill the top.
     */
    private static final String[] titles = { "Main menu", "Group", "Race", "Character", "Kart", "Speed class", "Rankings", "Missions", "", "Paused", "Options" };
    /** GameScreen.mode of the main page's first items: Grand Prix to mirror, then the missions. */
    private static final int[] modes = { 0, 2, 3, 4, 5, 1 };
    /**
     * Indexed by page id, and a row's length is the page's item count. The rows for the missions,
     * the rankings and the options are filled in as those pages open. The message page has no
     * items.
     */
    private static final String[][] labels = {
        { "Grand Prix", "Time trial", "Pursuit", "Elimination", "Mirror", "Missions", "Rankings", "Options", "Exit" },
        { "Group 1", "Group 2", "Group 3", "Group 4" },
        { "Race 1", "Race 2", "Race 3" },
        LevelData.characterNames,
        { "Kart 1", "Kart 2", "Kart 3" },
        { "Slow", "Normal", "Fast" },
        { "", "", "Fetch the table", "" },
        new String[12],
        {},
        { "Go on", "Leave to the menu" },
        { "", "" }
    };
    /** The top of the first menu item and the height of an item. */
    private static final int ITEMS_TOP = 60, ITEM_HEIGHT = 21;
    /** The longest step a frame may make: 1.2 is 100 ms (Clock gives 0.012 a millisecond). */
    private static final float MAX_FRAME_TIME = 1.2f;

    public final Clock canvas;
    public final Page menu = new Page();
    public final Profile profile = new Profile();
    public final Hud hud = new Hud();
    /** MissionScene hides the popup before the briefing: the message panel, hud itself. */
    public final Hud popup = hud;
    /** The running race, or null in the menus. */
    public GameScreen screen;
    /** The time factor of the next frame, written by Clock. */
    public float frameTime;
    public long lastActivity;
    public boolean needsRedraw;
    /** The item chosen on each page. */
    private final int[] choice = new int[labels.length];
    /** Keys by slot: game actions 0 to 12, then the soft keys -6 and -7. */
    private final boolean[] held = new boolean[15];
    private final boolean[] pressed = new boolean[15];
    private boolean anyPressed;
    /** The lines of the message page. */
    private final Vector message = new Vector();
    /** The rankings page: its table (made the first time the page opens), race, nickname and note. */
    private HighscoreTable ranking;
    private int rankingRace;
    private String nick = "";
    private String rankingNote = "";
    /** While a request of the page runs, the note for its success; null when none runs. */
    private String doneNote;

    public Format(Clock canvas) {
        this.canvas = canvas;
    }

    public final void init() {
        GameScreen.controls = this;
        loadProgress();
        for (int i = 0; i < 12; i++) {
            String name = StringTable.getString(StringTable.missionIndices[i]);
            // 220 is the width of the highlight bar. A name too wide for the bar once " (locked)"
            // is added shows as "Mission n" instead.
            labels[MISSIONS][i] = Fonts.font.stringWidth(name + " (locked)") <= 220 ? name : "Mission " + (i + 1);
        }
        showPage(MAIN);
        // The menus show first; screen stays null until a race starts.
        mode = 2;
    }

    /**
     * Runs one frame of the race, or draws the menu page. When the race says it is over, it is
     * dropped and the main menu shows.
     */
    public final void render(Graphics graphics) {
        // The first frame of a race comes after its loading, and Clock's first frame after start
        // has no earlier one: keep such steps short.
        if (frameTime > MAX_FRAME_TIME) frameTime = MAX_FRAME_TIME;
        // In mode 3, screen is never null: startRace sets it before the mode, and leaveRace drops
        // it after.
        if (mode == 3) {
            boolean over = screen.isRaceOver(frameTime);
            // A press counts in the frame after it only, so a stale one skips no wait for a key.
            clear();
            if (!over) {
                screen.render(graphics);
                return;
            }
            // Falls through, so the main menu is drawn in the same frame.
            leaveRace();
        }
        int page = menu.menuId;
        graphics.setColor(0);
        // The layout assumes a 240x320 screen.
        graphics.fillRect(0, 0, 240, 320);
        Fonts.bigFont.drawString(graphics, titles[page], 120, 20, 17);
        for (int i = 0; i < labels[page].length; i++) {
            // Item 2's top, for example, is 60 + 2 * 21 = 102.
            int y = ITEMS_TOP + i * ITEM_HEIGHT;
            if (i == menu.selected) {
                graphics.setColor(0x2040A0);
                graphics.fillRect(10, y, 220, ITEM_HEIGHT);
            }
            // Anchor 3 centres the text on the item's middle; Fonts places it from its top.
            Fonts.font.drawString(graphics, isOpen(page, i) ? labels[page][i] : labels[page][i] + " (locked)", 120, y + (ITEM_HEIGHT >> 1), 3);
        }
        if (page == RANKINGS) drawRankings(graphics);
        // The message lines start at y 30, one font height plus 2 pixels apart.
        for (int i = 0; page == MESSAGE && i < message.size(); i++) {
            Fonts.font.drawString(graphics, (String) message.elementAt(i), 120, 30 + i * (Fonts.font.getHeight() + 2), 17);
        }
    }

    private void showPage(int page) {
        menu.menuId = page;
        menu.selected = choice[page];
    }

    private boolean isOpen(int page, int item) {
        // A group is open when its first race is.
        if (page == GROUP) return profile.mapUnlocks[item][0];
        if (page == RACE) return profile.mapUnlocks[choice[GROUP]][item];
        if (page == MISSIONS) return hud.unlocked[item];
        // Winning every race with a kart variant opens the next one (GameLevel, cupCompletion).
        if (page == KART) return item == 0 || profile.cupCompletion[Math.min(choice[CHARACTER], 6)][item - 1];
        return true;
    }

    /**
     * Takes the selected item if it is open: the next page, or the race after the last page.
     */
    private void choose() {
        int page = menu.menuId;
        // Choosing a locked item does nothing.
        if (!isOpen(page, menu.selected)) return;
        choice[page] = menu.selected;
        // The order of these tests matters. The first one starts a race from KART in every mode
        // but the Grand Prix, which goes on to SPEED through the last else. Main items 0 to 4
        // reach GROUP through that same last else.
        if (page == SPEED || page == KART && choice[MAIN] != 0) startRace();
        else if (page == MAIN && menu.selected == 5) showPage(MISSIONS);
        else if (page == MAIN && menu.selected == 6) openRankings();
        else if (page == MAIN && menu.selected == 8) canvas.midlet.terminateApp();
        else if (page == MISSIONS) showPage(CHARACTER);
        else if (page == RANKINGS) chooseRanking(menu.selected);
        else if (page == PAUSE && menu.selected == 0) goOn();
        else if (page == PAUSE) leaveRace();
        else if (page == MAIN && menu.selected == 7) showOptions();
        else if (page == OPTIONS) switchOption(menu.selected);
        else showPage(page + 1);
    }

    /**
     * Sets up the chosen race or mission and its world, and hands the frames to it. A mission's
     * index is trackIndex * 3 + raceIndex; it runs in the middle speed class, the one GameLevel
     * gives the modes other than the Grand Prix.
     */
    private void startRace() {
        GameScreen.mode = modes[choice[MAIN]];
        // Mission 7, for example, is group 2 (7 / 3), race 1 (7 % 3).
        GameScreen.trackIndex = GameScreen.mode == 1 ? choice[MISSIONS] / 3 : choice[GROUP];
        GameScreen.raceIndex = GameScreen.mode == 1 ? choice[MISSIONS] % 3 : choice[RACE];
        GameScreen.charIndex = choice[CHARACTER];
        GameScreen.kartVariant = choice[KART];
        GameScreen.speedClass = GameScreen.mode == 0 ? choice[SPEED] : 1;
        // Keeps the key that started the race from being held or pressed in it.
        resetInput();
        screen = GameScreen.mode == 1 ? new MissionScene() : new GameLevel();
        screen.update();
        screen.world.initTrack();
        screen.world.loadBackgrounds();
        screen.world.initKarts();
        screen.world.createObstacles();
        screen.world.initDoors();
        screen.world.initView();
        // Set last, so that render runs the race only once its world is built.
        mode = 3;
    }

    /** Back to the race from a message or the pause page: it goes on from where it stopped. */
    private void goOn() {
        // Keeps the key that closed the page from counting in the race.
        resetInput();
        mode = 3;
        screen.resume();
    }

    /** Drops the race and shows the main menu. */
    private void leaveRace() {
        screen.reset();
        screen = null;
        mode = 2;
        showPage(MAIN);
    }

    /**
     * Game actions 0 to 12 keep their own slot. The soft keys -6 and -7 take 13 and 14, and any
     * other key gets -1 and is ignored.
     */
    private static int slot(int key) {
        if (key == -6) return 13;
        if (key == -7) return 14;
        return key >= 0 && key <= 12 ? key : -1;
    }

    /**
     * A game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, or 0 for a key with none) or a soft
     * key (-6 left, -7 right). In the menus UP and DOWN move, FIRE and the left soft key choose
     * and the right soft key goes back; any key closes a message. In a race a soft key pauses it.
     */
    public final void onKeyDown(int key) {
        int k = slot(key);
        if (k < 0) return;
        held[k] = true;
        // The pause page takes over here. Returning keeps the soft key from also working as a menu
        // key.
        if (mode == 3 && k >= 13) {
            pause();
            saveState();
            return;
        }
        // During a race, game actions are only recorded; the race reads them.
        if (mode != 2) return;
        if (menu.menuId == MESSAGE) {
            hideMessage();
            return;
        }
        // Must come before the general Back below, which would otherwise step from RANKINGS to
        // SPEED.
        if (menu.menuId == RANKINGS && rankingKey(key)) return;
        // For Back below: MISSIONS and OPTIONS go to MAIN, CHARACTER goes to MISSIONS in the
        // mission mode, and other pages go to the page before. MAIN has no Back.
        int count = labels[menu.menuId].length;
        // Adding count keeps the result non-negative: UP on item 0 of 4 gives (0 + 3) % 4 = 3.
        if (key == Canvas.UP) menu.selected = (menu.selected + count - 1) % count;
        else if (key == Canvas.DOWN) menu.selected = (menu.selected + 1) % count;
        else if (key == Canvas.FIRE || key == -6) choose();
        else if (key == -7 && menu.menuId == PAUSE) goOn();
        else if (key == -7 && menu.menuId > MAIN) showPage(menu.menuId == MISSIONS || menu.menuId == OPTIONS ? MAIN : menu.menuId == CHARACTER && choice[MAIN] == 5 ? MISSIONS : menu.menuId - 1);
    }

    /**
     * A release counts as a press only when its key went down after the last resetInput, so the
     * key that started a race is not a press in it.
     */
    public final void onKeyUp(int key) {
        int k = slot(key);
        // A release with no matching press since the last resetInput is ignored.
        if (k < 0 || !held[k]) return;
        held[k] = false;
        pressed[k] = true;
        anyPressed = true;
    }

    /** The key is down now. */
    public final boolean isHeld(int key) {
        int k = slot(key);
        return k >= 0 && held[k];
    }

    /** The key was pressed and released since the last clear or race frame; 999 is any key. */
    public final boolean isPressed(int key) {
        if (key == 999) return anyPressed;
        int k = slot(key);
        return k >= 0 && pressed[k];
    }

    /**
     * The same as isPressed.
     */
    public final boolean wasPressed(int key) {
        return isPressed(key);
    }

    /** Forgets the presses; the keys held stay held. */
    public final void clear() {
        for (int i = 0; i < pressed.length; i++) pressed[i] = false;
        anyPressed = false;
    }

    /** Forgets the presses and the keys held. */
    public final void resetInput() {
        clear();
        for (int i = 0; i < held.length; i++) held[i] = false;
    }

    /**
     * The rankings page, chosen on the main page: Left and Right (or choosing the first item) pick
     * one of the 12 races, then the player types a nickname, fetches the race's table from the
     * ranking server or sends the best time on it. The table is Format.highscores while the page
     * is open, so the MIDlet hands it the server's answers.
     */
    private void openRankings() {
        // Made once and kept, so the nickname and the fetched tables survive leaving the page.
        if (ranking == null) ranking = new HighscoreTable();
        // While this is set, the MIDlet hands the server's answers to this table.
        highscores = ranking;
        rankingNote = "";
        showRace(rankingRace);
        showPage(RANKINGS);
    }

    private void showRace(int race) {
        rankingRace = race;
        ranking.setTrack(race);
        // Race 7, for example, reads "< Group 3, race 2 >".
        labels[RANKINGS][0] = "< Group " + (race / 3 + 1) + ", race " + (race % 3 + 1) + " >";
        labels[RANKINGS][1] = "Nickname: " + nick;
        long best = profile.bestTimes[race];
        // A best time of 0 means none.
        labels[RANKINGS][3] = best == 0 ? "Send best time (none)" : "Send best time " + format((int) best);
    }

    /** Back leaves the page; Left and Right change the race when no request runs. */
    private boolean rankingKey(int key) {
        if (key == -7) {
            // After this, answers no longer reach the page, and a pending wait is dropped.
            highscores = null;
            doneNote = null;
            showPage(MAIN);
            return true;
        }
        if (key != Canvas.LEFT && key != Canvas.RIGHT) return false;
        // Adding 11 steps back by one modulo 12, so Left on race 0 gives race 11.
        if (doneNote == null) showRace((rankingRace + (key == Canvas.LEFT ? 11 : 1)) % 12);
        return true;
    }

    private void chooseRanking(int item) {
        // While a request runs, choosing does nothing.
        if (doneNote != null) return;
        rankingNote = "";
        // Item 1 always asks for the nickname. Sending with a best time but no nickname asks for
        // the nickname instead of sending. Sending with no best time only sets the note.
        if (item == 0) showRace((rankingRace + 1) % 12);
        else if (item == 1 || item == 3 && nick.length() == 0 && profile.bestTimes[rankingRace] != 0) askNick();
        else if (item == 3 && profile.bestTimes[rankingRace] == 0) rankingNote = "No best time on this race to send";
        else {
            // The table clears its success and failure when a request starts, so the page waits after.
            if (item == 2) ranking.fetchScores();
            else ranking.sendTime((int) profile.bestTimes[rankingRace]);
            // A non-null doneNote marks a running request until drawRankings sees its end.
            doneNote = item == 2 ? "Table fetched" : "Time sent";
        }
    }

    /** The phone's text box for the nickname; Ok takes it and shows the game again. */
    private void askNick() {
        // At most 16 characters of any kind.
        final TextBox box = new TextBox("Nickname", nick, 16, TextField.ANY);
        box.addCommand(new Command("Ok", Command.OK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                // Trimmed, so a name of only spaces becomes empty.
                nick = box.getString().trim();
                ranking.setNick(nick);
                labels[RANKINGS][1] = "Nickname: " + nick;
                canvas.midlet.getDisplay().setCurrent(canvas);
            }
        });
        canvas.midlet.getDisplay().setCurrent(box);
    }

    /** Under the items: the note, the five rows of the race's table and the player's place. */
    private void drawRankings(Graphics graphics) {
        // Checked on every frame drawn. A failure wins over a success, and either one ends the
        // wait once.
        if (doneNote != null && ranking.getFailure() != 0) {
            rankingNote = "The ranking failed (code " + ranking.getFailure() + ")";
            doneNote = null;
        } else if (doneNote != null && ranking.isSubmitted()) {
            rankingNote = doneNote;
            doneNote = null;
        }
        // Items end by y 144 (60 + 4 * 21), so the note sits just below them.
        Fonts.smallFont.drawString(graphics, doneNote != null ? "Please wait..." : rankingNote, 120, 162, 17);
        String[][] rows = ranking.getScores(rankingRace);
        for (int i = 0; i < rows.length; i++) {
            // Each row is a name and a time. Anchor 20 is LEFT | TOP and anchor 24 is RIGHT | TOP.
            Fonts.font.drawString(graphics, (i + 1) + ". " + rows[i][0], 20, 184 + i * 22, 20);
            Fonts.font.drawString(graphics, rows[i][1], 220, 184 + i * 22, 24);
        }
        int place = ranking.getPosition(rankingRace);
        // A negative place means the player has none.
        if (place >= 0) Fonts.smallFont.drawString(graphics, "Your place: " + place, 120, 296, 17);
    }

    /** Minutes, seconds and milliseconds as m:ss:mmm; below zero is 0:00:000. */
    public static String formatTime(long time) {
        if (time < 0) time = 0;
        // 65007 gives 1 min, 5 s and 7 ms, so "1:05:007".
        long seconds = time / 1000 % 60, millis = time % 1000;
        return (time / 60000) + (seconds < 10 ? ":0" : ":") + seconds + (millis < 10 ? ":00" : millis < 100 ? ":0" : ":") + millis;
    }

    /** Minutes, seconds and hundredths as m:ss:cc. */
    public static String format(int time) {
        String text = formatTime(time);
        // Drops the last digit, so hundredths are cut off, not rounded: 65007 gives "1:05:00".
        return text.substring(0, text.length() - 1);
    }

    /**
     * Messages over a race: the race stops while the message shows full screen (Format.mode 2),
     * " % %" breaks a line, and a key closes it. GameLevel's texts and MissionScene's briefings
     * come here; the first-time briefing comes through hud.show, then setMode(2).
     */
    public final void showText(String text) {
        showMessage(text);
    }

    public final void showMessage(String text) {
        // Clears the old lines; hud.show pauses the race and shows the MESSAGE page. Mode 2 then
        // makes render draw the page instead of the race.
        clearMessages();
        hud.show(text, "");
        setMode(2);
    }

    /** Closes the message, if one shows, and the race goes on. */
    public final void hideMessage() {
        // Does nothing unless a message is on screen.
        if (mode == 2 && menu.menuId == MESSAGE) goOn();
    }

    public final void clearMessages() {
        message.removeAllElements();
    }

    public final void setMode(int newMode) {
        mode = newMode;
    }

    /**
     * Stops the race clock where it is, until the race is resumed. Clock calls this on every hide,
     * and on every touch release in a race, when it only marks the time; a hide in a race then
     * calls saveState.
     */
    public final void pause() {
        // Does nothing outside a race, when screen may be null.
        if (mode == 3) screen.pause();
    }

    /** The race, stopped by pause, waits in memory behind the pause page; the progress is kept. */
    public final void saveState() {
        // The progress is saved before the pause page shows.
        saveProgress();
        mode = 2;
        showPage(PAUSE);
    }

    /** Adds the text to the message's lines, broken at " % %" and where a line gets too wide. */
    private void addLines(String text) {
        // start skips the 4 characters of " % %". "A % %B" gives the lines "A" and "B". The <=
        // bound turns an empty text, or a trailing separator, into an empty line.
        for (int start = 0, end; start <= text.length(); start = end + 4) {
            end = text.indexOf(" % %", start);
            if (end < 0) end = text.length();
            String line = "";
            for (int word = start, space; word < end; word = space + 1) {
                space = text.indexOf(' ', word);
                // A space past the separator ends the word at the separator.
                if (space < 0 || space > end) space = end;
                String longer = line.length() == 0 ? text.substring(word, space) : line + " " + text.substring(word, space);
                // A single word wider than 220 pixels is kept whole on its own line.
                if (line.length() > 0 && Fonts.font.stringWidth(longer) > 220) {
                    message.addElement(line);
                    longer = text.substring(word, space);
                }
                line = longer;
            }
            // Added even when empty, so a line break with no text still makes a blank line.
            message.addElement(line);
        }
    }

    /**
     * The options page: sound (SoundManager) and items (GameScreen.itemsOption, which GameLevel
     * hands the race as GameScreen.itemsOn). Choosing one switches it, and it is kept at once.
     */
    private void showOptions() {
        labels[OPTIONS][0] = "Sound: " + (SoundManager.isSoundOn() ? "on" : "off");
        labels[OPTIONS][1] = "Items: " + (GameScreen.itemsOption ? "on" : "off");
        showPage(OPTIONS);
    }

    private void switchOption(int item) {
        if (item == 0) SoundManager.setSoundOn(!SoundManager.isSoundOn());
        else GameScreen.itemsOption = !GameScreen.itemsOption;
        // Kept at once, so a later crash keeps the switch.
        saveProgress();
        showOptions();
    }

    /**
     * What is kept, row by row: the races, trophies, achievements and kart variants open, the
     * missions open, the races won toward the character goals and toward the kart variants, and
     * the options.
     */
    private boolean[][] keptFlags(boolean[] options) {
        // 26 rows: 4 of races, 1 of trophies, 1 of achievements, 7 of kart variants, 1 of
        // missions, 4 and 7 of races won, and 1 of options. The rows are the live arrays, so
        // loadProgress fills them in place. Changing any row's size or order changes the record's
        // layout.
        boolean[][] rows = new boolean[26][];
        System.arraycopy(profile.mapUnlocks, 0, rows, 0, 4);
        rows[4] = profile.trophyFlags;
        rows[5] = profile.achievements;
        System.arraycopy(profile.cupCompletion, 0, rows, 6, 7);
        rows[13] = hud.unlocked;
        System.arraycopy(GameScreen.unlockFlags, 0, rows, 14, 4);
        System.arraycopy(GameScreen.cupFlags, 0, rows, 18, 7);
        rows[25] = options;
        return rows;
    }

    /**
     * Keeps the progress and the options in the record store "progress" as one line: 1 or 0 for
     * each flag of keptFlags (the first, race 1 open, is 1), then the 12 best times, each after a
     * comma.
     */
    public final void saveProgress() {
        // The options row is sound, then items.
        boolean[][] rows = keptFlags(new boolean[] { SoundManager.isSoundOn(), GameScreen.itemsOption });
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < rows.length; i++)
            for (int j = 0; j < rows[i].length; j++) text.append(rows[i][j] ? '1' : '0');
        for (int i = 0; i < 12; i++) text.append(',').append(profile.bestTimes[i]);
        GameCanvas.saveRecord("progress", text.toString());
    }

    /** Reads back what saveProgress kept, if anything, and switches the options so. */
    private void loadProgress() {
        String text = GameCanvas.loadRecord("progress");
        // With no record, the defaults stay.
        if (text == null) return;
        boolean[] options = new boolean[2];
        boolean[][] rows = keptFlags(options);
        int at = 0;
        for (int i = 0; i < rows.length; i++)
            for (int j = 0; j < rows[i].length; j++) rows[i][j] = text.charAt(at++) == '1';
        for (int i = 0; i < 12; i++) {
            // at is the comma before each time, so a time runs to the next comma, or to the end
            // for the last one.
            int end = text.indexOf(',', at + 1);
            profile.bestTimes[i] = Long.parseLong(text.substring(at + 1, end < 0 ? text.length() : end));
            at = end;
        }
        // The options are applied only after everything has been read.
        SoundManager.setSoundOn(options[0]);
        GameScreen.itemsOption = options[1];
    }

    /** The menu page on screen; Clock reads these fields. */
    public final class Page {
        public int menuId;
        public int screenState;
        public boolean finished;
        public boolean failed;
        public boolean timerRunning;
        public boolean timeTracking;
        public long totalPauseTime;
        /** The highlighted item. */
        public int selected;

        /** A tap on an item chooses it. */
        public final void handlePointer(int x, int y) {
            if (menuId == MESSAGE) hideMessage();
            // The y < ITEMS_TOP test comes before this result is used: division truncates toward
            // zero, so y 50 would give item 0.
            int item = (y - ITEMS_TOP) / ITEM_HEIGHT;
            if (y < ITEMS_TOP || item >= labels[menuId].length) return;
            selected = item;
            choose();
        }
    }

    /** What the player has earned; GameLevel writes it when a race ends, saveProgress keeps it. */
    public static final class Profile {
        /** [0]: the last race was won or qualified. */
        public boolean[] racePassed = new boolean[1];
        /** The races open, as [group][race]; the first race is open from the start. */
        public boolean[][] mapUnlocks = new boolean[4][3];
        public boolean[] trophyFlags = new boolean[6];
        public boolean[] achievements = new boolean[10];
        /** [character row][kart variant]: every race won with that kart. */
        public boolean[][] cupCompletion = new boolean[7][2];
        /** The best time of each of the 12 races, 0 for none. */
        private long[] bestTimes = new long[12];

        Profile() {
            // Race 1 of group 1 is open from the start.
            mapUnlocks[0][0] = true;
        }

        /** Keeps the time as the current race's best, and saves it, when there is none or it is faster. */
        public final boolean isRecordBeaten(long time) {
            // Group 2, race 1 is best time slot 7.
            int race = GameScreen.trackIndex * 3 + GameScreen.raceIndex;
            // With no best time (0), any time beats it.
            if (bestTimes[race] != 0 && time >= bestTimes[race]) return false;
            bestTimes[race] = time;
            GameScreen.controls.saveProgress();
            return true;
        }
    }

    /** The mission briefing panel, which also keeps the missions' results. */
    public final class Hud {
        /** [0]: the last mission was passed. */
        public boolean[] missionPassed = new boolean[1];
        /** The missions open, by mission index (MissionScene opens index + 1). */
        public boolean[] unlocked = new boolean[13];

        Hud() {
            // The first mission is open from the start. The array has 13 slots for 12 missions, so
            // opening index + 1 after the last one stays in range.
            unlocked[0] = true;
        }

        /** Shows the title and the body as a message over the race (see showMessage). */
        public final void show(String title, String body) {
            // The race clock stops before the message shows. Earlier lines are kept; showMessage
            // clears them first.
            pause();
            addLines(title);
            if (body.length() > 0) addLines(" % %" + body);
            showPage(MESSAGE);
        }

        public final void hide() {
            hideMessage();
        }
    }
}
