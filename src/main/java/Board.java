import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Owns one race: the loaded track, karts, pickups, obstacles and the shared camera and render
 * objects. The scratch vectors are allocated once and reused to avoid per-frame allocation.
 */
public final class Board {
    private static Graphics3D graphics;
    public static Effect3D effect;
    public static FigureLayout figureLayout;
    public static AffineTrans affine;
    public static AffineTrans lightTrans;
    public Scale track;
    public Kart[] karts;
    private PhysicsEntity[] racers;
    private Checkpoint[] helpers;
    public Item[] items;
    public Unit[] enemies;
    public Unit[] projectiles;
    public Unit[] coins;
    public Unit[] cones;
    private TrackHelper[] doors;
    public TrackHelper[][] doorGroups;
    public AiController[] actors;
    private int[][] faceIndices;
    private MeshObject finishBanner;
    private MeshObject[] bannerPair;
    private int extraObstacleCount;
    private int limit;
    private int cameraHeight;
    public Image horizonImage;
    public float horizonScale;
    public int offsetX;
    public int offsetY;
    private int helperCount;
    private Random random;
    private boolean[] actorVisible;
    private static Vector3D cameraPos;
    private static Vector3D cullBox;
    private static Vector3D tempVec;
    public boolean introActive;
    private static int currentStage;
    private float phaseTime;
    private int frameIndex;
    public boolean isTiltedLeft;
    public int currentSegment;
    public static int cullDistance;
    private int timeLimit;
    public static boolean shakeEnabled;
    public static float globalTime;
    public static boolean soundOn;
    public static Vector3D tmpPosition;
    public static float globalSpeed;
    public boolean isCrashed;
    public boolean isBoosting;
    public boolean isRespawning;
    public boolean isGameOver = false;
    public float[] defaultParams;
    private static final int[] itemTypeIds;
    public int[][] trackData;
    private Image bgLayer1;
    private Image bgLayer2;
    private Image bgLayer3;
    private int[] currentPath;
    private float[] matrix;
    private Vector3D forwardAxis;
    private Vector3D forward;
    private Vector3D right;
    private float cameraAngle;
    private static Vector3D cameraEye;
    private static Vector3D cameraTarget;
    private static Vector3D upDirection;
    private Vector3D followDirection;
    private float engineSpeed;
    private float cameraHeight2;
    private Vector3D introEyeOffset;
    private Vector3D introEyeStart;
    private Vector3D cameraPos2;
    private Vector3D introTargetStart;
    private Vector3D endPos;
    private float lapProgress;
    private float phaseTwoLength;
    private float phaseThreeLength;
    private float cameraHeightOffset;
    private Vector3D normal;
    private Vector3D tangent;
    private Vector3D bounceDir;
    private Vector3D gravity;
    private Vector3D edge1;
    private Vector3D drift;
    private Vector3D tempVector;
    private Vector3D forward2;
    private Vector3D[] corners;
    private Vector3D leftEdge;
    private Vector3D rightEdge;
    private Vector3D prevPos;
    private Vector3D centerOffset;
    private Vector3D hitNormal;
    private Vector3D scratchC;
    private Vector3D scratch;
    private float actorRange;
    private float enemyRange;
    private boolean[] actorCulled;

    /**
     * Sets up the scratch vectors and sizes first. The three static resets run last, after every
     * field is in place.
     */
    public Board() {
        this.bannerPair = new MeshObject[2];
        this.extraObstacleCount = 15;
        this.limit = 10;
        this.random = new Random();
        this.defaultParams = new float[5];
        this.matrix = new float[16];
        this.forwardAxis = new Vector3D();
        this.forward = new Vector3D();
        this.right = new Vector3D();
        this.followDirection = new Vector3D();
        this.engineSpeed = 0.0f;
        this.cameraHeight2 = 2.0f * Scale.scale;
        this.introEyeOffset = new Vector3D();
        this.introEyeStart = new Vector3D();
        this.cameraPos2 = new Vector3D();
        this.introTargetStart = new Vector3D();
        this.endPos = new Vector3D();
        this.cameraHeightOffset = 2.5f * Clock.randomSpeed;
        this.normal = new Vector3D();
        this.tangent = new Vector3D();
        this.bounceDir = new Vector3D();
        this.gravity = new Vector3D();
        this.edge1 = new Vector3D();
        this.drift = new Vector3D();
        this.tempVector = new Vector3D();
        this.forward2 = new Vector3D();
        this.corners = new Vector3D[30];
        this.leftEdge = new Vector3D();
        this.rightEdge = new Vector3D();
        this.prevPos = new Vector3D();
        this.centerOffset = new Vector3D();
        this.hitNormal = new Vector3D();
        this.scratchC = new Vector3D();
        this.scratch = new Vector3D();
        this.actorRange = Clock.SCALED_600 / 3.0f;
        this.enemyRange = Clock.SCALED_600 / 3.0f;
        this.actorCulled = new boolean[10];
        Kart.alignToGround();
        MeshObject.clearCaches();
        TextureCache.evictUnused();
    }

    /**
     * Mode 1 reads a flat list with three entries per track, so trackIndex 2 with lapCounter 1
     * reads entry 7. Other modes use a per-track row. A load failure is only printed, and track
     * keeps the fresh Scale.
     */
    public final void initTrack() {
        this.track = new Scale();
        try {
            if (GameScreen.mode == 1) {
                this.track.loadTrack(LevelData.musicFiles[GameScreen.trackIndex * 3 + GameScreen.lapCounter]);
            } else {
                this.track.loadTrack(LevelData.levelFiles[GameScreen.trackIndex][GameScreen.lapCounter]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File numbers are one-based. With trackIndex 0 and lapCounter 1 the files are bg_layer_1_1,
     * bg_layer_1_2_2 and bg_layer_1_3, so only layer 2 changes per lap. On failure, layers loaded
     * before it stay set and the rest stay null. The minimap is built either way.
     */
    public final void loadBackgrounds() {
        Checkpoint.resetCount();
        final Board board = this;
        try {
            final int trackNum = GameScreen.trackIndex + 1;
            final int lapNum = GameScreen.lapCounter + 1;
            board.bgLayer1 = Image.createImage("/Sprites/Track/bg_layer_" + trackNum + "_1.png");
            board.bgLayer2 = Image.createImage("/Sprites/Track/bg_layer_" + trackNum + "_2_" + lapNum + ".png");
            board.bgLayer3 = Image.createImage("/Sprites/Track/bg_layer_" + trackNum + "_3.png");
        } catch (Exception e) {
            System.out.println("Error loading background image.");
        }
        board.buildMinimap();
    }

    /**
     * Row 0 of trackData gives level ids and row 1 gives car ids, one per kart. The track needs at
     * least two trackPoints, because the start heading comes from points 0 and 1.
     */
    public final void update() {
        final int[][] trackData = this.trackData;
        final Board board = this;
        final int[][] layoutData = trackData;
        final Board board1 = this;
        Kart.resetTimeScale();
        // Seeded from the clock, separate from this.random. Each of x and z ends up in [6, 21)
        // after the scale by 6.
        final Random rng = new Random(System.currentTimeMillis());
        Kart.sharedVector.set(1.0f + rng.nextFloat() * 2.5f, 0.0f, 1.0f + rng.nextFloat() * 2.5f);
        Kart.sharedVector.scale(6.0f);
        final int[] carIds = layoutData[1];
        final int[] levelIds = layoutData[0];
        final Vector3D startPos = new Vector3D();
        final Vector3D offset = new Vector3D();
        startPos.copyFrom(board1.track.trackPoints[0]);
        startPos.add(new Vector3D(0.0f, -4.0f, 0.0f));
        Vector3D dotProduct;
        (dotProduct = new Vector3D(board1.track.trackPoints[1])).subtract(board1.track.trackPoints[0]);
        dotProduct.normalize();
        Vector3D backward;
        (backward = Vector3D.subtract(board1.track.trackPoints[0], board1.track.trackPoints[1])).normalize();
        Vector3D crossProduct;
        (crossProduct = Vector3D.cross(backward, new Vector3D(0.0f, 1.0f, 0.0f))).scale(board1.track.pointWidths[0] * 0.75f);
        offset.copyFrom(crossProduct);
        startPos.add(crossProduct);
        // step between neighbouring grid slots across the track
        crossProduct.scale(2.0f / (carIds.length + 1));
        board1.finishBanner = new MeshObject();
        board1.bannerPair[0] = new MeshObject();
        board1.bannerPair[1] = new MeshObject();
        final Vector3D leftPost = new Vector3D(board1.track.trackPoints[0]);
        final Vector3D rightPost = new Vector3D(board1.track.trackPoints[0]);
        final Vector3D bannerPos = new Vector3D(board1.track.trackPoints[0]);
        board1.bannerPair[0].loadScaled(2, 100.0f, board1.track.pointWidths[0] / Scale.scale, true, true);
        board1.bannerPair[1].loadScaled(2, 100.0f, board1.track.pointWidths[0] / Scale.scale, true, true);
        Vector3D crossProduct2;
        (crossProduct2 = Vector3D.cross(Vector3D.subtract(board1.track.trackPoints[0], board1.track.trackPoints[1]), new Vector3D(0.0f, 1.0f, 0.0f))).normalize();
        crossProduct2.scale(board1.track.pointWidths[0] + board1.track.wallHeight / 2.0f);
        leftPost.add(crossProduct2);
        rightPost.subtract(crossProduct2);
        board1.bannerPair[0].setPosition(leftPost);
        board1.bannerPair[1].setPosition(rightPost);
        board1.bannerPair[0].updateMatrices();
        board1.bannerPair[1].updateMatrices();
        board1.finishBanner.loadById(65, false, true);
        // The banner spans both posts plus 100 on each side, and its height is the post span
        // divided by 7. For width 300 and wallHeight 40 that is 840 wide and 640/7 ≈ 91.4 high.
        board1.finishBanner.setSize((board1.track.pointWidths[0] + board1.track.wallHeight / 2.0f + 100.0f) * 2.0f, (board1.track.pointWidths[0] + board1.track.wallHeight / 2.0f) * 2.0f / 7.0f);
        bannerPos.setY(bannerPos.getY() + board1.track.pointWidths[0] - board1.finishBanner.getHeight() / 2.0f);
        board1.finishBanner.setPosition(bannerPos);
        // Heading about Y in degrees, signed by x. Direction (1,0,0) gives 90 and (−1,0,0) gives
        // −90.
        float yaw = (float) Math.toDegrees(TubeMesh.acos(dotProduct.getZ()));
        if (dotProduct.getX() < 0.0f) {
            yaw = -yaw;
        }
        board1.finishBanner.applyRotation(new Vector3D(0.0f, yaw, 0.0f));
        board1.finishBanner.updateMatrices();
        board1.karts = new Kart[carIds.length];
        board1.actorVisible = new boolean[carIds.length];
        for (int k = 0; k < board1.karts.length; ++k) {
            // the first kart takes the middle grid slot and the middle kart takes slot 0
            int slot = k;
            if (k == 0) {
                slot = (board1.karts.length - 1) / 2;
            } else if (slot == (board1.karts.length - 1) / 2) {
                slot = 0;
            }
            // Both vectors step before each placement, so offset always equals the kart's sideways
            // distance from the start line. The slot swap changes only which index gets that
            // position.
            startPos.subtract(crossProduct);
            offset.subtract(crossProduct);
            (board1.karts[slot] = new Kart()).load(startPos, dotProduct, offset, carIds[slot], levelIds[slot], LevelData.layouts[levelIds[slot]][carIds[slot]][0], LevelData.layouts[levelIds[slot]][carIds[slot]][1], LevelData.layouts[levelIds[slot]][carIds[slot]][2], GameScreen.playerCount, slot == 0, LevelData.offsetsA[levelIds[slot]][carIds[slot]] / Scale.scale, LevelData.offsetsB[levelIds[slot]][carIds[slot]] / Scale.scale);
            board1.karts[slot].updateWeight(2.0f);
        }
        // The corner vectors are created here rather than in the constructor, so they must not be
        // read before update.
        for (int i = 0; i < board1.corners.length; ++i) {
            board1.corners[i] = new Vector3D();
        }
        board.racers = new PhysicsEntity[board.karts.length];
        for (int i = 0; i < board.karts.length; ++i) {
            board.racers[i] = board.karts[i];
        }
        for (int i = 0; i < board.racers.length; ++i) {
            board.racers[i].bodyIndices[0] = 0;
            board.racers[i].bodyIndices[1] = 0;
        }
        // Uses the same row 0 that supplied the karts' level ids.
        this.initActors(this.trackData[0]);
    }

    public final void createObstacles() {
        try {
            // This is int arithmetic. With playerCount 2 and Scale.scale 10 the result is 550·100
            // = 55000.
            this.timeLimit = (250 + GameScreen.playerCount * 150) * Scale.scale * Scale.scale;
            final Board board = this;
            int itemCount = 0;
            // Sections 0 and 1 become enemies and coins further down, so items come from section 2
            // onward. itemTypeIds has 19 entries, so a section index above 18 throws, and the
            // catch below ends setup.
            for (int i = 2; i < board.track.sectionPoints.length; ++i) {
                itemCount += board.track.sectionPoints[i].size();
            }
            board.items = new Item[itemCount];
            int itemIndex = 0;
        fill:
            for (int j = 2; j < board.track.sectionPoints.length; ++j) {
                final float scale = board.track.sectionScales[j];
                for (int k = 0; k < board.track.sectionPoints[j].size(); ++k) {
                    board.items[itemIndex] = new Item();
                    Vector3D point;
                    (point = (Vector3D) board.track.sectionPoints[j].elementAt(k)).setY(board.distanceToLine(null, point, board.findNearestPart(point)) - 3.0f);
                    boolean special = false;
                    if (j == 4 || j == 11 || j == 12 || j == 17) {
                        special = true;
                    }
                    board.items[itemIndex].place(Board.itemTypeIds[j], point, null, scale, special);
                    final Item item = board.items[itemIndex];
                    final int[] indices = board.findNearestPart(point);
                    item.indices = indices;
                    // itemCount is the exact total, so this ends both loops once the last counted
                    // point is placed.
                    if (++itemIndex >= itemCount) {
                        break fill;
                    }
                }
            }
            // In mode 2, enemies, coins, cones and projectiles all stay null.
            if (GameScreen.mode != 2) {
                final Board board2 = this;
                // Cones, coins and projectiles are only created while GameScreen.paused is true;
                // otherwise they stay null.
                if (GameScreen.paused) {
                    board2.cones = new Unit[board2.limit];
                    for (int i = 0; i < board2.cones.length; ++i) {
                        board2.cones[i] = new Unit();
                    }
                    for (int i = 0; i < board2.limit; ++i) {
                        board2.cones[i].configure(10, new Vector3D(20 * Scale.scale, 0.0f, 20 * Scale.scale), new Vector3D(0.0f, 0.0f, 0.0f), false, false, 2, 4);
                    }
                    board2.coins = new Unit[board2.track.sectionPoints[1].size()];
                    int i = 0;
                    while (i < board2.coins.length) {
                        board2.coins[i] = new Unit();
                        final Vector3D point = (Vector3D) board2.track.sectionPoints[1].elementAt(i);
                        // Only mode 5 snaps the coin to the ground first. Every mode then raises
                        // the stored point by 50, again changing the track's own list.
                        if (GameScreen.mode == 5) {
                            point.setY(board2.distanceToLine(null, point, board2.findNearestPart(point)));
                        }
                        point.setY(point.getY() + 50.0f);
                        board2.coins[i].configure(Board.itemTypeIds[1], point, null, true, true, 7, 3);
                        board2.currentPath = board2.findNearestPart(board2.coins[i].getPosition());
                        board2.coins[i].slots = board2.currentPath;
                        board2.coins[i].init();
                        ++i;
                    }
                    board2.projectiles = new Unit[board2.limit];
                    for (int p = 0; p < board2.projectiles.length; ++p) {
                        board2.projectiles[p] = new Unit();
                    }
                    for (int p = 0; p < board2.limit; ++p) {
                        board2.projectiles[p].configure(11, new Vector3D(0.0f, 0.0f, 0.0f), new Vector3D(0.0f, 0.0f, 0.0f), false, false, 3, 8);
                    }
                }
                // Here cameraHeight holds the section-0 point count. Indices below it are placed
                // on the track, and the rest are spares at the origin.
                board2.cameraHeight = board2.track.sectionPoints[0].size();
                // track-placed obstacles first, then a pool of spare ones
                board2.enemies = new Unit[board2.cameraHeight + board2.extraObstacleCount];
                for (int i = 0; i < board2.enemies.length; ++i) {
                    board2.enemies[i] = new Unit();
                    board2.enemies[i].fixed = true;
                    if (i < board2.cameraHeight) {
                        final Vector3D point = (Vector3D) board2.track.sectionPoints[0].elementAt(i);
                        // Equivalent to "not mode 1 on trackIndex 1, lapCounter 1". Only that
                        // combination keeps the stored heights.
                        if (GameScreen.mode == 5 || GameScreen.mode != 1 || GameScreen.trackIndex != 1 || GameScreen.lapCounter != 1) {
                            point.setY(board2.distanceToLine(null, point, board2.findNearestPart(point)));
                        }
                        board2.enemies[i].configure(Board.itemTypeIds[0], point, null, true, false, 0, 3);
                        board2.currentPath = board2.findNearestPart(board2.enemies[i].getPosition());
                        board2.enemies[i].slots = board2.currentPath;
                        board2.enemies[i].init();
                    } else {
                        board2.enemies[i].configure(Board.itemTypeIds[0], new Vector3D(0.0f, 0.0f, 0.0f), null, false, false, 0, 3);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Init Offroads or Items Exception");
            ex.printStackTrace();
        }
    }

    static {
        Board.graphics = new Graphics3D();
        Board.effect = new Effect3D();
        Board.figureLayout = new FigureLayout();
        Board.cullDistance = 40;
        Board.tmpPosition = new Vector3D();
        // Indexed by section number: entry 0 for enemies, 1 for coins, 2 onward for items.
        itemTypeIds = new int[]{9, 8, 27, 26, 25, 28, 20, 17, 18, 19, 24, 21, 22, 23, 16, 14, 12, 13, 15};
        Board.cameraEye = new Vector3D();
        Board.cameraTarget = new Vector3D();
        Board.upDirection = new Vector3D(0.0f, 1.0f, 0.0f);
    }
}
