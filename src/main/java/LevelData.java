/**
 * Static tuning data: ten-row tables (kartLevels, hitBoxes, vertices, both offset tables, names
 * and colors), three-entry tables that match the three slots of the ramp parameters, stage file
 * names, item amounts and weights, and the mission list. The only code that reads these tables is
 * the six ramp methods. Each one combines a private base, step and multiplier, chosen by the
 * difficulty argument, with one or two integer counts. Fields without final, such as halfScale,
 * hitBoxes, vertices, missions, missionStageFiles and selectedIndex, can be reassigned by any
 * caller. The contents of every array, final or not, can be changed in place.
 */
public final class LevelData
{   
    /**
     * Evaluated once, when LevelData is initialized, so it keeps the Scale.scale value of that
     * moment. halfScale starts from the same source at half size, but it is not final and can be
     * reassigned later. scaledRamp below reads Scale.scale on every call instead.
     */
    public static final float sizeScale = 1f * Scale.scale;
    public static float halfScale = 0.5f * Scale.scale;

    /**
     * All three entries are equal, so any of the three slots gives 1.7.
     */
    public static final float[] timeScales = {
        1.7f, 1.7f, 1.7f
    };

    /**
     * Ten blocks, one per characterNames entry, each holding three rows of three ints between 2
     * and 5. The last four blocks are identical, as are the matching rows of hitBoxes, vertices
     * and both offset tables.
     */
    public static final int[][][] kartLevels = {
        {{3,3,3},{3,4,3},{3,4,4}},
        {{4,2,3},{4,3,3},{4,4,3}},
        {{2,4,2},{3,4,2},{3,5,2}},
        {{3,3,2},{4,3,2},{5,3,2}},
        {{3,2,4},{3,3,4},{4,4,4}},
        {{3,2,3},{3,2,4},{3,3,5}},
        {{4,4,2},{3,5,2},{3,4,3}},
        {{4,4,2},{3,5,2},{3,4,3}},
        {{4,4,2},{3,5,2},{3,4,3}},
        {{4,4,2},{3,5,2},{3,4,3}}
    };
    
    /**
     * Three blocks of ten rows, five values per row. Every row is identical, and the same five
     * numbers appear as the last float arguments of several missions entries.
     */
    public static final float[][][] aiThresholds = {
        {{0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f}},

        {{0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f}},

        {{0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f},
         {0.90f, 0.01f, 0.25f, 0.05f, 0.05f}}
    };


    /**
     * Ten rows of six floats, laid out as three pairs, each a positive value followed by a
     * negative one. Rows 2 and 3 match, and so do rows 6 to 9. Row 0 differs from rows 6 to 9 only
     * in its third value (81.32809 against 53.4013). Not final, so the whole table can be
     * replaced.
     */
    public static float[][] hitBoxes = {
        {65.21438f, -65.21438f, 81.32809f, -27.16732f, 97.06667f, -78.65620f},
        {64.20784f, -64.20784f, 69.99084f, -34.56078f, 94.55947f, -107.6261f},
        {64.12549f, -64.12549f, 63.68627f, -45.15686f, 65.04053f, -65.04053f},
        {64.12549f, -64.12549f, 63.68627f, -45.15686f, 65.04053f, -65.04053f},
        {121.9464f, -123.3372f, 135.3608f, -80.09280f, 66.97124f, -126.9242f},
        {56.41176f, -56.41176f, 72.67189f, -32.94118f, 72.90065f, -106.0157f},
        {65.21438f, -65.21438f, 53.4013f,  -27.16732f, 97.06667f, -78.65620f},
        {65.21438f, -65.21438f, 53.4013f,  -27.16732f, 97.06667f, -78.65620f},
        {65.21438f, -65.21438f, 53.4013f,  -27.16732f, 97.06667f, -78.65620f},
        {65.21438f, -65.21438f, 53.4013f,  -27.16732f, 97.06667f, -78.65620f}
    };

    /**
     * Ten rows of eighteen floats with the same repeats as hitBoxes: rows 2 and 3 are equal, and
     * rows 6 to 9 are equal. In rows 0, 1 and 6 to 9, the first two groups of three differ only in
     * the sign of their first value, for example -616.53 and 616.53 in row 0.
     */
    public static float[][] vertices = {
        {-616.53f, -418.49f, -497.06f,   616.53f, -418.49f, -497.06f,   522.69f, -370.23f, 907.89f, -522.69f, -370.23f, 907.89f,  -2.0f,  640.03f, 0.18f,    -1.4f,  -401.05f, 1018.74f},
        {-618.55f, -421.74f, -573.39f,   618.55f, -421.74f, -573.39f,   520.66f, -373.48f, 831.57f, -520.66f, -373.48f, 831.57f,   2.8f,  608.79f, -78.23f,  -0.47f, -354.25f, 1197.34f},
        {-563.96f, -462.83f, -623.85f,   554.87f, -462.83f, -623.85f,   554.87f, -462.83f, 472.3f,  -563.96f, -462.83f, 472.3f,   -5.47f, 695.85f, -296.41f, -1.65f, -462.83f, 513.61f},
        {-563.96f, -462.83f, -623.85f,   554.87f, -462.83f, -623.85f,   554.87f, -462.83f, 472.3f,  -563.96f, -462.83f, 472.3f,   -5.47f, 695.85f, -296.41f, -1.65f, -462.83f, 513.61f},
        {-134.79f,  -87.53f, -101.93f,   133.27f,  -87.53f, -101.93f,   869.52f, -304.17f, 570.89f, -867.13f, -304.17f, 570.89f,   0.42f, 147.93f, 45.49f,   -3.07f,  -10.26f, 570.89f},
        {-620.68f, -398.32f, -463.81f,   612.38f, -398.32f, -463.81f,   513.89f, -350.69f, 929.48f, -522.19f, -350.69f, 929.48f,   1.27f, 684.81f, 214.34f,   2.03f, -398.32f, 921.82f},
        {-616.53f, -292.48f, -556.7f,    616.53f, -292.48f, -556.7f,    522.69f, -244.22f, 848.25f, -522.69f, -244.22f, 848.25f, -23.8f,  469.08f, -62.23f,   0.39f, -244.22f, 959.87f},
        {-616.53f, -292.48f, -556.7f,    616.53f, -292.48f, -556.7f,    522.69f, -244.22f, 848.25f, -522.69f, -244.22f, 848.25f, -23.8f,  469.08f, -62.23f,   0.39f, -244.22f, 959.87f},
        {-616.53f, -292.48f, -556.7f,    616.53f, -292.48f, -556.7f,    522.69f, -244.22f, 848.25f, -522.69f, -244.22f, 848.25f, -23.8f,  469.08f, -62.23f,   0.39f, -244.22f, 959.87f},
        {-616.53f, -292.48f, -556.7f,    616.53f, -292.48f, -556.7f,    522.69f, -244.22f, 848.25f, -522.69f, -244.22f, 848.25f, -23.8f,  469.08f, -62.23f,   0.39f, -244.22f, 959.87f}
    };

    public static final String[] versionSuffixes = {"_v1", "_v2"};

    /**
     * Ten names, the same count as characterColors, hitBoxes, vertices, kartLevels and both offset
     * tables.
     */
    public static final String[] characterNames = {
        "PacMan", "DigDug", "thePrince", "Ichigo", "GalagaShip", "MrDriller", "Blinky", "Pinky", "Inky", "Clyde"
    };

    // RGB colors, one per character
    public static final int[] characterColors = {
        16045644, 12906997, 1409081, 15408921, 12632767, 15880323, 15018022, 14557581, 2206433, 14987041
    };

    /**
     * Fourteen entries, each a pair of int arrays of equal length; keep the two lengths equal when
     * editing an entry. The second array holds 0 for entries 0 to 5, 1 for entries 6 to 8, 2 for
     * entries 9 to 11 and 3 for the last two. Entry 13 pairs 7, 6, 8, 9, 10 with five 3s, and
     * every other first array holds only 10s.
     */
    public static final int[][][] spawnGroups = {
        {{10,10,10,10},{0,0,0,0}},
        {{10,10,10,10},{0,0,0,0}},
        {{10,10,10,10},{0,0,0,0}},
        {{10,10,10,10},{0,0,0,0}},
        {{10,10,10,10},{0,0,0,0}},
        {{10,10,10,10},{0,0,0,0}},
        {{10,10,10,10},{1,1,1,1}},
        {{10,10,10,10},{1,1,1,1}},
        {{10,10,10,10},{1,1,1,1}},
        {{10,10,10,10},{2,2,2,2}},
        {{10,10,10,10},{2,2,2,2}},
        {{10,10,10,10},{2,2,2,2}},
        {{10},{3}},
        {{7,6,8,9,10},{3,3,3,3,3}}
    };

    /**
     * Four groups of three names. missionStageFiles is these twelve names in the same order with an "mi_"
     * prefix. For example, stageFiles[1][2] is "02_03.dat" and missionStageFiles[1 * 3 + 2] is
     * "mi_02_03.dat".
     */
    public static final String[][] stageFiles = {
        {"01_01.dat", "01_02.dat", "01_03.dat"},
        {"02_01.dat", "02_02.dat", "02_03.dat"},
        {"03_01.dat", "03_02.dat", "03_03.dat"},
        {"04_01.dat", "04_02.dat", "04_03.dat"}
    };

    /**
     * Four names, the same count as the groups of stageFiles.
     */
    public static final String[] trackThemes = {"pac", "ghost", "kat", "dig"};

    /**
     * Rises by 0.02 per slot, from 0.01 to 0.05, while slowDownRates stays 0.01 in every slot.
     */
    public static final float[] catchUpRates = {0.01f, 0.03f, 0.05f};
    public static final float[] slowDownRates = {0.01f, 0.01f, 0.01f};
    public static final float[] minSpeedScales = {0.4f, 0.7f, 0.9f};

    /**
     * Eleven entries, so valid indexes run from 0 to 10. Entry n is 1.0 plus 0.1 per started pair:
     * 1 and 2 give 1.1, 3 and 4 give 1.2, and 10 gives 1.5. Any index past 10 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final float[] coinSpeedFactors = {
        1.0f, 1.1f, 1.1f, 1.2f, 1.2f, 1.3f, 1.3f, 1.4f, 1.4f, 1.5f, 1.5f
    };

    /**
     * Eight entries, one per column of each itemWeights row; all are 1 except the last two, which
     * are 3.
     */
    public static final int[] itemAmounts = {1, 1, 1, 1, 1, 1, 3, 3};

    /**
     * Three blocks of seven rows, each row holding eight weights that line up with itemAmounts.
     * Blocks 1 and 2 are identical, and block 0 differs from them only in rows 2 and 3. Rows do
     * not share a total: in block 0, row 0 sums to 110, row 2 to 105 and row 4 to 100.
     */
    public static final int[][][] itemWeights = {
        {{5,25,65,0,0,10,0,5},
         {10,20,50,0,5,10,5,10},
         {20,15,15,5,10,10,15,15},
         {15,15,5,10,20,10,15,20},
         {20,25,0,15,10,10,10,10},
         {10,10,10,10,10,10,10,30},
         {10,10,10,50,10,0,5,5}},

        {{5,25,65,0,0,10,0,5},
         {10,20,50,0,5,10,5,10},
         {20,15,20,5,5,10,15,15},
         {15,20,5,10,15,10,15,20},
         {20,25,0,15,10,10,10,10},
         {10,10,10,10,10,10,10,30},
         {10,10,10,50,10,0,5,5}},

        {{5,25,65,0,0,10,0,5},
         {10,20,50,0,5,10,5,10},
         {20,15,20,5,5,10,15,15},
         {15,20,5,10,15,10,15,20},
         {20,25,0,15,10,10,10,10},
         {10,10,10,10,10,10,10,30},
         {10,10,10,50,10,0,5,5}}
    };

    /**
     * Twelve entries, the same count as missionStageFiles and the twelve names in stageFiles. The array
     * is not final, so entries can be swapped at run time.
     */
    public static PacketCodec[] missions = {
        new PacketCodec(
            true,         false,         false,          false,         false,
            false,        false,
            0, 0, 0,      true,  false,  40000, 3,
            false,        1, 0, 0, 0, 0, 0,
            0.0f, 0.0f, 0.0f, 0.0f, 0.0f,     10,   3
        ),   
        
        new PacketCodec(
            false,        true,          false,          false,         false,
            true,         false,
            0, 8, 15,     true,  true,   90000, 2,
            false,        1, 0, 0, 1, 1, 1,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f,     10,   3
        ),

        new PacketCodec(
            false,        false,         false,          true,          false,
            false,        false,
            5, 5, 15,     false, true,   10000, 1,
            false,        1, 0, 0, 0, 0, 0,
            0.90f, 0.01f, 0.25f, 0.05f, 0.05f, 3,   1
        ),

        new PacketCodec(
            false,        false,         false,          false,         true,
            false,        false,
            5, 5, 15,     true,  true,   60000, 1,
            false,        1, 0, 0, 0, 0, 0,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f,     10,   3
        ),

        new PacketCodec(
            false,        true,          false,          false,         false,
            true,         false,
            5, 5, 15,     true,  true,   60000, 1,
            false,        0, 0, 0, 0, 0, 0,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f,     10,   3
        ),

        new PacketCodec(
            false,        false,         false,          true,          false,
            false,        false,
            5, 5, 15,     false, true,   10000, 2,
            false,        1, 10, 0, 0, 0, 0,
            0.90f, 0.01f, 0.25f, 0.05f, 0.05f, 8,   0
        ),

        new PacketCodec(
            false,        false,         false,          false,         true,
            false,        false,
            5, 5, 15,     true,  true,   50000, 1,
            false,        1, 0, 0, 1, 1, 1,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f,     10,   3
        ),

        new PacketCodec(
            true,         false,         false,          false,         false,
            false,        false,
            5, 5, 15,     true,  true,   120000, 2,
            false,        1, 1, 1, 1, 1, 0,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f,     10,   3
        ),

        new PacketCodec(
            false,        false,         false,          true,          false,
            false,        false,
            5, 5, 15,     false, true,   10000, 2,
            false,        1, 1, 1, 0, 0, 0,
            0.90f, 0.01f, 0.25f, 0.05f, 0.05f, 2,   2
        ),

        new PacketCodec(
            false,        false,         true,           false,         false,
            false,        false,
            6, 5, 15,     true,  false,  60000, 0,
            false,        1, 1, 1, 1, 1, 1,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f,     10,   3
        ),

        new PacketCodec(
            false,        false,         false,          false,         true,
            false,        false,
            5, 5, 15,     true,  true,   75000, 1,
            false,        0, 0, 0, 0, 0, 2,
            0.5f, 0.5f, 0.5f, 0.5f, 0.5f,     10,   3
        ),

        new PacketCodec(
            false,        false,         false,          true,          false,
            false,        false,
            5, 5, 15,     false, true,   10000, 3,
            false,        0, 3, 3, 0, 1, 2,
            0.90f, 0.01f, 0.25f, 0.05f, 0.05f, 1,   1
        )
    };

    /**
     * Kept flat rather than grouped like stageFiles, so a group and a stage are folded into one
     * index: group 3, stage 0 gives 3 * 3 + 0 = 9, which is "mi_04_01.dat".
     */
    public static String[] missionStageFiles = {
    "mi_01_01.dat", "mi_01_02.dat", "mi_01_03.dat",   
    "mi_02_01.dat", "mi_02_02.dat", "mi_02_03.dat",   
    "mi_03_01.dat", "mi_03_02.dat", "mi_03_03.dat",   
    "mi_04_01.dat", "mi_04_02.dat", "mi_04_03.dat"    
};

    /**
     * Ten rows of three equal values, all 0.1 except row 4, which holds -0.6. secondaryOffsets has
     * the same shape, with -0.9 in row 4.
     */
    public static final float[][] primaryOffsets = {
        {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f},
        {-0.6f, -0.6f, -0.6f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f},
        {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}
    };

    public static final float[][] secondaryOffsets = {
        {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f},
        {-0.9f, -0.9f, -0.9f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f},
        {0.1f, 0.1f, 0.1f}, {0.1f, 0.1f, 0.1f}
    };

    /**
     * Starts at 1 rather than 0. It is public and not final, so any class can change it, and no
     * range check is made here.
     */
    public static int selectedIndex = 1;

    /**
     * Rises by 3 per slot: 10, 13, 16.
     */
    public static final float[] difficultyLimits = {10.0f, 13.0f, 16.0f};

    // Ramp parameters per difficulty: value = (base + n * step) * multiplier
    private static final float[] comboBase = {3.0f, 3.0f, 3.0f};
    /**
     * Both step arrays hold 0.25 in every slot, so comboRamp depends only on first + second: (2,
     * 4) and (4, 2) give the same value.
     */
    private static final float[] comboStepFirst = {0.25f, 0.25f, 0.25f};
    private static final float[] comboStepSecond = {0.25f, 0.25f, 0.25f};
    private static final float[] comboMultiplier = {1.0f, 1.0f, 1.0f};
    /**
     * scaledBase and scaledMultiplier are the only ramp parameters that differ between slots.
     * Every other ramp returns the same value for each difficulty.
     */
    private static final float[] scaledBase = {10.0f, 11.0f, 12.0f};
    private static final float[] scaledStep = {1.2f, 1.2f, 1.2f};
    private static final float[] scaledMultiplier = {4.0f, 4.1f, 4.2f};
    private static final float[] largeBase = {60.0f, 60.0f, 60.0f};
    private static final float[] largeStep = {16.0f, 16.0f, 16.0f};
    private static final float[] largeMultiplier = {2.6f, 2.6f, 2.6f};
    private static final float[] fractionBase = {0.6f, 0.6f, 0.6f};
    private static final float[] fractionStep = {0.13f, 0.13f, 0.13f};
    private static final float[] fractionMultiplier = {1.0f, 1.0f, 1.0f};
    private static final float[] lowFactorBase = {1.0f, 1.0f, 1.0f};
    private static final float[] lowFactorStep = {0.15f, 0.15f, 0.15f};
    private static final float[] lowFactorMultiplier = {1.75f, 1.75f, 1.75f};
    private static final float[] highFactorBase = {1.0f, 1.0f, 1.0f};
    private static final float[] highFactorStep = {0.15f, 0.15f, 0.15f};
    private static final float[] highFactorMultiplier = {1.8f, 1.8f, 1.8f};

    /**
     * Adds the base and both weighted counts, then applies the multiplier; first 2, second 4 and
     * difficulty 0 give (3 + 0.5 + 1.0) * 1.0 = 4.5. Like every ramp here, it indexes the arrays
     * without a check, so a difficulty outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     * Negative counts push the value below the base.
     */
    public static float comboRamp(int first, int second, int difficulty) {
        return (comboBase[difficulty] + first * comboStepFirst[difficulty] + second * comboStepSecond[difficulty]) * comboMultiplier[difficulty];
    }

    /**
     * Multiplies both base and step by Scale.scale, read afresh on each call. With Scale.scale at
     * 1 and level 5, difficulty 2 gives (12 + 6) * 4.2 = 75.6 and difficulty 0 gives (10 + 6) *
     * 4.0 = 64.
     */
    public static float scaledRamp(int level, int difficulty) {
        return (scaledBase[difficulty] * Scale.scale + level * scaledStep[difficulty] * Scale.scale) * scaledMultiplier[difficulty];
    }

    /**
     * Level 3 gives (60 + 48) * 2.6 = 280.8 at any difficulty.
     */
    public static float largeRamp(int level, int difficulty) {
        return (largeBase[difficulty] + level * largeStep[difficulty]) * largeMultiplier[difficulty];
    }

    /**
     * Starts at 0.6 and adds 0.13 per level with no cap. Level 3 gives about 0.99 and level 4
     * about 1.12, so the result passes 1 from level 4 on.
     */
    public static float fractionRamp(int level, int difficulty) {
        return (fractionBase[difficulty] + level * fractionStep[difficulty]) * fractionMultiplier[difficulty];
    }

    /**
     * Level 2 gives (1 + 0.3) * 1.75 = 2.275.
     */
    public static float lowFactorRamp(int level, int difficulty) {
        return (lowFactorBase[difficulty] + level * lowFactorStep[difficulty]) * lowFactorMultiplier[difficulty];
    }

    /**
     * Shares base and step with lowFactorRamp, so at any level it equals lowFactorRamp times 1.8 /
     * 1.75. Level 2 gives 1.3 * 1.8 = 2.34.
     */
    public static float highFactorRamp(int level, int difficulty) {
        return (highFactorBase[difficulty] + level * highFactorStep[difficulty]) * highFactorMultiplier[difficulty];
    }
    
}
