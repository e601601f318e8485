/*
 * Runs one race. Setup methods load the track, backgrounds, minimap, karts, actors, pickups, doors
 * and checkpoints. Each frame, update steps every racer and then resolves walls, ground height,
 * kart contacts, pickups, lap progress and the camera, and render draws the scrolling backgrounds
 * followed by the 3D scene. The setup calls depend on each other: loadBackgrounds needs
 * initTrack's track, checkGround needs the corner vectors that initKarts creates, initDoors needs
 * racers, and the camera and render need the vectors that initView creates. Course positions are
 * {row, part} pairs, where part 0 is the main track and part k is segments index k - 1. The
 * corners array and testPoint are shared scratch that checkGround, collideSegment and
 * constrainToTrack each overwrite.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The rendering objects (graphics, effect, figureLayout, affine, viewTrans) and the camera vectors
 * are static. Every Board therefore shares them, and the static isWithinRange can read cameraPos
 * and cameraDir. When a second Board runs initView, it replaces them for all Boards.
 */
public final class Board {
    /**
     * Bound to the lcdui Graphics at the start of render and released at its end. render flushes
     * it between groups of draws.
     */
    private static Graphics3D graphics;
    /**
     * initView turns transparency on for it.
     */
    public static Effect3D effect;
    /**
     * initView sets its perspective and centre and gives it affine, which setLookAt then updates
     * in place every frame.
     */
    public static FigureLayout figureLayout;
    /**
     * Receives a copy of viewTrans at the end of every setLookAt, so the layout holds the latest
     * camera.
     */
    public static AffineTrans affine;
    /**
     * Reset to identity and rebuilt with lookAt on every setLookAt call.
     */
    public static AffineTrans viewTrans;
    /**
     * Replaced by a fresh Scale in initTrack. Every geometry lookup reads its trackPoints, the
     * three vertex arrays, pointWidths and segments.
     */
    public Scale track;
    /**
     * Kart 0 is the only kart loaded with the slot == 0 flag set. The chase camera, the wheel
     * tilt, the catch-up speeds, the camera push and actor 0 all refer to it.
     */
    public Kart[] karts;
    /**
     * Holds the same objects as karts, typed as PhysicsEntity. Index i here, in karts and in
     * racerParts names one racer.
     */
    private PhysicsEntity[] racers;
    /**
     * One entry per track.endPoints entry, built by initCheckpoints inside initDoors. It is null
     * until then, so getCheckpointCount needs initDoors to have run.
     */
    private Checkpoint[] checkpoints;
    /**
     * One item per point in sections 2 onward. update tests each kart against the items on its
     * part, and render draws those in range.
     */
    public Item[] items;
    /**
     * Track-placed units from section 0 come first, then extraObstacleCount spares. Touching an
     * active one can give a kart a coin, and drop type 0 reuses any inactive unit among all of
     * them.
     */
    public Unit[] enemies;
    /**
     * A pool of poolSize units fired by drop type 2. Each records ownerIndex so it skips the kart
     * that fired it, homes on the nearest kart ahead, and turns inactive when its progress count
     * reaches 0.
     */
    public Unit[] projectiles;
    /**
     * One coin per point in section 1. A taken coin counts its progress down from 10 on every
     * fifth update and reactivates when it reaches 0.
     */
    public Unit[] coins;
    /**
     * A pool of poolSize units dropped by type 3. When all are active, a random one is moved
     * instead.
     */
    public Unit[] cones;
    // Doors placed along the track
    private TrackHelper[] doors;
    /**
     * Doors split into three groups. Without lane curves, door i goes to group i % 3. With lane
     * curves, group 0 holds laneCurves[2], group 1 holds laneCurves[0] and group 2 holds
     * laneCurves[1].
     */
    public TrackHelper[][] doorGroups;
    /**
     * One actor per lineup[0] entry, with actor i driving karts[i]. Actor 0 is halted at start and
     * resumed when kart 0's autopilot starts.
     */
    public AiController[] actors;
    /**
     * The {row, part} pair found for each racer in this frame's update. The same array is handed
     * to a kart as bodyIndices and to the track renderers.
     */
    private int[][] racerParts;
    /**
     * Banner over row 0, drawn only while kart 0 is on the main track near the start.
     */
    private MeshObject finishBanner;
    /**
     * Two posts on either side of row 0, drawn under the same condition as finishBanner.
     */
    private MeshObject[] bannerPair;
    /**
     * Spare enemy units beyond the track-placed ones. Together they bound the search in drop type
     * 0.
     */
    private int extraObstacleCount;
    /**
     * Sets the size of both the cone pool and the projectile pool.
     */
    private int poolSize;
    /**
     * Number of enemies placed from section 0. Indices from this value upward are spares.
     */
    private int placedObstacleCount;
    /**
     * Built once by buildMinimap with per-pixel alpha.
     */
    public Image minimapImage;
    // Scale of the minimap relative to world coordinates
    public float minimapScale;
    /**
     * Pixel shift that puts the smallest scaled X of the track at column 0. A world X maps to X ×
     * minimapScale + this value.
     */
    public int minimapOffsetX;
    /**
     * The same shift for Z, which is the minimap's vertical axis.
     */
    public int minimapOffsetY;
    /**
     * Decremented once per update while items are on. At 0 the coin respawn and projectile expiry
     * counters step once, and it is set back to 5.
     */
    private int tickCountdown;
    /**
     * Seeded once per Board. Used for the item rolls and for choosing which cone to replace.
     */
    private Random random;
    /**
     * Set in render each frame: true for karts within SCALED_600 of the camera and in front of it.
     */
    private boolean[] actorVisible;
    // camera values
    // Position of camera
    private static Vector3D cameraPos;
    // Direction from camera to target
    private static Vector3D cameraDir;
    /**
     * Scratch vector for isWithinRange, which is static and so can only use static vectors.
     */
    private static Vector3D tempVec;
    // true while the intro camera runs
    public boolean introActive;
    // Camera phase for rotation
    private static int cameraPhase;
    // camera time for the rotation timeframe
    private float phaseTime;
    /**
     * Steering tilt step, which adjustTilt keeps within -3 to 3.
     */
    private int wheelTilt;
    /**
     * Follows the sign of wheelTilt after each adjustTilt, except that it keeps its value at zero.
     */
    public boolean isTiltedLeft;
    /**
     * Source X of the wheel frame: the magnitude of wheelTilt times wheelFrameSize.
     */
    public int wheelFrameX;
    /**
     * Width of one wheel frame; the static block sets it to 40.
     */
    public static int wheelFrameSize;
    /**
     * Squared hit radius, compared with squared distances, for enemies, coins and cones.
     * Projectiles test against ten times this value.
     */
    private int hitRadiusSq;
    /**
     * update sets this when an audible kart hits an item, and clears it once shakeAmount drops
     * below zero.
     */
    public static boolean shakeEnabled;
    /**
     * Starts at the hit kart's speed and falls by 1.5 × the frame step on each update.
     */
    public static float shakeAmount;
    /**
     * True while the camera eye is pushed along pushDirection.
     */
    public static boolean pushActive;
    /**
     * Copy of kart 0's velocity at the item hit that started the push.
     */
    public static Vector3D pushDirection;
    /**
     * update sets it to 4 on an item hit, and it falls by the frame step on each update. It also
     * scales the shake jitter.
     */
    public static float pushAmount;
    public boolean goSoundPlayed;
    public boolean countThreePlayed;
    public boolean countTwoPlayed;
    public boolean countOnePlayed = false;
    /**
     * Allocated as five zeros. In mode 1, initActors passes all five to every non-player actor.
     */
    public float[] defaultParams;
    /**
     * Indexed by section number. Entry 0 is used for section-0 enemies, entry 1 for coins and
     * entry j for the items of section j, so a track can have no more sections than this table has
     * entries.
     */
    private static final int[] itemTypeIds;
    /**
     * Nothing in Board assigns it, so it must be set before initKarts reads rows 0 and 1.
     */
    public int[][] lineup;
    /**
     * Far layer, drawn twice across the screen and scrolled by one image width per full turn of
     * cameraAngle.
     */
    private Image bgLayer1;
    /**
     * Middle layer chosen per race, drawn once and slid from off-screen left to off-screen right
     * as cameraAngle goes from 0 to 360.
     */
    private Image bgLayer2;
    /**
     * Near layer, tiled several copies wide and scrolled four widths per turn. It is not drawn on
     * trackIndex 1.
     */
    private Image bgLayer3;
    /**
     * Holds the part array last found in createObstacles. That same array object becomes the
     * unit's slots.
     */
    private int[] unitPart;
    //view matrix members begin
    private float[] matrix;
    /**
     * Unit vector from the target back toward the eye.
     */
    private Vector3D axisZ;
    /**
     * Camera right axis: up × axisZ, normalized.
     */
    private Vector3D axisX;
    /**
     * axisZ × axisX. It has unit length because both factors are unit vectors and perpendicular.
     */
    private Vector3D axisY;
    /**
     * Horizontal heading of the camera in degrees, used by render to scroll the background layers.
     */
    private float cameraAngle;
    // Position of camera
    private static Vector3D cameraEye;
    // Target of camera
    private static Vector3D cameraTarget;
    // Up vector
    private static Vector3D upDirection;
    // offset of the camera from the kart
    private Vector3D followDirection;
    /**
     * Extra distance behind the kart, added to Clock.followDistance. It goes negative while kart 0
     * takes a shortcut.
     */
    private float trailDistance;
    /**
     * Per-frame change in trailDistance: 2 × Scale.scale.
     */
    private float trailStep;
    // intro camera interpolation
    private Vector3D eyeStart;
    /**
     * Per-unit movement of the eye. Within a phase, eye = eyeStart + eyeStep × phaseTime.
     */
    private Vector3D eyeStep;
    /**
     * Target position at the start of the current intro phase.
     */
    private Vector3D targetStart;
    /**
     * Per-unit movement of the target in the phases that move it.
     */
    private Vector3D targetStep;
    /**
     * Camera look direction flattened onto XZ; it is used only to compute cameraAngle.
     */
    private Vector3D lookDir;
    /**
     * Length of intro phase 2, the pan from the last kart to the middle kart.
     */
    private float panTime;
    /**
     * Length of intro phase 3, which turns the target to kart 0.
     */
    private float turnTime;
    /**
     * Length of intro phase 4, which moves the eye behind kart 0.
     */
    private float approachTime;
    /**
     * How far in front of or behind a kart the intro camera stands: 2.5 × Clock.followDistance.
     */
    private float introDistance;
    /**
     * Scratch for isPointInTriangle: the triangle and the point flattened to Y = 0, plus the edge
     * and point vectors measured from v0.
     */
    private Vector3D flatV0;
    private Vector3D flatV1;
    private Vector3D flatV2;
    private Vector3D flatPoint;
    private Vector3D v0ToV2;
    private Vector3D v0ToV1;
    private Vector3D v0ToPoint;
    private Vector3D testPoint;
    /**
     * Every entry must already hold a Vector3D before constrainToTrack runs, since set is called on
     * the slots directly.
     * Three groups of ten: slots 0-9, 10-19 and 20-29, each holding two vertices for each of five
     * consecutive points. The array starts with null entries, and they must be filled before
     * checkGround runs. Otherwise the loading step lands in its catch and returns 0.0f.
     * collideSegment writes only slots 0 to 19. Slots 0 to 9 come from the first strip (right or
     * bottom vertices) and 10 to 19 from the second (center or outer). Each row gives two
     * vertices, so five rows fill ten corners per strip.
     */
    private Vector3D[] corners;
    /**
     * Vertices of the chosen triangle, used to build the surface normal in checkGround.
     */
    private Vector3D vertexA;
    private Vector3D vertexB;
    private Vector3D vertexC;
    /**
     * Track direction at a door, from its row to the next row. Door types 1 and 2 use it for their
     * facing test.
     */
    private Vector3D trackDir;
    /**
     * Kart facing (limb 6 minus limb 5), compared with trackDir.
     */
    private Vector3D kartFacing;
    /**
     * Scratch for the nearest-vertex searches in findNearestPart, bounceOffWalls and update.
     */
    private Vector3D scratchC;
    /**
     * Scratch for the tube search in updateCamera and the camera distance checks in render.
     */
    private Vector3D scratch;
    /**
     * Karts within this distance of the camera are drawn after the doors and shadows rather than
     * before them.
     */
    private float actorRange;
    /**
     * Enemies and coins within this distance of the camera are drawn after the doors.
     */
    private float enemyRange;
    /**
     * Sized for ten karts. render indexes it by kart number to mark karts already drawn in the far
     * pass.
     */
    private boolean[] drawnFar;

    /**
     * Allocates the scratch vectors and fixed sizes, and copies Scale.scale and the Clock values
     * into trailStep, introDistance and the draw ranges, so those statics must hold their values
     * before a Board is built. It calls the Kart, MeshObject and TextureCache release methods
     * before any race data loads. track, karts and the pools stay null until the init methods run.
     */
    public Board() {
        this.bannerPair = new MeshObject[2];
        this.extraObstacleCount = 15;
        this.poolSize = 10;
        this.random = new Random();
        this.defaultParams = new float[5];
        this.matrix = new float[16];
        this.axisZ = new Vector3D();
        this.axisX = new Vector3D();
        this.axisY = new Vector3D();
        this.followDirection = new Vector3D();
        this.trailDistance = 0.0f;
        // With Scale.scale 10 the camera trail changes by 20 per frame, or by 80 when easing back
        // during normal driving.
        this.trailStep = 2.0f * Scale.scale;
        this.eyeStart = new Vector3D();
        this.eyeStep = new Vector3D();
        this.targetStart = new Vector3D();
        this.targetStep = new Vector3D();
        this.lookDir = new Vector3D();
        // Read once here, so a later change to Clock.followDistance does not move the intro
        // camera. With followDistance 100, the intro camera stands 250 away.
        this.introDistance = 2.5f * Clock.followDistance;
        this.flatV0 = new Vector3D();
        this.flatV1 = new Vector3D();
        this.flatV2 = new Vector3D();
        this.flatPoint = new Vector3D();
        this.v0ToV2 = new Vector3D();
        this.v0ToV1 = new Vector3D();
        this.v0ToPoint = new Vector3D();
        this.testPoint = new Vector3D();
        // Only the array is created here. initKarts fills the slots, and checkGround or
        // collideSegment called before that would meet null entries.
        this.corners = new Vector3D[30];
        this.vertexA = new Vector3D();
        this.vertexB = new Vector3D();
        this.vertexC = new Vector3D();
        this.trackDir = new Vector3D();
        this.kartFacing = new Vector3D();
        this.scratchC = new Vector3D();
        this.scratch = new Vector3D();
        // One third of the kart draw range. Karts closer to the camera than this are drawn late in
        // render.
        this.actorRange = Clock.SCALED_600 / 3.0f;
        this.enemyRange = Clock.SCALED_600 / 3.0f;
        this.drawnFar = new boolean[10];
        Kart.releaseSprites();
        MeshObject.clearCaches();
        TextureCache.evictUnused();
    }

    /**
     * Mode 1 reads a flat list with three entries per track, so trackIndex 2 with raceIndex 1
     * reads entry 7. Other modes use a per-track row. A load failure is only printed, and track
     * keeps the fresh Scale.
     */
    public final void initTrack() {
        // Any earlier track is dropped here, so every later init method must run again after this
        // call.
        this.track = new Scale();
        try {
            if (GameScreen.mode == 1) {
                this.track.loadTrack(LevelData.missionStageFiles[GameScreen.trackIndex * 3 + GameScreen.raceIndex]);
            } else {
                this.track.loadTrack(LevelData.stageFiles[GameScreen.trackIndex][GameScreen.raceIndex]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * File numbers are one-based. With trackIndex 0 and raceIndex 1 the files are bg_layer_1_1,
     * bg_layer_1_2_2 and bg_layer_1_3, so only layer 2 changes per lap. On failure, layers loaded
     * before it stay set and the rest stay null. The minimap is built either way.
     */
    public final void loadBackgrounds() {
        // Runs before initDoors builds the checkpoints.
        Checkpoint.resetCount();
        final Board board = this;
        try {
            final int trackNum = GameScreen.trackIndex + 1;
            final int lapNum = GameScreen.raceIndex + 1;
            board.bgLayer1 = Image.createImage("/Sprites/Track/bg_layer_" + trackNum + "_1.png");
            board.bgLayer2 = Image.createImage("/Sprites/Track/bg_layer_" + trackNum + "_2_" + lapNum + ".png");
            board.bgLayer3 = Image.createImage("/Sprites/Track/bg_layer_" + trackNum + "_3.png");
        } catch (Exception e) {
            System.out.println("Error loading background image.");
        }
        // Needs the track from initTrack. A failed image load above does not stop the minimap.
        board.buildMinimap();
    }

    /**
     * Row 0 of lineup gives level ids and row 1 gives car ids, one per kart. The track needs at
     * least two trackPoints, because the start heading comes from points 0 and 1.
     */
    public final void initKarts() {
        final Board board = this;
        // Called before any kart loads.
        Kart.resetTimeScale();
        final Random rng = new Random(System.currentTimeMillis());
        // X and Z are each 1 plus a value in [0, 2.5), then multiplied by 6, so each lies in [6,
        // 21). Y stays 0. The clock seed gives different values each race.
        Kart.shadowOffset.set(1.0f + rng.nextFloat() * 2.5f, 0.0f, 1.0f + rng.nextFloat() * 2.5f);
        Kart.shadowOffset.scale(6.0f);
        final int[] carIds = lineup[1];
        final int[] levelIds = lineup[0];
        final Vector3D startPos = new Vector3D();
        final Vector3D offset = new Vector3D();
        // The grid starts at row 0, lowered by 4 on Y.
        startPos.copyFrom(board.track.trackPoints[0]);
        startPos.add(new Vector3D(0.0f, -4.0f, 0.0f));
        Vector3D forward;
        (forward = new Vector3D(board.track.trackPoints[1])).subtract(board.track.trackPoints[0]);
        forward.normalize();
        Vector3D backward;
        (backward = Vector3D.subtract(board.track.trackPoints[0], board.track.trackPoints[1])).normalize();
        Vector3D sideStep;
        (sideStep = Vector3D.cross(backward, new Vector3D(0.0f, 1.0f, 0.0f))).scale(board.track.pointWidths[0] * 0.75f);
        offset.copyFrom(sideStep);
        // Moves the first grid slot to one side of the centre line. Each kart then steps back
        // across the track from there.
        startPos.add(sideStep);
        // step between neighbouring grid slots across the track
        sideStep.scale(2.0f / (carIds.length + 1));
        board.finishBanner = new MeshObject();
        board.bannerPair[0] = new MeshObject();
        board.bannerPair[1] = new MeshObject();
        final Vector3D leftPost = new Vector3D(board.track.trackPoints[0]);
        final Vector3D rightPost = new Vector3D(board.track.trackPoints[0]);
        final Vector3D bannerPos = new Vector3D(board.track.trackPoints[0]);
        // Both posts use the same model, sized from the row 0 width divided by Scale.scale.
        board.bannerPair[0].loadScaled(2, 100.0f, board.track.pointWidths[0] / Scale.scale, true, true);
        board.bannerPair[1].loadScaled(2, 100.0f, board.track.pointWidths[0] / Scale.scale, true, true);
        Vector3D postOffset;
        (postOffset = Vector3D.cross(Vector3D.subtract(board.track.trackPoints[0], board.track.trackPoints[1]), new Vector3D(0.0f, 1.0f, 0.0f))).normalize();
        postOffset.scale(board.track.pointWidths[0] + board.track.wallHeight / 2.0f);
        leftPost.add(postOffset);
        rightPost.subtract(postOffset);
        board.bannerPair[0].setPosition(leftPost);
        board.bannerPair[1].setPosition(rightPost);
        board.bannerPair[0].updateMatrices();
        board.bannerPair[1].updateMatrices();
        board.finishBanner.loadById(65, false, true);
        // setSize receives (width + wallHeight / 2 + 100) × 2 and (width + wallHeight / 2) × 2 /
        // 7. With width 90 and wallHeight 20, these are 400 and about 28.6.
        board.finishBanner.setSize((board.track.pointWidths[0] + board.track.wallHeight / 2.0f + 100.0f) * 2.0f, (board.track.pointWidths[0] + board.track.wallHeight / 2.0f) * 2.0f / 7.0f);
        // Lifts the banner by the row width less half its own height.
        bannerPos.setY(bannerPos.getY() + board.track.pointWidths[0] - board.finishBanner.getHeight() / 2.0f);
        board.finishBanner.setPosition(bannerPos);
        // Yaw about Y comes from the Z component of forward, and the sign of X picks the side, so
        // mirrored headings get opposite yaws.
        float yaw = (float) Math.toDegrees(TubeMesh.acos(forward.getZ()));
        if (forward.getX() < 0.0f) {
            yaw = -yaw;
        }
        board.finishBanner.applyRotation(new Vector3D(0.0f, yaw, 0.0f));
        board.finishBanner.updateMatrices();
        board.karts = new Kart[carIds.length];
        board.actorVisible = new boolean[carIds.length];
        for (int k = 0; k < board.karts.length; ++k) {
            // the first kart takes the middle grid slot and the middle kart takes slot 0
            int slot = k;
            // With 8 karts the middle index is (8 - 1) / 2 = 3, so iteration 0 fills karts[3] and
            // iteration 3 fills karts[0]; every other index keeps its own iteration. With 2 karts
            // the middle index is 0 and nothing is swapped.
            if (k == 0) {
                slot = (board.karts.length - 1) / 2;
            } else if (slot == (board.karts.length - 1) / 2) {
                slot = 0;
            }
            // Each iteration moves one slot across. With 8 karts and a 0.75-width offset of 67.5,
            // the step is 67.5 × 2 / 9 = 15, so the slots run from 52.5 down to -52.5, symmetric
            // about the centre line.
            startPos.subtract(sideStep);
            // offset moves with each slot and is passed to load together with the position.
            offset.subtract(sideStep);
            (board.karts[slot] = new Kart()).load(startPos, forward, offset, carIds[slot], levelIds[slot], LevelData.kartLevels[levelIds[slot]][carIds[slot]][0], LevelData.kartLevels[levelIds[slot]][carIds[slot]][1], LevelData.kartLevels[levelIds[slot]][carIds[slot]][2], GameScreen.speedClass, slot == 0, LevelData.primaryOffsets[levelIds[slot]][carIds[slot]] / Scale.scale, LevelData.secondaryOffsets[levelIds[slot]][carIds[slot]] / Scale.scale);
            board.karts[slot].updateWeight(2.0f);
        }
        // The corner vectors are created here rather than in the constructor, so they must not be
        // read before initKarts.
        for (int i = 0; i < board.corners.length; ++i) {
            board.corners[i] = new Vector3D();
        }
        // racers shares the kart objects, so physics changes made through racers show up in karts.
        board.racers = new PhysicsEntity[board.karts.length];
        for (int i = 0; i < board.karts.length; ++i) {
            board.racers[i] = board.karts[i];
        }
        for (int i = 0; i < board.racers.length; ++i) {
            // Every racer starts on main-track row 0 until the first update locates it.
            board.racers[i].bodyIndices[0] = 0;
            board.racers[i].bodyIndices[1] = 0;
        }
        // Needs karts filled, because actor i takes karts[i].
        this.initActors(this.lineup[0]);
    }

    public final void createObstacles() {
        try {
            // This is int arithmetic. With speedClass 2 and Scale.scale 10 the result is 550·100
            // = 55000.
            this.hitRadiusSq = (250 + GameScreen.speedClass * 150) * Scale.scale * Scale.scale;
            final Board board = this;
            // Sections 0 and 1 are left out here; they supply the enemies and the coins.
            int itemCount = 0;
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
                    (point = (Vector3D) board.track.sectionPoints[j].elementAt(k)).setY(board.checkGround(null, point, board.findNearestPart(point)) - 3.0f);
                    boolean special = false;
                    // Items in sections 4, 11, 12 and 17 pass true as place's last argument.
                    if (j == 4 || j == 11 || j == 12 || j == 17) {
                        special = true;
                    }
                    board.items[itemIndex].place(Board.itemTypeIds[j], point, null, scale, special);
                    // The part is looked up again after the height change. update compares it with
                    // each kart's part.
                    board.items[itemIndex].slots = board.findNearestPart(point);
                    // Stops once every counted slot is filled.
                    if (++itemIndex >= itemCount) {
                        break fill;
                    }
                }
            }
            // In mode 2 the enemies, cones, coins and projectiles all stay null, and update and
            // render check the mode before touching them.
            if (GameScreen.mode != 2) {
                // Cones, coins and projectiles are only created while GameScreen.itemsOn is true;
                // otherwise they stay null.
                if (GameScreen.itemsOn) {
                    board.cones = new Unit[board.poolSize];
                    for (int i = 0; i < board.cones.length; ++i) {
                        board.cones[i] = new Unit();
                    }
                    // Cones start inactive, parked at (20, 0, 20) × Scale.scale until a drop moves
                    // them.
                    for (int i = 0; i < board.poolSize; ++i) {
                        board.cones[i].configure(10, new Vector3D(20 * Scale.scale, 0.0f, 20 * Scale.scale), new Vector3D(0.0f, 0.0f, 0.0f), false, false, 2, 4);
                    }
                    // One coin per point in section 1.
                    board.coins = new Unit[board.track.sectionPoints[1].size()];
                    int i = 0;
                    while (i < board.coins.length) {
                        board.coins[i] = new Unit();
                        final Vector3D point = (Vector3D) board.track.sectionPoints[1].elementAt(i);
                        // Only mode 5 snaps coins to the ground first; other modes keep the stored
                        // height. In both cases the stored point itself is then raised by 50.
                        if (GameScreen.mode == 5) {
                            point.setY(board.checkGround(null, point, board.findNearestPart(point)));
                        }
                        point.setY(point.getY() + 50.0f);
                        board.coins[i].configure(Board.itemTypeIds[1], point, null, true, true, 7, 3);
                        // unitPart and the coin's slots are the same array.
                        board.unitPart = board.findNearestPart(board.coins[i].getPosition());
                        board.coins[i].slots = board.unitPart;
                        board.coins[i].updateMatrices();
                        ++i;
                    }
                    board.projectiles = new Unit[board.poolSize];
                    for (int p = 0; p < board.projectiles.length; ++p) {
                        board.projectiles[p] = new Unit();
                    }
                    // Projectiles start inactive at the origin.
                    for (int p = 0; p < board.poolSize; ++p) {
                        board.projectiles[p].configure(11, new Vector3D(0.0f, 0.0f, 0.0f), new Vector3D(0.0f, 0.0f, 0.0f), false, false, 3, 8);
                    }
                }
                // placedObstacleCount is the section-0 point count. Indices below it are placed on
                // the track, and the rest are spares at the origin.
                board.placedObstacleCount = board.track.sectionPoints[0].size();
                // track-placed obstacles first, then a pool of spare ones
                board.enemies = new Unit[board.placedObstacleCount + board.extraObstacleCount];
                for (int i = 0; i < board.enemies.length; ++i) {
                    board.enemies[i] = new Unit();
                    board.enemies[i].fixed = true;
                    if (i < board.placedObstacleCount) {
                        final Vector3D point = (Vector3D) board.track.sectionPoints[0].elementAt(i);
                        // Equivalent to "not mode 1 on trackIndex 1, raceIndex 1". Only that
                        // combination keeps the stored heights.
                        if (GameScreen.mode == 5 || GameScreen.mode != 1 || GameScreen.trackIndex != 1 || GameScreen.raceIndex != 1) {
                            point.setY(board.checkGround(null, point, board.findNearestPart(point)));
                        }
                        // Placed enemies start active, with their part stored as slots.
                        board.enemies[i].configure(Board.itemTypeIds[0], point, null, true, false, 0, 3);
                        board.unitPart = board.findNearestPart(board.enemies[i].getPosition());
                        board.enemies[i].slots = board.unitPart;
                        board.enemies[i].updateMatrices();
                    } else {
                        // Spares start inactive at the origin until drop type 0 moves one.
                        board.enemies[i].configure(Board.itemTypeIds[0], new Vector3D(0.0f, 0.0f, 0.0f), null, false, false, 0, 3);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Init Offroads or Items Exception");
            ex.printStackTrace();
        }
    }

	// Distance from the point (x, z) to the line z = gradient * x + constant
	private static float distanceToLine(final Vector3D p, final float gradient, final float constant) {
		// Example: the line z = 2x + 1 and the point (1, y, 0) give |2 - 0 + 1| / √5 ≈ 1.342. Y
		// plays no part.
		return (float)((Math.abs((gradient * p.getX()) - p.getZ() + constant)) * (1.0 / Math.sqrt(1.0F + (gradient * gradient))));
	}

	public final void initDoors() {
		try {
			// One normal vector reused for every door's ground query.
			final Vector3D groundNormal = new Vector3D();

			// Without lane curves, a door is placed near every sixth track point
			if(this.track.laneCurves == null) {
				final Vector3D randomVec = new Vector3D();
				// Integer division: 40 track points give 6 doors, placed at rows 3, 9, 15, 21, 27
				// and 33 before jitter.
				this.doors = new TrackHelper[this.track.trackPoints.length / 6];
				this.doorGroups = new TrackHelper[3][];
				// Group sizes follow i % 3, so 7 doors give groups of 3, 2 and 2.
				this.doorGroups[0] = new TrackHelper[this.doors.length / 3 + (this.doors.length % 3 >= 1 ? 1 : 0)];
				this.doorGroups[1] = new TrackHelper[this.doors.length / 3 + (this.doors.length % 3 == 2 ? 1 : 0)];
				this.doorGroups[2] = new TrackHelper[this.doors.length / 3];

				final int[] dirCounter = new int[3];
				// Seeded from the clock, so the door jitter changes every race.
				final Random randomNumber = new Random(System.currentTimeMillis());

				for(int i = 0; i < this.doors.length; i++) {
					// Each axis gets a jitter in [0, 25).
					randomVec.set(randomNumber.nextFloat() * 25.0F, randomNumber.nextFloat() * 25.0F, randomNumber.nextFloat() * 25.0F);
					this.doors[i] = new TrackHelper();
					// The door type is i % 3, the same as its group.
					this.doors[i].init(Vector3D.add(this.track.trackPoints[i * 6 + 3], randomVec), i % 3);

					// The part nearest the jittered position decides which rows give the door its
					// heading and its ground.
					this.doors[i].bodyIndices = this.findNearestPart(this.doors[i].getTransform());
					final Vector3D segmentDir;
					(segmentDir = new Vector3D(this.track.trackPoints[this.doors[i].bodyIndices[0]])).subtract(this.track.trackPoints[(this.doors[i].bodyIndices[0] + 1) % this.track.trackPoints.length]);
					segmentDir.normalize();
					// Yaw about Y, with the sign taken from X as for the finish banner.
					float dir = (float)Math.toDegrees(TubeMesh.acos(segmentDir.getZ()));

					if(segmentDir.getX() < 0.0F) {
						dir = -dir;
					}

					// Doors turn 90 degrees less than the computed heading; checkpoints turn 180
					// less.
					this.doors[i].turn(dir - 90.0F);
					// Sets the door on the ground height and normal at its position.
					final float distance = this.checkGround(groundNormal, this.doors[i].getTransform(), this.doors[i].bodyIndices);
					this.doors[i].update(distance, groundNormal);
					this.doorGroups[i % 3][dirCounter[i % 3]] = this.doors[i];
					dirCounter[i % 3]++;
				}
			} else {
				// One door per lane-curve point across all three lanes. k runs through doors in
				// lane order 0, 2, 1.
				this.doors = new TrackHelper[this.track.laneCurves[0].size() + this.track.laneCurves[1].size() + this.track.laneCurves[2].size()];
				this.doorGroups = new TrackHelper[3][];

				int k = 0;
				this.doorGroups[1] = new TrackHelper[this.track.laneCurves[0].size()];

				for(int i = 0; i < this.track.laneCurves[0].size(); i++) {
					this.doors[k] = new TrackHelper();
					// Lane 0 doors get type 1 and go to group 1.
					this.doors[k].init((Vector3D)this.track.laneCurves[0].elementAt(i), 1);
					this.doors[k].bodyIndices = this.findNearestPart(this.doors[k].getTransform());

					final Vector3D segmentDir;
					// On part 0 the heading comes from trackPoints. On a segment part it comes
					// from that TubeMesh's vertices, wrapping by its vertex count.
					if(this.doors[k].bodyIndices[1] == 0) {
						(segmentDir = new Vector3D(this.track.trackPoints[this.doors[k].bodyIndices[0]])).subtract(this.track.trackPoints[(this.doors[k].bodyIndices[0] + 1) % this.track.trackPoints.length]);
						segmentDir.normalize();
					} else {
						final TubeMesh tube = (TubeMesh)this.track.segments.elementAt(this.doors[k].bodyIndices[1] - 1);
						(segmentDir = new Vector3D(tube.vertices[this.doors[k].bodyIndices[0]])).subtract(tube.vertices[(this.doors[k].bodyIndices[0] + 1) % tube.vertices.length]);
						segmentDir.normalize();
					}

					float dir = (float)Math.toDegrees(TubeMesh.acos(segmentDir.getZ()));

					if(segmentDir.getX() < 0.0F) {
						dir = -dir;
					}

					this.doors[k].turn(dir - 90.0F);
					final float distance = this.checkGround(groundNormal, this.doors[k].getTransform(), this.doors[k].bodyIndices);
					this.doors[k].update(distance, groundNormal);
					this.doorGroups[1][i] = this.doors[k];
					k++;
				}

				this.doorGroups[0] = new TrackHelper[this.track.laneCurves[2].size()];

				for(int i = 0; i < this.track.laneCurves[2].size(); i++) {
					this.doors[k] = new TrackHelper();
					// Lane 2 doors get type 0 and go to group 0.
					this.doors[k].init((Vector3D)this.track.laneCurves[2].elementAt(i), 0);
					this.doors[k].bodyIndices = this.findNearestPart(this.doors[k].getTransform());
					final Vector3D segmentDir;
					if(this.doors[k].bodyIndices[1] == 0) {
						(segmentDir = new Vector3D(this.track.trackPoints[this.doors[k].bodyIndices[0]])).subtract(this.track.trackPoints[(this.doors[k].bodyIndices[0] + 1) % this.track.trackPoints.length]);
						segmentDir.normalize();
					} else {
						final TubeMesh tube = (TubeMesh)this.track.segments.elementAt(this.doors[k].bodyIndices[1] - 1);
						(segmentDir = new Vector3D(tube.vertices[this.doors[k].bodyIndices[0]])).subtract(tube.vertices[(this.doors[k].bodyIndices[0] + 1) % tube.vertices.length]);
						segmentDir.normalize();
					}
					float dir = (float)Math.toDegrees(TubeMesh.acos(segmentDir.getZ()));

					if(segmentDir.getX() < 0.0F) {
						dir = -dir;
					}

					this.doors[k].turn(dir - 90.0F);
					final float distance = this.checkGround(groundNormal, this.doors[k].getTransform(), this.doors[k].bodyIndices);
					this.doors[k].update(distance, groundNormal);
					this.doorGroups[0][i] = this.doors[k];
					k++;
				}

				this.doorGroups[2] = new TrackHelper[this.track.laneCurves[1].size()];

				for(int i = 0; i < this.track.laneCurves[1].size(); i++) {
					this.doors[k] = new TrackHelper();
					// Lane 1 doors get type 2 and go to group 2.
					this.doors[k].init((Vector3D)this.track.laneCurves[1].elementAt(i), 2);
					this.doors[k].bodyIndices = this.findNearestPart(this.doors[k].getTransform());

					final Vector3D segmentDir;
					if(this.doors[k].bodyIndices[1] == 0) {
						(segmentDir = new Vector3D(this.track.trackPoints[this.doors[k].bodyIndices[0]])).subtract(this.track.trackPoints[(this.doors[k].bodyIndices[0] + 1) % this.track.trackPoints.length]);
						segmentDir.normalize();
					} else {
						final TubeMesh tube = (TubeMesh)this.track.segments.elementAt(this.doors[k].bodyIndices[1] - 1);
						(segmentDir = new Vector3D(tube.vertices[this.doors[k].bodyIndices[0]])).subtract(tube.vertices[(this.doors[k].bodyIndices[0] + 1) % tube.vertices.length]);
						segmentDir.normalize();
					}

					float dir = (float)Math.toDegrees(TubeMesh.acos(segmentDir.getZ()));

					if(segmentDir.getX() < 0.0F) {
						dir = -dir;
					}

					this.doors[k].turn(dir - 90.0F);
					final float distance = this.checkGround(groundNormal, this.doors[k].getTransform(), this.doors[k].bodyIndices);
					this.doors[k].update(distance, groundNormal);
					this.doorGroups[2][i] = this.doors[k];
					k++;
				}
			}

			// Checkpoints are built inside the same try block. An exception from doors or
			// checkpoints is only printed, so later fields may stay null.
			this.initCheckpoints();
		} catch (final Exception ex) {
			System.out.println("Init Helpers or Doors Exception");
			ex.printStackTrace();
		}
		// Runs even after a caught exception. It needs racers to be set, with one racerParts pair
		// per racer.
		this.racerParts = new int[this.racers.length][2];
	}

	public final void initView() {
		// Fresh transforms on each call; setLookAt writes both of them.
		affine = new AffineTrans();
		viewTrans = new AffineTrans();

		// The angle argument converts fieldOfView degrees to 4096 units per full turn. For example,
		// 60 degrees gives 682.
		figureLayout.setPerspective(150, (int)Clock.SCALED_1600, (int)(4096.0F * Clock.fieldOfView / 360.0F));
		// From here figureLayout holds affine, which setLookAt updates in place with affine.set.
		figureLayout.setAffineTrans(affine);
		figureLayout.setCenter(120, 160);
		effect.setTransparency(true);

		// Created here rather than in the static block. setLookAt and isWithinRange read them, so
		// initView must run before the first update or render.
		cameraPos = new Vector3D();
		cameraDir = new Vector3D();
		tempVec = new Vector3D();

		// The intro camera runs only if introActive is later set true. cameraPhase 0 makes it
		// start from its setup phase.
		this.introActive = false;
		cameraPhase = 0;

		Kart.disableItemLogic();
		// The time scale depends on the speed class through LevelData.timeScales.
		PhysicsEntity.timeScale = 1.0F * LevelData.timeScales[GameScreen.speedClass];

		System.currentTimeMillis();
	}

	private void buildMinimap() {

		// The bounds start at row 0 and widen over every vertex of both shoulders, on the main
		// track and on every segment.
		float minX, maxX, minZ, maxZ;
		minX = maxX = this.track.trackPoints[0].getX();
		minZ = maxZ = this.track.trackPoints[0].getZ();
		// Vertices are three floats each, so X sits at i and Z at i + 2; Y is ignored.
		for(int i = 0; i < this.track.leftShoulderVertices.length - 1; i += 3) {
			if(minX > this.track.leftShoulderVertices[i])
				minX = this.track.leftShoulderVertices[i];
			if(maxX < this.track.leftShoulderVertices[i])
				maxX = this.track.leftShoulderVertices[i];
			if(minZ > this.track.leftShoulderVertices[i + 2])
				minZ = this.track.leftShoulderVertices[i + 2];
			if(maxZ < this.track.leftShoulderVertices[i + 2])
				maxZ = this.track.leftShoulderVertices[i + 2];
		}
		for(int i = 0; i < this.track.rightShoulderVertices.length - 1; i += 3) {
			if(minX > this.track.rightShoulderVertices[i])
				minX = this.track.rightShoulderVertices[i];
			if(maxX < this.track.rightShoulderVertices[i])
				maxX = this.track.rightShoulderVertices[i];
			if(minZ > this.track.rightShoulderVertices[i + 2])
				minZ = this.track.rightShoulderVertices[i + 2];
			if(maxZ < this.track.rightShoulderVertices[i + 2])
				maxZ = this.track.rightShoulderVertices[i + 2];
		}
		for(int k = 0; k < this.track.segments.size(); k++) {
			TubeMesh tube = (TubeMesh) this.track.segments.elementAt(k);
			for(int i = 0; i < tube.leftShoulderVertices.length - 1; i += 3) {
				if(minX > tube.leftShoulderVertices[i])
					minX = tube.leftShoulderVertices[i];
				if(maxX < tube.leftShoulderVertices[i])
					maxX = tube.leftShoulderVertices[i];
				if(minZ > tube.leftShoulderVertices[i + 2])
					minZ = tube.leftShoulderVertices[i + 2];
				if(maxZ < tube.leftShoulderVertices[i + 2])
					maxZ = tube.leftShoulderVertices[i + 2];
			}
			for(int i = 0; i < tube.rightShoulderVertices.length - 1; i += 3) {
				if(minX > tube.rightShoulderVertices[i])
					minX = tube.rightShoulderVertices[i];
				if(maxX < tube.rightShoulderVertices[i])
					maxX = tube.rightShoulderVertices[i];
				if(minZ > tube.rightShoulderVertices[i + 2])
					minZ = tube.rightShoulderVertices[i + 2];
				if(maxZ < tube.rightShoulderVertices[i + 2])
					maxZ = tube.rightShoulderVertices[i + 2];
			}
		}
		// Extents are truncated to whole units before the aspect step.
		int scaleX = (int) (maxX - minX);
		int scaleZ = (int) (maxZ - minZ);
		// Shrinks one HUD dimension so the map keeps the track's X:Z ratio. This writes back into
		// the GameScreen statics. Example: mapWidth 100, mapHeight 100, scaleX 400, scaleZ 200
		// gives mapHeight 200*100/400 = 50.
		if(scaleZ * GameScreen.mapWidth > scaleX * GameScreen.mapHeight) {
			GameScreen.mapWidth = scaleX * GameScreen.mapHeight / scaleZ;
		} else {
			GameScreen.mapHeight = scaleZ * GameScreen.mapWidth / scaleX;
		}
		if(GameScreen.mapWidth > GameScreen.mapHeight) {
			// Two pixels are left as a margin. Continuing the example, (50 - 2) / 200 gives
			// minimapScale 0.24.
			this.minimapScale = (float)((GameScreen.mapHeight) - 2) / scaleZ;
		} else {
			this.minimapScale = (float)((GameScreen.mapWidth) - 2) / scaleX;
		}

		// Uses the map size after the aspect adjustment.
		this.minimapImage = Image.createImage(GameScreen.mapWidth, GameScreen.mapHeight);
		final Graphics map = this.minimapImage.getGraphics();
		// The scaled minimum, negated, so a world X of minX maps to pixel 0.
		this.minimapOffsetX = - (int) (minX * this.minimapScale);
		this.minimapOffsetY = - (int) (minZ * this.minimapScale);
		// Yellow is the key colour that the alpha pass below turns transparent.
		map.setColor(255, 255, 0);
		map.fillRect(0, 0, GameScreen.mapWidth, GameScreen.mapHeight);
		// Seeded from the last vertex pair, so the first quad joins the end of the loop to row 0.
		// The left edge uses the first vertex of each pair and the right edge uses the second.
		int prevX1 = (int) (this.track.leftShoulderVertices[this.track.leftShoulderVertices.length - 6] * this.minimapScale);
		int prevZ1 = (int) (this.track.leftShoulderVertices[this.track.leftShoulderVertices.length - 4] * this.minimapScale);
		int prevX2 = (int) (this.track.rightShoulderVertices[this.track.rightShoulderVertices.length - 3] * this.minimapScale);
		int prevZ2 = (int) (this.track.rightShoulderVertices[this.track.rightShoulderVertices.length - 1] * this.minimapScale);

		// Steps two vertices (six floats) per pass, counted from roadVertices. leftShoulderVertices and
		// rightShoulderVertices must be at least that long.
		for(int i = 0, k = 0; i < this.track.roadVertices.length / 6; i++, k += 6) {
			final int oldX1 = prevX1;
			final int oldZ1 = prevZ1;
			final int oldX2 = prevX2;
			final int oldZ2 = prevZ2;
			prevX1 = (int) (this.track.leftShoulderVertices[k] * this.minimapScale);
			prevZ1 = (int) (this.track.leftShoulderVertices[k + 2] * this.minimapScale);
			prevX2 = (int) (this.track.rightShoulderVertices[k + 3] * this.minimapScale);
			prevZ2 = (int) (this.track.rightShoulderVertices[k + 5] * this.minimapScale);
			map.setColor(127, 127, 127);
			// Two grey triangles fill the quad between the previous and current rows. The black
			// lines then trace both outer edges.
			map.fillTriangle(oldX1 + this.minimapOffsetX, oldZ1 + this.minimapOffsetY, oldX2 + this.minimapOffsetX, oldZ2 + this.minimapOffsetY, prevX1 + this.minimapOffsetX, prevZ1 + this.minimapOffsetY);
			map.fillTriangle(oldX2 + this.minimapOffsetX, oldZ2 + this.minimapOffsetY, prevX1 + this.minimapOffsetX, prevZ1 + this.minimapOffsetY, prevX2 + this.minimapOffsetX, prevZ2 + this.minimapOffsetY);
			map.setColor(0, 0, 0);
			map.drawLine(oldX1 + this.minimapOffsetX, oldZ1 + this.minimapOffsetY, prevX1 + this.minimapOffsetX, prevZ1 + this.minimapOffsetY);
			map.drawLine(oldX2 + this.minimapOffsetX, oldZ2 + this.minimapOffsetY, prevX2 + this.minimapOffsetX, prevZ2 + this.minimapOffsetY);
		}

		// The road pass is seeded the same way, from the last pair of roadVertices.
		prevX1 = (int) (this.track.roadVertices[this.track.roadVertices.length - 6] * this.minimapScale);
		prevZ1 = (int) (this.track.roadVertices[this.track.roadVertices.length - 4] * this.minimapScale);
		prevX2 = (int) (this.track.roadVertices[this.track.roadVertices.length - 3] * this.minimapScale);
		prevZ2 = (int) (this.track.roadVertices[this.track.roadVertices.length - 1] * this.minimapScale);

		for(int i = 0, k = 0; i < this.track.roadVertices.length / 6; i++, k += 6) {
			final int oldX1 = prevX1;
			final int oldZ1 = prevZ1;
			final int oldX2 = prevX2;
			final int oldZ2 = prevZ2;
			prevX1 = (int) (this.track.roadVertices[k] * this.minimapScale);
			prevZ1 = (int) (this.track.roadVertices[k + 2] * this.minimapScale);
			prevX2 = (int) (this.track.roadVertices[k + 3] * this.minimapScale);
			prevZ2 = (int) (this.track.roadVertices[k + 5] * this.minimapScale);
			// The white road is drawn over the grey band, so grey remains only along the
			// shoulders, inside the black outline.
			map.setColor(255, 255, 255);
			map.fillTriangle(oldX1 + this.minimapOffsetX, oldZ1 + this.minimapOffsetY, oldX2 + this.minimapOffsetX, oldZ2 + this.minimapOffsetY, prevX1 + this.minimapOffsetX, prevZ1 + this.minimapOffsetY);
			map.fillTriangle(oldX2 + this.minimapOffsetX, oldZ2 + this.minimapOffsetY, prevX1 + this.minimapOffsetX, prevZ1 + this.minimapOffsetY, prevX2 + this.minimapOffsetX, prevZ2 + this.minimapOffsetY);
		}

		// A red line across row 0, from the left edge to the right edge.
		prevX1 = (int) (this.track.leftShoulderVertices[0] * this.minimapScale);
		prevZ1 = (int) (this.track.leftShoulderVertices[2] * this.minimapScale);
		prevX2 = (int) (this.track.rightShoulderVertices[3] * this.minimapScale);
		prevZ2 = (int) (this.track.rightShoulderVertices[5] * this.minimapScale);
		map.setColor(255, 0, 0);
		map.drawLine(prevX1 + this.minimapOffsetX, prevZ1 + this.minimapOffsetY, prevX2 + this.minimapOffsetX, prevZ2 + this.minimapOffsetY);

		// The yellow background becomes fully transparent, everything else half transparent
		final int rgb[] = new int[GameScreen.mapWidth * GameScreen.mapHeight];
		this.minimapImage.getRGB(rgb, 0, GameScreen.mapWidth, 0, 0, GameScreen.mapWidth, GameScreen.mapHeight);
		for(int i = 0; i < rgb.length; i ++) {
			// Only exact opaque yellow becomes 0. Every other pixel loses the top alpha bit, so an
			// opaque 0xff7f7f7f becomes 0x7f7f7f7f, about half alpha.
			if(rgb[i] == 0xffffff00)
				rgb[i] = 0x00000000;
			else
				rgb[i] &= 0x7fffffff;
		}
		// Rebuilt with processAlpha true so the alpha values take effect.
		this.minimapImage = Image.createRGBImage(rgb, GameScreen.mapWidth, GameScreen.mapHeight, true);
	}

	/**
	 * levelIds.length sets the actor count. karts must hold at least that many.
	 */
	private void initActors(final int[] levelIds) {
		this.actors = new AiController[levelIds.length];
		// Actor 0 gets fixed parameters and is halted at once. update resumes it when kart 0's
		// autopilot starts.
		this.actors[0] = new AiController();
		this.actors[0].init(this.karts[0], this, 0.9F, 0.0F, 0.0F, 0.1F, 0.0F);
		this.actors[0].halt();

		// Mode 1 gives every other actor the same defaultParams. Other modes pick a row per actor
		// from LevelData.aiThresholds, chosen by speed class and levelIds[i].
		if(GameScreen.mode == 1) {
			for(int i = 1; i < this.actors.length; i++) {
				this.actors[i] = new AiController();
				this.actors[i].init(this.karts[i], this, this.defaultParams[0], this.defaultParams[1], this.defaultParams[2], this.defaultParams[3], this.defaultParams[4]);
			}
			return;
		}
		for(int i = 1; i < this.actors.length; i++) {
			this.actors[i] = new AiController();
			// The row is chosen by speed class and actor i's level id, and its entries 0 to 4 are
			// passed in order.
			this.actors[i].init(this.karts[i], this, LevelData.aiThresholds[GameScreen.speedClass][levelIds[i]][0], LevelData.aiThresholds[GameScreen.speedClass][levelIds[i]][1],
				LevelData.aiThresholds[GameScreen.speedClass][levelIds[i]][2], LevelData.aiThresholds[GameScreen.speedClass][levelIds[i]][3], LevelData.aiThresholds[GameScreen.speedClass][levelIds[i]][4]);
		}
	}

	public final int getCheckpointCount() {
		// Null until initDoors has built the checkpoints.
		return this.checkpoints.length;
	}

	private void initCheckpoints() {
		this.checkpoints = new Checkpoint[this.track.endPoints.length];

		for(int i = 0; i < this.checkpoints.length; i++) {
			this.checkpoints[i] = new Checkpoint();
			// Each gate gets its index. update compares it with the kart's last gate to enforce
			// the order in which gates are passed.
			this.checkpoints[i].load(this.track.endPoints[i], i);
			this.checkpoints[i].bodyIndices = this.findNearestPart(this.checkpoints[i].getTransform());

			final Vector3D segmentDir;
			(segmentDir = new Vector3D(this.track.trackPoints[this.checkpoints[i].bodyIndices[0]])).subtract(this.track.trackPoints[(this.checkpoints[i].bodyIndices[0] + 1) % this.track.trackPoints.length]);
			segmentDir.normalize();
			float dir = (float)Math.toDegrees(TubeMesh.acos(segmentDir.getZ()));

			if(segmentDir.getX() < 0.0F) {
				dir = -dir;
			}

			// Gates turn 180 degrees less than the computed heading; doors turn 90 less.
			this.checkpoints[i].rotate(dir - 180.0F);
			final Vector3D groundNormal = new Vector3D();
			final float distance = this.checkGround(groundNormal, this.checkpoints[i].getTransform(), this.checkpoints[i].bodyIndices);
			this.checkpoints[i].update(distance + 280.0F, groundNormal);
		}
	}

    /**
     * Tests whether the kart is within len of a post at pos, first at its current position and
     * then at the midpoint of its last frame's move. Returns the unit vector from the post to the
     * kart, or else the unit vector from that midpoint to the post, or null. Example: len 10 and a
     * kart at post + (3, 0, 4) give (0.6, 0, 0.8). A kart exactly 10 away does not count.
     */
    private static Vector3D postContact(Vector3D pos, float len, Kart kart) {

        Vector3D postToKart = Vector3D.subtract(kart.getTransform(), pos);
        Vector3D velocity = Vector3D.subtract(kart.getTransform(), kart.getPreviousPosition());

        velocity.divide(2.0f);

        Vector3D midToPost = Vector3D.subtract(pos, Vector3D.subtract(kart.getTransform(), velocity));

        // Uses the squared radius so lengths compare without square roots.
        float edge = len * len;
        if (postToKart.lengthSquared() < edge) return Vector3D.normalized(postToKart);
        if (midToPost.lengthSquared() < edge) return Vector3D.normalized(midToPost);

        return null;
    }

    private void setLookAt(final Vector3D p, final Vector3D t, final Vector3D u) {
        /* Builds a view matrix using position, target and up vectors. */

        this.lookDir.copyFrom(t);
        this.lookDir.subtract(p);
        this.lookDir.setY(0.0f);
        this.lookDir.normalize();
        // Angle between the flat look direction and -Z, through TubeMesh.acos, in degrees.
        this.cameraAngle = (float) Math.toDegrees(TubeMesh.acos((this.lookDir.getX() * 0.0f + -this.lookDir.getZ()) / this.lookDir.length()));

        // Headings with positive X are mirrored to 360 minus the angle, so turning left and
        // turning right give different values.
        if (this.lookDir.getX() > 0.0f) {
            this.cameraAngle = 360.0f - this.cameraAngle;
        }

        // Static copies that isWithinRange reads: the eye position and the eye-to-target vector.
        Board.cameraPos.copyFrom(p);
        Board.cameraDir.copyFrom(t);
        Board.cameraDir.subtract(Board.cameraPos);
        // Builds a basis: Z points back from the target to the eye, X = up × Z and Y = Z × X.
        this.axisZ.copyFrom(p);
        this.axisZ.subtract(t);
        this.axisZ.normalize();
        this.axisX.copyFrom(u);
        this.axisX.cross(this.axisZ);
        this.axisX.normalize();
        this.axisY.copyFrom(this.axisZ);
        this.axisY.cross(this.axisX);

        // The axes fill the columns and the eye fills the last column; the bottom row is 0, 0, 0,
        // 1.
        this.matrix[0] = this.axisX.getX();
        this.matrix[1] = this.axisY.getX();
        this.matrix[2] = this.axisZ.getX();
        this.matrix[3] = p.getX();
        this.matrix[4] = this.axisX.getY();
        this.matrix[5] = this.axisY.getY();
        this.matrix[6] = this.axisZ.getY();
        this.matrix[7] = p.getY();
        this.matrix[8] = this.axisX.getZ();
        this.matrix[9] = this.axisY.getZ();
        this.matrix[10] = this.axisZ.getZ();
        this.matrix[11] = p.getZ();
        this.matrix[12] = 0.0f;
        this.matrix[13] = 0.0f;
        this.matrix[14] = 0.0f;
        this.matrix[15] = 1.0f;
        int tx;
        int ty;
        int tz;
        int ux;
        int uy;
        int uz;
        // The eye is truncated to int, and the look vector is passed as the direction t - p, not
        // as the target point. Up is (0, 4096, 0), which is one unit in the library's 4096 fixed
        // point.
        int px = (int) p.getX();
        int py = (int) p.getY();
        int pz = (int) p.getZ();
        Vector3D dir = Vector3D.subtract(t, p);
        tx = (int) dir.getX();
        ty = (int) dir.getY();
        tz = (int) dir.getZ();
        ux = 0;
        uy = 4096;
        uz = 0;
        // viewTrans is reset before lookAt, and affine is then copied from it, so both hold the
        // same camera transform after this call.
        Board.viewTrans.setIdentity();
        Board.viewTrans.lookAt(new com.mascotcapsule.micro3d.v3.Vector3D(px, py, pz), new com.mascotcapsule.micro3d.v3.Vector3D(tx, ty, tz), new com.mascotcapsule.micro3d.v3.Vector3D(ux, uy, uz));
        // fixed-point copy of the view matrix (translation entries unscaled)
        final int[] fixedMatrix = new int[12];
        for (int i = 0; i < fixedMatrix.length; ++i) {
            // Translation entries 3, 7 and 11 are copied unchanged; the others are scaled by 4096,
            // so 0.5 becomes 2048.
            if (i == 3 || i == 7 || i == 11) {
                fixedMatrix[i] = (int) this.matrix[i];
            } else {
                fixedMatrix[i] = (int) (this.matrix[i] * 4096.0f);
            }
        }
        Board.affine.set(Board.viewTrans);
    }

    /**
     * Chase camera. It places the eye behind the given kart at Clock.followDistance plus
     * trailDistance and pushes it back inside the walls. It then aims at the kart raised by
     * Clock.lookHeight, adds shake and push, and passes the result to setLookAt. The driving flags
     * are read from karts[0], not from the argument.
     */
    private void updateCamera(final Kart kart) {

        followDirection.copyFrom(kart.getFollowDirection());

        // trailDistance sets how far the camera trails. A mushroom grows it to 0.8 × speed.
        // Spinning forward grows it to 0.5 × speed, while reversing pins it at 0.1 × speed. A
        // shortcut drives it down to -0.5 × speed.
        if (!karts[0].boostActive && !karts[0].boosted2) {
            if (karts[0].stunned) //spinning
            {
                if (!karts[0].spinReverse) {
                    // During a forward spin the trail grows by trailStep per frame, up to half the
                    // speed; at speed 100 the cap is 50.
                    trailDistance += trailStep;
                    if (trailDistance > kart.velocity.length() * 0.5f) {
                        trailDistance = kart.velocity.length() * 0.5f;
                    }
                } else if (karts[0].spinReverse) {
                    // During a reverse spin the trail is set directly to a tenth of the speed.
                    trailDistance = kart.velocity.length() * 0.1f;
                }
            } else {
                if (karts[0].shortcut) {
                    // During a shortcut the trail shrinks by trailStep per frame, bringing the
                    // camera closer than the default distance, down to minus half the speed.
                    trailDistance -= trailStep;
                    if (trailDistance < kart.velocity.length() * -0.5f) {
                        trailDistance = kart.velocity.length() * -0.5f;
                    }
                } else //normal driving for the camera
                {
                    // In normal driving a positive trailDistance falls by 4 × trailStep per frame
                    // but never below 0.4 × speed, and a negative one climbs back by the same step.
                    if (trailDistance >= 0) {
                        trailDistance -= 4 * trailStep;
                        if (trailDistance < kart.velocity.length() * 0.4f) {
                            trailDistance = kart.velocity.length() * 0.4f;
                        }
                    } else {
                        // This climb has no cap, so a value near zero can step past 0 and then
                        // fall back toward 0.4 × speed on the next frame.
                        trailDistance += 4 * trailStep;
                    }
                }
            }//mushroom
        } else {
            // A boost grows the trail by 1.1 × trailStep per frame, capped at 0.8 × speed. With
            // trailStep 20 the growth is 22 per frame.
            trailDistance += trailStep * 1.1f;
            if (trailDistance > kart.velocity.length() * 0.8f) {
                trailDistance = kart.velocity.length() * 0.8f;
            }
        }

        // Even with trailDistance 0 the camera stays Clock.followDistance times getFollowDirection behind
        // the kart.
        followDirection.scale(trailDistance + Clock.followDistance);//The distance behind the kart
        // The eye starts at the kart minus the scaled follow direction.
        cameraEye.copyFrom(kart.getTransform());
        cameraEye.subtract(followDirection);

        // eye keeps the unpushed position for the wall tests, while pushes are applied to
        // cameraEye.
        Vector3D eye = new Vector3D(cameraEye);
        Vector3D offset = new Vector3D();
        // Nearest part of the eye, not of the kart.
        int[] nearestPart = findNearestPart(cameraEye);
        int pointSlot = 0;
        float wallMargin = 20 * Scale.scale; // minimum distance kept from the walls

        // curPart 1 picks the second vertex of each right-edge pair, three floats further on.
        int curPart = 1;
        if (nearestPart[1] == 0 && !karts[0].frozen) // on the main track, not on a tube segment
        {
            // Row before the nearest one. Row length - 1 is never chosen as nearest, so the wrap
            // uses length - 1 as the period: with 40 points, nearest 0 gives 38.
            int si = nearestPart[pointSlot] - 1;
            if (si < 0) {
                si += track.trackPoints.length - 1;
            }
            offset.copyFrom(eye);
            offset.subtract(track.trackPoints[si]);
            float dist1 = offset.length();
            // Row after the nearest one, wrapped the same way.
            int ei = nearestPart[pointSlot] + 1;
            if (ei > (track.trackPoints.length - 1)) {
                ei -= track.trackPoints.length - 1;
            }
            offset.copyFrom(eye);
            offset.subtract(track.trackPoints[ei]);
            float dist2 = offset.length();
            // Keeps whichever neighbour is nearer the eye, so si and ei bound the stretch the eye
            // is beside.
            if (dist1 > dist2) {
                si = nearestPart[pointSlot];
            } else {
                ei = nearestPart[pointSlot];
            }
            // First vertex of each left pair; row r starts at float 6r.
            Vector3D s = new Vector3D((track.leftShoulderVertices[(si << 1) * 3]), (track.leftShoulderVertices[(si << 1) * 3 + 1]), (track.leftShoulderVertices[(si << 1) * 3 + 2]));
            Vector3D e = new Vector3D((track.leftShoulderVertices[(ei << 1) * 3]), (track.leftShoulderVertices[(ei << 1) * 3 + 1]), (track.leftShoulderVertices[(ei << 1) * 3 + 2]));
            // Horizontal normal to the left edge, (e - s) × up. dis1 is the eye's signed distance
            // from that edge along this normal.
            Vector3D ds = Vector3D.cross(Vector3D.subtract(e, s), new Vector3D(0, 1, 0));
            ds.normalize();
            Vector3D ts = Vector3D.subtract(eye, s);
            float dis1 = Vector3D.dot(ds, ts);
            Vector3D toPoint = Vector3D.subtract(track.trackPoints[si], eye);
            // Push the camera out along ds by its shortfall so it ends wallMargin from the edge. For
            // example, dis1 5 with wallMargin 20 moves it 15. This only happens when the camera is
            // farther from the track point than its width plus half the wall height.
            if (dis1 < wallMargin && toPoint.length() > track.pointWidths[si] + track.wallHeight / 2) {
                cameraEye.add(Vector3D.scale(Math.abs(dis1 - wallMargin), ds));
            }
            else {
                // Right edge, tested only when the left edge did not push.
                s = new Vector3D((track.rightShoulderVertices[(si << 1) * 3 + (curPart * 3)]), (track.rightShoulderVertices[(si << 1) * 3 + 1 + (curPart * 3)]), (track.rightShoulderVertices[(si << 1) * 3 + 2 + (curPart * 3)]));//outer
                e = new Vector3D((track.rightShoulderVertices[(ei << 1) * 3 + (curPart * 3)]), (track.rightShoulderVertices[(ei << 1) * 3 + 1 + (curPart * 3)]), (track.rightShoulderVertices[(ei << 1) * 3 + 2 + (curPart * 3)]));
                // The reversed subtraction flips the normal so it faces back across the road from
                // this edge.
                ds = Vector3D.cross(Vector3D.subtract(s, e), new Vector3D(0, 1, 0));
                ds.normalize();
                ts = Vector3D.subtract(eye, s);
                float dis2 = Vector3D.dot(ds, ts);
                toPoint = Vector3D.subtract(track.trackPoints[si], eye);
                // Same push rule as for the left edge.
                if (dis2 < wallMargin && toPoint.length() > track.pointWidths[si] + track.wallHeight / 2) {
                    cameraEye.add(Vector3D.scale(Math.abs(dis2 - wallMargin), ds));
                }
            }
        }
        else {
            int si;
            int ei;
            Vector3D s, e, ds, ts;
            float dis1, dis2;

            // Rescans every segment for the vertex nearest the eye and overwrites nearestPart with
            // it.
            float small = 1e9f;
            for (int i = 0; i < track.segments.size(); ++i) {
                TubeMesh seg = (TubeMesh) track.segments.elementAt(i);
                for (int p = 0; p < seg.vertices.length - 1; ++p) {
                    this.scratch.copyFrom(eye);
                    this.scratch.subtract(seg.vertices[p]);
                    float len = this.scratch.lengthSquared();
                    if (len < small) {
                        small = len;
                        nearestPart[pointSlot] = p;
                        nearestPart[1] = i + 1;
                    }
                }
            }
            TubeMesh tube = (TubeMesh) track.segments.elementAt(nearestPart[1] - 1);

            // Clamped to 1 .. vertices.length - 2 so both neighbours exist; a 10-vertex tube
            // allows 1 to 8.
            if (nearestPart[pointSlot] == 0)
            {
                nearestPart[pointSlot] = 1;
            }
            if (nearestPart[pointSlot] >= (tube.vertices.length - 1)) {
                nearestPart[pointSlot] = tube.vertices.length - 2;
            }

            si = nearestPart[pointSlot] - 1;
            if (si < 0)
                si = 0;
            else if (si > tube.vertices.length - 1)
                si = tube.vertices.length - 1;
            offset.copyFrom(eye);
            offset.subtract(tube.vertices[si]);
            float dist1 = offset.length();
            ei = nearestPart[pointSlot] + 1;
            if (ei > (tube.vertices.length - 1)) {
                ei = tube.vertices.length - 1;
            }
            else if (ei < 0)
                ei += tube.vertices.length - 1;
            offset.copyFrom(eye);
            offset.subtract(tube.vertices[ei]);
            float dist2 = offset.length();
            if (dist1 > dist2) {
                si = nearestPart[pointSlot];
            } else {
                ei = nearestPart[pointSlot];
            }
            s = new Vector3D((tube.leftShoulderVertices[(si << 1) * 3]), (tube.leftShoulderVertices[(si << 1) * 3 + 1]), (tube.leftShoulderVertices[(si << 1) * 3 + 2]));
            e = new Vector3D((tube.leftShoulderVertices[(ei << 1) * 3]), (tube.leftShoulderVertices[(ei << 1) * 3 + 1]), (tube.leftShoulderVertices[(ei << 1) * 3 + 2]));
            ds = Vector3D.cross(Vector3D.subtract(e, s), new Vector3D(0, 1, 0));
            ds.normalize();
            ts = Vector3D.subtract(eye, s);
            dis1 = Vector3D.dot(ds, ts);
            Vector3D.subtract(tube.vertices[si], eye);
            // Unlike on the main track, tube walls push the eye whenever it is within wallMargin,
            // with no distance-to-point condition.
            if (dis1 < wallMargin) {
                cameraEye.add(Vector3D.scale(Math.abs(dis1 - wallMargin), ds));
            }
            else {
                s = new Vector3D((tube.rightShoulderVertices[(si << 1) * 3 + (curPart * 3)]), (tube.rightShoulderVertices[(si << 1) * 3 + 1 + (curPart * 3)]), (tube.rightShoulderVertices[(si << 1) * 3 + 2 + (curPart * 3)]));//outer
                e = new Vector3D((tube.rightShoulderVertices[(ei << 1) * 3 + (curPart * 3)]), (tube.rightShoulderVertices[(ei << 1) * 3 + 1 + (curPart * 3)]), (tube.rightShoulderVertices[(ei << 1) * 3 + 2 + (curPart * 3)]));
                ds = Vector3D.cross(Vector3D.subtract(s, e), new Vector3D(0, 1, 0));
                ds.normalize();
                ts = Vector3D.subtract(eye, s);
                dis2 = Vector3D.dot(ds, ts);
                Vector3D.subtract(tube.vertices[si], eye);
                if (dis2 < wallMargin) {
                    cameraEye.add(Vector3D.scale(Math.abs(dis2 - wallMargin), ds));
                }

            }
        }

        // The target is the kart raised by Clock.lookHeight.
        cameraTarget.copyFrom(kart.getTransform());
        cameraTarget.setY(cameraTarget.getY() + Clock.lookHeight);
        float sh;
        if (Board.shakeEnabled) {
            // Shake grows with shakeAmount and pushAmount, capped at 5. shakeAmount 20 with
            // pushAmount 1 gives 2.
            sh = Board.shakeAmount * (Board.pushAmount + 1.0f) * 0.05f;
            if (sh > 5.0f) {
                sh = 5.0f;
            }
            // A fresh Random each frame. Each axis gets a value in [0, sh), so the jitter only
            // adds positive offsets.
            final Random r = new Random();
            Vector3D jitter = new Vector3D();
            jitter.set(r.nextFloat() * sh, r.nextFloat() * sh, r.nextFloat() * sh);
            cameraTarget.add(jitter);
        }
        // The eye is pushed along pushDirection scaled by pushAmount × 0.1. The cap compares the
        // squared length with 250 and scales by 250 / squared length: a length of 20 gives 400, a
        // scale of 0.625 and a final length of 12.5.
        if (Board.pushActive) {
            Vector3D push = new Vector3D();
            push.copyFrom(Board.pushDirection);
            push.scale(Board.pushAmount * 0.1f);
            sh = push.lengthSquared();
            if (sh > 250.0f) {
                push.scale(250.0f / sh);
            }
            cameraEye.add(push);
        }

        // Up is reset to world Y before every look-at.
        upDirection = new Vector3D(0, 1, 0);
        // smoke, spinout, bump or mushroom shot shake the camera
        if ((karts[0].smoking || karts[0].spinOut || karts[0].autopilot || karts[0].boostActive) && karts[0].audible)
        {
            Random r = new Random();
            Vector3D jitter = new Vector3D();
            // Each axis gets up to 5% of the length of kart 0's anchor.
            jitter.set(r.nextFloat() * karts[0].anchor.length() * 0.05f, r.nextFloat() * karts[0].anchor.length() * 0.05f, r.nextFloat() * karts[0].anchor.length() * 0.05f);
            cameraTarget.add(jitter);
        }
        // A failure here only prints the inputs; affine keeps the previous view.
        try {
            setLookAt(cameraEye, cameraTarget, upDirection);
        } catch (Exception e) {
            System.out.println(e + " in setLookAt.");
            System.out.println("p: " + cameraEye);
            System.out.println("t: " + cameraTarget);
            System.out.println("u: " + upDirection);
            System.out.println("cameraVector: " + kart.getFollowDirection());
            System.out.println("kartPosition: " + kart.getTransform());
        }
    }

    /**
     * Scripted start camera, advanced by dt on each call while introActive is true. Phase 0 sets
     * up above the last kart, 1 swings in front of it, 2 pans to the middle kart, 3 turns the
     * target to kart 0, 4 moves behind kart 0, and 5 settles at chase distance and clears
     * introActive. Each phase moves linearly from a start vector by a per-unit step times
     * phaseTime.
     */
    private void updateIntroCamera(float dt) {
        // Every ground query here uses main-track row 0. When a position is not on the triangles
        // around row 0, checkGround returns that position's own Y.
        int loc[] = {0, 0};
        switch (cameraPhase) {
            case 0: {
                // Runs once. The phase lengths are fixed from the kart count and the camera starts
                // over the last kart.
                cameraPhase++;
                phaseTime = 0;
                // Phase lengths are in phaseTime units and depend on the kart count.
                // (karts.length - 1) / 2 is integer division. With 8 karts, panTime = 50 * 7 / 9 ≈
                // 38.9, turnTime = 50 * 3 / 9 ≈ 16.7 and approachTime ≈ 36.7. With one kart,
                // panTime and turnTime are 0, so phases 2 and 3 end on their first call.
                panTime = 50.0f * (karts.length - 1) / (karts.length + 1);
                turnTime = 50.0f * ((karts.length - 1) / 2) / (karts.length + 1);
                approachTime = 50.0f * ((karts.length - 1) / 2) / (karts.length + 1) + 20.0f;
                // The eye sits 200 above the ground under the last kart, and the target sits on
                // the ground under it.
                cameraEye.copyFrom(karts[karts.length - 1].getTransform());
                cameraEye.setY(checkGround(null, cameraEye, loc));
                cameraEye.setY(cameraEye.getY() + 200.0f);
                cameraTarget.copyFrom(karts[karts.length - 1].getTransform());
                cameraTarget.setY(checkGround(null, cameraTarget, loc));
                break;
            }
            case 1: {
                // Phase 1 lasts 20 units.
                if (phaseTime < 20.0f) {
                    // For the first 10 units, start and step are recomputed every call so the path
                    // follows the moving last kart. eyeStep × 0.05 covers the path in 20 units.
                    if (phaseTime < 10.0f) {
                        followDirection.copyFrom(karts[karts.length - 1].getFollowDirection());
                        // Negating X and Z of getFollowDirection puts the camera on the opposite side
                        // from the chase camera, facing the kart.
                        followDirection.setX(-followDirection.getX());
                        followDirection.setZ(-followDirection.getZ());
                        followDirection.scale(introDistance);
                        eyeStart.copyFrom(karts[karts.length - 1].getTransform());
                        eyeStart.setY(checkGround(null, eyeStart, loc));
                        eyeStart.setY(eyeStart.getY() + 200.0f);
                        eyeStep.copyFrom(karts[karts.length - 1].getTransform());
                        eyeStep.setY(checkGround(null, eyeStep, loc));
                        eyeStep.subtract(followDirection);
                        eyeStep.subtract(eyeStart);
                        eyeStep.scale(0.05f);
                        cameraTarget.copyFrom(karts[karts.length - 1].getTransform());
                        cameraTarget.setY(checkGround(null, cameraTarget, loc));
                    }
                    // At phaseTime 20 the eye reaches eyeStart plus 20 × 0.05 of the path, which
                    // is its end point.
                    cameraEye.copyFrom(eyeStep);
                    cameraEye.scale(phaseTime);
                    cameraEye.add(eyeStart);
                    break;
                }
                // Pan setup: the eye moves from where it is to introDistance in front of the
                // middle kart, and the target moves from the last kart to the middle kart, both
                // over panTime.
                cameraPhase++;
                phaseTime = 0;
                eyeStart.copyFrom(cameraEye);
                // Index (length - 1) / 2 is the kart that initKarts placed in the first grid slot.
                followDirection.copyFrom(karts[(karts.length - 1) / 2].getFollowDirection());
                followDirection.setX(-followDirection.getX());
                followDirection.setZ(-followDirection.getZ());
                followDirection.scale(introDistance);
                eyeStep.copyFrom(karts[(karts.length - 1) / 2].getTransform());
                eyeStep.setY(checkGround(null, eyeStep, loc));
                eyeStep.subtract(followDirection);
                eyeStep.subtract(eyeStart);
                eyeStep.scale(1.0f / panTime);
                targetStart.copyFrom(cameraTarget);
                targetStep.copyFrom(karts[(karts.length - 1) / 2].getTransform());
                targetStep.setY(checkGround(null, targetStep, loc));
                targetStep.subtract(targetStart);
                targetStep.scale(1.0f / panTime);
                break;
            }
            case 2: {
                if (phaseTime < panTime) {
                    cameraEye.copyFrom(eyeStep);
                    cameraEye.scale(phaseTime);
                    cameraEye.add(eyeStart);
                    cameraTarget.copyFrom(targetStep);
                    cameraTarget.scale(phaseTime);
                    cameraTarget.add(targetStart);
                    break;
                }
                // The eye holds still while the target moves to kart 0 over turnTime.
                cameraPhase++;
                phaseTime = 0;
                targetStart.copyFrom(cameraTarget);
                targetStep.copyFrom(karts[0].getTransform());
                targetStep.setY(checkGround(null, targetStep, loc));
                targetStep.subtract(targetStart);
                targetStep.scale(1.0f / turnTime);
                break;
            }
            case 3: {
                if (phaseTime < turnTime) {
                    cameraTarget.copyFrom(targetStep);
                    cameraTarget.scale(phaseTime);
                    cameraTarget.add(targetStart);
                    break;
                }
                // Approach setup: the eye moves to introDistance behind kart 0 over approachTime;
                // kart 0's follow direction is not negated here.
                cameraPhase++;
                phaseTime = 0;
                eyeStart.copyFrom(cameraEye);
                followDirection.copyFrom(karts[0].getFollowDirection());
                followDirection.scale(introDistance);
                eyeStep.copyFrom(karts[0].getTransform());
                eyeStep.setY(checkGround(null, eyeStep, loc));
                eyeStep.subtract(followDirection);
                eyeStep.subtract(eyeStart);
                eyeStep.scale(1.0f / approachTime);
                break;
            }
            case 4: {
                if (phaseTime < approachTime) {
                    cameraEye.copyFrom(eyeStep);
                    cameraEye.scale(phaseTime);
                    cameraEye.add(eyeStart);
                    break;
                }
                cameraPhase++;
                phaseTime = 0;
                // Settle setup over 20 units. The target starts on the ground under kart 0 and
                // rises by lookHeight / 20 per unit.
                eyeStart.copyFrom(cameraEye);
                followDirection.copyFrom(karts[0].getFollowDirection());
                // The final offset is Clock.followDistance × getFollowDirection, the chase camera's distance
                // when trailDistance is 0, so the handover does not jump.
                followDirection.scale(Clock.followDistance);
                eyeStep.copyFrom(karts[0].getTransform());
                eyeStep.setY(checkGround(null, eyeStep, loc));
                eyeStep.subtract(followDirection);
                eyeStep.subtract(eyeStart);
                eyeStep.scale(0.05f);
                targetStart.copyFrom(karts[0].getTransform());
                targetStart.setY(checkGround(null, targetStart, loc));
                // After 20 units the target has risen by Clock.lookHeight, the same height
                // updateCamera uses.
                targetStep.set(0.0f, Clock.lookHeight / 20.0f, 0.0f);
                break;
            }
            case 5: {
                if (phaseTime < 20.0f) {
                    cameraEye.copyFrom(eyeStep);
                    cameraEye.scale(phaseTime);
                    cameraEye.add(eyeStart);
                    cameraTarget.copyFrom(targetStep);
                    cameraTarget.scale(phaseTime);
                    cameraTarget.add(targetStart);
                    break;
                }
                // Clearing introActive ends the intro; cameraPhase stays at 5.
                introActive = false;
                break;
            }
            default:
                break;
        }
        // phaseTime resets to 0 on a phase change, so the next phase starts at dt.
        phaseTime += dt;
        // Runs on every call, including the call that ends the intro.
        setLookAt(cameraEye, cameraTarget, upDirection);
    }

    /**
     * Keeps a racer between the track edges. A racer that is not frozen is checked against the
     * main track's left and right edges, with a strip search choosing the two rows it lies
     * between. A frozen racer is checked against the walls of the tube that seg[1] names. Each
     * limb beyond an edge is pushed out along that edge's normal. A Kart also gets clearBoost on
     * each push and a control mode chosen from collideSegment.
     */
    private void constrainToTrack(PhysicsEntity entity, int[] seg) {
        if (!entity.frozen) {
            // Entities whose isActive() is true get no wall handling.
            if (!entity.isActive()) {
                Kart kart;
                // State code 0 is treated as a Kart and cast. Other entities are still pushed but
                // get no boost or control-mode changes.
                if (entity.getStateCode() == 0) {
                    kart = (Kart) entity;
                } else {
                    kart = null;
                }
                // Limbs 4 to 7 are tested against the left edge and limbs 0 to 3 against the right
                // edge.
                Vector3D[] limbs = entity.getLimbPositions();
                Vector3D pos = new Vector3D(entity.getTransform());
                Vector3D delta = new Vector3D();
                int prevIdx;
                // Rows on either side of seg[0], wrapped with period length - 1. The nearer of the
                // two pairs with seg[0].
                if ((prevIdx = seg[0] - 1) < 0) {
                    prevIdx += track.trackPoints.length - 1;
                } else if (prevIdx > track.trackPoints.length - 1) {
                    prevIdx -= track.trackPoints.length - 1;
                }
                delta.copyFrom(pos);
                delta.subtract(track.trackPoints[prevIdx]);
                float dist = delta.length();
                int nextIdx;
                if ((nextIdx = seg[0] + 1) > track.trackPoints.length - 1) {
                    nextIdx -= track.trackPoints.length - 1;
                } else if (nextIdx < 0) {
                    nextIdx += track.trackPoints.length - 1;
                }
                delta.copyFrom(pos);
                delta.subtract(track.trackPoints[nextIdx]);
                if (dist > delta.length()) {
                    prevIdx = seg[0];
                } else {
                    nextIdx = seg[0];
                }
                int[] hitSegs = new int[2];
                Board board = this;
                board.testPoint.copyFrom(pos);
                int back3 = 0;
                boolean found;
                // Seven rows, back3 to fwd3, fill corners 0 to 13 from the left shoulder and 14 to
                // 27 from the right; slots 28 and 29 keep earlier values.
                if (seg[1] == 0) {
                    int back1;
                    // Row 0 wraps back to length - 1, and each further step back wraps the same
                    // way.
                    if (seg[0] == 0) {
                        back1 = board.track.trackPoints.length - 1;
                    } else {
                        back1 = seg[0] - 1;
                    }
                    int back2;
                    if (back1 == 0) {
                        back2 = board.track.trackPoints.length - 1;
                    } else {
                        back2 = back1 - 1;
                    }
                    if (back2 == 0) {
                        back3 = board.track.trackPoints.length - 1;
                    } else {
                        back3 = back2 - 1;
                    }
                    int fwd1;
                    // The last row wraps forward to 0, and each further step forward wraps the
                    // same way.
                    if (seg[0] == board.track.trackPoints.length - 1) {
                        fwd1 = 0;
                    } else {
                        fwd1 = seg[0] + 1;
                    }
                    int fwd2;
                    if (fwd1 == board.track.trackPoints.length - 1) {
                        fwd2 = 0;
                    } else {
                        fwd2 = fwd1 + 1;
                    }
                    int fwd3;
                    if (fwd2 == board.track.trackPoints.length - 1) {
                        fwd3 = 0;
                    } else {
                        fwd3 = fwd2 + 1;
                    }
                    board.corners[0].set(board.track.leftShoulderVertices[(back3 << 1) * 3], board.track.leftShoulderVertices[(back3 << 1) * 3 + 1], board.track.leftShoulderVertices[(back3 << 1) * 3 + 2]);
                    board.corners[1].set(board.track.leftShoulderVertices[(back3 << 1) * 3 + 3], board.track.leftShoulderVertices[(back3 << 1) * 3 + 1 + 3], board.track.leftShoulderVertices[(back3 << 1) * 3 + 2 + 3]);
                    board.corners[2].set(board.track.leftShoulderVertices[(back2 << 1) * 3], board.track.leftShoulderVertices[(back2 << 1) * 3 + 1], board.track.leftShoulderVertices[(back2 << 1) * 3 + 2]);
                    board.corners[3].set(board.track.leftShoulderVertices[(back2 << 1) * 3 + 3], board.track.leftShoulderVertices[(back2 << 1) * 3 + 1 + 3], board.track.leftShoulderVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[4].set(board.track.leftShoulderVertices[(back1 << 1) * 3], board.track.leftShoulderVertices[(back1 << 1) * 3 + 1], board.track.leftShoulderVertices[(back1 << 1) * 3 + 2]);
                    board.corners[5].set(board.track.leftShoulderVertices[(back1 << 1) * 3 + 3], board.track.leftShoulderVertices[(back1 << 1) * 3 + 1 + 3], board.track.leftShoulderVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[6].set(board.track.leftShoulderVertices[(seg[0] << 1) * 3], board.track.leftShoulderVertices[(seg[0] << 1) * 3 + 1], board.track.leftShoulderVertices[(seg[0] << 1) * 3 + 2]);
                    board.corners[7].set(board.track.leftShoulderVertices[(seg[0] << 1) * 3 + 3], board.track.leftShoulderVertices[(seg[0] << 1) * 3 + 1 + 3], board.track.leftShoulderVertices[(seg[0] << 1) * 3 + 2 + 3]);
                    board.corners[8].set(board.track.leftShoulderVertices[(fwd1 << 1) * 3], board.track.leftShoulderVertices[(fwd1 << 1) * 3 + 1], board.track.leftShoulderVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[9].set(board.track.leftShoulderVertices[(fwd1 << 1) * 3 + 3], board.track.leftShoulderVertices[(fwd1 << 1) * 3 + 1 + 3], board.track.leftShoulderVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[10].set(board.track.leftShoulderVertices[(fwd2 << 1) * 3], board.track.leftShoulderVertices[(fwd2 << 1) * 3 + 1], board.track.leftShoulderVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[11].set(board.track.leftShoulderVertices[(fwd2 << 1) * 3 + 3], board.track.leftShoulderVertices[(fwd2 << 1) * 3 + 1 + 3], board.track.leftShoulderVertices[(fwd2 << 1) * 3 + 2 + 3]);
                    board.corners[12].set(board.track.leftShoulderVertices[(fwd3 << 1) * 3], board.track.leftShoulderVertices[(fwd3 << 1) * 3 + 1], board.track.leftShoulderVertices[(fwd3 << 1) * 3 + 2]);
                    board.corners[13].set(board.track.leftShoulderVertices[(fwd3 << 1) * 3 + 3], board.track.leftShoulderVertices[(fwd3 << 1) * 3 + 1 + 3], board.track.leftShoulderVertices[(fwd3 << 1) * 3 + 2 + 3]);
                    board.corners[14].set(board.track.rightShoulderVertices[(back3 << 1) * 3], board.track.rightShoulderVertices[(back3 << 1) * 3 + 1], board.track.rightShoulderVertices[(back3 << 1) * 3 + 2]);
                    board.corners[15].set(board.track.rightShoulderVertices[(back3 << 1) * 3 + 3], board.track.rightShoulderVertices[(back3 << 1) * 3 + 1 + 3], board.track.rightShoulderVertices[(back3 << 1) * 3 + 2 + 3]);
                    board.corners[16].set(board.track.rightShoulderVertices[(back2 << 1) * 3], board.track.rightShoulderVertices[(back2 << 1) * 3 + 1], board.track.rightShoulderVertices[(back2 << 1) * 3 + 2]);
                    board.corners[17].set(board.track.rightShoulderVertices[(back2 << 1) * 3 + 3], board.track.rightShoulderVertices[(back2 << 1) * 3 + 1 + 3], board.track.rightShoulderVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[18].set(board.track.rightShoulderVertices[(back1 << 1) * 3], board.track.rightShoulderVertices[(back1 << 1) * 3 + 1], board.track.rightShoulderVertices[(back1 << 1) * 3 + 2]);
                    board.corners[19].set(board.track.rightShoulderVertices[(back1 << 1) * 3 + 3], board.track.rightShoulderVertices[(back1 << 1) * 3 + 1 + 3], board.track.rightShoulderVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[20].set(board.track.rightShoulderVertices[(seg[0] << 1) * 3], board.track.rightShoulderVertices[(seg[0] << 1) * 3 + 1], board.track.rightShoulderVertices[(seg[0] << 1) * 3 + 2]);
                    board.corners[21].set(board.track.rightShoulderVertices[(seg[0] << 1) * 3 + 3], board.track.rightShoulderVertices[(seg[0] << 1) * 3 + 1 + 3], board.track.rightShoulderVertices[(seg[0] << 1) * 3 + 2 + 3]);
                    board.corners[22].set(board.track.rightShoulderVertices[(fwd1 << 1) * 3], board.track.rightShoulderVertices[(fwd1 << 1) * 3 + 1], board.track.rightShoulderVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[23].set(board.track.rightShoulderVertices[(fwd1 << 1) * 3 + 3], board.track.rightShoulderVertices[(fwd1 << 1) * 3 + 1 + 3], board.track.rightShoulderVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[24].set(board.track.rightShoulderVertices[(fwd2 << 1) * 3], board.track.rightShoulderVertices[(fwd2 << 1) * 3 + 1], board.track.rightShoulderVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[25].set(board.track.rightShoulderVertices[(fwd2 << 1) * 3 + 3], board.track.rightShoulderVertices[(fwd2 << 1) * 3 + 1 + 3], board.track.rightShoulderVertices[(fwd2 << 1) * 3 + 2 + 3]);
                    board.corners[26].set(board.track.rightShoulderVertices[(fwd3 << 1) * 3], board.track.rightShoulderVertices[(fwd3 << 1) * 3 + 1], board.track.rightShoulderVertices[(fwd3 << 1) * 3 + 2]);
                    board.corners[27].set(board.track.rightShoulderVertices[(fwd3 << 1) * 3 + 3], board.track.rightShoulderVertices[(fwd3 << 1) * 3 + 1 + 3], board.track.rightShoulderVertices[(fwd3 << 1) * 3 + 2 + 3]);
                } else {
                    // Tube rows clamp at both ends instead of wrapping, and only five rows fill
                    // slots 0 to 19; back3 stays 0 on this path.
                    TubeMesh tube = (TubeMesh) board.track.segments.elementAt(seg[1] - 1);
                    int back1;
                    if (seg[0] == 0) {
                        back1 = 0;
                    } else {
                        back1 = seg[0] - 1;
                    }
                    int back2;
                    if (back1 == 0) {
                        back2 = 0;
                    } else {
                        back2 = back1 - 1;
                    }
                    int fwd1;
                    if (seg[0] >= tube.vertices.length - 1) {
                        fwd1 = tube.vertices.length - 1;
                    } else {
                        fwd1 = seg[0] + 1;
                    }
                    int fwd2;
                    if (fwd1 == tube.vertices.length - 1) {
                        fwd2 = tube.vertices.length - 1;
                    } else {
                        fwd2 = fwd1 + 1;
                    }
                    board.corners[0].set(tube.leftShoulderVertices[(back2 << 1) * 3], tube.leftShoulderVertices[(back2 << 1) * 3 + 1], tube.leftShoulderVertices[(back2 << 1) * 3 + 2]);
                    board.corners[1].set(tube.leftShoulderVertices[(back2 << 1) * 3 + 3], tube.leftShoulderVertices[(back2 << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[2].set(tube.leftShoulderVertices[(back1 << 1) * 3], tube.leftShoulderVertices[(back1 << 1) * 3 + 1], tube.leftShoulderVertices[(back1 << 1) * 3 + 2]);
                    board.corners[3].set(tube.leftShoulderVertices[(back1 << 1) * 3 + 3], tube.leftShoulderVertices[(back1 << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[4].set(tube.leftShoulderVertices[(seg[0] << 1) * 3], tube.leftShoulderVertices[(seg[0] << 1) * 3 + 1], tube.leftShoulderVertices[(seg[0] << 1) * 3 + 2]);
                    board.corners[5].set(tube.leftShoulderVertices[(seg[0] << 1) * 3 + 3], tube.leftShoulderVertices[(seg[0] << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(seg[0] << 1) * 3 + 2 + 3]);
                    board.corners[6].set(tube.leftShoulderVertices[(fwd1 << 1) * 3], tube.leftShoulderVertices[(fwd1 << 1) * 3 + 1], tube.leftShoulderVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[7].set(tube.leftShoulderVertices[(fwd1 << 1) * 3 + 3], tube.leftShoulderVertices[(fwd1 << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[8].set(tube.leftShoulderVertices[(fwd2 << 1) * 3], tube.leftShoulderVertices[(fwd2 << 1) * 3 + 1], tube.leftShoulderVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[9].set(tube.leftShoulderVertices[(fwd2 << 1) * 3 + 3], tube.leftShoulderVertices[(fwd2 << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(fwd2 << 1) * 3 + 2 + 3]);
                    board.corners[10].set(tube.rightShoulderVertices[(back2 << 1) * 3], tube.rightShoulderVertices[(back2 << 1) * 3 + 1], tube.rightShoulderVertices[(back2 << 1) * 3 + 2]);
                    board.corners[11].set(tube.rightShoulderVertices[(back2 << 1) * 3 + 3], tube.rightShoulderVertices[(back2 << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[12].set(tube.rightShoulderVertices[(back1 << 1) * 3], tube.rightShoulderVertices[(back1 << 1) * 3 + 1], tube.rightShoulderVertices[(back1 << 1) * 3 + 2]);
                    board.corners[13].set(tube.rightShoulderVertices[(back1 << 1) * 3 + 3], tube.rightShoulderVertices[(back1 << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[14].set(tube.rightShoulderVertices[(seg[0] << 1) * 3], tube.rightShoulderVertices[(seg[0] << 1) * 3 + 1], tube.rightShoulderVertices[(seg[0] << 1) * 3 + 2]);
                    board.corners[15].set(tube.rightShoulderVertices[(seg[0] << 1) * 3 + 3], tube.rightShoulderVertices[(seg[0] << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(seg[0] << 1) * 3 + 2 + 3]);
                    board.corners[16].set(tube.rightShoulderVertices[(fwd1 << 1) * 3], tube.rightShoulderVertices[(fwd1 << 1) * 3 + 1], tube.rightShoulderVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[17].set(tube.rightShoulderVertices[(fwd1 << 1) * 3 + 3], tube.rightShoulderVertices[(fwd1 << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[18].set(tube.rightShoulderVertices[(fwd2 << 1) * 3], tube.rightShoulderVertices[(fwd2 << 1) * 3 + 1], tube.rightShoulderVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[19].set(tube.rightShoulderVertices[(fwd2 << 1) * 3 + 3], tube.rightShoulderVertices[(fwd2 << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(fwd2 << 1) * 3 + 2 + 3]);
                }
                // Search the triangle strip for the triangle holding the position; corners 12..13 end the first strip.
                found = false;
                // k runs up to 25; each triangle is corners k, k + 1 and k + 2.
                for (int k = 0; k < board.corners.length - 2 - 2; k++) {
                    int ia = k;
                    int ib = k + 1;
                    int ic = k + 2;
                    if (board.isPointInTriangle(board.corners[ia], board.corners[ib], board.corners[ic], board.testPoint)) {
                        // Right-strip hits are shifted down by 14 so that ia and ic count rows
                        // from back3 in the same way as left-strip hits.
                        if (k >= 14) {
                            ia -= 14;
                            ic -= 14;
                        }
                        // Each row has two corners, so corner index / 2 is a row offset. Example:
                        // back3 10 and a hit at k 4 give rows 12 and 13. Rows past the last one
                        // wrap by the full length.
                        hitSegs[0] = back3 + (ia >> 1);
                        hitSegs[1] = back3 + (ic >> 1);
                        if (hitSegs[0] > board.track.trackPoints.length - 1) {
                            hitSegs[0] -= board.track.trackPoints.length;
                        }
                        if (hitSegs[1] > board.track.trackPoints.length - 1) {
                            hitSegs[1] -= board.track.trackPoints.length;
                        }
                        found = true;
                        break;
                    }
                    // After testing k = 11 (corners 11..13) the index is set to 13 and then
                    // incremented, so the search resumes at 14. Triangles k = 12 and 13 are
                    // never tested, and none of the tested triangles mixes the right-edge corners
                    // with the center corners.
                    if (k == 11) {
                        k = 13;
                    }
                }
                // A triangle hit replaces the nearer-neighbour pair chosen earlier.
                if (found) {
                    prevIdx = hitSegs[0];
                    nextIdx = hitSegs[1];
                }
                float depth;
                Vector3D rightA;
                Vector3D rightB;
                Vector3D sideNormal;
                Vector3D centerA;
                Vector3D centerB;
                Vector3D sideNormal2;
                // First vertex of the left pairs at the two chosen rows.
                rightA = new Vector3D(track.leftShoulderVertices[(prevIdx << 1) * 3], track.leftShoulderVertices[(prevIdx << 1) * 3 + 1], track.leftShoulderVertices[(prevIdx << 1) * 3 + 2]);
                rightB = new Vector3D(track.leftShoulderVertices[(nextIdx << 1) * 3], track.leftShoulderVertices[(nextIdx << 1) * 3 + 1], track.leftShoulderVertices[(nextIdx << 1) * 3 + 2]);
                // This is a horizontal normal perpendicular to the right edge from prevIdx to
                // nextIdx. A negative depth means the limb lies on the far side of that plane, and
                // the depth is passed to pushOut.
                sideNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(rightB, rightA), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int limbIdx = 0; limbIdx < 4; limbIdx++) {
                    Vector3D limbPos = new Vector3D(limbs[limbIdx + 4]);
                    depth = Vector3D.dot(sideNormal, Vector3D.subtract(limbPos, rightA));
                    Vector3D.subtract(track.trackPoints[prevIdx], limbPos);
                    // A limb is pushed out only when it lies on neither strip around seg, so a
                    // limb still over track triangles is left alone. collideSegment overwrites
                    // corners, which this method does not read again.
                    if (depth < 0.0F && collideSegment(limbPos, seg) == -1) {
                        entity.pushOut(sideNormal, depth);
                        // pushOut moves the entity, so the limb positions are read again
                        // before the next limb is tested against the moved body.
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                // Second vertex of the right pairs. The subtraction below is reversed so the
                // normal faces back across the road.
                centerA = new Vector3D(track.rightShoulderVertices[(prevIdx << 1) * 3 + 3], track.rightShoulderVertices[(prevIdx << 1) * 3 + 1 + 3], track.rightShoulderVertices[(prevIdx << 1) * 3 + 2 + 3]);
                centerB = new Vector3D(track.rightShoulderVertices[(nextIdx << 1) * 3 + 3], track.rightShoulderVertices[(nextIdx << 1) * 3 + 1 + 3], track.rightShoulderVertices[(nextIdx << 1) * 3 + 2 + 3]);
                sideNormal2 = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(centerA, centerB), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int limbIdx = 0; limbIdx < 4; limbIdx++) {
                    Vector3D limbPos = new Vector3D(limbs[limbIdx + 0]);
                    depth = Vector3D.dot(sideNormal2, Vector3D.subtract(limbPos, centerA));
                    Vector3D.subtract(track.trackPoints[prevIdx], limbPos);
                    if (depth < 0.0F && collideSegment(limbPos, seg) == -1) {
                        entity.pushOut(sideNormal2, depth);
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                // leftEdge and boundaryEdge are set when seg[0] lies in some segment's entry range
                // (cornerIndices[0] .. [3]) with startSide 0 or 1, or in its exit range
                // (sideIndices[0] .. [3]) with endSide 0 or 1.
                if (kart != null) {
                    boolean leftEdge = false;
                    boolean boundaryEdge = false;
                    for (int s = 0; s < track.segments.size(); s++) {
                        TubeMesh tube = (TubeMesh) track.segments.elementAt(s);
                        // && binds tighter than ||, so each half pairs one index range with its
                        // own side flag.
                        if (seg[0] >= tube.cornerIndices[0] && seg[0] <= tube.cornerIndices[3] && tube.startSide == 1 || seg[0] >= tube.sideIndices[0] && seg[0] <= tube.sideIndices[3] && tube.endSide == 1) {
                            boundaryEdge = true;
                        }
                        if (seg[0] >= tube.cornerIndices[0] && seg[0] <= tube.cornerIndices[3] && tube.startSide == 0 || seg[0] >= tube.sideIndices[0] && seg[0] <= tube.sideIndices[3] && tube.endSide == 0) {
                            leftEdge = true;
                        }
                    }
                    // Control mode 1 is set only when the kart's centre lies on a strip and
                    // neither flag above is set; otherwise the mode is 0.
                    if (collideSegment(pos, seg) >= 0 && !leftEdge && !boundaryEdge) {
                        kart.setControlMode(1);
                        return;
                    }
                    kart.setControlMode(0);
                }
                return;
            }
        } else {
            // Frozen racers are checked against the tube walls of part seg[1].
            TubeMesh tube = (TubeMesh) track.segments.elementAt(seg[1] - 1);
            if (!entity.isActive()) {
                Kart kart;
                if (entity.getStateCode() == 0) {
                    kart = (Kart) entity;
                } else {
                    kart = null;
                }
                Vector3D[] limbs = entity.getLimbPositions();
                Vector3D pos = new Vector3D(entity.getTransform());
                Vector3D delta = new Vector3D();
                // seg[0] is clamped in the caller's own array to 1 .. vertices.length - 2; a
                // 12-vertex tube keeps it within 1 to 10.
                if (seg[0] == 0) {
                    seg[0] = 1;
                }
                if (seg[0] >= tube.vertices.length - 1) {
                    seg[0] = tube.vertices.length - 2;
                }
                int prevIdx;
                if ((prevIdx = seg[0] - 1) < 0) {
                    prevIdx = 0;
                } else if (prevIdx > tube.vertices.length - 1) {
                    prevIdx = tube.vertices.length - 1;
                }
                delta.copyFrom(pos);
                delta.subtract(tube.vertices[prevIdx]);
                float dist = delta.length();
                int nextIdx;
                if ((nextIdx = seg[0] + 1) > tube.vertices.length - 1) {
                    nextIdx = tube.vertices.length - 1;
                } else if (nextIdx < 0) {
                    nextIdx += tube.vertices.length - 1;
                }
                delta.copyFrom(pos);
                delta.subtract(tube.vertices[nextIdx]);
                if (dist > delta.length()) {
                    prevIdx = seg[0];
                } else {
                    nextIdx = seg[0];
                }
                float depth;
                Vector3D bottomA;
                Vector3D bottomB;
                Vector3D sideNormal;
                Vector3D outerA;
                Vector3D sideNormal2;
                // First vertices of the left pairs of the two tube rows; limbs 4 to 7 are tested
                // against this wall.
                bottomA = new Vector3D(tube.leftShoulderVertices[(prevIdx << 1) * 3], tube.leftShoulderVertices[(prevIdx << 1) * 3 + 1], tube.leftShoulderVertices[(prevIdx << 1) * 3 + 2]);
                bottomB = new Vector3D(tube.leftShoulderVertices[(nextIdx << 1) * 3], tube.leftShoulderVertices[(nextIdx << 1) * 3 + 1], tube.leftShoulderVertices[(nextIdx << 1) * 3 + 2]);
                sideNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(bottomB, bottomA), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int k = 0; k < 4; k++) {
                    Vector3D limbPos = new Vector3D(limbs[k + 4]);
                    depth = Vector3D.dot(sideNormal, Vector3D.subtract(limbPos, bottomA));
                    Vector3D.subtract(tube.vertices[prevIdx], limbPos);
                    // Tube walls push every limb beyond them, with no strip test.
                    if (depth < 0.0F) {
                        entity.pushOut(sideNormal, depth);
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                outerA = new Vector3D(tube.rightShoulderVertices[(prevIdx << 1) * 3 + 3], tube.rightShoulderVertices[(prevIdx << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(prevIdx << 1) * 3 + 2 + 3]);
                sideNormal2 = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(outerA,
                        new Vector3D(tube.rightShoulderVertices[(nextIdx << 1) * 3 + 3], tube.rightShoulderVertices[(nextIdx << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(nextIdx << 1) * 3 + 2 + 3])),
                        new Vector3D(0.0F, 1.0F, 0.0F)));
                // The outer wall tests limbs 0..3, as the main track's center edge does.
                for (int k = 0; k < 4; k++) {
                    Vector3D limbPos = new Vector3D(limbs[k + 0]);
                    depth = Vector3D.dot(sideNormal2, Vector3D.subtract(limbPos, outerA));
                    Vector3D.subtract(tube.vertices[prevIdx], limbPos);
                    if (depth < 0.0F) {
                        entity.pushOut(sideNormal2, depth);
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                if (kart != null) {
                    // On a tube the control mode depends only on whether the centre lies on a
                    // strip.
                    if (collideSegment(pos, seg) >= 0) {
                        kart.setControlMode(1);
                        return;
                    }
                    kart.setControlMode(0);
                }
            }
        }
    }

	// Road-edge collision check for a physics entity against the neighbouring track segments,
	// and a barycentric point-in-triangle test.
	// trackSegment からのズレが許容範囲であるかチェックします。
	// ==============================================================
	//        trackSegment : 現在いるコースセグメント
	//   adjacentClearance : 壁面までの許容距離
	//              戻り値 : 0 = 左側に接触, 1 = 右側に接触, -1 = 接触なし
	// ==============================================================
	private int checkAdjacentRoadCollision(PhysicsEntity entity, int trackSegment, float adjacentClearance) {
		Vector3D offset = new Vector3D();
		Vector3D center = new Vector3D();
        Vector3D[] vertices = entity.getLimbPositions();

		// Rows on either side of trackSegment, with period length - 1. The nearer of the two pairs
		// with trackSegment to form the wall stretch.
		int preTrackSegment = trackSegment - 1;
		if (preTrackSegment < 0) {
			preTrackSegment += (track.trackPoints.length - 1);
		} else if (preTrackSegment > (track.trackPoints.length - 1)) {
			preTrackSegment -= (track.trackPoints.length - 1);
		}

		int postTrackSegment;
		// Distances to the neighbouring rows are measured from the entity's centre, while the
		// walls are tested with its limbs.
		center.copyFrom(entity.getTransform());
		offset.copyFrom(center);
        offset.subtract(track.trackPoints[preTrackSegment]);
        float prelen = offset.length();
        postTrackSegment = trackSegment + 1;
        if (postTrackSegment > (track.trackPoints.length - 1)) {
			postTrackSegment -= (track.trackPoints.length - 1);
        } else if (postTrackSegment < 0) {
			postTrackSegment += (track.trackPoints.length - 1);
        }

		offset.copyFrom(center);
        offset.subtract(track.trackPoints[postTrackSegment]);
        float postlen = offset.length();

		if (prelen > postlen) {
			preTrackSegment = trackSegment;
		} else {
			postTrackSegment = trackSegment;
		}

		// この辺の処理の左右は描画の関係で逆
        try {
			// ２つのスケールの壁面の頂点と上方向から面を作り、
			// その法線をとる
        	Vector3D p1 = new Vector3D(track.leftShoulderVertices[(preTrackSegment << 1) * 3],
											track.leftShoulderVertices[(preTrackSegment << 1) * 3 + 1],
											track.leftShoulderVertices[(preTrackSegment << 1) * 3 + 2]);
			Vector3D p2 = new Vector3D(track.leftShoulderVertices[(postTrackSegment << 1) * 3],
											track.leftShoulderVertices[(postTrackSegment << 1) * 3 + 1],
											track.leftShoulderVertices[(postTrackSegment << 1) * 3 + 2]);
			Vector3D v2 = Vector3D.subtract(p2, p1);
        	Vector3D up = new Vector3D(0.0F, 1.0F, 0.0F);
        	// Crossing the wall direction with world up gives a horizontal wall normal; depth is then
        	// the signed distance of a limb from that wall.
        	Vector3D wallNormal = Vector3D.normalized(Vector3D.cross(v2, up));
			
	        // Only limbs 4 to 7 are tested, on both sides. The first limb closer than
	        // adjacentClearance returns 0 at once, so the right side is not checked. Example: with
	        // clearance 300, a limb 250 in front of the wall returns 0.
	        for (int i = 0; i < 4; i++) {
				Vector3D v1 = new Vector3D(vertices[i + 4]);

	        	float depth = Vector3D.dot(wallNormal, Vector3D.subtract(v1, p1));
                Vector3D.subtract(track.trackPoints[preTrackSegment], v1);
                if(depth < adjacentClearance) {
					return 0;
				}

	        }
        } catch(Exception e) {
        	System.out.println("Exception in checkMainRoadCollision(left) handling in " + entity.getName());
        }

        try {
			// ２つのスケールの壁面の頂点と上方向から面を作り、
			// その法線をとる
        	Vector3D p1 = new Vector3D(track.rightShoulderVertices[(preTrackSegment << 1) * 3 + 3],
											track.rightShoulderVertices[(preTrackSegment << 1) * 3 + 1 + 3],
											track.rightShoulderVertices[(preTrackSegment << 1) * 3 + 2 + 3]);
			Vector3D p2 = new Vector3D(track.rightShoulderVertices[(postTrackSegment << 1) * 3 + 3],
											track.rightShoulderVertices[(postTrackSegment << 1) * 3 + 1 + 3],
											track.rightShoulderVertices[(postTrackSegment << 1) * 3 + 2 + 3]);
			Vector3D v2 = Vector3D.subtract(p1, p2);
        	Vector3D up = new Vector3D(0.0F, 1.0F, 0.0F);
        	Vector3D wallNormal = Vector3D.normalized(Vector3D.cross(v2, up));
			
	        for (int i = 0; i < 4; i++) {
				Vector3D v1 = new Vector3D(vertices[i + 4]);

	        	float depth = Vector3D.dot(wallNormal, Vector3D.subtract(v1, p1));
                Vector3D.subtract(track.trackPoints[preTrackSegment], v1);
                if(depth < adjacentClearance) {
					// Reached only when no left-side limb was within the clearance.
					return 1;
				}

	        }
        } catch(Exception e) {
        	System.out.println("Exception in checkMainRoadCollision(right) handling in " + entity.getName());
        }

    	return -1;
    }

    /**
     * Returns true if point v3, projected onto the XZ plane, falls strictly
     * within the triangle formed by the projections of v0, v1 and v2.
     *
     * @param v0 Vertex 1 of the triangle
     * @param v1 Vertex 2 of the triangle
     * @param v2 Vertex 3 of the triangle
     * @param v3 The point to test
     * @return True if the point is within the triangle otherwise false
     */
    
    // バリセントリック座標を使った2次元内外判定
    private boolean isPointInTriangle(Vector3D v0, Vector3D v1, Vector3D v2, Vector3D v3) {
        // Only X and Z are used; Y is flattened to zero
        this.flatV0.set(v0.getX(), 0.0F, v0.getZ());
        this.flatV1.set(v1.getX(), 0.0F, v1.getZ());
        this.flatV2.set(v2.getX(), 0.0F, v2.getZ());
        this.flatPoint.set(v3.getX(), 0.0F, v3.getZ());
        this.v0ToV2.copyFrom(this.flatV2);
        this.v0ToV2.subtract(this.flatV0);
        this.v0ToV1.copyFrom(this.flatV1);
        this.v0ToV1.subtract(this.flatV0);
        this.v0ToPoint.copyFrom(this.flatPoint);
        this.v0ToPoint.subtract(this.flatV0);
        // Frame a=s(v2-v0) + t(v1-v0)
        // Frame v=a+v0. => v(s, t) = s(v2-v0) + t(v1-v0) + v0
        // Switch to dot product form in order to isolate s and t
        float k1 = Vector3D.dot(v0ToV2, v0ToV2);
        float k2 = Vector3D.dot(v0ToV2, v0ToV1);
        float k3 = Vector3D.dot(v0ToV2, v0ToPoint);
        float k4 = Vector3D.dot(v0ToV1, v0ToV1);
        float k5 = Vector3D.dot(v0ToV1, v0ToPoint);
        // End result with frame coordinates (in barycentric coordinates)
        float den = 1.0F / (k1 * k4 - k2 * k2);
        float s0 = (k4 * k3 - k2 * k5) * den;
        float s1 = (k1 * k5 - k2 * k3) * den;
        // Example: v0 (0, 0), v1 (0, 2) and v2 (2, 0) in X, Z with point (0.5, 0.5) give k1 4, k2
        // 0, k3 1, k4 4 and k5 1, so s0 = s1 = 0.25 and their sum 0.5 < 1, meaning inside. A point
        // on an edge gets 0 and fails the strict tests. A degenerate triangle makes den infinite,
        // and the resulting NaN or infinite values also fail.
        if (!(s0 > 0F && s1 > 0F && (s0 + s1) < 1F))
            return false;
        return true;
    }

    /**
     * Returns the ground height under position. It loads five rows around location into corners as
     * three ten-slot strips (road, left shoulder, right shoulder), finds the strip triangle
     * containing the point in XZ, and solves that triangle's plane for Y. When a triangle is found
     * and normal is not null, normal receives the upward unit normal. Otherwise the position's own
     * Y is returned and normal is left as it was. A failed vertex read returns 0.
     */
    private float checkGround(Vector3D normal, Vector3D position, int[] location) {
        int prevPrevPath;
        int nextNextPath;
        int prevPrev;
        int prev;
        int next;
        int nextNext;
        this.testPoint.copyFrom(position);
        // Main-track rows prevPrev to nextNext, wrapping between length - 1 and 0.
        if (location[1] == 0) {
            //main track
            if (location[0] == 0) {
                prev = this.track.trackPoints.length-1;
            } else {
                prev = location[0] - 1;
            }
            if (prev == 0) {
                prevPrev = this.track.trackPoints.length-1;
            } else {
                prevPrev = prev - 1;
            }
            if (location[0] == this.track.trackPoints.length-1) {
                next = 0;
            } else {
                next = location[0] + 1;
            }
            if (next == this.track.trackPoints.length-1) {
                nextNext = 0;
            } else {
                nextNext = next + 1;
            }
            try {
                // Row r holds a vertex pair at floats 6r and 6r + 3. Slots 0 to 9 come from
                // roadVertices, 10 to 19 from leftShoulderVertices and 20 to 29 from
                // rightShoulderVertices.
                this.corners[0].set(this.track.roadVertices[(prevPrev<<1)*3], this.track.roadVertices[((prevPrev<<1)*3)+1], this.track.roadVertices[((prevPrev<<1)*3)+2]);
                this.corners[1].set(this.track.roadVertices[((prevPrev<<1)*3)+3], this.track.roadVertices[((prevPrev<<1)*3)+3+1], this.track.roadVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[2].set(this.track.roadVertices[(prev<<1)*3], this.track.roadVertices[((prev<<1)*3)+1], this.track.roadVertices[((prev<<1)*3)+2]);
                this.corners[3].set(this.track.roadVertices[((prev<<1)*3)+3], this.track.roadVertices[((prev<<1)*3)+3+1], this.track.roadVertices[((prev<<1)*3)+3+2]);

                this.corners[4].set(this.track.roadVertices[(location[0]<<1)*3], this.track.roadVertices[((location[0]<<1)*3)+1], this.track.roadVertices[((location[0]<<1)*3)+2]);
                this.corners[5].set(this.track.roadVertices[((location[0]<<1)*3)+3], this.track.roadVertices[((location[0]<<1)*3)+3+1], this.track.roadVertices[((location[0]<<1)*3)+3+2]);

                this.corners[6].set(this.track.roadVertices[(next<<1)*3], this.track.roadVertices[((next<<1)*3)+1], this.track.roadVertices[((next<<1)*3)+2]);
                this.corners[7].set(this.track.roadVertices[((next<<1)*3)+3], this.track.roadVertices[((next<<1)*3)+3+1], this.track.roadVertices[((next<<1)*3)+3+2]);

                this.corners[8].set(this.track.roadVertices[(nextNext<<1)*3], this.track.roadVertices[((nextNext<<1)*3)+1], this.track.roadVertices[((nextNext<<1)*3)+2]);
                this.corners[9].set(this.track.roadVertices[((nextNext<<1)*3)+3], this.track.roadVertices[((nextNext<<1)*3)+3+1], this.track.roadVertices[((nextNext<<1)*3)+3+2]);

                this.corners[10].set(this.track.leftShoulderVertices[(prevPrev<<1)*3], this.track.leftShoulderVertices[((prevPrev<<1)*3)+1], this.track.leftShoulderVertices[((prevPrev<<1)*3)+2]);
                this.corners[11].set(this.track.leftShoulderVertices[((prevPrev<<1)*3)+3], this.track.leftShoulderVertices[((prevPrev<<1)*3)+3+1], this.track.leftShoulderVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[12].set(this.track.leftShoulderVertices[(prev<<1)*3], this.track.leftShoulderVertices[((prev<<1)*3)+1], this.track.leftShoulderVertices[((prev<<1)*3)+2]);
                this.corners[13].set(this.track.leftShoulderVertices[((prev<<1)*3)+3], this.track.leftShoulderVertices[((prev<<1)*3)+3+1], this.track.leftShoulderVertices[((prev<<1)*3)+3+2]);

                this.corners[14].set(this.track.leftShoulderVertices[(location[0]<<1)*3], this.track.leftShoulderVertices[((location[0]<<1)*3)+1], this.track.leftShoulderVertices[((location[0]<<1)*3)+2]);
                this.corners[15].set(this.track.leftShoulderVertices[((location[0]<<1)*3)+3], this.track.leftShoulderVertices[((location[0]<<1)*3)+3+1], this.track.leftShoulderVertices[((location[0]<<1)*3)+3+2]);

                this.corners[16].set(this.track.leftShoulderVertices[(next<<1)*3], this.track.leftShoulderVertices[((next<<1)*3)+1], this.track.leftShoulderVertices[((next<<1)*3)+2]);
                this.corners[17].set(this.track.leftShoulderVertices[((next<<1)*3)+3], this.track.leftShoulderVertices[((next<<1)*3)+3+1], this.track.leftShoulderVertices[((next<<1)*3)+3+2]);

                this.corners[18].set(this.track.leftShoulderVertices[(nextNext<<1)*3], this.track.leftShoulderVertices[((nextNext<<1)*3)+1], this.track.leftShoulderVertices[((nextNext<<1)*3)+2]);
                this.corners[19].set(this.track.leftShoulderVertices[((nextNext<<1)*3)+3], this.track.leftShoulderVertices[((nextNext<<1)*3)+3+1], this.track.leftShoulderVertices[((nextNext<<1)*3)+3+2]);

                this.corners[20].set(this.track.rightShoulderVertices[(prevPrev<<1)*3], this.track.rightShoulderVertices[((prevPrev<<1)*3)+1], this.track.rightShoulderVertices[((prevPrev<<1)*3)+2]);
                this.corners[21].set(this.track.rightShoulderVertices[((prevPrev<<1)*3)+3], this.track.rightShoulderVertices[((prevPrev<<1)*3)+3+1], this.track.rightShoulderVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[22].set(this.track.rightShoulderVertices[(prev<<1)*3], this.track.rightShoulderVertices[((prev<<1)*3)+1], this.track.rightShoulderVertices[((prev<<1)*3)+2]);
                this.corners[23].set(this.track.rightShoulderVertices[((prev<<1)*3)+3], this.track.rightShoulderVertices[((prev<<1)*3)+3+1], this.track.rightShoulderVertices[((prev<<1)*3)+3+2]);

                this.corners[24].set(this.track.rightShoulderVertices[(location[0]<<1)*3], this.track.rightShoulderVertices[((location[0]<<1)*3)+1], this.track.rightShoulderVertices[((location[0]<<1)*3)+2]);
                this.corners[25].set(this.track.rightShoulderVertices[((location[0]<<1)*3)+3], this.track.rightShoulderVertices[((location[0]<<1)*3)+3+1], this.track.rightShoulderVertices[((location[0]<<1)*3)+3+2]);

                this.corners[26].set(this.track.rightShoulderVertices[(next<<1)*3], this.track.rightShoulderVertices[((next<<1)*3)+1], this.track.rightShoulderVertices[((next<<1)*3)+2]);
                this.corners[27].set(this.track.rightShoulderVertices[((next<<1)*3)+3], this.track.rightShoulderVertices[((next<<1)*3)+3+1], this.track.rightShoulderVertices[((next<<1)*3)+3+2]);

                this.corners[28].set(this.track.rightShoulderVertices[(nextNext<<1)*3], this.track.rightShoulderVertices[((nextNext<<1)*3)+1], this.track.rightShoulderVertices[((nextNext<<1)*3)+2]);
                this.corners[29].set(this.track.rightShoulderVertices[((nextNext<<1)*3)+3], this.track.rightShoulderVertices[((nextNext<<1)*3)+3+1], this.track.rightShoulderVertices[((nextNext<<1)*3)+3+2]);
            } catch (Exception e) {
                System.out.println("Exception in ground checking at "+position);
                // A read failure returns 0, not the old Y, so the caller gets height 0.
                return 0.0f;
            }
        } else {
            //shortcut
            TubeMesh shrtcut = (TubeMesh)this.track.segments.elementAt((location[1]-1));
            // Segment rows clamp at the tube ends. prevPrevPath and prevPrev are two rows and one
            // row back; nextNext and nextNextPath are one row and two rows ahead.
            if (location[0] == 0) {
                prevPrev = 0;
            } else {
                prevPrev = location[0] - 1;
            }
            if (prevPrev == 0) {
                prevPrevPath = 0;
            } else {
                prevPrevPath = prevPrev - 1;
            }
            // The clamp range comes from shrtcut.vertices, while the data below is read from
            // roadVertices, leftShoulderVertices and rightShoulderVertices with the same six-float stride.
            if (location[0] >= shrtcut.vertices.length-1) {
                nextNext = shrtcut.vertices.length-1;
            } else {
                nextNext = location[0] + 1;
            }
            if (nextNext == shrtcut.vertices.length-1) {
                nextNextPath = shrtcut.vertices.length-1;
            } else {
                nextNextPath = nextNext + 1;
            }
            try {
                this.corners[0].set(shrtcut.roadVertices[(prevPrevPath<<1)*3], shrtcut.roadVertices[((prevPrevPath<<1)*3)+1], shrtcut.roadVertices[((prevPrevPath<<1)*3)+2]);
                this.corners[1].set(shrtcut.roadVertices[((prevPrevPath<<1)*3)+3], shrtcut.roadVertices[((prevPrevPath<<1)*3)+3+1], shrtcut.roadVertices[((prevPrevPath<<1)*3)+3+2]);

                this.corners[2].set(shrtcut.roadVertices[(prevPrev<<1)*3], shrtcut.roadVertices[((prevPrev<<1)*3)+1], shrtcut.roadVertices[((prevPrev<<1)*3)+2]);
                this.corners[3].set(shrtcut.roadVertices[((prevPrev<<1)*3)+3], shrtcut.roadVertices[((prevPrev<<1)*3)+3+1], shrtcut.roadVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[4].set(shrtcut.roadVertices[(location[0]<<1)*3], shrtcut.roadVertices[((location[0]<<1)*3)+1], shrtcut.roadVertices[((location[0]<<1)*3)+2]);
                this.corners[5].set(shrtcut.roadVertices[((location[0]<<1)*3)+3], shrtcut.roadVertices[((location[0]<<1)*3)+3+1], shrtcut.roadVertices[((location[0]<<1)*3)+3+2]);

                this.corners[6].set(shrtcut.roadVertices[(nextNext<<1)*3], shrtcut.roadVertices[((nextNext<<1)*3)+1], shrtcut.roadVertices[((nextNext<<1)*3)+2]);
                this.corners[7].set(shrtcut.roadVertices[((nextNext<<1)*3)+3], shrtcut.roadVertices[((nextNext<<1)*3)+3+1], shrtcut.roadVertices[((nextNext<<1)*3)+3+2]);

                this.corners[8].set(shrtcut.roadVertices[(nextNextPath<<1)*3], shrtcut.roadVertices[((nextNextPath<<1)*3)+1], shrtcut.roadVertices[((nextNextPath<<1)*3)+2]);
                this.corners[9].set(shrtcut.roadVertices[((nextNextPath<<1)*3)+3], shrtcut.roadVertices[((nextNextPath<<1)*3)+3+1], shrtcut.roadVertices[((nextNextPath<<1)*3)+3+2]);

                this.corners[10].set(shrtcut.leftShoulderVertices[(prevPrevPath<<1)*3], shrtcut.leftShoulderVertices[((prevPrevPath<<1)*3)+1], shrtcut.leftShoulderVertices[((prevPrevPath<<1)*3)+2]);
                this.corners[11].set(shrtcut.leftShoulderVertices[((prevPrevPath<<1)*3)+3], shrtcut.leftShoulderVertices[((prevPrevPath<<1)*3)+3+1], shrtcut.leftShoulderVertices[((prevPrevPath<<1)*3)+3+2]);

                this.corners[12].set(shrtcut.leftShoulderVertices[(prevPrev<<1)*3], shrtcut.leftShoulderVertices[((prevPrev<<1)*3)+1], shrtcut.leftShoulderVertices[((prevPrev<<1)*3)+2]);
                this.corners[13].set(shrtcut.leftShoulderVertices[((prevPrev<<1)*3)+3], shrtcut.leftShoulderVertices[((prevPrev<<1)*3)+3+1], shrtcut.leftShoulderVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[14].set(shrtcut.leftShoulderVertices[(location[0]<<1)*3], shrtcut.leftShoulderVertices[((location[0]<<1)*3)+1], shrtcut.leftShoulderVertices[((location[0]<<1)*3)+2]);
                this.corners[15].set(shrtcut.leftShoulderVertices[((location[0]<<1)*3)+3], shrtcut.leftShoulderVertices[((location[0]<<1)*3)+3+1], shrtcut.leftShoulderVertices[((location[0]<<1)*3)+3+2]);

                this.corners[16].set(shrtcut.leftShoulderVertices[(nextNext<<1)*3], shrtcut.leftShoulderVertices[((nextNext<<1)*3)+1], shrtcut.leftShoulderVertices[((nextNext<<1)*3)+2]);
                this.corners[17].set(shrtcut.leftShoulderVertices[((nextNext<<1)*3)+3], shrtcut.leftShoulderVertices[((nextNext<<1)*3)+3+1], shrtcut.leftShoulderVertices[((nextNext<<1)*3)+3+2]);

                this.corners[18].set(shrtcut.leftShoulderVertices[(nextNextPath<<1)*3], shrtcut.leftShoulderVertices[((nextNextPath<<1)*3)+1], shrtcut.leftShoulderVertices[((nextNextPath<<1)*3)+2]);
                this.corners[19].set(shrtcut.leftShoulderVertices[((nextNextPath<<1)*3)+3], shrtcut.leftShoulderVertices[((nextNextPath<<1)*3)+3+1], shrtcut.leftShoulderVertices[((nextNextPath<<1)*3)+3+2]);

                this.corners[20].set(shrtcut.rightShoulderVertices[(prevPrevPath<<1)*3], shrtcut.rightShoulderVertices[((prevPrevPath<<1)*3)+1], shrtcut.rightShoulderVertices[((prevPrevPath<<1)*3)+2]);
                this.corners[21].set(shrtcut.rightShoulderVertices[((prevPrevPath<<1)*3)+3], shrtcut.rightShoulderVertices[((prevPrevPath<<1)*3)+3+1], shrtcut.rightShoulderVertices[((prevPrevPath<<1)*3)+3+2]);

                this.corners[22].set(shrtcut.rightShoulderVertices[(prevPrev<<1)*3], shrtcut.rightShoulderVertices[((prevPrev<<1)*3)+1], shrtcut.rightShoulderVertices[((prevPrev<<1)*3)+2]);
                this.corners[23].set(shrtcut.rightShoulderVertices[((prevPrev<<1)*3)+3], shrtcut.rightShoulderVertices[((prevPrev<<1)*3)+3+1], shrtcut.rightShoulderVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[24].set(shrtcut.rightShoulderVertices[(location[0]<<1)*3], shrtcut.rightShoulderVertices[((location[0]<<1)*3)+1], shrtcut.rightShoulderVertices[((location[0]<<1)*3)+2]);
                this.corners[25].set(shrtcut.rightShoulderVertices[((location[0]<<1)*3)+3], shrtcut.rightShoulderVertices[((location[0]<<1)*3)+3+1], shrtcut.rightShoulderVertices[((location[0]<<1)*3)+3+2]);

                this.corners[26].set(shrtcut.rightShoulderVertices[(nextNext<<1)*3], shrtcut.rightShoulderVertices[((nextNext<<1)*3)+1], shrtcut.rightShoulderVertices[((nextNext<<1)*3)+2]);
                this.corners[27].set(shrtcut.rightShoulderVertices[((nextNext<<1)*3)+3], shrtcut.rightShoulderVertices[((nextNext<<1)*3)+3+1], shrtcut.rightShoulderVertices[((nextNext<<1)*3)+3+2]);

                this.corners[28].set(shrtcut.rightShoulderVertices[(nextNextPath<<1)*3], shrtcut.rightShoulderVertices[((nextNextPath<<1)*3)+1], shrtcut.rightShoulderVertices[((nextNextPath<<1)*3)+2]);
                this.corners[29].set(shrtcut.rightShoulderVertices[((nextNextPath<<1)*3)+3], shrtcut.rightShoulderVertices[((nextNextPath<<1)*3)+3+1], shrtcut.rightShoulderVertices[((nextNextPath<<1)*3)+3+2]);
            } catch (Exception e) {
                System.out.println("Exception in shortcut ground checking at "+position);
                // As on the main track, a read failure returns 0.
                return 0.0f;
            }
        }
        
        int a = 0, b = 0, c = 0;
        boolean found = false;
        // Walks each group as a triangle strip of slots (n, n+1, n+2) and stops at the first
        // triangle containing testPoint. a, b and c keep that triangle for the height step.
        for (int n = 0; n < this.corners.length-2; n++) {
            a = n;
            b = a + 1;
            c = b + 1;

            if (isPointInTriangle(this.corners[a], this.corners[b], this.corners[c], this.testPoint) == true) {
                found = true;
                break;
            }
            // Skips starts that would mix two groups. After n becomes 9 the loop increment makes
            // it 10, so the starts tested are 0-7, 10-17 and 20-27.
            if (n == 7) n = 9;
            if (n == 17) n = 19;
        }
        // Only part 1 gets this second search against the main track; other segment parts go
        // straight to the fallback below.
        if (found == false && location[1] == 1) {
            // mainPart[0] is used as a main-track point index with the same wrap as above. This
            // block has no catch, so an index error here is thrown to the caller.
            int[] mainPart = this.findNearestPart(this.testPoint); //nearest track part
            
            if (mainPart[0] == 0) {
                prev = this.track.trackPoints.length-1;
            } else {
                prev = mainPart[0] - 1;
            }
            if (prev == 0) {
                prevPrev = this.track.trackPoints.length-1;
            } else {
                prevPrev = prev - 1;
            }
            if (mainPart[0] == this.track.trackPoints.length-1) {
                next = 0;
            } else {
                next = mainPart[0] + 1;
            }
            if (next == this.track.trackPoints.length-1) {
                nextNext = 0;
            } else {
                nextNext = next + 1;
            }

            this.corners[0].set(this.track.roadVertices[(prevPrev<<1)*3], this.track.roadVertices[((prevPrev<<1)*3)+1], this.track.roadVertices[((prevPrev<<1)*3)+2]);
            this.corners[1].set(this.track.roadVertices[((prevPrev<<1)*3)+3], this.track.roadVertices[((prevPrev<<1)*3)+3+1], this.track.roadVertices[((prevPrev<<1)*3)+3+2]);

            this.corners[2].set(this.track.roadVertices[(prev<<1)*3], this.track.roadVertices[((prev<<1)*3)+1], this.track.roadVertices[((prev<<1)*3)+2]);
            this.corners[3].set(this.track.roadVertices[((prev<<1)*3)+3], this.track.roadVertices[((prev<<1)*3)+3+1], this.track.roadVertices[((prev<<1)*3)+3+2]);

            this.corners[4].set(this.track.roadVertices[(mainPart[0]<<1)*3], this.track.roadVertices[((mainPart[0]<<1)*3)+1], this.track.roadVertices[((mainPart[0]<<1)*3)+2]);
            this.corners[5].set(this.track.roadVertices[((mainPart[0]<<1)*3)+3], this.track.roadVertices[((mainPart[0]<<1)*3)+3+1], this.track.roadVertices[((mainPart[0]<<1)*3)+3+2]);

            this.corners[6].set(this.track.roadVertices[(next<<1)*3], this.track.roadVertices[((next<<1)*3)+1], this.track.roadVertices[((next<<1)*3)+2]);
            this.corners[7].set(this.track.roadVertices[((next<<1)*3)+3], this.track.roadVertices[((next<<1)*3)+3+1], this.track.roadVertices[((next<<1)*3)+3+2]);

            this.corners[8].set(this.track.roadVertices[(nextNext<<1)*3], this.track.roadVertices[((nextNext<<1)*3)+1], this.track.roadVertices[((nextNext<<1)*3)+2]);
            this.corners[9].set(this.track.roadVertices[((nextNext<<1)*3)+3], this.track.roadVertices[((nextNext<<1)*3)+3+1], this.track.roadVertices[((nextNext<<1)*3)+3+2]);

            this.corners[10].set(this.track.leftShoulderVertices[(prevPrev<<1)*3], this.track.leftShoulderVertices[((prevPrev<<1)*3)+1], this.track.leftShoulderVertices[((prevPrev<<1)*3)+2]);
            this.corners[11].set(this.track.leftShoulderVertices[((prevPrev<<1)*3)+3], this.track.leftShoulderVertices[((prevPrev<<1)*3)+3+1], this.track.leftShoulderVertices[((prevPrev<<1)*3)+3+2]);

            this.corners[12].set(this.track.leftShoulderVertices[(prev<<1)*3], this.track.leftShoulderVertices[((prev<<1)*3)+1], this.track.leftShoulderVertices[((prev<<1)*3)+2]);
            this.corners[13].set(this.track.leftShoulderVertices[((prev<<1)*3)+3], this.track.leftShoulderVertices[((prev<<1)*3)+3+1], this.track.leftShoulderVertices[((prev<<1)*3)+3+2]);

            this.corners[14].set(this.track.leftShoulderVertices[(mainPart[0]<<1)*3], this.track.leftShoulderVertices[((mainPart[0]<<1)*3)+1], this.track.leftShoulderVertices[((mainPart[0]<<1)*3)+2]);
            this.corners[15].set(this.track.leftShoulderVertices[((mainPart[0]<<1)*3)+3], this.track.leftShoulderVertices[((mainPart[0]<<1)*3)+3+1], this.track.leftShoulderVertices[((mainPart[0]<<1)*3)+3+2]);

            this.corners[16].set(this.track.leftShoulderVertices[(next<<1)*3], this.track.leftShoulderVertices[((next<<1)*3)+1], this.track.leftShoulderVertices[((next<<1)*3)+2]);
            this.corners[17].set(this.track.leftShoulderVertices[((next<<1)*3)+3], this.track.leftShoulderVertices[((next<<1)*3)+3+1], this.track.leftShoulderVertices[((next<<1)*3)+3+2]);

            this.corners[18].set(this.track.leftShoulderVertices[(nextNext<<1)*3], this.track.leftShoulderVertices[((nextNext<<1)*3)+1], this.track.leftShoulderVertices[((nextNext<<1)*3)+2]);
            this.corners[19].set(this.track.leftShoulderVertices[((nextNext<<1)*3)+3], this.track.leftShoulderVertices[((nextNext<<1)*3)+3+1], this.track.leftShoulderVertices[((nextNext<<1)*3)+3+2]);

            this.corners[20].set(this.track.rightShoulderVertices[(prevPrev<<1)*3], this.track.rightShoulderVertices[((prevPrev<<1)*3)+1], this.track.rightShoulderVertices[((prevPrev<<1)*3)+2]);
            this.corners[21].set(this.track.rightShoulderVertices[((prevPrev<<1)*3)+3], this.track.rightShoulderVertices[((prevPrev<<1)*3)+3+1], this.track.rightShoulderVertices[((prevPrev<<1)*3)+3+2]);

            this.corners[22].set(this.track.rightShoulderVertices[(prev<<1)*3], this.track.rightShoulderVertices[((prev<<1)*3)+1], this.track.rightShoulderVertices[((prev<<1)*3)+2]);
            this.corners[23].set(this.track.rightShoulderVertices[((prev<<1)*3)+3], this.track.rightShoulderVertices[((prev<<1)*3)+3+1], this.track.rightShoulderVertices[((prev<<1)*3)+3+2]);

            this.corners[24].set(this.track.rightShoulderVertices[(mainPart[0]<<1)*3], this.track.rightShoulderVertices[((mainPart[0]<<1)*3)+1], this.track.rightShoulderVertices[((mainPart[0]<<1)*3)+2]);
            this.corners[25].set(this.track.rightShoulderVertices[((mainPart[0]<<1)*3)+3], this.track.rightShoulderVertices[((mainPart[0]<<1)*3)+3+1], this.track.rightShoulderVertices[((mainPart[0]<<1)*3)+3+2]);

            this.corners[26].set(this.track.rightShoulderVertices[(next<<1)*3], this.track.rightShoulderVertices[((next<<1)*3)+1], this.track.rightShoulderVertices[((next<<1)*3)+2]);
            this.corners[27].set(this.track.rightShoulderVertices[((next<<1)*3)+3], this.track.rightShoulderVertices[((next<<1)*3)+3+1], this.track.rightShoulderVertices[((next<<1)*3)+3+2]);

            this.corners[28].set(this.track.rightShoulderVertices[(nextNext<<1)*3], this.track.rightShoulderVertices[((nextNext<<1)*3)+1], this.track.rightShoulderVertices[((nextNext<<1)*3)+2]);
            this.corners[29].set(this.track.rightShoulderVertices[((nextNext<<1)*3)+3], this.track.rightShoulderVertices[((nextNext<<1)*3)+3+1], this.track.rightShoulderVertices[((nextNext<<1)*3)+3+2]);

            // The same strip walk over the reloaded main-track rows, skipping starts that would
            // mix groups.
            for (int n = 0; n < this.corners.length-2; n++) {
                a = n;
                b = a + 1;
                c = b + 1;

                if (isPointInTriangle(this.corners[a], this.corners[b], this.corners[c], testPoint) == true) {
                    found = true;
                    break;
                }
                if (n == 7) n = 9;
                if (n == 17) n = 19;
            }
        }
        // When no strip triangle holds the point, the three nearest vertices of the left-shoulder
        // group and of the right-shoulder group are found; the road group is skipped.
        if (found == false) {
            float smallestDist = 10000000.0f;
            float secondDist = 10000000.0f;
            float thirdDist = 10000000.0f;
            float dist;
            int[] smallest = new int[3];
            smallest[0] = 0;
            smallest[1] = 0;
            smallest[2] = 0;
            //find the three nearest vertices of the middle group
            for (int n = this.corners.length/3; n < 2*(this.corners.length/3); n++) {
                // Distances use the full 3D position, including Y.
                dist = Vector3D.subtract(position, this.corners[n]).length();
                // Insertion keeps the three smallest distances in order, shifting entries down as
                // a nearer one arrives.
                if (dist < smallestDist) {
                    smallest[2] = smallest[1];
                    smallest[1] = smallest[0];
                    smallest[0] = n;
                    thirdDist = secondDist;
                    secondDist = smallestDist;
                    smallestDist = dist;
                } else if (dist < secondDist) {
                    smallest[2] = smallest[1];
                    smallest[1] = n;
                    thirdDist = secondDist;
                    secondDist = dist;
                } else if (dist < thirdDist) {
                    smallest[2] = n;
                    thirdDist = dist;
                }
            }
            float smallestDist2 = 10000000.0f;
            float secondDist2 = 10000000.0f;
            float thirdDist2 = 10000000.0f;
            int[] smallest2 = new int[3];
            smallest2[0] = 0;
            smallest2[1] = 0;
            smallest2[2] = 0;
            //find the three nearest vertices of the last group
            for (int n = 2*(this.corners.length/3); n < this.corners.length; n++) {
                dist = Vector3D.subtract(position, this.corners[n]).length();
                if (dist < smallestDist2) {
                    smallest2[2] = smallest2[1];
                    smallest2[1] = smallest2[0];
                    smallest2[0] = n;
                    thirdDist2 = secondDist2;
                    secondDist2 = smallestDist2;
                    smallestDist2 = dist;
                } else if (dist < secondDist2) {
                    smallest2[2] = smallest2[1];
                    smallest2[1] = n;
                    thirdDist2 = secondDist2;
                    secondDist2 = dist;
                } else if (dist < thirdDist2) {
                    smallest2[2] = n;
                    thirdDist2 = dist;
                }
            }
            // The group whose single nearest vertex is closer wins; a tie goes to the
            // left-shoulder group.
            if (smallestDist > smallestDist2) {
                a = smallest2[0];
                b = smallest2[1];
                c = smallest2[2];
            } else {
                a = smallest[0];
                b = smallest[1];
                c = smallest[2];
            }
        }
        
        // The plane solve uses only the point's X and Z.
        float xPos = testPoint.getX();
        float zPos = testPoint.getZ();
        float yVerA = this.corners[a].getY();
        float yVerB = this.corners[b].getY();
        float yVerC = this.corners[c].getY();
        float xVerA = this.corners[a].getX();
        float xVerB = this.corners[b].getX();
        float xVerC = this.corners[c].getX();
        float zVerA = this.corners[a].getZ();
        float zVerB = this.corners[b].getZ();
        float zVerC = this.corners[c].getZ();
        
        float yHeight;
        Vector3D surfNorm = null;
        // surfNorm exists only when a normal was requested.
        if (normal != null) {
            surfNorm = new Vector3D();
        }
        
        // A level triangle needs no solve: its height is used directly and the normal gets Y 1.
        if ((yVerA == yVerB) && (yVerB == yVerC)) {
            yHeight = yVerA;
            if (normal != null) {
                surfNorm.setY(1.0f);
            }
        } else {
            boolean flat = false;
            // Determinant of the 3 × 3 matrix whose rows are the vertices. A zero value means the
            // plane passes through the origin, where the form αx + βy + γz = -10 cannot hold.
            float determinant = (xVerA*yVerB*zVerC) + (xVerB*yVerC*zVerA) + (xVerC*yVerA*zVerB) -
                                (xVerB*yVerA*zVerC) - (xVerA*yVerC*zVerB) - (xVerC*yVerB*zVerA);
            if (determinant == 0) {
                // Raising all three heights by 1 moves the plane off the origin, and the 1 is
                // taken back off the result.
                flat = true;
                yVerA += 1.0f;
                yVerB += 1.0f;
                yVerC += 1.0f;
                determinant = (xVerA*yVerB*zVerC) + (xVerB*yVerC*zVerA) + (xVerC*yVerA*zVerB) -
                                (xVerB*yVerA*zVerC) - (xVerA*yVerC*zVerB) - (xVerC*yVerB*zVerA);
            }
            // Cramer's rule for αx + βy + γz = -10: cramerX holds α, cramerY holds γ (the Z
            // coefficient) and cramerZ holds β (the Y coefficient).
            float cramerX = (-10/determinant)*((yVerB*zVerC) + (yVerC*zVerA) + (yVerA*zVerB) -
                                (yVerA*zVerC) - (yVerC*zVerB) - (yVerB*zVerA));
            float cramerY = (-10/determinant)*((xVerA*yVerB) + (xVerB*yVerC) + (xVerC*yVerA) -
                                (xVerB*yVerA) - (xVerA*yVerC) - (xVerC*yVerB));
            float cramerZ = (-10/determinant)*((xVerA*zVerC) + (xVerB*zVerA) + (xVerC*zVerB) -
                                (xVerB*zVerC) - (xVerA*zVerB) - (xVerC*zVerA));

            // plane through the three vertices, solved for the height at (xPos, zPos)
            yHeight = -(cramerX*xPos+cramerY*zPos+10.0f)/cramerZ;
            // Example: A (0, 0, 0), B (10, 10, 0) and C (0, 0, 10) lie on y = x and give
            // determinant 0. Raised by 1 they give α 10, β -10 and γ 0, the solve gives x + 1, and
            // taking the 1 back off gives x, so X 4 returns height 4.
            if (flat == true) {
                yHeight = yHeight - 1.0f;
            }
            if (normal != null) {
                this.vertexA.set(xVerA, yVerA, zVerA);
                this.vertexB.set(xVerB, yVerB, zVerB);
                this.vertexC.set(xVerC, yVerC, zVerC);
                //calculate surface normal
                surfNorm = Vector3D.cross(Vector3D.subtract(this.vertexB, this.vertexA), Vector3D.subtract(this.vertexC, this.vertexA));
                surfNorm.normalize();
                // Flipped when it points down, so the normal faces up whatever the vertex order.
                if (surfNorm.getY() < 0) {
                    surfNorm.negate();
                }
            }
        }
        
        if (Float.isNaN(yHeight) == true || Float.isInfinite(yHeight) == true) {
            //no valid height
            yHeight = 0.0f;
            // A non-finite height is replaced by 0 before use.
            System.out.println("ERROR in check ground at "+position);
        }
        
        // Only a triangle found by a strip search changes the returned height and the normal.
        if (found == true) {
            if (normal != null) {
                normal.copyFrom(surfNorm);
            }
            return yHeight; //found a triangle at position
        } //else don't change height
        
        // No triangle held the point, so the caller's own height comes back.
        return position.getY();
    }

	/*
	 * Scratch vectors live in fields, so two calls running at once on one Board would overwrite each
	 * other's values.
	 */
	// Tests the point against the triangles around the given part; returns 0 if it lies on the first strip,
	// 1 if it lies on the second strip and -1 if it lies on neither.
	private int collideSegment(final Vector3D p, final int[] best) {
		// The point is copied into testPoint, so p itself is never modified here.
		this.testPoint.copyFrom(p);
		// Main track: rows two, one, best, three and four around best[0], wrapping at both ends.
		// With 40 points, best 0 gives rows 38, 39, 0, 1, 2, and best 39 gives rows 37, 38, 39, 0,
		// 1.
		if (best[1] == 0) {
			int one = best[0] - 1;
			if (best[0] == 0) {
				one = this.track.trackPoints.length - 1;
			}
			int two = one - 1;
			if (one == 0) {
				two = this.track.trackPoints.length - 1;
			}
			int three = best[0] + 1;
			if (best[0] == this.track.trackPoints.length - 1) {
				three = 0;
			}
			int four = three + 1;
			if (three == this.track.trackPoints.length - 1) {
				four = 0;
			}
			this.corners[0].set(this.track.leftShoulderVertices[(two << 1) * 3], this.track.leftShoulderVertices[(two << 1) * 3 + 1], this.track.leftShoulderVertices[(two << 1) * 3 + 2]);
			this.corners[1].set(this.track.leftShoulderVertices[(two << 1) * 3 + 3], this.track.leftShoulderVertices[(two << 1) * 3 + 1 + 3], this.track.leftShoulderVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[2].set(this.track.leftShoulderVertices[(one << 1) * 3], this.track.leftShoulderVertices[(one << 1) * 3 + 1], this.track.leftShoulderVertices[(one << 1) * 3 + 2]);
			this.corners[3].set(this.track.leftShoulderVertices[(one << 1) * 3 + 3], this.track.leftShoulderVertices[(one << 1) * 3 + 1 + 3], this.track.leftShoulderVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[4].set(this.track.leftShoulderVertices[(best[0] << 1) * 3], this.track.leftShoulderVertices[(best[0] << 1) * 3 + 1], this.track.leftShoulderVertices[(best[0] << 1) * 3 + 2]);
			this.corners[5].set(this.track.leftShoulderVertices[(best[0] << 1) * 3 + 3], this.track.leftShoulderVertices[(best[0] << 1) * 3 + 1 + 3], this.track.leftShoulderVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[6].set(this.track.leftShoulderVertices[(three << 1) * 3], this.track.leftShoulderVertices[(three << 1) * 3 + 1], this.track.leftShoulderVertices[(three << 1) * 3 + 2]);
			this.corners[7].set(this.track.leftShoulderVertices[(three << 1) * 3 + 3], this.track.leftShoulderVertices[(three << 1) * 3 + 1 + 3], this.track.leftShoulderVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[8].set(this.track.leftShoulderVertices[(four << 1) * 3], this.track.leftShoulderVertices[(four << 1) * 3 + 1], this.track.leftShoulderVertices[(four << 1) * 3 + 2]);
			this.corners[9].set(this.track.leftShoulderVertices[(four << 1) * 3 + 3], this.track.leftShoulderVertices[(four << 1) * 3 + 1 + 3], this.track.leftShoulderVertices[(four << 1) * 3 + 2 + 3]);
			this.corners[10].set(this.track.rightShoulderVertices[(two << 1) * 3], this.track.rightShoulderVertices[(two << 1) * 3 + 1], this.track.rightShoulderVertices[(two << 1) * 3 + 2]);
			this.corners[11].set(this.track.rightShoulderVertices[(two << 1) * 3 + 3], this.track.rightShoulderVertices[(two << 1) * 3 + 1 + 3], this.track.rightShoulderVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[12].set(this.track.rightShoulderVertices[(one << 1) * 3], this.track.rightShoulderVertices[(one << 1) * 3 + 1], this.track.rightShoulderVertices[(one << 1) * 3 + 2]);
			this.corners[13].set(this.track.rightShoulderVertices[(one << 1) * 3 + 3], this.track.rightShoulderVertices[(one << 1) * 3 + 1 + 3], this.track.rightShoulderVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[14].set(this.track.rightShoulderVertices[(best[0] << 1) * 3], this.track.rightShoulderVertices[(best[0] << 1) * 3 + 1], this.track.rightShoulderVertices[(best[0] << 1) * 3 + 2]);
			this.corners[15].set(this.track.rightShoulderVertices[(best[0] << 1) * 3 + 3], this.track.rightShoulderVertices[(best[0] << 1) * 3 + 1 + 3], this.track.rightShoulderVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[16].set(this.track.rightShoulderVertices[(three << 1) * 3], this.track.rightShoulderVertices[(three << 1) * 3 + 1], this.track.rightShoulderVertices[(three << 1) * 3 + 2]);
			this.corners[17].set(this.track.rightShoulderVertices[(three << 1) * 3 + 3], this.track.rightShoulderVertices[(three << 1) * 3 + 1 + 3], this.track.rightShoulderVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[18].set(this.track.rightShoulderVertices[(four << 1) * 3], this.track.rightShoulderVertices[(four << 1) * 3 + 1], this.track.rightShoulderVertices[(four << 1) * 3 + 2]);
			this.corners[19].set(this.track.rightShoulderVertices[(four << 1) * 3 + 3], this.track.rightShoulderVertices[(four << 1) * 3 + 1 + 3], this.track.rightShoulderVertices[(four << 1) * 3 + 2 + 3]);
		} else {
			// Tube rows clamp at the ends, so best 0 gives rows 0, 0, 0, 1, 2.
			final TubeMesh tube = (TubeMesh) this.track.segments.elementAt(best[1] - 1);
			int one = best[0] - 1;
			if (best[0] == 0) {
				one = 0;
			}
			int two = one - 1;
			if (one == 0) {
				two = 0;
			}
			int three = best[0] + 1;
			if (best[0] >= tube.vertices.length - 1) {
				three = tube.vertices.length - 1;
			}
			int four = three + 1;
			if (three == tube.vertices.length - 1) {
				four = tube.vertices.length - 1;
			}
			this.corners[0].set(tube.leftShoulderVertices[(two << 1) * 3], tube.leftShoulderVertices[(two << 1) * 3 + 1], tube.leftShoulderVertices[(two << 1) * 3 + 2]);
			this.corners[1].set(tube.leftShoulderVertices[(two << 1) * 3 + 3], tube.leftShoulderVertices[(two << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[2].set(tube.leftShoulderVertices[(one << 1) * 3], tube.leftShoulderVertices[(one << 1) * 3 + 1], tube.leftShoulderVertices[(one << 1) * 3 + 2]);
			this.corners[3].set(tube.leftShoulderVertices[(one << 1) * 3 + 3], tube.leftShoulderVertices[(one << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[4].set(tube.leftShoulderVertices[(best[0] << 1) * 3], tube.leftShoulderVertices[(best[0] << 1) * 3 + 1], tube.leftShoulderVertices[(best[0] << 1) * 3 + 2]);
			this.corners[5].set(tube.leftShoulderVertices[(best[0] << 1) * 3 + 3], tube.leftShoulderVertices[(best[0] << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[6].set(tube.leftShoulderVertices[(three << 1) * 3], tube.leftShoulderVertices[(three << 1) * 3 + 1], tube.leftShoulderVertices[(three << 1) * 3 + 2]);
			this.corners[7].set(tube.leftShoulderVertices[(three << 1) * 3 + 3], tube.leftShoulderVertices[(three << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[8].set(tube.leftShoulderVertices[(four << 1) * 3], tube.leftShoulderVertices[(four << 1) * 3 + 1], tube.leftShoulderVertices[(four << 1) * 3 + 2]);
			this.corners[9].set(tube.leftShoulderVertices[(four << 1) * 3 + 3], tube.leftShoulderVertices[(four << 1) * 3 + 1 + 3], tube.leftShoulderVertices[(four << 1) * 3 + 2 + 3]);
			this.corners[10].set(tube.rightShoulderVertices[(two << 1) * 3], tube.rightShoulderVertices[(two << 1) * 3 + 1], tube.rightShoulderVertices[(two << 1) * 3 + 2]);
			this.corners[11].set(tube.rightShoulderVertices[(two << 1) * 3 + 3], tube.rightShoulderVertices[(two << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[12].set(tube.rightShoulderVertices[(one << 1) * 3], tube.rightShoulderVertices[(one << 1) * 3 + 1], tube.rightShoulderVertices[(one << 1) * 3 + 2]);
			this.corners[13].set(tube.rightShoulderVertices[(one << 1) * 3 + 3], tube.rightShoulderVertices[(one << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[14].set(tube.rightShoulderVertices[(best[0] << 1) * 3], tube.rightShoulderVertices[(best[0] << 1) * 3 + 1], tube.rightShoulderVertices[(best[0] << 1) * 3 + 2]);
			this.corners[15].set(tube.rightShoulderVertices[(best[0] << 1) * 3 + 3], tube.rightShoulderVertices[(best[0] << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[16].set(tube.rightShoulderVertices[(three << 1) * 3], tube.rightShoulderVertices[(three << 1) * 3 + 1], tube.rightShoulderVertices[(three << 1) * 3 + 2]);
			this.corners[17].set(tube.rightShoulderVertices[(three << 1) * 3 + 3], tube.rightShoulderVertices[(three << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[18].set(tube.rightShoulderVertices[(four << 1) * 3], tube.rightShoulderVertices[(four << 1) * 3 + 1], tube.rightShoulderVertices[(four << 1) * 3 + 2]);
			this.corners[19].set(tube.rightShoulderVertices[(four << 1) * 3 + 3], tube.rightShoulderVertices[(four << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(four << 1) * 3 + 2 + 3]);
		}
		int j = 0;
		// The bound is 18. Starts 0 to 7 test the triangles of corners 0 to 9. After 7 the index
		// jumps to 10, so starts 10 to 17 test corners 10 to 19, and no tested triangle mixes the
		// two strips.
		while (j < this.corners.length - 2 - 10) {
			// A hit at start 10 or above lies on the second strip.
			if (this.isPointInTriangle(this.corners[j], this.corners[j + 1], this.corners[j + 2], this.testPoint)) {
				if (j >= 10) {
					return 1;
				}
				return 0;
			}
			else {
				if (j == 7) {
					j = 9;
				}
				++j;
			}
		}
		return -1;
	}

	// Reflects the unit's velocity off the track's walls near the given part.
	private void bounceOffWalls(final Unit unit, final int[] best) {
		final Vector3D pos = new Vector3D(unit.getPosition());
		final Vector3D offset = new Vector3D();
		// Bank
		if (best[1] == 0) {
			// Pick the neighbouring row nearer to the unit
			int nearestRow = best[0] - 1;
			if (nearestRow < 0) {
				nearestRow += this.track.trackPoints.length - 1;
			}
			offset.copyFrom(pos);
			offset.subtract(this.track.trackPoints[nearestRow]);
			final float distanceToMinus1 = offset.length();
			int nextRow = best[0] + 1;
			if (nextRow > this.track.trackPoints.length - 1) {
				nextRow -= this.track.trackPoints.length - 1;
			}
			offset.copyFrom(pos);
			offset.subtract(this.track.trackPoints[nextRow]);
			if (distanceToMinus1 > offset.length()) {
				// Next row is nearest
				nearestRow = best[0];
			}
			else {
				// Previous row is nearest
				nextRow = best[0];
			}
			Vector3D A = new Vector3D(this.track.leftShoulderVertices[(nearestRow << 1) * 3], this.track.leftShoulderVertices[(nearestRow << 1) * 3 + 1], this.track.leftShoulderVertices[(nearestRow << 1) * 3 + 2]);
			Vector3D B = new Vector3D(this.track.leftShoulderVertices[(nextRow << 1) * 3], this.track.leftShoulderVertices[(nextRow << 1) * 3 + 1], this.track.leftShoulderVertices[(nextRow << 1) * 3 + 2]);
			Vector3D surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(B, A), new Vector3D(0.0F, 1.0F, 0.0F)));
			float distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(this.track.trackPoints[nearestRow], pos);
			// 20 is a fixed distance in world units, not scaled by Scale.scale.
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getOrientation();
				unit.position.subtract(uVel);
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setVelocity(uVel);
				return;
			}
			// Compute the distance from the center surface
			A = new Vector3D(this.track.rightShoulderVertices[(nearestRow << 1) * 3 + 3], this.track.rightShoulderVertices[(nearestRow << 1) * 3 + 1 + 3], this.track.rightShoulderVertices[(nearestRow << 1) * 3 + 2 + 3]);
			B = new Vector3D(this.track.rightShoulderVertices[(nextRow << 1) * 3 + 3], this.track.rightShoulderVertices[(nextRow << 1) * 3 + 1 + 3], this.track.rightShoulderVertices[(nextRow << 1) * 3 + 2 + 3]);
			// The reversed subtraction makes this normal face back across the road from the right
			// edge.
			surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(A, B), new Vector3D(0.0F, 1.0F, 0.0F)));
			distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(this.track.trackPoints[nearestRow], pos);
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getOrientation();
				unit.position.subtract(uVel);
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setVelocity(uVel);
				return;
			}
		}
		else {
			// It's a tube
			float minDistance = 1000000000;
			for (int i = 0; i < this.track.segments.size(); ++i) {
				final TubeMesh candidate = (TubeMesh) this.track.segments.elementAt(i);
				for (int j = 0; j < candidate.vertices.length - 1; ++j) {
					this.scratchC.copyFrom(pos);
					this.scratchC.subtract(candidate.vertices[j]);
					final float distanceSquared = this.scratchC.lengthSquared();
					if (distanceSquared < minDistance) {
						minDistance = distanceSquared;
						best[0] = j;
						best[1] = i + 1;
					}
				}
			}
			final TubeMesh tube = (TubeMesh) this.track.segments.elementAt(best[1] - 1);
			// Clamped to 1 .. vertices.length - 2 so both neighbours exist.
			if (best[0] == 0) {
				best[0] = 1;
			}
			if (best[0] >= tube.vertices.length - 1) {
				best[0] = tube.vertices.length - 2;
			}
			// Pick the neighbouring row nearer to the unit
			int nearestRow = best[0] - 1;
			if (nearestRow < 0) {
				nearestRow = 0;
			}
			else if (nearestRow > tube.vertices.length - 1) {
				nearestRow = tube.vertices.length - 1;
			}
			offset.copyFrom(pos);
			offset.subtract(tube.vertices[nearestRow]);
			final float distanceToMinus1 = offset.length();
			int nextRow = best[0] + 1;
			if (nextRow > tube.vertices.length - 1) {
				nextRow = tube.vertices.length - 1;
			}
			else if (nextRow < 0) {
				nextRow += tube.vertices.length - 1;
			}
			offset.copyFrom(pos);
			offset.subtract(tube.vertices[nextRow]);
			if (distanceToMinus1 > offset.length()) {
				// Next row is nearest
				nearestRow = best[0];
			}
			else {
				// Previous row is nearest
				nextRow = best[0];
			}
			Vector3D A = new Vector3D(tube.leftShoulderVertices[(nearestRow << 1) * 3], tube.leftShoulderVertices[(nearestRow << 1) * 3 + 1], tube.leftShoulderVertices[(nearestRow << 1) * 3 + 2]);
			Vector3D B = new Vector3D(tube.leftShoulderVertices[(nextRow << 1) * 3], tube.leftShoulderVertices[(nextRow << 1) * 3 + 1], tube.leftShoulderVertices[(nextRow << 1) * 3 + 2]);
			Vector3D surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(B, A), new Vector3D(0.0F, 1.0F, 0.0F)));
			float distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(tube.vertices[nearestRow], pos);
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getOrientation();
				unit.position.subtract(uVel);
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setVelocity(uVel);
				return;
			}
			// Compute the distance from the center surface
			A = new Vector3D(tube.rightShoulderVertices[(nearestRow << 1) * 3 + 3], tube.rightShoulderVertices[(nearestRow << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(nearestRow << 1) * 3 + 2 + 3]);
			B = new Vector3D(tube.rightShoulderVertices[(nextRow << 1) * 3 + 3], tube.rightShoulderVertices[(nextRow << 1) * 3 + 1 + 3], tube.rightShoulderVertices[(nextRow << 1) * 3 + 2 + 3]);
			surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(A, B), new Vector3D(0.0F, 1.0F, 0.0F)));
			distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(tube.vertices[nearestRow], pos);
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getOrientation();
				unit.position.subtract(uVel);
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setVelocity(uVel);
				return;
			}
		}
	}

	// Moves the unit to the correct slot.
	private void snapToGround(final Unit unit, final int[] best) {
		// Calls checkGround with a null normal. When no triangle holds the unit, its own Y comes
		// back and the elevation is unchanged.
		unit.setElevation(this.checkGround(null, unit.getPosition(), best));
	}

	// Finds the part of the board nearest to the given point; returns {row, part}, part 0 being the bank.
	private int[] findNearestPart(final Vector3D pos) {
		// Searches main rows 0 to length - 2, then every segment vertex except each tube's last,
		// keeping the smallest squared distance. Ties keep the earlier find, so the main track
		// wins a tie. Each call returns a new array, which callers store as slots or bodyIndices.
		final Vector3D offset = new Vector3D();
		offset.copyFrom(pos);
		offset.subtract(this.track.trackPoints[0]);
		float minDistance = 1000000000;
		int row = 0;
		int tube = -1;
		// Find minimum distance to bank
		for (int i = 0; i < this.track.trackPoints.length - 1; ++i) {
			offset.copyFrom(pos);
			offset.subtract(this.track.trackPoints[i]);
			final float squaredDistanceToPoint = offset.lengthSquared();
			if (squaredDistanceToPoint < minDistance) {
				minDistance = squaredDistanceToPoint;
				row = i;
				tube = 0;
			}
		}
		// Find minimum distance to tube
		for (int i = 0; i < this.track.segments.size(); ++i) {
			final TubeMesh candidate = (TubeMesh) this.track.segments.elementAt(i);
			for (int j = 0; j < candidate.vertices.length - 1; ++j) {
				this.scratchC.copyFrom(pos);
				this.scratchC.subtract(candidate.vertices[j]);
				final float distanceSquared = this.scratchC.lengthSquared();
				if (distanceSquared < minDistance) {
					minDistance = distanceSquared;
					row = j;
					tube = i + 1;
				}
			}
		}
		// Reached only if no squared distance fell below 1e9, for a point more than about 31,623
		// units from every row or for a NaN position.
		if (tube == -1) {
			// No part found: fall back to the nearest bank row
			System.out.println("Wrong Nearest Part!");
			tube = 0;
			row = 0;
			this.scratchC.copyFrom(pos);
			this.scratchC.subtract(this.track.trackPoints[0]);
			float distance = this.scratchC.lengthSquared();
			for (int k = 1; k < this.track.trackPoints.length - 1; ++k) {
				this.scratchC.copyFrom(pos);
				this.scratchC.subtract(this.track.trackPoints[k]);
				final float distance2 = this.scratchC.lengthSquared();
				if (distance2 < distance) {
					distance = distance2;
					row = k;
				}
			}
		}
		final int[] best = new int[2];
		best[0] = row;
		best[1] = tube;
		return best;
	}

    /**
     * One frame of the race. It locates and simulates every racer, resolves kart-versus-kart
     * contacts and ticks the doors. For each kart whose isActive() is false it then applies tiles,
     * gates, doors, items, enemies, coins, cones, projectiles, lap progress, drops and the star
     * effect. After that come walls and ground for every racer, the unit animations and timers,
     * catch-up speeds, ranks, the camera, and the shake and push decay.
     */
    public final void update(float f) {
        Vector3D groundNormal = new Vector3D();
        // find the nearest track point (main track or branch) for every racer
        for (int index = 0; index < this.racers.length; index++) {
            int[][] positions = this.racerParts;
            int slot = index;
            PhysicsEntity racer = this.racers[index];
            Board board = this;
            Vector3D position = racer.getTransform();
            // Starting bound for the main-row search; a squared distance must be below 1.9e8 to be
            // accepted.
            float best = 1.9E08F;
            int nearest = 0;
            int branch = -1;
            int[] probe = new int[2];
            // Searches main rows 0 to length - 2 only.
            for (int p = 0; p < board.track.trackPoints.length - 1; p++) {
                board.scratchC.copyFrom(position);
                board.scratchC.subtract(board.track.trackPoints[p]);
                float distance;
                if ((distance = board.scratchC.lengthSquared()) < best) {
                    best = distance;
                    nearest = p;
                    branch = 0;
                }
            }
            int mainPoint = nearest;
            // A racer that is not frozen is checked for a switch onto each segment whose entry or
            // exit row range contains its main row.
            if (!racer.frozen) {
                int onBranch = 0;
                for (int s = 0; s < board.track.segments.size(); s++) {
                    TubeMesh segment = (TubeMesh) board.track.segments.elementAt(s);
                    if (mainPoint >= segment.cornerIndices[0] && mainPoint <= segment.cornerIndices[3]
                            || mainPoint >= segment.sideIndices[0] && mainPoint <= segment.sideIndices[3]) {
                        for (int p = 0; p < segment.vertices.length - 1; p++) {
                            board.scratchC.copyFrom(position);
                            board.scratchC.subtract(segment.vertices[p]);
                            float distance;
                            if ((distance = board.scratchC.lengthSquared()) < best) {
                                best = distance;
                                nearest = p;
                                branch = s + 1;
                            }
                        }
                        // branch is non-zero when the search above found a segment vertex nearer
                        // than the best so far. Otherwise the racer counts as on the branch only
                        // if it lies on the strip that the segment's startSide names.
                        if (branch != 0) {
                            onBranch = 1;
                        } else {
                            probe[0] = mainPoint;
                            probe[1] = 0;
                            if (board.collideSegment(position, probe) == segment.startSide) {
                                onBranch = 1;
                            }
                        }
                        // The segment's nearest vertex is found again with a fresh bound, so
                        // nearest and branch now name this segment whatever the comparison above
                        // decided.
                        best = 1.9E09F;
                        for (int p = 0; p < segment.vertices.length - 1; p++) {
                            board.scratchC.copyFrom(position);
                            board.scratchC.subtract(segment.vertices[p]);
                            float distance;
                            if ((distance = board.scratchC.lengthSquared()) < best) {
                                best = distance;
                                nearest = p;
                                branch = s + 1;
                            }
                        }
                        // Main-track wall test with clearance 30 × Scale.scale. A result of 0 or 1
                        // means a limb is that close to a main edge.
                        int wall = board.checkAdjacentRoadCollision(racer, mainPoint, 30.0F * Scale.scale);
                        int vertex = nearest;
                        PhysicsEntity subject = racer;
                        TubeMesh branchSegment = (TubeMesh) board.track.segments.elementAt(s);
                        int crossed;
                        // which edge of the branch (0 left, 1 right, -1 none) the racer's corners are near
                        sideCheck: {
                            if (!subject.isActive()) {
                                Vector3D[] corners = subject.getLimbPositions();
                                Vector3D center = new Vector3D(subject.getTransform());
                                Vector3D offset = new Vector3D();
                                // Clamped to 1 .. vertices.length - 2 so both neighbours exist.
                                if (vertex == 0) {
                                    vertex = 1;
                                }
                                if (vertex >= branchSegment.vertices.length - 1) {
                                    vertex = branchSegment.vertices.length - 2;
                                }
                                int previous;
                                if ((previous = vertex - 1) < 0) {
                                    previous = 0;
                                } else if (previous > branchSegment.vertices.length - 1) {
                                    previous = branchSegment.vertices.length - 1;
                                }
                                offset.copyFrom(center);
                                offset.subtract(branchSegment.vertices[previous]);
                                float previousDistance = offset.length();
                                int next;
                                if ((next = vertex + 1) > branchSegment.vertices.length - 1) {
                                    next = branchSegment.vertices.length - 1;
                                } else if (next < 0) {
                                    next += branchSegment.vertices.length - 1;
                                }
                                offset.copyFrom(center);
                                offset.subtract(branchSegment.vertices[next]);
                                if (previousDistance > offset.length()) {
                                    previous = vertex;
                                } else {
                                    next = vertex;
                                }
                                Vector3D leftStart = new Vector3D(branchSegment.leftShoulderVertices[(previous << 1) * 3],
                                        branchSegment.leftShoulderVertices[(previous << 1) * 3 + 1],
                                        branchSegment.leftShoulderVertices[(previous << 1) * 3 + 2]);
                                Vector3D leftEnd;
                                Vector3D leftNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(leftEnd = new Vector3D(
                                        branchSegment.leftShoulderVertices[(next << 1) * 3],
                                        branchSegment.leftShoulderVertices[(next << 1) * 3 + 1],
                                        branchSegment.leftShoulderVertices[(next << 1) * 3 + 2]), leftStart),
                                        new Vector3D(0.0F, 1.0F, 0.0F)));
                                // The first of limbs 4 to 7 within 7 units of the segment's left
                                // edge sets 0 and ends the check.
                                for (int c = 0; c < 4; c++) {
                                    Vector3D corner = new Vector3D(corners[c + 4]);
                                    float side = Vector3D.dot(leftNormal, Vector3D.subtract(corner, leftStart));
                                    Vector3D.subtract(branchSegment.vertices[previous], corner);
                                    if (side < 7.0F) {
                                        crossed = 0;
                                        break sideCheck;
                                    }
                                }
                                Vector3D rightStart = new Vector3D(branchSegment.rightShoulderVertices[(previous << 1) * 3 + 3],
                                        branchSegment.rightShoulderVertices[(previous << 1) * 3 + 1 + 3],
                                        branchSegment.rightShoulderVertices[(previous << 1) * 3 + 2 + 3]);
                                Vector3D rightNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(rightStart,
                                        new Vector3D(branchSegment.rightShoulderVertices[(next << 1) * 3 + 3],
                                        branchSegment.rightShoulderVertices[(next << 1) * 3 + 1 + 3],
                                        branchSegment.rightShoulderVertices[(next << 1) * 3 + 2 + 3])), new Vector3D(0.0F, 1.0F, 0.0F)));
                                // Limbs 4 to 7 are tested against the segment's right edge in the
                                // same way.
                                for (int c = 0; c < 4; c++) {
                                    Vector3D corner = new Vector3D(corners[c + 4]);
                                    float side = Vector3D.dot(rightNormal, Vector3D.subtract(corner, rightStart));
                                    Vector3D.subtract(branchSegment.vertices[previous], corner);
                                    if (side < 7.0F) {
                                        crossed = 1;
                                        break sideCheck;
                                    }
                                }
                            }
                            crossed = -1;
                        }
                        // The racer freezes onto the segment when a limb is near a main edge, no
                        // limb is near a segment edge, and the racer is on the branch. The break
                        // leaves branch and nearest naming this segment.
                        if (wall >= 0 && crossed == -1 && onBranch != 0) {
                            racer.frozen = true;
                            break;
                        }
                        // Otherwise the racer stays on its main row.
                        branch = 0;
                        nearest = mainPoint;
                    }
                }
            } else {
                // A frozen racer follows the nearest vertex of any segment. It returns to its main
                // row once no limb is within 20 × Scale.scale of a main edge.
                float bestOnBranch = 1.9E09F;
                for (int s = 0; s < board.track.segments.size(); s++) {
                    TubeMesh segment = (TubeMesh) board.track.segments.elementAt(s);
                    for (int p = 0; p < segment.vertices.length - 1; p++) {
                        board.scratchC.copyFrom(position);
                        board.scratchC.subtract(segment.vertices[p]);
                        float distance;
                        if ((distance = board.scratchC.lengthSquared()) < bestOnBranch) {
                            bestOnBranch = distance;
                            nearest = p;
                            branch = s + 1;
                        }
                    }
                }
                int wall;
                if ((wall = board.checkAdjacentRoadCollision(racer, mainPoint, 20.0F * Scale.scale)) == -1) {
                    racer.frozen = false;
                    branch = 0;
                    nearest = mainPoint;
                }
            }
            // When no part was found, the racer is moved to the nearest main row and stopped.
            if (branch == -1) {
                System.out.println("Wrong Nearest Part Ex!");
                branch = 0;
                nearest = 0;
                board.scratchC.copyFrom(position);
                board.scratchC.subtract(board.track.trackPoints[0]);
                float closest = board.scratchC.lengthSquared();
                for (int p = 1; p < board.track.trackPoints.length - 1; p++) {
                    board.scratchC.copyFrom(position);
                    board.scratchC.subtract(board.track.trackPoints[p]);
                    float distance;
                    if ((distance = board.scratchC.lengthSquared()) < closest) {
                        closest = distance;
                        nearest = p;
                    }
                }
                racer.applyTransform(board.track.trackPoints[nearest]);
                racer.stop(0);
            }
            if (branch == 0) {
                // Wraps main rows with period length - 1: with 40 points, row 39 becomes 0 and -1
                // becomes 38.
                if (nearest < 0) {
                    nearest = board.track.trackPoints.length - 1 + nearest;
                } else if (nearest > board.track.trackPoints.length - 1 - 1) {
                    nearest -= board.track.trackPoints.length - 1;
                }
                // Any racer on the main track is unfrozen here.
                racer.frozen = false;
            }
            int[] result;
            (result = new int[2])[0] = nearest;
            result[1] = branch;
            // A new pair each frame; a kart's bodyIndices later points at this same array.
            positions[slot] = result;
            // Each racer is simulated right after its part is found, before any racer is tested
            // against another.
            this.racers[index].simulate(f);
        }
        // racer-versus-racer collisions
        for (int first = 0; first < this.racers.length; first++) {
            for (int second = first + 1; second < this.racers.length; second++) {
                // Candidate pairs share a part and are at most one row apart.
                if ((this.racerParts[first][0] == this.racerParts[second][0] || this.racerParts[first][0] - 1 == this.racerParts[second][0]
                        || this.racerParts[first][0] + 1 == this.racerParts[second][0]) && this.racerParts[first][1] == this.racerParts[second][1]) {
                    PhysicsEntity racer = this.racers[first];
                    PhysicsEntity other = this.racers[second];
                    PhysicsEntity self = racer;
                    // Both racers must have isActive() false.
                    if (!racer.isActive() && !other.isActive()) {
                        Vector3D between = new Vector3D();
                        Vector3D[] corners = self.getLimbPositions();
                        Vector3D[] otherCorners = other.getLimbPositions();
                        between.copyFrom(self.getTransform());
                        between.subtract(other.getTransform());
                        // The centres must be within 15 × Scale.scale of each other; 225 is 15
                        // squared.
                        if (between.lengthSquared() < 225 * Scale.scale * Scale.scale) {
                            int overlap = 0;
                            // A corner of one body (limbs 0 to 3) inside the other's quad counts
                            // as overlap. A corner is inside when it lies strictly on the positive
                            // side of all four edge normals, each edge crossed with world up.
                            for (int c = 0; c < 4 && overlap == 0; c++) {
                                Vector3D corner = new Vector3D(corners[c]);
                                int inside = 1;
                                for (int e = 0; e < 4; e++) {
                                    Vector3D edgeStart = otherCorners[e];
                                    Vector3D edgeEnd;
                                    if (e == 3) {
                                        edgeEnd = otherCorners[0];
                                    } else {
                                        edgeEnd = otherCorners[e + 1];
                                    }
                                    Vector3D edgeNormal;
                                    float side;
                                    if ((side = Vector3D.dot(edgeNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(edgeEnd, edgeStart), new Vector3D(0.0F, 1.0F, 0.0F))),
                                            Vector3D.subtract(corner, edgeStart))) <= 0.0F) {
                                        inside = 0;
                                    }
                                }
                                if (inside != 0) {
                                    overlap = 1;
                                }
                            }
                            // The reverse test runs only when the first found no overlap.
                            for (int c = 0; c < 4 && overlap == 0; c++) {
                                Vector3D corner = new Vector3D(otherCorners[c]);
                                int inside = 1;
                                for (int e = 0; e < 4; e++) {
                                    Vector3D edgeStart = corners[e];
                                    Vector3D edgeEnd;
                                    if (e == 3) {
                                        edgeEnd = corners[0];
                                    } else {
                                        edgeEnd = corners[e + 1];
                                    }
                                    Vector3D edgeNormal;
                                    float side;
                                    if ((side = Vector3D.dot(edgeNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(edgeEnd, edgeStart), new Vector3D(0.0F, 1.0F, 0.0F))),
                                            Vector3D.subtract(corner, edgeStart))) <= 0.0F) {
                                        inside = 0;
                                    }
                                }
                                if (inside != 0) {
                                    overlap = 1;
                                    break;
                                }
                            }
                            if (overlap != 0) {
                                boolean firstHit = false;
                                boolean secondHit = false;
                                Vector3D axis;
                                (axis = new Vector3D()).copyFrom(otherCorners[6]);
                                axis.subtract(otherCorners[5]);
                                float otherAlignment = axis.dot(between);
                                axis.copyFrom(corners[6]);
                                axis.subtract(corners[5]);
                                float selfAlignment;
                                if ((selfAlignment = axis.dot(Vector3D.negate(between))) > otherAlignment) {
                                    secondHit = true;
                                } else {
                                    firstHit = true;
                                }
                                // A racer whose isForceApplied() is false cannot deliver a hit, so the
                                // flag it would give the other kart is cleared.
                                if (!self.isForceApplied()) {
                                    secondHit = false;
                                }
                                if (!other.isForceApplied()) {
                                    firstHit = false;
                                }
                                // Collision responses are exchanged only between two Karts (state
                                // code 0), each receiving the other's velocity and state flags.
                                if (self.getStateCode() == 0) {
                                    Kart kart = (Kart) self;
                                    if (other.getStateCode() == 0) {
                                        Kart otherKart = (Kart) other;
                                        kart.handleKartCollision(between, otherKart.velocity, kart.getMass(), otherKart.getMass(), kart.getTurnRate(), otherKart.getTurnRate(), otherKart.getStepCount(), firstHit, otherKart.isHoldingItem(),
                                                otherKart.isScared(), otherKart.isBoosted(), otherKart.isOnAutopilot());
                                        otherKart.handleKartCollision(Vector3D.negate(between), kart.velocity, kart.getMass(), otherKart.getMass(), kart.getTurnRate(), otherKart.getTurnRate(), kart.getStepCount(), secondHit,
                                                kart.isHoldingItem(), kart.isScared(), kart.isBoosted(), kart.isOnAutopilot());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Doors tick once per frame.
        for (int i = 0; i < doors.length; i++) {
            doors[i].tick(f);
        }
        for (int k = 0; k < karts.length; k++) {
            // Only karts whose isActive() is false get tile, gate, door and pickup handling.
            if (!karts[k].isActive()) {
                // surface effects of the tile under the kart
                if (!karts[k].frozen) {
                    int tile;
                    // The tile is the row before bodyIndices[0], clamped at 0. At this point
                    // bodyIndices still holds the previous frame's part.
                    if ((tile = karts[k].bodyIndices[0] - 1) < 0) {
                        tile = 0;
                    }
                    // Tiles 8 to 10 call startSpinOut when the kart is not sparking and has no
                    // vertical velocity. Tiles 4 to 6 set driftFlag unless the kart is sparking.
                    if (track.tileTypes[tile] >= 8 && track.tileTypes[tile] <= 10 && !karts[k].sparking && karts[k].verticalVelocity.lengthSquared() == 0.0F) {
                        karts[k].startSpinOut(15.0F, true);
                    }
                    if (track.tileTypes[tile] >= 4 && track.tileTypes[tile] <= 6 && !karts[k].sparking) {
                        karts[k].driftFlag = true;
                    } else {
                        karts[k].driftFlag = false;
                    }
                } else {
                    int tile = karts[k].bodyIndices[0] - 1;
                    if (tile < 0) {
                        tile = 0;
                    }
                    // On a segment the tile is read from that TubeMesh's tileTypes, without the
                    // sparking and vertical-velocity checks.
                    if (karts[k].bodyIndices[1] - 1 >= 0) {
                        TubeMesh segment;
                        if ((segment = (TubeMesh) track.segments.elementAt(karts[k].bodyIndices[1] - 1)).tileTypes[tile] >= 8 && segment.tileTypes[tile] <= 10) {
                            karts[k].startSpinOut(15.0F, true);
                        }
                        if (segment.tileTypes[tile] >= 4 && segment.tileTypes[tile] <= 6) {
                            karts[k].driftFlag = true;
                        } else {
                            karts[k].driftFlag = false;
                        }
                    }
                }
                for (int c = 0; c < checkpoints.length; c++) {
                    Kart kart = karts[k];
                    Checkpoint gate = checkpoints[c];
                    Board board = this;
                    // Only gates within one row of the kart are checked.
                    if (Math.abs(gate.bodyIndices[0] - kart.bodyIndices[0]) <= 1) {
                        Vector3D position = kart.getTransform();
                        Vector3D leftPost = gate.getLeftPoint();
                        Vector3D rightPost = gate.getRightPoint();
                        float halfWidth = gate.getGateWidth();
                        Vector3D end = rightPost;
                        Vector3D start = leftPost;
                        Vector3D point = position;
                        // The gate line through both posts in XZ, written as z = slope·x + c.
                        float slope = (start.getZ() - end.getZ()) / (start.getX() - end.getX());
                        Vector3D crossing;
                        // The kart must be within getGateWidth of the gate line.
                        if (distanceToLine(point, slope, end.getZ() - slope * end.getX()) <= halfWidth) {
                            // The lines perpendicular to the gate through each post bound it, and
                            // a kart between them has distances summing to the span. Example: with
                            // span 100, distances 30 and 70 pass; a kart 20 beyond a post gives
                            // 120 + 20 = 140, above 105, and fails.
                            float normalSlope = -1.0F / slope;
                            float startOffset = start.getZ() - normalSlope * start.getX();
                            float endOffset = end.getZ() - normalSlope * end.getX();
                            Vector3D span;
                            float maxSpan = (span = Vector3D.subtract(start, end)).length() * 1.05F;
                            float spanSum;
                            if (!((spanSum = distanceToLine(point, normalSlope, startOffset) + distanceToLine(point, normalSlope, endOffset)) > maxSpan)) {
                                // Unit vector from the right post to the left post.
                                span.normalize();
                                crossing = span;
                            } else {
                                crossing = null;
                            }
                        } else {
                            crossing = null;
                        }
                        Vector3D direction = crossing;
                        if (crossing != null) {
                            // Above the gate height but below the flag height, the kart gets this
                            // direction through addWaypoint. Below the gate height it counts as
                            // passing the gate.
                            if (kart.getClearance() >= gate.getGateHeight()) {
                                if (kart.getClearance() < gate.getFlagHeight()) {
                                    kart.addWaypoint(direction);
                                }
                            } else {
                                int reached;
                                // Passing the next gate in order advances lastGate. For the
                                // audible kart, passing any other gate except the last one reached
                                // calls MissionScene.autoFail.
                                if ((reached = kart.getLastGate()) + 1 == gate.getGateIndex()) {
                                    kart.setLastGate(reached + 1);
                                } else if (kart.audible && reached != gate.getGateIndex()) {
                                    MissionScene.autoFail();
                                }
                            }
                        }
                        Vector3D push;
                        // Contact with the left post is tested first; the right post is tested
                        // only when the left gave nothing.
                        if ((push = postContact(gate.getLeftPoint(), gate.getGateDepth(), kart)) != null) {
                            kart.addWaypoint(push);
                        } else {
                            Vector3D otherPush;
                            if ((otherPush = postContact(gate.getRightPoint(), gate.getGateDepth(), kart)) != null) {
                                kart.addWaypoint(otherPush);
                            }
                        }
                    }
                }
                for (int h = 0; h < doors.length; h++) {
                    TrackHelper door = doors[h];
                    Kart target = karts[k];
                    Board board = this;
                    // Only doors within one row are checked, and both the kart and the door must
                    // have isActive() false.
                    if (Math.abs(target.bodyIndices[0] - door.bodyIndices[0]) <= 1 && !target.isActive() && !door.isActive()) {
                        Vector3D offset = Vector3D.subtract(target.getTransform(), door.getTransform());
                        Vector3D aheadOffset = Vector3D.subtract(Vector3D.add(target.getTransform(), target.getPreviousPosition()), door.getTransform());
                        // A hit also requires the kart's clearance to be below
                        // LevelData.sizeScale.
                        if ((offset.lengthSquared() < door.getRadiusSq() || aheadOffset.lengthSquared() < door.getRadiusSq()) && target.getClearance() < LevelData.sizeScale) {
                            switch (door.getType()) {
                                // Type 0 calls startSpinOut(15, false).
                                case 0:
                                    target.startSpinOut(15.0F, false);
                                    break;
                                // Type 1 calls startBoost(20) when the kart faces along the track
                                // at the door (acute in XZ) and is not already boosting.
                                case 1:
                                    if (door.bodyIndices[1] == 0) {
                                        board.trackDir.copyFrom(board.track.trackPoints[(door.bodyIndices[0] + 1) % board.track.trackPoints.length]);
                                        board.trackDir.subtract(board.track.trackPoints[door.bodyIndices[0]]);
                                    } else {
                                        TubeMesh segment = (TubeMesh) board.track.segments.elementAt(door.bodyIndices[1] - 1);
                                        board.trackDir.copyFrom(segment.vertices[(door.bodyIndices[0] + 1) % segment.vertices.length]);
                                        board.trackDir.subtract(segment.vertices[door.bodyIndices[0]]);
                                    }
                                    board.kartFacing.copyFrom(target.getLimbPositions()[6]);
                                    board.kartFacing.subtract(target.getLimbPositions()[5]);
                                    if (board.kartFacing.isAcuteXZ(board.trackDir) && !target.boostActive) {
                                        target.startBoost(20.0F);
                                    }
                                    break;
                                // Type 2 makes a kart that faces along the track in gear 1 jump.
                                // Otherwise the unit vector from the door to the kart goes to
                                // addWaypoint.
                                case 2:
                                    if (door.bodyIndices[1] == 0) {
                                        board.trackDir.copyFrom(board.track.trackPoints[(door.bodyIndices[0] + 1) % board.track.trackPoints.length]);
                                        board.trackDir.subtract(board.track.trackPoints[door.bodyIndices[0]]);
                                    } else {
                                        TubeMesh segment = (TubeMesh) board.track.segments.elementAt(door.bodyIndices[1] - 1);
                                        board.trackDir.copyFrom(segment.vertices[(door.bodyIndices[0] + 1) % segment.vertices.length]);
                                        board.trackDir.subtract(segment.vertices[door.bodyIndices[0]]);
                                    }
                                    board.kartFacing.copyFrom(target.getLimbPositions()[6]);
                                    board.kartFacing.subtract(target.getLimbPositions()[5]);
                                    if (board.kartFacing.isAcuteXZ(board.trackDir) && target.getGear() == 1) {
                                        target.jump();
                                        break;
                                    }
                                    target.addWaypoint(Vector3D.normalized(offset));
                                    break;
                                default:
                                    break;
                            }
                            // Any door hit also calls the door's own startBoost.
                            door.startBoost();
                        }
                    }
                }
                for (int t = 0; t < items.length; t++) {
                    // Only items on the same part and within one row of the kart's part from this
                    // frame are checked.
                    if (Math.abs(this.racerParts[k][0] - items[t].slots[0]) <= 1 && this.racerParts[k][1] == items[t].slots[1]) {
                        float step = f;
                        Item obstacle = items[t];
                        Kart target = karts[k];
                        Board board = this;
                        // Skipped while the kart is boosted2 or on autopilot.
                        if (!target.isActive() && !target.boosted2 && !target.autopilot) {
                            Vector3D offset = Vector3D.subtract(obstacle.getPosition(), target.getTransform());
                            Vector3D back;
                            (back = Vector3D.subtract(target.getTransform(), target.getPreviousPosition())).divide(2.0F);
                            Vector3D midpoint = Vector3D.subtract(target.getTransform(), back);
                            Vector3D midOffset = Vector3D.subtract(obstacle.getPosition(), midpoint);
                            // The squared hit radius widens with the frame step: a squared radius
                            // of 400 with step 2 tests against 800.
                            float max = Math.max(1.0F, step);
                            float radius;
                            if (obstacle.large) {
                                radius = obstacle.getRadiusSquared();
                            } else {
                                radius = obstacle.getHitRadiusSquared();
                            }
                            // The current position is tested first, then the midpoint of the last
                            // move. Either hit passes the unit vector pointing away from the item
                            // to addWaypoint.
                            if (offset.lengthSquared() < radius * max) {
                                if (target.audible) {
                                    // Shake and the push start only when idle. A hit while
                                    // they are running does not restart them.
                                    if (!shakeEnabled) {
                                        shakeEnabled = true;
                                        shakeAmount = target.velocity.length();
                                    }
                                    if (!pushActive) {
                                        pushDirection.copyFrom(board.karts[0].velocity);
                                        pushActive = true;
                                        pushAmount = 4.0F;
                                    }
                                    SoundManager.playSound(8);
                                }
                                target.addWaypoint(Vector3D.normalized(Vector3D.negate(offset)));
                            } else if (midOffset.lengthSquared() < radius * max) {
                                if (target.audible) {
                                    if (!shakeEnabled) {
                                        shakeEnabled = true;
                                        shakeAmount = target.velocity.length();
                                    }
                                    if (!pushActive) {
                                        pushDirection.copyFrom(board.karts[0].velocity);
                                        pushActive = true;
                                        pushAmount = 4.0F;
                                    }
                                    SoundManager.playSound(8);
                                }
                                target.addWaypoint(Vector3D.normalized(Vector3D.negate(midOffset)));
                            }
                        }
                    }
                }
                if (GameScreen.mode != 2) {
                    // Only active enemies on the same part and within one row are checked.
                    for (int t = 0; t < enemies.length; t++) {
                        if (Math.abs(this.racerParts[k][0] - enemies[t].slots[0]) <= 1 && this.racerParts[k][1] == enemies[t].slots[1]
                                && enemies[t].active) {
                            Unit enemy = enemies[t];
                            Kart target = karts[k];
                            Board board = this;
                            // Both tests give 0 or 1, so the bitwise & requires the kart to be
                            // near and not scared.
                            if (((Math.abs(enemy.slots[0] - target.bodyIndices[0]) <= 1 ? 1 : 0) & (!target.scared ? 1 : 0)) != 0 && enemy.active) {
                                Vector3D offset = Vector3D.subtract(target.getTransform(), enemy.getPosition());
                                Vector3D back;
                                (back = Vector3D.subtract(target.getTransform(), target.getPreviousPosition())).divide(2.0F);
                                Vector3D midpoint = Vector3D.subtract(target.getTransform(), back);
                                Vector3D midOffset = Vector3D.subtract(enemy.getPosition(), midpoint);
                                if ((offset.lengthSquared() < board.hitRadiusSq || midOffset.lengthSquared() < board.hitRadiusSq) && enemy.active) {
                                    // A kart with fewer than Kart.maxPlayers coins takes the enemy
                                    // as a coin. At the limit only markFinished runs.
                                    if (target.coinCount < Kart.maxPlayers) {
                                        enemy.deactivate();
                                        enemy.markFinished();
                                        target.addCoin();
                                        if (target.audible) {
                                            SoundManager.playSound(15);
                                        }
                                    } else {
                                        enemy.markFinished();
                                    }
                                }
                            }
                        }
                    }
                    if (GameScreen.itemsOn) {
                        // Only active coins on the same part and within one row are checked.
                        coinLoop: for (int t = 0; t < coins.length; t++) {
                            if (Math.abs(this.racerParts[k][0] - coins[t].slots[0]) <= 1 && this.racerParts[k][1] == coins[t].slots[1]
                                    && coins[t].active) {
                                Unit coin = coins[t];
                                Kart target = karts[k];
                                Board board = this;
                                if (((Math.abs(coin.slots[0] - target.bodyIndices[0]) <= 1 ? 1 : 0) & (!target.scared ? 1 : 0)) != 0) {
                                    Vector3D offset = Vector3D.subtract(target.getTransform(), coin.getPosition());
                                    Vector3D back;
                                    (back = Vector3D.subtract(target.getTransform(), target.getPreviousPosition())).divide(2.0F);
                                    Vector3D midpoint = Vector3D.subtract(target.getTransform(), back);
                                    Vector3D midOffset = Vector3D.subtract(coin.getPosition(), midpoint);
                                    // A taken coin goes inactive and waits 10 timer ticks (50
                                    // updates) before update reactivates it.
                                    if ((offset.lengthSquared() < board.hitRadiusSq || midOffset.lengthSquared() < board.hitRadiusSq) && coin.active) {
                                        coin.deactivate();
                                        coin.markFinished();
                                        coin.progress = 10;
                                        if (target.audible) {
                                            SoundManager.playSound(20);
                                            SoundManager.vibrate(250);
                                        }
                                        if (GameScreen.mode == 1) {
                                            // Mode 1 rolls from 1 to itemThresholds[5] and picks
                                            // the first threshold at or above the roll. For
                                            // example, thresholds starting 10, 30 with a roll of
                                            // 25 give choice 1 and item 2. continue coinLoop skips
                                            // the type checks below.
                                            int roll = board.random.nextInt(MissionScene.itemThresholds[5]) + 1;
                                            int choice = 0;
                                            while (true) {
                                                if (choice >= MissionScene.itemThresholds.length) {
                                                    continue coinLoop;
                                                }
                                                if (roll <= MissionScene.itemThresholds[choice]) {
                                                    target.setItem(choice + 1, 0);
                                                    continue coinLoop;
                                                }
                                                choice++;
                                            }
                                        }
                                        if (coin.sevenType) {
                                            // sevenType coins roll 0 to 99 against cumulative
                                            // weights. Mode 3 uses row 6; other modes use the row
                                            // for the kart's spinCount, its rank. Weights 50, 30,
                                            // 20 with a roll of 60 give item 2.
                                            int roll = board.random.nextInt(100);
                                            int total = 0;
                                            if (GameScreen.mode == 3) {
                                                int choice = 0;
                                                while (true) {
                                                    if (choice >= LevelData.itemWeights[GameScreen.speedClass][6].length) {
                                                        continue coinLoop;
                                                    }
                                                    total += LevelData.itemWeights[GameScreen.speedClass][6][choice];
                                                    if (roll <= total) {
                                                        target.setItem(choice + 1, 0);
                                                        continue coinLoop;
                                                    }
                                                    choice++;
                                                }
                                            }
                                            int choice = 0;
                                            while (true) {
                                                if (choice >= LevelData.itemWeights[GameScreen.speedClass][target.spinCount].length) {
                                                    continue coinLoop;
                                                }
                                                total += LevelData.itemWeights[GameScreen.speedClass][target.spinCount][choice];
                                                if (roll <= total) {
                                                    target.setItem(choice + 1, 0);
                                                    continue coinLoop;
                                                }
                                                choice++;
                                            }
                                        }
                                        // Every other coin type gives a fixed item.
                                        if (coin.oneType) {
                                            target.setItem(1, 1);
                                        } else if (coin.threeType) {
                                            target.setItem(2, 1);
                                        } else if (coin.twoType) {
                                            target.setItem(3, 3);
                                        } else if (coin.fourType) {
                                            target.setItem(4, 1);
                                        } else if (coin.fiveType) {
                                            target.setItem(5, 1);
                                        } else if (coin.sixType) {
                                            target.setItem(6, 1);
                                        }
                                    }
                                }
                            }
                        }
                        // Only active cones on the same part and within one row are checked; any
                        // touch deactivates the cone.
                        for (int t = 0; t < cones.length; t++) {
                            if (Math.abs(this.racerParts[k][0] - cones[t].slots[0]) <= 1 && this.racerParts[k][1] == cones[t].slots[1]
                                    && cones[t].active) {
                                Unit cone = cones[t];
                                Kart target = karts[k];
                                Board board = this;
                                if (Math.abs(cone.slots[0] - target.bodyIndices[0]) <= 1) {
                                    Vector3D offset = Vector3D.subtract(target.getTransform(), cone.getPosition());
                                    Vector3D back;
                                    (back = Vector3D.subtract(target.getTransform(), target.getPreviousPosition())).divide(2.0F);
                                    Vector3D midpoint = Vector3D.subtract(target.getTransform(), back);
                                    Vector3D midOffset = Vector3D.subtract(cone.getPosition(), midpoint);
                                    if (offset.lengthSquared() < board.hitRadiusSq || midOffset.lengthSquared() < board.hitRadiusSq) {
                                        cone.deactivate();
                                        // Only a twoType cone spins the kart, and not while the
                                        // kart is boosted2.
                                        if (cone.twoType && !target.boosted2) {
                                            target.setSpinMode(0, 25);
                                            if (target.audible) {
                                                SoundManager.playSound(8);
                                                SoundManager.vibrate(450);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        for (int t = 0; t < projectiles.length; t++) {
                            if (Math.abs(this.racerParts[k][0] - projectiles[t].slots[0]) <= 1 && this.racerParts[k][1] == projectiles[t].slots[1]
                                    && projectiles[t].active) {
                                int kartIndex = k;
                                Unit shot = projectiles[t];
                                Kart target = karts[k];
                                Board board = this;
                                // A projectile does not hit the kart that fired it.
                                if (Math.abs(shot.slots[0] - target.bodyIndices[0]) <= 1 && shot.active && kartIndex != shot.ownerIndex) {
                                    Vector3D offset = Vector3D.subtract(target.getTransform(), shot.getPosition());
                                    Vector3D back;
                                    (back = Vector3D.subtract(target.getTransform(), target.getPreviousPosition())).divide(2.0F);
                                    Vector3D midpoint = Vector3D.subtract(target.getTransform(), back);
                                    Vector3D midOffset = Vector3D.subtract(shot.getPosition(), midpoint);
                                    // Uses ten times the usual squared radius, and only threeType
                                    // shots hit.
                                    if ((offset.lengthSquared() < board.hitRadiusSq * 10 || midOffset.lengthSquared() < board.hitRadiusSq * 10) && shot.threeType) {
                                        if (!target.boosted2) {
                                            target.setSpinMode(0, 20);
                                            if (target.audible) {
                                                SoundManager.playSound(8);
                                                SoundManager.vibrate(2000);
                                            }
                                        }
                                        // progress 3 selects the short end animation, and the shot
                                        // turns inactive after three more timer ticks.
                                        shot.progress = 3;
                                    }
                                }
                            }
                        }
                    }
                }
                // lap counting and race progress
                int[] position = this.racerParts[k];
                Kart runner = karts[k];
                Board board = this;
                // placement counts laps. Moving from one of the last three rows to one of the
                // first three adds one; the reverse takes one away.
                if (position[1] == 0) {
                    if (position[0] < 3 && runner.bodyIndices[0] > board.track.trackPoints.length - 1 - 3) {
                        runner.placement++;
                    }
                    if (position[0] > board.track.trackPoints.length - 1 - 3 && runner.bodyIndices[0] < 3) {
                        runner.placement--;
                    }
                    // lap is a row count over the whole race: with 40 points, placement 2 and row
                    // 5 give 85.
                    runner.lap = runner.placement * board.track.trackPoints.length + position[0];
                } else {
                    TubeMesh segment = (TubeMesh) board.track.segments.elementAt(position[1] - 1);
                    // On a segment, progress is interpolated between its entry and exit rows.
                    // Entry 10, exit 22 and vertex 6 of 12 give 10 + 6 × 12 / 12 = 16, using
                    // integer division.
                    runner.lap = runner.placement * board.track.trackPoints.length + segment.cornerIndices[0]
                            + position[0] * (segment.sideIndices[0] - segment.cornerIndices[0]) / segment.vertices.length;
                }
                // totalLaps keeps the furthest progress reached.
                if (runner.lap > runner.totalLaps) {
                    runner.totalLaps = runner.lap;
                }
                // From here on, bodyIndices holds this frame's part.
                runner.bodyIndices = position;
                // spawn whatever the kart dropped this frame
                Vector3D spawnPosition = new Vector3D(karts[k].getTransform());
                Vector3D spawnDirection = new Vector3D(karts[k].getBodyDirection());
                // Type 0 drops an enemy unit, type 3 a cone and type 2 a projectile.
                int dropType = karts[k].pollItemEvent();
                boolean controlled = karts[k].audible;
                int ownerIndex = k;
                boolean playSound = controlled;
                int type = dropType;
                Vector3D direction = spawnDirection;
                Vector3D origin = spawnPosition;
                Board owner = this;
                if (type == 0) {
                    // The first inactive enemy, placed or spare, moves to a random point up to 20
                    // from the kart in X and Z, at ground height.
                    for (int e = 0; e < owner.extraObstacleCount + owner.placedObstacleCount; e++) {
                        if (!owner.enemies[e].active) {
                            Random scatter = new Random(System.currentTimeMillis());
                            Vector3D drop;
                            (drop = new Vector3D(origin.getX() + scatter.nextFloat() * 20.0F, 0.0F,
                                    origin.getZ() + scatter.nextFloat() * 20.0F)).setY(owner.checkGround(null, drop, owner.findNearestPart(drop)));
                            owner.enemies[e].placeAt(drop, direction);
                            owner.enemies[e].activate();
                            if (playSound) {
                                SoundManager.playSound(14);
                            }
                            break;
                        }
                    }
                } else if (type == 3) {
                    // The first inactive cone is placed 30 above the ground. If every cone is
                    // active, a random one is moved to the kart's unsnapped position instead.
                    int e = 0;
                    while (true) {
                        if (e >= owner.poolSize) {
                            break;
                        }
                        if (!owner.cones[e].active) {
                            origin.setY(owner.checkGround(null, origin, owner.findNearestPart(origin)) + 30.0F);
                            owner.cones[e].placeAt(origin, direction);
                            owner.cones[e].activate();
                            if (playSound) {
                                SoundManager.playSound(3);
                            }
                            break;
                        }
                        if (e == owner.poolSize - 1) {
                            int replaced = owner.random.nextInt(owner.poolSize);
                            owner.cones[replaced].placeAt(origin, direction);
                            if (playSound) {
                                SoundManager.playSound(3);
                            }
                            break;
                        }
                        e++;
                    }
                } else if (type == 2) {
                    // The first inactive projectile fires with progress 90, about 450 updates at
                    // one tick per five, and records its owner's index.
                    for (int e = 0; e < owner.poolSize; e++) {
                        if (!owner.projectiles[e].active) {
                            owner.projectiles[e].placeAt(origin, direction);
                            owner.projectiles[e].activate();
                            owner.projectiles[e].progress = 90;
                            owner.projectiles[e].ownerIndex = ownerIndex;
                            if (playSound) {
                                SoundManager.playSound(13);
                            }
                            break;
                        }
                        if (e == owner.poolSize) {
                            owner.projectiles[e].placeAt(origin, direction);
                            owner.projectiles[e].activate();
                            owner.projectiles[e].progress = 90;
                            if (playSound) {
                                SoundManager.playSound(13);
                            }
                        }
                    }
                }
                // Every kart, including the one using it, is marked scared and starPending. The
                // user is then cleared, so only the others are affected.
                if (karts[k].starPending && karts[k].starActive) {
                    for (int other = 0; other < karts.length; other++) {
                        karts[other].scared = true;
                        karts[other].starPending = true;
                    }
                    karts[k].scared = false;
                    karts[k].starPending = false;
                }
            }
        }
        // Actor 0 drives kart 0 while its autopilot item (item 6) runs and halts once it stops,
        // but only on screen state 6.
        if (karts[0].autopilot && actors[0].halted) {
            actors[0].resume();
        }
        if (!karts[0].autopilot && !actors[0].halted && GameScreen.state == 6) {
            actors[0].halt();
        }
        // Walls are resolved with this frame's parts before each racer's own update.
        for (int i = 0; i < this.racers.length; i++) {
            constrainToTrack(this.racers[i], this.racerParts[i]);
            this.racers[i].update(f);
        }
        for (int i = 0; i < this.racers.length; i++) {
            float height;
            // Ground is applied only when the height differs from the racer's Y. karts[i] is the
            // same object as racers[i].
            if ((height = checkGround(groundNormal, this.racers[i].getTransform(), this.racerParts[i])) != this.racers[i].getTransform().getY()) {
                this.racers[i].updateGround(height, groundNormal);
                this.racers[i].checkGround(f);
            }
            karts[i].updateShadow();
        }
        if (GameScreen.mode != 2) {
            for (int i = 0; i < enemies.length; i++) {
                // Newly dropped enemies are grounded and given their part once.
                if (enemies[i].wasActivated) {
                    int[] position = findNearestPart(enemies[i].getPosition());
                    snapToGround(enemies[i], position);
                    enemies[i].setSlots(position);
                    enemies[i].updateMatrices();
                    enemies[i].wasActivated = false;
                }
                // Finish animation: frames 1 to 3 repeat while energy counts the passes, and
                // finished clears on the fourth arrival at frame 3. An enemy that is not finished
                // shows frame 0.
                if (enemies[i].finished) {
                    if (enemies[i].frame >= 3) {
                        if (enemies[i].energy >= 3) {
                            enemies[i].frame = 1;
                            enemies[i].energy = 0;
                            enemies[i].finished = false;
                        } else {
                            enemies[i].frame = 1;
                            enemies[i].energy = enemies[i].energy + 1;
                        }
                    } else {
                        enemies[i].frame = enemies[i].frame + 1;
                    }
                } else {
                    enemies[i].frame = 0;
                }
            }
            if (GameScreen.itemsOn) {
                tickCountdown--;
                // respawn and expiry timers run every fifth frame
                if (tickCountdown <= 0) {
                    // Inactive coins count progress down on each tick and reactivate with frame 0
                    // when it reaches 0.
                    for (int i = 0; i < coins.length; i++) {
                        if (!coins[i].active) {
                            coins[i].progress = coins[i].progress - 1;
                            if (coins[i].progress <= 0) {
                                Unit coin;
                                (coin = coins[i]).activate();
                                coin.frame = 0;
                            }
                        }
                        if (coins[i].wasActivated) {
                            coins[i].updateMatrices();
                            coins[i].wasActivated = false;
                        }
                    }
                    // Active projectiles count down on each tick and turn inactive at 0.
                    for (int i = 0; i < projectiles.length; i++) {
                        if (projectiles[i].active) {
                            projectiles[i].progress = projectiles[i].progress - 1;
                            if (projectiles[i].progress <= 0) {
                                Unit shot;
                                (shot = projectiles[i]).active = false;
                            }
                        }
                    }
                    tickCountdown = 5;
                }
                for (int i = 0; i < coins.length; i++) {
                    // Collected-coin animation: frames 1 to 3, then back to frame 0 with finished
                    // cleared.
                    if (coins[i].finished) {
                        coins[i].frame = coins[i].frame + 1;
                        if (coins[i].frame > 3) {
                            coins[i].frame = 0;
                            coins[i].finished = false;
                        }
                    }
                    if (coins[i].wasActivated) {
                        coins[i].updateMatrices();
                        coins[i].wasActivated = false;
                    }
                }
                for (int i = 0; i < projectiles.length; i++) {
                    if (projectiles[i].active) {
                        projectiles[i].attached = false;
                        // home in on the closest kart ahead of the projectile
                        for (int j = 0; j < karts.length; j++) {
                            int kartIndex = j;
                            Kart target = karts[j];
                            Unit seeker = projectiles[i];
                            if (kartIndex != seeker.ownerIndex && Vector3D.subtract(target.getTransform(), seeker.getPosition()).isAcuteXZ(seeker.orientation)) {
                                if (!seeker.attached) {
                                    seeker.attachedTarget = Vector3D.subtract(target.getTransform(), seeker.getPosition());
                                    seeker.attached = true;
                                } else {
                                    Vector3D toKart;
                                    if ((toKart = Vector3D.subtract(target.getTransform(), seeker.getPosition())).length() < seeker.attachedTarget.length()) {
                                        seeker.attachedTarget.copyFrom(toKart);
                                    }
                                }
                            }
                        }
                        // Moves the projectile, finds its new part, grounds it and bounces it off
                        // the walls.
                        projectiles[i].advance();
                        int[] position = findNearestPart(projectiles[i].getPosition());
                        projectiles[i].setSlots(position);
                        snapToGround(projectiles[i], position);
                        projectiles[i].orientation.add(new Vector3D(0.0F, -180.0F, 0.0F));
                        bounceOffWalls(projectiles[i], position);
                        // Frame ranges by progress: 10 and above loops frames 0 to 2, 3 to 9 loops
                        // frames 3 to 7, and below 3 loops frames 7 and 8.
                        projectiles[i].frame = projectiles[i].frame + 1;
                        if (projectiles[i].progress < 3) {
                            if (projectiles[i].frame > 8) {
                                projectiles[i].frame = 7;
                            }
                        } else if (projectiles[i].progress < 10) {
                            if (projectiles[i].frame > 7) {
                                projectiles[i].frame = 3;
                            }
                        } else if (projectiles[i].frame > 2) {
                            projectiles[i].frame = 0;
                        }
                        projectiles[i].updateMatrices();
                    }
                }
                for (int i = 0; i < cones.length; i++) {
                    if (cones[i].active) {
                        // Cone animation: for the first 12 updates the frame is cooldown / 3,
                        // reaching 4. It then holds until cooldown passes 35, after which the
                        // frame steps every 20 updates and wraps from 5 to 3, alternating between
                        // 3 and 4.
                        cones[i].cooldown = cones[i].cooldown + 1;
                        if (cones[i].cooldown < 13) {
                            cones[i].frame = cones[i].cooldown / 3;
                        } else if (cones[i].cooldown > 35) {
                            cones[i].frame = cones[i].frame + 1;
                            cones[i].cooldown = 16;
                            if (cones[i].frame > 4) {
                                cones[i].frame = 3;
                            }
                        }
                    }
                    // A newly dropped cone restarts its animation, is grounded and gets its part.
                    if (cones[i].wasActivated) {
                        cones[i].cooldown = 0;
                        int[] position = findNearestPart(cones[i].getPosition());
                        snapToGround(cones[i], position);
                        cones[i].setSlots(position);
                        cones[i].orientation.add(new Vector3D(0.0F, -10 * Scale.scale, 0.0F));
                        cones[i].updateMatrices();
                        cones[i].wasActivated = false;
                    }
                }
            }
        }
        // opponents speed up when behind the player and slow down when ahead
        if (GameScreen.mode != 3) {
            for (int i = 1; i < karts.length; i++) {
                if (karts[i].lap < karts[0].lap) {
                    // lap counts rows, so a kart 20 rows behind with a catch-up rate of 0.002 gets
                    // speedScale 1.04. A kart ahead loses the slow-down rate per row, floored at
                    // minSpeedScales.
                    karts[i].speedScale = 1.0F + LevelData.catchUpRates[GameScreen.speedClass] * (karts[0].lap - karts[i].lap);
                } else {
                    karts[i].speedScale = 1.0F - LevelData.slowDownRates[GameScreen.speedClass] * (karts[i].lap - karts[0].lap);
                    if (karts[i].speedScale < LevelData.minSpeedScales[GameScreen.speedClass]) {
                        karts[i].speedScale = LevelData.minSpeedScales[GameScreen.speedClass];
                    }
                }
            }
        }
        // Ranks are refreshed here, and the next coin roll reads them through spinCount.
        updateRanks();
        // While introActive is true, the intro camera replaces the chase camera.
        if (introActive) {
            updateIntroCamera(f);
        } else {
            updateCamera(karts[0]);
        }
        // The wheel tilt follows kart 0's input only while its autopilot runs.
        if (karts[0].autopilot) {
            adjustTilt(karts[0].inputDirection);
        }
        float step = f;
        // The shake decays by 1.5 × step per update, so an amount of 30 lasts 20 updates at step
        // 1.
        if (shakeEnabled && (shakeAmount -= step * 1.5F) < 0.0F) {
            shakeAmount = 0.0F;
            shakeEnabled = false;
        }
        // The push amount starts at 4 here and decays by the step.
        if (pushActive && (pushAmount -= step) < 0.0F) {
            pushAmount = 0.0F;
            pushActive = false;
        }
        SoundManager.dispose();
    }

    /**
     * Draws the three background layers scrolled by cameraAngle, then the 3D scene: track,
     * segments, walls, items, posts, checkpoints, banner, far enemies, projectiles, far coins,
     * cones, far karts, doors, near enemies and coins, shadows, near karts and finally kart 0. It
     * flushes graphics between groups.
     */
    public final void render(Graphics g) {
        int offset;
        // Layer 1 moves one image width per full turn. Example: width 480 and angle 90 give offset
        // 360, so the image is drawn at -360 and a second copy at 120 fills the rest of the
        // 240-wide screen.
        offset = (int) (bgLayer1.getWidth() - cameraAngle / 360.0F * bgLayer1.getWidth());
        g.drawImage(this.bgLayer1,-offset, 40, 0);
        if (this.bgLayer1.getWidth() - offset < 240) {
            g.drawImage(this.bgLayer1, this.bgLayer1.getWidth() - offset, 40, 0);
        } else if (-offset > 0) {
            g.drawImage(this.bgLayer1, -offset - this.bgLayer1.getWidth(), 40, 0);
        }

        // Layer 2 slides from -width at angle 0 to 240 at angle 360; width 160 at angle 180 draws
        // at 200 - 160 = 40.
        g.drawImage(this.bgLayer2, (int)((cameraAngle / 360.0F) * (240 + bgLayer2.getWidth())) - bgLayer2.getWidth(), 30, 0);
        if (GameScreen.trackIndex != 1) {
			// Layer 3 scrolls four widths per turn and is tiled four copies wide, with four more
			// copies on whichever side would otherwise show a gap.
			offset = (int) (bgLayer3.getWidth() - cameraAngle / 360.0 * (float) bgLayer3.getWidth() * 4.0);
			g.drawImage(bgLayer3, -offset, 60, 0);
			g.drawImage(bgLayer3, -offset + bgLayer3.getWidth(), 60, 0);
			g.drawImage(bgLayer3, -offset + (bgLayer3.getWidth() << 1), 60, 0);
			g.drawImage(bgLayer3, -offset + bgLayer3.getWidth() * 3, 60, 0);
			if (-offset + (bgLayer3.getWidth() << 1) < 240) {
				for (int i = 1; i <= 4; i++) {
					g.drawImage(bgLayer3, -offset + bgLayer3.getWidth() * i, 60, 0);
				}
			}
			if (-offset > 0) {
				for (int i = 1; i <= 4; i++) {
					g.drawImage(bgLayer3, -offset - bgLayer3.getWidth() * i, 60, 0);
				}
			}
		}

        // Binds the 3D context to g; the track renderers receive racerParts.
        Board.graphics.bind(g);
        track.renderTrack(graphics, racerParts);
        track.renderSegments(graphics, racerParts);
        track.renderWalls(graphics, racerParts);

        // Items within SCALED_500 and in front of the camera.
        for (int i = 0; i < items.length; i++) {
            if (isWithinRange(items[i].position, Clock.SCALED_500)) {
                items[i].render(graphics);
            }
        }

        // The posts are drawn only when kart 0 is on the main track within two sections after row
        // 0 or three sections before the end. With 5 rows per section and 100 points, that means
        // rows below 10 or above 85.
        if (isWithinRange(finishBanner.getPosition(), Clock.SCALED_1000)
                && racerParts[0][1] == 0
                && (racerParts[0][0] < 2 * track.segmentsPerSection
                || racerParts[0][0] > track.trackPoints.length - 3 * track.segmentsPerSection)) {
            bannerPair[0].render(graphics);
            bannerPair[1].render(graphics);
        }

        for (int i = 0; i < checkpoints.length; i++) {
            if (isWithinRange(checkpoints[i].getTransform(), Clock.SCALED_600)) {
                checkpoints[i].draw(graphics);
            }
        }

        if (isWithinRange(finishBanner.getPosition(), Clock.SCALED_1000) && racerParts[0][1] == 0
                && (racerParts[0][0] < 2 * track.segmentsPerSection
                || racerParts[0][0] > track.trackPoints.length - 3 * track.segmentsPerSection)) {
            finishBanner.render(graphics);
        }

        if (GameScreen.mode != 2) {
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].blocked = false;
                // Enemies far from the camera are drawn now. Those within enemyRange are marked
                // blocked and drawn after the doors.
                if ((enemies[i].active || enemies[i].finished)
                        && isWithinRange(enemies[i].position, Clock.SCALED_500)) {
                    scratch.copyFrom(enemies[i].position);
                    scratch.subtract(cameraPos);
                    if (scratch.length() > enemyRange) {
                        enemies[i].render(graphics);
                    } else {
                        enemies[i].blocked = true;
                    }
                }
            }

            if (GameScreen.itemsOn) {
                for (int i = 0; i < projectiles.length; i++) {
                    if (projectiles[i].active && isWithinRange(projectiles[i].position, Clock.SCALED_1000)) {
                        projectiles[i].render(graphics);
                    }
                }
                for (int i = 0; i < coins.length; i++) {
                    coins[i].blocked = false;
                    if ((coins[i].active || coins[i].finished)
                            && isWithinRange(coins[i].position, Clock.SCALED_500)) {
                        scratch.copyFrom(coins[i].position);
                        scratch.subtract(cameraPos);
                        if (scratch.length() > enemyRange) {
                            coins[i].render(graphics);
                        } else {
                            coins[i].blocked = true;
                        }
                    }
                }
                for (int i = 0; i < cones.length; i++) {
                    if (cones[i].active && isWithinRange(cones[i].position, Clock.SCALED_500)) {
                        cones[i].render(graphics);
                    }
                }
            }
        }

        // Kart 0 always gets its transforms updated; the others only when within SCALED_600 and in
        // front of the camera.
        karts[0].updateTransforms();
        for (int i = 1; i < karts.length; i++) {
            if (isWithinRange(karts[i].getTransform(), Clock.SCALED_600)) {
                karts[i].updateTransforms();
                actorVisible[i] = true;
            } else {
                actorVisible[i] = false;
            }
        }

        // Visible karts beyond actorRange are drawn now, before the doors.
        for (int i = 1; i < karts.length; i++) {
            drawnFar[i] = false;
            if (actorVisible[i]) {
                scratch.copyFrom(karts[i].getTransform());
                scratch.subtract(cameraPos);
                if (scratch.length() > actorRange) {
                    drawnFar[i] = true;
                    karts[i].renderAll(graphics);
                }
            }
        }

        Board.graphics.flush();

        for (int i = 0; i < doors.length; i++) {
            if (isWithinRange(doors[i].getTransform(), Clock.SCALED_400)) {
                doors[i].render(graphics);
            }
        }

        Board.graphics.flush();

        // Entities close to the camera are drawn after the scenery
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].blocked) {
                    enemies[i].render(graphics);
                }
            }
        }
        if (coins != null) {
            for (int i = 0; i < coins.length; i++) {
                if (coins[i].blocked) {
                    coins[i].render(graphics);
                }
            }
        }

        for (int i = 1; i < karts.length; i++) {
            // Shadows of near karts are drawn only within one row of kart 0 either way. With 40
            // points and kart 0 at row 0, rows 39, 0 and 1 qualify.
            if (actorVisible[i] && !drawnFar[i]
                    && (karts[i].bodyIndices[0] - karts[0].bodyIndices[0] + track.trackPoints.length + 1) % track.trackPoints.length <= 2) {
                karts[i].renderShadow(graphics);
            }
        }

        karts[0].renderShadow(graphics);

        Board.graphics.flush();

        for (int i = 1; i < karts.length; i++) {
            if (actorVisible[i] && !drawnFar[i]) {
                karts[i].renderAll(graphics);
            }
        }

        // Kart 0 is drawn last.
        karts[0].renderAll(graphics);

        Board.graphics.flush();

        // Releases g from the 3D context.
        Board.graphics.release(g);
    }

    // Distance check against the camera; below the largest range the point must also pass the view test
    private static boolean isWithinRange(Vector3D point, float range) {
        // Example with range 500: a point 400 ahead of the camera passes, and a point 400 behind
        // it fails the facing test.
        tempVec.copyFrom(point);
        tempVec.subtract(cameraPos);
        if (tempVec.lengthSquared() < range * range) {
            if (range == Clock.SCALED_1600) {
                return true;
            }
            if (cameraDir.isAcuteXZ(tempVec)) {
                return true;
            }
        }
        return false;
    }

    private void updateRanks() {
        // spinCount becomes the number of karts with a strictly larger lap, so tied karts share a
        // rank: laps 90, 90 and 85 give 0, 0 and 2.
        int i;
        int j;
        for (i = 0; i < karts.length; i++) {
            j = 0;
            for (int n = 0; n < karts.length; n++) {
                if (karts[n].lap > karts[i].lap) {
                    j++;
                }
            }
            karts[i].spinCount = j;
        }
    }

    // Steps the tilt toward the given direction; a zero step eases it back toward centre
    private void adjustTilt(byte step) {
        int tiltSteps = 3;
        // wheelTilt is clamped to [-3, 3]. wheelFrameX is |wheelTilt| * wheelFrameSize, so 2
        // gives 80.
        wheelTilt += step;
        if (wheelTilt < 0) {
            // A negative tilt is a left tilt.
            isTiltedLeft = true;
            if (wheelTilt < -tiltSteps) {
                wheelTilt = -tiltSteps;
            }
            wheelFrameX = -wheelTilt * wheelFrameSize;
            // With a zero step the index moves one toward centre after wheelFrameX is set, so
            // the value lags one frame.
            if (step == 0) {
                wheelTilt++;
            }
        } else if (wheelTilt > 0) {
            isTiltedLeft = false;
            if (wheelTilt > tiltSteps) {
                wheelTilt = tiltSteps;
            }
            wheelFrameX = wheelTilt * wheelFrameSize;
            if (step == 0) {
                wheelTilt--;
            }
        } else {
            // At zero, wheelFrameX resets and isTiltedLeft keeps its last value.
            wheelFrameX = 0;
        }
    }

    static {
        // Created once when the class loads and shared by all Boards. cameraPos, cameraDir and
        // tempVec are created in initView instead.
        Board.graphics = new Graphics3D();
        Board.effect = new Effect3D();
        Board.figureLayout = new FigureLayout();
        Board.wheelFrameSize = 40;
        Board.pushDirection = new Vector3D();
        itemTypeIds = new int[]{9, 8, 27, 26, 25, 28, 20, 17, 18, 19, 24, 21, 22, 23, 16, 14, 12, 13, 15};
        Board.cameraEye = new Vector3D();
        Board.cameraTarget = new Vector3D();
        // updateCamera replaces upDirection with a new (0, 1, 0) on every frame.
        Board.upDirection = new Vector3D(0.0f, 1.0f, 0.0f);
    }
}
