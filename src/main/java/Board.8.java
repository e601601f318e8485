import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Holds the track, the racers and all pickup, hazard and gate pools. Each call to update advances
 * the whole board by one time step.
 */
public final class Board {

    private static Graphics3D graphics = new Graphics3D();
    public static Effect3D effect = new Effect3D();
    public static FigureLayout figureLayout = new FigureLayout();
    public static AffineTrans affine;
    public Scale track;
    public Kart[] karts;
    private Racer[] racers;
    private Checkpoint[] checkpoints;
    public Item[] items;
    public Unit[] enemies;
    public Unit[] projectiles;
    public Unit[] coins;
    public Unit[] cones;
    private Door[] doors;
    public AiController[] actors;
    private int[][] faceIndices;
    private MeshObject finishBanner;
    private MeshObject[] bannerPair = new MeshObject[2];
    private int enemyCount = 15;
    private int poolSize = 10;
    private int extraEnemyCount;
    public int offsetY;
    private int timeLimit;
    private Random random = new Random();
    private static Vec3 tmpVec1;
    private static Vec3 tmpVec2;
    private static Vec3 tmpVec3;
    public boolean introActive;
    private int frameIndex;
    public int currentSegment;
    private int hitRadius;
    public static boolean shakeEnabled;
    public static float globalTime;
    public static boolean soundOn;
    public static Vec3 tmpPosition = new Vec3();
    public static float globalSpeed;
    public boolean isCrashed;
    private Image bgLayer1;
    private Image bgLayer2;
    private Image bgLayer3;
    private Vec3 forwardAxis = new Vec3();
    private Vec3 forward = new Vec3();
    private Vec3 right = new Vec3();
    private Vec3 followDirection = new Vec3();
    private float engineSpeed = 0.0F;
    private Vec3 introEyeStart = new Vec3();
    private float phaseTwoLength;
    private Vec3 normal = new Vec3();
    private Vec3 tempVector = new Vec3();
    private Vec3 rightEdge = new Vec3();
    private Vec3 centerOffset = new Vec3();
    private Vec3 hitNormal = new Vec3();
    private Vec3 scratchC = new Vec3();
    private float actorRange = Settings.viewAngle / 3.0F;

    /**
     * Advances the board by step f. The order matters: locate every racer, move it, resolve racer
     * pairs, update doors, run per-kart surface, gate, door, pickup and hazard tests, count laps,
     * spawn drops, constrain and step, settle on the ground, run pickup timers, scale opponents,
     * then effects.
     */
    public final void update(float f) {
        Vec3 groundNormal = new Vec3();
        // find the nearest track point (main track or branch) for every racer
        for (int index = 0; index < this.racers.length; index++) {
            int[][] positions = this.faceIndices;
            int slot = index;
            Racer racer = this.racers[index];
            Board board = this;
            Vec3 position = racer.getPosition();
            // The starting best acts as a search radius. Points whose squared distance is 1.9E08
            // or more (about 13784 units) are never picked. The last track point is skipped,
            // because indices wrap modulo length - 1.
            float best = 1.9E08F;
            int nearest = 0;
            int branch = -1;
            int[] probe = new int[2];
            for (int p = 0; p < board.track.trackPoints.length - 1; p++) {
                board.scratchC.set(position);
                board.scratchC.subtract(board.track.trackPoints[p]);
                float distance;
                if ((distance = board.scratchC.lengthSquared()) < best) {
                    best = distance;
                    nearest = p;
                    branch = 0;
                }
            }
            int mainPoint = nearest;
            if (!racer.frozen) {
                int onBranch = 0;
                for (int s = 0; s < board.track.segments.size(); s++) {
                    Segment segment = (Segment) board.track.segments.elementAt(s);
                    // A segment is only considered while the main-track point lies in its corner
                    // index range or its side index range, both inclusive.
                    if (mainPoint >= segment.cornerIndices[0] && mainPoint <= segment.cornerIndices[3]
                            || mainPoint >= segment.sideIndices[0] && mainPoint <= segment.sideIndices[3]) {
                        // The best distance is carried over from the main-track search, so a
                        // branch vertex wins only if it is closer than the nearest main point.
                        for (int p = 0; p < segment.vertices.length - 1; p++) {
                            board.scratchC.set(position);
                            board.scratchC.subtract(segment.vertices[p]);
                            float distance;
                            if ((distance = board.scratchC.lengthSquared()) < best) {
                                best = distance;
                                nearest = p;
                                branch = s + 1;
                            }
                        }
                        if (branch != 0) {
                            onBranch = 1;
                        } else {
                            probe[0] = mainPoint;
                            probe[1] = 0;
                            if (board.collideSegment(position, probe) == segment.startSide) {
                                onBranch = 1;
                            }
                        }
                        // Whatever decided onBranch, the nearest branch vertex is found again from
                        // scratch with a wider radius (about 43589 units). This makes sure the
                        // edge test below has a vertex of this segment to work from.
                        best = 1.9E09F;
                        for (int p = 0; p < segment.vertices.length - 1; p++) {
                            board.scratchC.set(position);
                            board.scratchC.subtract(segment.vertices[p]);
                            float distance;
                            if ((distance = board.scratchC.lengthSquared()) < best) {
                                best = distance;
                                nearest = p;
                                branch = s + 1;
                            }
                        }
                        int wall = board.wallCheck(racer, mainPoint, 30.0F * Scale.scale);
                        int segmentIndex = s;
                        int vertex = nearest;
                        Racer subject = racer;
                        Board owner = board;
                        Segment branchSegment = (Segment) board.track.segments.elementAt(segmentIndex);
                        int crossed;
                        // which edge of the branch (0 left, 1 right, -1 none) the racer's corners are near
                        sideCheck: {
                            if (!subject.isFinished()) {
                                Vec3[] corners = subject.getLimbPositions();
                                Vec3 center = new Vec3(subject.getPosition());
                                Vec3 offset = new Vec3();
                                // The vertex is clamped to 1 .. length - 2 so both neighbours
                                // exist.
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
                                offset.set(center);
                                offset.subtract(branchSegment.vertices[previous]);
                                float previousDistance = offset.length();
                                int next;
                                if ((next = vertex + 1) > branchSegment.vertices.length - 1) {
                                    next = branchSegment.vertices.length - 1;
                                } else if (next < 0) {
                                    next += branchSegment.vertices.length - 1;
                                }
                                offset.set(center);
                                offset.subtract(branchSegment.vertices[next]);
                                // Of the two neighbours, the nearer one is kept as the other end.
                                // The edge pair is then (previous, vertex) or (vertex, next),
                                // whichever brackets the racer.
                                if (previousDistance > offset.length()) {
                                    previous = vertex;
                                } else {
                                    next = vertex;
                                }
                                // Edge arrays store six floats per vertex: the left point at 6i ..
                                // 6i + 2 and the right point at 6i + 3 .. 6i + 5. Vertex 4, for
                                // example, reads the left point from 24 .. 26 and the right point
                                // from 27 .. 29.
                                Vec3 leftStart = new Vec3(branchSegment.leftEdge[(previous << 1) * 3],
                                        branchSegment.leftEdge[(previous << 1) * 3 + 1],
                                        branchSegment.leftEdge[(previous << 1) * 3 + 2]);
                                Vec3 leftEnd;
                                // The edge direction crossed with world up gives a horizontal
                                // normal to the edge in the XZ plane.
                                Vec3 leftNormal = Vec3.normalized(Vec3.cross(Vec3.difference(leftEnd = new Vec3(
                                        branchSegment.leftEdge[(next << 1) * 3],
                                        branchSegment.leftEdge[(next << 1) * 3 + 1],
                                        branchSegment.leftEdge[(next << 1) * 3 + 2]), leftStart),
                                        new Vec3(0.0F, 1.0F, 0.0F)));
                                for (int c = 0; c < 4; c++) {
                                    // This test uses limb positions 4 to 7, while kart-to-kart
                                    // overlap below uses 0 to 3.
                                    Vec3 corner = new Vec3(corners[c + 4]);
                                    float side = Vec3.dot(leftNormal, Vec3.difference(corner, leftStart));
                                    Vec3.difference(branchSegment.vertices[previous], corner);
                                    // A corner with a signed distance below 7 is close to or past
                                    // the left edge. The result is 0 for the left edge and 1 for
                                    // the right, and -1 is returned only when all eight corners
                                    // clear both edges.
                                    if (side < 7.0F) {
                                        crossed = 0;
                                        break sideCheck;
                                    }
                                }
                                Vec3 rightStart = new Vec3(branchSegment.rightEdge[(previous << 1) * 3 + 3],
                                        branchSegment.rightEdge[(previous << 1) * 3 + 1 + 3],
                                        branchSegment.rightEdge[(previous << 1) * 3 + 2 + 3]);
                                // The edge direction is reversed compared with the left edge, so
                                // this normal points the opposite way. The same side < 7 test then
                                // applies to the mirrored edge.
                                Vec3 rightNormal = Vec3.normalized(Vec3.cross(Vec3.difference(rightStart,
                                        new Vec3(branchSegment.rightEdge[(next << 1) * 3 + 3],
                                        branchSegment.rightEdge[(next << 1) * 3 + 1 + 3],
                                        branchSegment.rightEdge[(next << 1) * 3 + 2 + 3])), new Vec3(0.0F, 1.0F, 0.0F)));
                                for (int c = 0; c < 4; c++) {
                                    Vec3 corner = new Vec3(corners[c + 4]);
                                    float side = Vec3.dot(rightNormal, Vec3.difference(corner, rightStart));
                                    Vec3.difference(branchSegment.vertices[previous], corner);
                                    if (side < 7.0F) {
                                        crossed = 1;
                                        break sideCheck;
                                    }
                                }
                            }
                            crossed = -1;
                        }
                        int crossedSide = crossed;
                        // The racer is held on the branch only when the wall check hits, no corner
                        // is near either branch edge, and the branch was chosen above. The break
                        // stops the scan of further segments and keeps branch s + 1 with its
                        // vertex. Otherwise the racer falls back to the main-track point.
                        if (wall >= 0 && crossedSide == -1 && onBranch != 0) {
                            racer.frozen = true;
                            break;
                        }
                        branch = 0;
                        nearest = mainPoint;
                    }
                }
            } else {
                // A frozen racer searches every segment, not only the one it entered. It is
                // released only when the wall check finds nothing within 20 units. Entering uses
                // 30 units, so the two thresholds differ.
                float bestOnBranch = 1.9E09F;
                for (int s = 0; s < board.track.segments.size(); s++) {
                    Segment segment = (Segment) board.track.segments.elementAt(s);
                    for (int p = 0; p < segment.vertices.length - 1; p++) {
                        board.scratchC.set(position);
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
                if ((wall = board.wallCheck(racer, mainPoint, 20.0F * Scale.scale)) == -1) {
                    racer.frozen = false;
                    branch = 0;
                    nearest = mainPoint;
                }
            }
            // Branch is still -1 only when no point came within the starting radius. The racer is
            // then placed on the closest main-track point and its mode is reset to 0.
            if (branch == -1) {
                System.out.println("Wrong Nearest Part Ex!");
                branch = 0;
                nearest = 0;
                board.scratchC.set(position);
                board.scratchC.subtract(board.track.trackPoints[0]);
                float closest = board.scratchC.lengthSquared();
                for (int p = 1; p < board.track.trackPoints.length - 1; p++) {
                    board.scratchC.set(position);
                    board.scratchC.subtract(board.track.trackPoints[p]);
                    float distance;
                    if ((distance = board.scratchC.lengthSquared()) < closest) {
                        closest = distance;
                        nearest = p;
                    }
                }
                racer.resetTo(board.track.trackPoints[nearest]);
                racer.setMode(0);
            }
            if (branch == 0) {
                // Main-track indices wrap by length - 1, the same range the search loop covers.
                if (nearest < 0) {
                    nearest = board.track.trackPoints.length - 1 + nearest;
                } else if (nearest > board.track.trackPoints.length - 1 - 1) {
                    nearest -= board.track.trackPoints.length - 1;
                }
                racer.frozen = false;
            }
            int[] result;
            (result = new int[2])[0] = nearest;
            result[1] = branch;
            positions[slot] = result;
            this.racers[index].move(f);
        }
        // racer-versus-racer collisions
        for (int first = 0; first < this.racers.length; first++) {
            for (int second = first + 1; second < this.racers.length; second++) {
                // Only racers on the same branch whose nearest points are equal or adjacent are
                // tested as a pair.
                if ((this.faceIndices[first][0] == this.faceIndices[second][0] || this.faceIndices[first][0] - 1 == this.faceIndices[second][0]
                        || this.faceIndices[first][0] + 1 == this.faceIndices[second][0]) && this.faceIndices[first][1] == this.faceIndices[second][1]) {
                    Racer racer = this.racers[first];
                    Racer other = this.racers[second];
                    Racer self = racer;
                    if (!racer.isFinished() && !other.isFinished()) {
                        Vec3 between = new Vec3();
                        Vec3[] corners = self.getLimbPositions();
                        Vec3[] otherCorners = other.getLimbPositions();
                        between.set(self.getPosition());
                        between.subtract(other.getPosition());
                        // A rough distance cut before the corner tests: 225 is 15 squared, so only
                        // racers within 15 * scale of each other go on.
                        if (between.lengthSquared() < 225 * Scale.scale * Scale.scale) {
                            int overlap = 0;
                            // A corner counts as inside the other quad when it lies on the
                            // positive side of all four edge normals. This relies on limb
                            // positions 0 to 3 being in a consistent winding order. Both
                            // directions are tested, because either quad may poke into the other.
                            for (int c = 0; c < 4 && overlap == 0; c++) {
                                Vec3 corner = new Vec3(corners[c]);
                                int inside = 1;
                                for (int e = 0; e < 4; e++) {
                                    Vec3 edgeStart = otherCorners[e];
                                    Vec3 edgeEnd;
                                    if (e == 3) {
                                        edgeEnd = otherCorners[0];
                                    } else {
                                        edgeEnd = otherCorners[e + 1];
                                    }
                                    Vec3 edgeNormal;
                                    float side;
                                    if ((side = Vec3.dot(edgeNormal = Vec3.normalized(Vec3.cross(Vec3.difference(edgeEnd, edgeStart), new Vec3(0.0F, 1.0F, 0.0F))),
                                            Vec3.difference(corner, edgeStart))) <= 0.0F) {
                                        inside = 0;
                                    }
                                }
                                if (inside != 0) {
                                    overlap = 1;
                                }
                            }
                            for (int c = 0; c < 4 && overlap == 0; c++) {
                                Vec3 corner = new Vec3(otherCorners[c]);
                                int inside = 1;
                                for (int e = 0; e < 4; e++) {
                                    Vec3 edgeStart = corners[e];
                                    Vec3 edgeEnd;
                                    if (e == 3) {
                                        edgeEnd = corners[0];
                                    } else {
                                        edgeEnd = corners[e + 1];
                                    }
                                    Vec3 edgeNormal;
                                    float side;
                                    if ((side = Vec3.dot(edgeNormal = Vec3.normalized(Vec3.cross(Vec3.difference(edgeEnd, edgeStart), new Vec3(0.0F, 1.0F, 0.0F))),
                                            Vec3.difference(corner, edgeStart))) <= 0.0F) {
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
                                Vec3 axis;
                                (axis = new Vec3()).set(otherCorners[6]);
                                axis.subtract(otherCorners[5]);
                                float otherAlignment = axis.dotWith(between);
                                axis.set(corners[6]);
                                axis.subtract(corners[5]);
                                float selfAlignment;
                                // Each alignment measures how much a kart's facing (limb 6 minus
                                // limb 5) points at the other kart. The kart that faces the other
                                // more is the rammer, and the other kart gets the hit flag:
                                // secondHit when self rams, firstHit when the other rams.
                                if ((selfAlignment = axis.dotWith(Vec3.negated(between))) > otherAlignment) {
                                    secondHit = true;
                                } else {
                                    firstHit = true;
                                }
                                // A racer whose value2() is false cannot deliver a hit, so the
                                // flag it would give the other kart is cleared.
                                if (!self.value2()) {
                                    secondHit = false;
                                }
                                if (!other.value2()) {
                                    firstHit = false;
                                }
                                // A collision response is applied only when both racers are karts
                                // (type 0). Other pairs are detected but left unchanged.
                                if (self.getType() == 0) {
                                    Kart kart = (Kart) self;
                                    if (other.getType() == 0) {
                                        Kart otherKart = (Kart) other;
                                        kart.load(between, otherKart.getMomentum(), kart.getMass(), otherKart.getMass(), kart.getSpeed(), otherKart.getSpeed(), otherKart.getFacing(), firstHit, otherKart.getPushX(),
                                                otherKart.getPushY(), otherKart.getPushZ(), otherKart.getPushAngle());
                                        otherKart.load(Vec3.negated(between), kart.getMomentum(), kart.getMass(), otherKart.getMass(), kart.getSpeed(), otherKart.getSpeed(), kart.getFacing(), secondHit,
                                                kart.getPushX(), kart.getPushY(), kart.getPushZ(), kart.getPushAngle());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < doors.length; i++) {
            doors[i].update(f);
        }
        for (int k = 0; k < karts.length; k++) {
            if (!karts[k].isFinished()) {
                // surface effects of the tile under the kart
                if (!karts[k].frozen) {
                    int tile;
                    if ((tile = karts[k].faceIndices[0] - 1) < 0) {
                        tile = 0;
                    }
                    // A spin-out on tiles 8 to 10 needs a kart that is neither sparking nor
                    // carrying an impulse. Tiles 4 to 6 set driftFlag, and every other tile clears
                    // it.
                    if (track.tileTypes[tile] >= 8 && track.tileTypes[tile] <= 10 && !karts[k].sparking && karts[k].impulse.lengthSquared() == 0.0F) {
                        karts[k].startSpinOut(15.0F, true);
                    }
                    if (track.tileTypes[tile] >= 4 && track.tileTypes[tile] <= 6 && !karts[k].sparking) {
                        karts[k].driftFlag = true;
                    } else {
                        karts[k].driftFlag = false;
                    }
                } else {
                    int tile = karts[k].faceIndices[0] - 1;
                    if (tile < 0) {
                        tile = 0;
                    }
                    // On a branch, tile types come from the segment's left tile list. A frozen
                    // kart still on the main track keeps its previous driftFlag.
                    if (karts[k].faceIndices[1] - 1 >= 0) {
                        Segment segment;
                        if ((segment = (Segment) track.segments.elementAt(karts[k].faceIndices[1] - 1)).leftTileTypes[tile] >= 8 && segment.leftTileTypes[tile] <= 10) {
                            karts[k].startSpinOut(15.0F, true);
                        }
                        if (segment.leftTileTypes[tile] >= 4 && segment.leftTileTypes[tile] <= 6) {
                            karts[k].driftFlag = true;
                        } else {
                            karts[k].driftFlag = false;
                        }
                    }
                }
                for (int c = 0; c < checkpoints.length; c++) {
                    Checkpoint checkpoint = checkpoints[c];
                    Kart kart = karts[k];
                    Checkpoint gate = checkpoint;
                    Board board = this;
                    if (Math.abs(gate.faceIndices[0] - kart.faceIndices[0]) <= 1) {
                        Vec3 position = kart.getPosition();
                        Vec3 leftPost = gate.getLeftPost();
                        Vec3 rightPost = gate.getRightPost();
                        float halfWidth = gate.getHalfWidth();
                        Vec3 end = rightPost;
                        Vec3 start = leftPost;
                        Vec3 point = position;
                        Board owner = board;
                        // This is the gate line through both posts in the XZ plane. With posts at
                        // x, z = 0, 0 and 10, 10, the slope is 1 and the intercept 0.
                        float slope = (start.getZ() - end.getZ()) / (start.getX() - end.getX());
                        Vec3 crossing;
                        if (distanceToLine(point, slope, end.getZ() - slope * end.getX()) <= halfWidth) {
                            float normalSlope = -1.0F / slope;
                            float startOffset = start.getZ() - normalSlope * start.getX();
                            float endOffset = end.getZ() - normalSlope * end.getX();
                            Vec3 span;
                            // For a point on the segment between the posts, the distances to the
                            // two perpendicular lines through the posts add up to the post span
                            // exactly. A 5% margin accepts points slightly off it. A 100-unit span
                            // allows a sum of up to 105.
                            float maxSpan = (span = Vec3.difference(start, end)).length() * 1.05F;
                            float spanSum;
                            if (!((spanSum = distanceToLine(point, normalSlope, startOffset) + distanceToLine(point, normalSlope, endOffset)) > maxSpan)) {
                                span.normalize();
                                crossing = span;
                            } else {
                                crossing = null;
                            }
                        } else {
                            crossing = null;
                        }
                        Vec3 direction = crossing;
                        if (crossing != null) {
                            // Below the bar bottom the kart passes through and the checkpoint can
                            // count. Between bottom and top it bounces off the bar, and above the
                            // top nothing happens.
                            if (kart.getHeight() >= gate.getBarBottom()) {
                                if (kart.getHeight() < gate.getBarTop()) {
                                    kart.bounce(direction);
                                }
                            } else {
                                int reached;
                                // Checkpoints must be taken in order. Only the next index
                                // advances. Passing any gate other than the last one reached
                                // reports a miss, and only for a controlled kart.
                                if ((reached = kart.getCheckpoint()) + 1 == gate.getIndex()) {
                                    kart.setCheckpoint(reached + 1);
                                } else if (kart.controlled && reached != gate.getIndex()) {
                                    MissionScene.missedCheckpoint();
                                }
                            }
                        }
                        Vec3 push;
                        // The right post is tested only when the left post gave no push, so at
                        // most one post bounce happens per gate per frame.
                        if ((push = postContact(gate.getLeftPost(), gate.getPostRadius(), kart)) != null) {
                            kart.bounce(push);
                        } else {
                            Vec3 otherPush;
                            if ((otherPush = postContact(gate.getRightPost(), gate.getPostRadius(), kart)) != null) {
                                kart.bounce(otherPush);
                            }
                        }
                    }
                }
                for (int h = 0; h < doors.length; h++) {
                    Kart kart = karts[k];
                    Door door = doors[h];
                    Kart target = kart;
                    Board board = this;
                    if (Math.abs(target.faceIndices[0] - door.faceIndices[0]) <= 1 && !target.isFinished() && !door.isFinished()) {
                        Vec3 offset = Vec3.difference(target.getPosition(), door.getPosition());
                        Vec3 aheadOffset = Vec3.difference(Vec3.sum(target.getPosition(), target.getLastPosition()), door.getPosition());
                        if ((offset.lengthSquared() < door.getRadiusSquared() || aheadOffset.lengthSquared() < door.getRadiusSquared()) && target.getHeight() < LevelData.hazardHeight) {
                            switch (door.getType()) {
                                case 0:
                                    target.startSpinOut(15.0F, false);
                                    break;
                                case 1:
                                    if (door.faceIndices[1] == 0) {
                                        // The modulo wraps the last point to point 0, so a door at
                                        // the end of the track still gets a forward direction.
                                        board.centerOffset.set(board.track.trackPoints[(door.faceIndices[0] + 1) % board.track.trackPoints.length]);
                                        board.centerOffset.subtract(board.track.trackPoints[door.faceIndices[0]]);
                                    } else {
                                        Segment segment = (Segment) board.track.segments.elementAt(door.faceIndices[1] - 1);
                                        board.centerOffset.set(segment.vertices[(door.faceIndices[0] + 1) % segment.vertices.length]);
                                        board.centerOffset.subtract(segment.vertices[door.faceIndices[0]]);
                                    }
                                    board.hitNormal.set(target.getLimbPositions()[6]);
                                    board.hitNormal.subtract(target.getLimbPositions()[5]);
                                    // A boost is given only when the kart faces the same way as
                                    // the track at the door and is not already boosting.
                                    if (board.hitNormal.sameDirection(board.centerOffset) && !target.isBoosting()) {
                                        target.boost(20.0F);
                                    }
                                    break;
                                case 2:
                                    if (door.faceIndices[1] == 0) {
                                        board.centerOffset.set(board.track.trackPoints[(door.faceIndices[0] + 1) % board.track.trackPoints.length]);
                                        board.centerOffset.subtract(board.track.trackPoints[door.faceIndices[0]]);
                                    } else {
                                        Segment segment = (Segment) board.track.segments.elementAt(door.faceIndices[1] - 1);
                                        board.centerOffset.set(segment.vertices[(door.faceIndices[0] + 1) % segment.vertices.length]);
                                        board.centerOffset.subtract(segment.vertices[door.faceIndices[0]]);
                                    }
                                    board.hitNormal.set(target.getLimbPositions()[6]);
                                    board.hitNormal.subtract(target.getLimbPositions()[5]);
                                    // A kart facing along the track with air state 1 jumps. Any
                                    // other kart is pushed straight away from the door.
                                    if (board.hitNormal.sameDirection(board.centerOffset) && target.getAirState() == 1) {
                                        target.jump();
                                        break;
                                    }
                                    target.bounce(Vec3.normalized(offset));
                                    break;
                                default:
                                    break;
                            }
                            // The door is triggered on every contact, whatever its type, including
                            // the default case.
                            door.trigger();
                        }
                    }
                }
                for (int t = 0; t < items.length; t++) {
                    // Pickups and hazards are filtered by this frame's slot and must be on the
                    // same branch, within one point.
                    if (Math.abs(this.faceIndices[k][0] - items[t].gridPos[0]) <= 1 && this.faceIndices[k][1] == items[t].gridPos[1]) {
                        Kart kart = karts[k];
                        Item item = items[t];
                        float step = f;
                        Item obstacle = item;
                        Kart target = kart;
                        Board board = this;
                        if (!target.isFinished() && !target.boosted2 && !target.bounced) {
                            Vec3 offset = Vec3.difference(obstacle.getPosition(), target.getPosition());
                            Vec3 back;
                            (back = Vec3.difference(target.getPosition(), target.getLastPosition())).divide(2.0F);
                            Vec3 midpoint = Vec3.difference(target.getPosition(), back);
                            Vec3 midOffset = Vec3.difference(obstacle.getPosition(), midpoint);
                            float max = Math.max(1.0F, step);
                            float radius;
                            if (obstacle.large) {
                                radius = obstacle.getLargeRadius();
                            } else {
                                radius = obstacle.getRadius();
                            }
                            // The squared distance is compared with the radius scaled by the step,
                            // never by less than 1.
                            if (offset.lengthSquared() < radius * max) {
                                if (target.controlled) {
                                    // Shake and the sound timer start only when idle. A hit while
                                    // they are running does not restart them.
                                    if (!shakeEnabled) {
                                        shakeEnabled = true;
                                        globalTime = target.velocity.length();
                                    }
                                    if (!soundOn) {
                                        tmpPosition.set(board.karts[0].velocity);
                                        soundOn = true;
                                        globalSpeed = 4.0F;
                                    }
                                    SoundManager.setMusicVolume(8);
                                }
                                target.bounce(Vec3.normalized(Vec3.negated(offset)));
                            } else if (midOffset.lengthSquared() < radius * max) {
                                if (target.controlled) {
                                    if (!shakeEnabled) {
                                        shakeEnabled = true;
                                        globalTime = target.velocity.length();
                                    }
                                    if (!soundOn) {
                                        tmpPosition.set(board.karts[0].velocity);
                                        soundOn = true;
                                        globalSpeed = 4.0F;
                                    }
                                    SoundManager.setMusicVolume(8);
                                }
                                target.bounce(Vec3.normalized(Vec3.negated(midOffset)));
                            }
                        }
                    }
                }
                if (GameScreen.gameMode != 2) {
                    for (int t = 0; t < enemies.length; t++) {
                        if (Math.abs(this.faceIndices[k][0] - enemies[t].gridPos[0]) <= 1 && this.faceIndices[k][1] == enemies[t].gridPos[1]
                                && enemies[t].active) {
                            Kart kart = karts[k];
                            Unit enemy = enemies[t];
                            Kart target = kart;
                            Board board = this;
                            // Both tests give 0 or 1, so the bitwise & requires the kart to be
                            // near and not in a shell.
                            if (((Math.abs(enemy.gridPos[0] - target.faceIndices[0]) <= 1 ? 1 : 0) & (!target.inShell ? 1 : 0)) != 0 && enemy.active) {
                                Vec3 offset = Vec3.difference(target.getPosition(), enemy.getPosition());
                                Vec3 back;
                                (back = Vec3.difference(target.getPosition(), target.getLastPosition())).divide(2.0F);
                                Vec3 midpoint = Vec3.difference(target.getPosition(), back);
                                Vec3 midOffset = Vec3.difference(enemy.getPosition(), midpoint);
                                if ((offset.lengthSquared() < board.hitRadius || midOffset.lengthSquared() < board.hitRadius) && enemy.active) {
                                    // At the coin cap, the enemy plays its finished state but
                                    // stays active, and no coin is added.
                                    if (target.coinCount < Kart.maxCoins) {
                                        enemy.deactivate();
                                        enemy.markFinished();
                                        target.addCoin();
                                        if (target.controlled) {
                                            SoundManager.setMusicVolume(15);
                                        }
                                    } else {
                                        enemy.markFinished();
                                    }
                                }
                            }
                        }
                    }
                    if (GameScreen.itemsEnabled) {
                        coinLoop: for (int t = 0; t < coins.length; t++) {
                            if (Math.abs(this.faceIndices[k][0] - coins[t].gridPos[0]) <= 1 && this.faceIndices[k][1] == coins[t].gridPos[1]
                                    && coins[t].active) {
                                Kart kart = karts[k];
                                Unit coin = coins[t];
                                Kart target = kart;
                                Board board = this;
                                if (((Math.abs(coin.gridPos[0] - target.faceIndices[0]) <= 1 ? 1 : 0) & (!target.inShell ? 1 : 0)) != 0) {
                                    Vec3 offset = Vec3.difference(target.getPosition(), coin.getPosition());
                                    Vec3 back;
                                    (back = Vec3.difference(target.getPosition(), target.getLastPosition())).divide(2.0F);
                                    Vec3 midpoint = Vec3.difference(target.getPosition(), back);
                                    Vec3 midOffset = Vec3.difference(coin.getPosition(), midpoint);
                                    if ((offset.lengthSquared() < board.hitRadius || midOffset.lengthSquared() < board.hitRadius) && coin.active) {
                                        coin.deactivate();
                                        coin.markFinished();
                                        int respawnDelay = 10;
                                        Unit collected = coin;
                                        // A progress of 10 is the respawn countdown. It drops once
                                        // per five-frame tick, so the coin returns after about 50
                                        // update calls.
                                        coin.progress = 10;
                                        if (target.controlled) {
                                            SoundManager.setMusicVolume(20);
                                            SoundManager.setSfxVolume(250);
                                        }
                                        if (GameScreen.gameMode == 1) {
                                            // The roll runs from 1 to itemThresholds[5]. The first
                                            // index whose threshold is at least the roll gives
                                            // item index + 1. With thresholds 10, 30, ..., a roll
                                            // of 25 gives item 2.
                                            int roll = board.random.nextInt(MissionScene.itemThresholds[5]) + 1;
                                            int choice = 0;
                                            while (true) {
                                                if (choice >= MissionScene.itemThresholds.length) {
                                                    // Every branch that hands out an item leaves through
                                                    // continue coinLoop, so the fixed-kind flags below
                                                    // are never applied in game mode 1 or to
                                                    // random-content coins.
                                                    continue coinLoop;
                                                }
                                                if (roll <= MissionScene.itemThresholds[choice]) {
                                                    target.useItem(choice + 1, 0);
                                                    continue coinLoop;
                                                }
                                                choice++;
                                            }
                                        }
                                        if (coin.randomContent) {
                                            // The roll is 0 to 99, matched against running totals
                                            // of the level's chances. With chances 30, 50, 20, a
                                            // roll of 45 passes 30, fits under 80 and gives item
                                            // 2. A roll above the total of all chances gives
                                            // nothing.
                                            int roll = board.random.nextInt(100);
                                            int total = 0;
                                            // Game mode 3 always uses chance row 6. Other modes
                                            // pick the row by the kart's rank.
                                            if (GameScreen.gameMode == 3) {
                                                int choice = 0;
                                                while (true) {
                                                    if (choice >= LevelData.itemChances[GameScreen.levelIndex][6].length) {
                                                        continue coinLoop;
                                                    }
                                                    total += LevelData.itemChances[GameScreen.levelIndex][6][choice];
                                                    if (roll <= total) {
                                                        target.useItem(choice + 1, 0);
                                                        continue coinLoop;
                                                    }
                                                    choice++;
                                                }
                                            }
                                            int choice = 0;
                                            while (true) {
                                                if (choice >= LevelData.itemChances[GameScreen.levelIndex][target.rank].length) {
                                                    continue coinLoop;
                                                }
                                                total += LevelData.itemChances[GameScreen.levelIndex][target.rank][choice];
                                                if (roll <= total) {
                                                    target.useItem(choice + 1, 0);
                                                    continue coinLoop;
                                                }
                                                choice++;
                                            }
                                        }
                                        // Only coins with a fixed kind reach here. The third kind
                                        // passes 3 as the second argument where the others pass 1.
                                        if (coin.firstKind) {
                                            target.useItem(1, 1);
                                        } else if (coin.secondKind) {
                                            target.useItem(2, 1);
                                        } else if (coin.thirdKind) {
                                            target.useItem(3, 3);
                                        } else if (coin.fourthKind) {
                                            target.useItem(4, 1);
                                        } else if (coin.fifthKind) {
                                            target.useItem(5, 1);
                                        } else if (coin.sixthKind) {
                                            target.useItem(6, 1);
                                        }
                                    }
                                }
                            }
                        }
                        for (int t = 0; t < cones.length; t++) {
                            if (Math.abs(this.faceIndices[k][0] - cones[t].gridPos[0]) <= 1 && this.faceIndices[k][1] == cones[t].gridPos[1]
                                    && cones[t].active) {
                                Kart kart = karts[k];
                                Unit cone = cones[t];
                                Kart target = kart;
                                Board board = this;
                                if (Math.abs(cone.gridPos[0] - target.faceIndices[0]) <= 1) {
                                    Vec3 offset = Vec3.difference(target.getPosition(), cone.getPosition());
                                    Vec3 back;
                                    (back = Vec3.difference(target.getPosition(), target.getLastPosition())).divide(2.0F);
                                    Vec3 midpoint = Vec3.difference(target.getPosition(), back);
                                    Vec3 midOffset = Vec3.difference(cone.getPosition(), midpoint);
                                    // Any contact removes the cone, but only the third kind
                                    // damages a kart without boosted2.
                                    if (offset.lengthSquared() < board.hitRadius || midOffset.lengthSquared() < board.hitRadius) {
                                        cone.deactivate();
                                        if (cone.thirdKind && !target.boosted2) {
                                            target.takeHit(0, 25);
                                            if (target.controlled) {
                                                SoundManager.setMusicVolume(8);
                                                SoundManager.setSfxVolume(450);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        for (int t = 0; t < projectiles.length; t++) {
                            if (Math.abs(this.faceIndices[k][0] - projectiles[t].gridPos[0]) <= 1 && this.faceIndices[k][1] == projectiles[t].gridPos[1]
                                    && projectiles[t].active) {
                                Kart kart = karts[k];
                                Unit projectile = projectiles[t];
                                int kartIndex = k;
                                Unit shot = projectile;
                                Kart target = kart;
                                Board board = this;
                                // A kart is never hit by its own projectile.
                                if (Math.abs(shot.gridPos[0] - target.faceIndices[0]) <= 1 && shot.active && kartIndex != shot.ownerIndex) {
                                    Vec3 offset = Vec3.difference(target.getPosition(), shot.getPosition());
                                    Vec3 back;
                                    (back = Vec3.difference(target.getPosition(), target.getLastPosition())).divide(2.0F);
                                    Vec3 midpoint = Vec3.difference(target.getPosition(), back);
                                    Vec3 midOffset = Vec3.difference(shot.getPosition(), midpoint);
                                    // Projectiles use ten times the normal hit radius and hurt
                                    // only when they are the second kind.
                                    if ((offset.lengthSquared() < board.hitRadius * 10 || midOffset.lengthSquared() < board.hitRadius * 10) && shot.secondKind) {
                                        if (!target.boosted2) {
                                            target.takeHit(0, 20);
                                            if (target.controlled) {
                                                SoundManager.setMusicVolume(8);
                                                SoundManager.setSfxVolume(2000);
                                            }
                                        }
                                        Unit hit = shot;
                                        // Setting progress to 3 makes the shot expire after three
                                        // five-frame ticks and switches it to its end animation.
                                        shot.progress = 3;
                                    }
                                }
                            }
                        }
                    }
                }
                // lap counting and race progress
                Kart kart = karts[k];
                int[] position = this.faceIndices[k];
                Kart runner = kart;
                Board board = this;
                if (position[1] == 0) {
                    // The start line is crossed when the previous point is in the last three
                    // before the wrap and the new one is among the first three. With 100 track
                    // points, moving from point 98 to point 1 adds a lap. Moving from 1 back to 98
                    // takes one away.
                    if (position[0] < 3 && runner.faceIndices[0] > board.track.trackPoints.length - 1 - 3) {
                        runner.lap++;
                    }
                    if (position[0] > board.track.trackPoints.length - 1 - 3 && runner.faceIndices[0] < 3) {
                        runner.lap--;
                    }
                    // Progress grows by track length per lap. Lap 2 at point 10 on a 100-point
                    // track gives 2 * 100 + 10 = 210.
                    runner.raceProgress = runner.lap * board.track.trackPoints.length + position[0];
                } else {
                    Segment segment = (Segment) board.track.segments.elementAt(position[1] - 1);
                    // On a branch, the vertex index is mapped linearly onto the main-track stretch
                    // from cornerIndices[0] to sideIndices[0]. This uses integer math, multiplying
                    // before dividing. With cornerIndices[0] 40, sideIndices[0] 60, 10 vertices
                    // and vertex 5, the result is 40 + 5 * 20 / 10 = 50.
                    runner.raceProgress = runner.lap * board.track.trackPoints.length + segment.cornerIndices[0]
                            + position[0] * (segment.sideIndices[0] - segment.cornerIndices[0]) / segment.vertices.length;
                }
                if (runner.raceProgress > runner.bestProgress) {
                    runner.bestProgress = runner.raceProgress;
                }
                // Reassigned only after the lap test above, which compares this frame's slot with
                // the kart's previous indices. Swapping the order would make a lap never count.
                // Tile, checkpoint and door tests earlier in this pass therefore still see last
                // frame's indices.
                runner.faceIndices = position;
                // spawn whatever the kart dropped this frame
                Vec3 spawnPosition = new Vec3(karts[k].getPosition());
                Vec3 spawnDirection = new Vec3(karts[k].getDirection());
                // The drop type selects a pool: 0 for enemies, 3 for cones, 2 for projectiles. The
                // spawn position and direction are copies, so changing origin below does not move
                // the kart.
                int dropType = karts[k].getDropType();
                boolean controlled = karts[k].controlled;
                int ownerIndex = k;
                boolean playSound = controlled;
                int type = dropType;
                Vec3 direction = spawnDirection;
                Vec3 origin = spawnPosition;
                Board owner = this;
                if (type == 0) {
                    for (int e = 0; e < owner.enemyCount + owner.extraEnemyCount; e++) {
                        if (!owner.enemies[e].active) {
                            Random scatter = new Random(System.currentTimeMillis());
                            Vec3 drop;
                            (drop = new Vec3(origin.getX() + scatter.nextFloat() * 20.0F, 0.0F,
                                    origin.getZ() + scatter.nextFloat() * 20.0F)).setY(owner.groundHeight(null, drop, owner.locate(drop)));
                            owner.enemies[e].spawn(drop, direction);
                            owner.enemies[e].activate();
                            if (playSound) {
                                SoundManager.setMusicVolume(14);
                            }
                            break;
                        }
                    }
                } else if (type == 3) {
                    int e = 0;
                    while (true) {
                        if (e >= owner.poolSize) {
                            break;
                        }
                        if (!owner.cones[e].active) {
                            // Cones start 30 units above the ground and are pulled down when first
                            // activated.
                            origin.setY(owner.groundHeight(null, origin, owner.locate(origin)) + 30.0F);
                            owner.cones[e].spawn(origin, direction);
                            owner.cones[e].activate();
                            if (playSound) {
                                SoundManager.setMusicVolume(3);
                            }
                            break;
                        }
                        // When every cone is active, a random one is moved to the new spot
                        // instead. It is already active, so it is not activated again.
                        if (e == owner.poolSize - 1) {
                            int replaced = owner.random.nextInt(owner.poolSize);
                            owner.cones[replaced].spawn(origin, direction);
                            if (playSound) {
                                SoundManager.setMusicVolume(3);
                            }
                            break;
                        }
                        e++;
                    }
                } else if (type == 2) {
                    for (int e = 0; e < owner.poolSize; e++) {
                        if (!owner.projectiles[e].active) {
                            owner.projectiles[e].spawn(origin, direction);
                            owner.projectiles[e].activate();
                            owner.projectiles[e].progress = 90;
                            owner.projectiles[e].ownerIndex = ownerIndex;
                            if (playSound) {
                                SoundManager.setMusicVolume(13);
                            }
                            break;
                        }
                        if (e == owner.poolSize) {
                            owner.projectiles[e].spawn(origin, direction);
                            owner.projectiles[e].activate();
                            owner.projectiles[e].progress = 90;
                            if (playSound) {
                                SoundManager.setMusicVolume(13);
                            }
                        }
                    }
                }
                // Every kart, including the one using it, is marked inShell and starPending. The
                // user is then cleared, so only the others are affected.
                if (karts[k].starPending && karts[k].starActive) {
                    for (int other = 0; other < karts.length; other++) {
                        karts[other].inShell = true;
                        karts[other].starPending = true;
                    }
                    karts[k].inShell = false;
                    karts[k].starPending = false;
                }
            }
        }
        // Actor 0 is paused while kart 0 is bouncing and resumes once it stops, but only on screen
        // state 6.
        if (karts[0].bounced && actors[0].running) {
            actors[0].stop();
        }
        if (!karts[0].bounced && !actors[0].running && GameScreen.screenState == 6) {
            actors[0].start();
        }
        // Racers are pushed back inside the track before they step.
        for (int i = 0; i < this.racers.length; i++) {
            constrainToTrack(this.racers[i], this.faceIndices[i]);
            this.racers[i].step(f);
        }
        for (int i = 0; i < this.racers.length; i++) {
            float height;
            // A racer is placed on the ground and settled only when the ground height differs from
            // its Y.
            if ((height = groundHeight(groundNormal, this.racers[i].getPosition(), this.faceIndices[i])) != this.racers[i].getPosition().getY()) {
                this.racers[i].placeOnGround(height, groundNormal);
                this.racers[i].settle(f);
            }
            // karts is indexed with the racer index here.
            karts[i].postUpdate();
        }
        if (GameScreen.gameMode != 2) {
            for (int i = 0; i < enemies.length; i++) {
                // A newly activated enemy is placed once, on the ground and on the track, and the
                // flag is cleared so this runs a single time.
                if (enemies[i].wasActivated) {
                    int[] position = locate(enemies[i].getPosition());
                    snapToGround(enemies[i], position);
                    enemies[i].setTrackPos(position);
                    enemies[i].updateTransform();
                    enemies[i].wasActivated = false;
                }
                if (enemies[i].finished) {
                    // A finished enemy loops frames 1 to 3 and counts the loops in energy. The
                    // flag clears when frame 3 is reached for the fourth time.
                    if (enemies[i].animFrame >= 3) {
                        if (enemies[i].energy >= 3) {
                            enemies[i].animFrame = 1;
                            enemies[i].energy = 0;
                            enemies[i].finished = false;
                        } else {
                            enemies[i].animFrame = 1;
                            enemies[i].energy = enemies[i].energy + 1;
                        }
                    } else {
                        enemies[i].animFrame = enemies[i].animFrame + 1;
                    }
                } else {
                    enemies[i].animFrame = 0;
                }
            }
            if (GameScreen.itemsEnabled) {
                // The timer is reset to 5, so coin respawn and projectile expiry advance once
                // every five calls. A projectile's 90 lasts about 450 calls.
                timeLimit--;
                // respawn and expiry timers run every fifth frame
                if (timeLimit <= 0) {
                    for (int i = 0; i < coins.length; i++) {
                        if (!coins[i].active) {
                            coins[i].progress = coins[i].progress - 1;
                            if (coins[i].progress <= 0) {
                                Unit coin;
                                (coin = coins[i]).activate();
                                coin.animFrame = 0;
                            }
                        }
                        if (coins[i].wasActivated) {
                            coins[i].updateTransform();
                            coins[i].wasActivated = false;
                        }
                    }
                    for (int i = 0; i < projectiles.length; i++) {
                        if (projectiles[i].active) {
                            projectiles[i].progress = projectiles[i].progress - 1;
                            if (projectiles[i].progress <= 0) {
                                Unit shot;
                                (shot = projectiles[i]).active = false;
                            }
                        }
                    }
                    timeLimit = 5;
                }
                for (int i = 0; i < coins.length; i++) {
                    if (coins[i].finished) {
                        coins[i].animFrame = coins[i].animFrame + 1;
                        // The collect animation runs frames 1 to 3, then the coin returns to frame
                        // 0 and is no longer finished.
                        if (coins[i].animFrame > 3) {
                            coins[i].animFrame = 0;
                            coins[i].finished = false;
                        }
                    }
                    if (coins[i].wasActivated) {
                        coins[i].updateTransform();
                        coins[i].wasActivated = false;
                    }
                }
                for (int i = 0; i < projectiles.length; i++) {
                    if (projectiles[i].active) {
                        // The target is chosen again every call. It is the closest non-owner kart
                        // in the shot's heading direction, measured as the offset from the shot.
                        projectiles[i].attached = false;
                        // home in on the closest kart ahead of the projectile
                        for (int j = 0; j < karts.length; j++) {
                            Unit shot = projectiles[i];
                            Kart kart = karts[j];
                            int kartIndex = j;
                            Kart target = kart;
                            Unit seeker = shot;
                            if (kartIndex != seeker.ownerIndex && Vec3.difference(target.getPosition(), seeker.getPosition()).sameDirection(seeker.heading)) {
                                if (!seeker.attached) {
                                    seeker.attachedTarget = Vec3.difference(target.getPosition(), seeker.getPosition());
                                    seeker.attached = true;
                                } else {
                                    Vec3 toKart;
                                    if ((toKart = Vec3.difference(target.getPosition(), seeker.getPosition())).length() < seeker.attachedTarget.length()) {
                                        seeker.attachedTarget.set(toKart);
                                    }
                                }
                            }
                        }
                        projectiles[i].advance();
                        int[] position = locate(projectiles[i].getPosition());
                        projectiles[i].setTrackPos(position);
                        snapToGround(projectiles[i], position);
                        // Gravity is added after snapping to the ground and before the track
                        // constraint.
                        projectiles[i].velocity.add(new Vec3(0.0F, -180.0F, 0.0F));
                        constrainToTrack(projectiles[i], position);
                        projectiles[i].animFrame = projectiles[i].animFrame + 1;
                        // Progress picks the animation loop. At 10 or more it loops frames 0 to 2,
                        // from 3 to 9 it loops 3 to 7, and below 3 it loops 7 to 8.
                        if (projectiles[i].progress < 3) {
                            if (projectiles[i].animFrame > 8) {
                                projectiles[i].animFrame = 7;
                            }
                        } else if (projectiles[i].progress < 10) {
                            if (projectiles[i].animFrame > 7) {
                                projectiles[i].animFrame = 3;
                            }
                        } else if (projectiles[i].animFrame > 2) {
                            projectiles[i].animFrame = 0;
                        }
                        projectiles[i].updateTransform();
                    }
                }
                for (int i = 0; i < cones.length; i++) {
                    if (cones[i].active) {
                        cones[i].cooldown = cones[i].cooldown + 1;
                        // For the first 12 calls the frame is cooldown / 3, reaching 0 to 4. After
                        // 35 the frame steps up and the cooldown restarts at 16, so frames 3 and 4
                        // alternate every 20 calls.
                        if (cones[i].cooldown < 13) {
                            cones[i].animFrame = cones[i].cooldown / 3;
                        } else if (cones[i].cooldown > 35) {
                            cones[i].animFrame = cones[i].animFrame + 1;
                            cones[i].cooldown = 16;
                            if (cones[i].animFrame > 4) {
                                cones[i].animFrame = 3;
                            }
                        }
                    }
                    if (cones[i].wasActivated) {
                        cones[i].cooldown = 0;
                        int[] position = locate(cones[i].getPosition());
                        snapToGround(cones[i], position);
                        cones[i].setTrackPos(position);
                        // A cone just dropped gets a downward push of 10 * scale.
                        cones[i].velocity.add(new Vec3(0.0F, -10 * Scale.scale, 0.0F));
                        cones[i].updateTransform();
                        cones[i].wasActivated = false;
                    }
                }
            }
        }
        // opponents speed up when behind the player and slow down when ahead
        if (GameScreen.gameMode != 3) {
            for (int i = 1; i < karts.length; i++) {
                if (karts[i].raceProgress < karts[0].raceProgress) {
                    // The catch-up boost has no upper bound. With a rate of 0.001 and a gap of 50,
                    // the scale is 1.05. Slowing down is clamped at the level's minimum.
                    karts[i].speedScale = 1.0F + LevelData.catchUpRates[GameScreen.levelIndex] * (karts[0].raceProgress - karts[i].raceProgress);
                } else {
                    karts[i].speedScale = 1.0F - LevelData.slowDownRates[GameScreen.levelIndex] * (karts[i].raceProgress - karts[0].raceProgress);
                    if (karts[i].speedScale < LevelData.minSpeedScales[GameScreen.levelIndex]) {
                        karts[i].speedScale = LevelData.minSpeedScales[GameScreen.levelIndex];
                    }
                }
            }
        }
        updateEffects();
        if (introActive) {
            updateIntro(f);
        } else {
            followKart(karts[0]);
        }
        if (karts[0].bounced) {
            updateBounce(karts[0].hitInfo);
        }
        float step = f;
        // Shake lasts in proportion to the hit speed. A speed of 30 decays at 1.5 per unit of
        // step, so it ends after 20 units.
        if (shakeEnabled && (globalTime -= step * 1.5F) < 0.0F) {
            globalTime = 0.0F;
            shakeEnabled = false;
        }
        // The sound timer starts at 4 and decays by the step.
        if (soundOn && (globalSpeed -= step) < 0.0F) {
            globalSpeed = 0.0F;
            soundOn = false;
        }
        SoundManager.dispose();
    }
}
