import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

public final class Board {

    private static Graphics3D g3d = new Graphics3D();
    public static FigureLayout figureLayout = new FigureLayout();
    public static AffineTrans affine;
    public static AffineTrans light;
    public Scale track;
    public Kart[] karts;
    private Checkpoint[] helpers;
    public Item[] items;
    public Unit[] coins;
    public Unit[] cones;
    private int[][] faces;
    private int curKartID = 15;

    // camera values
    private int currentMatrix;
    public int pitch;
    private static Vec3 cameraPos; // Position of camera
    private static Vec3 cameraDir; // Direction from camera to target
    public boolean camera; // true while the intro camera runs
    private static int cameraPhase; // Camera phase for rotation
    private float cameraTime; // camera time for the rotation timeframe
    public int numMatrixobj;

    public static boolean shake;

    public static float timef;
    public static boolean sound_on;
    public static Vec3 soundPos = new Vec3();
    public static float sound_vol;
    private int[] nearestPart;

    //view matrix members begin
    private float[] viewMatrix = new float[16];
    private Vec3 z = new Vec3();
    private Vec3 x = new Vec3();
    private Vec3 y = new Vec3();
    private float cameraAngle;
    private static Vec3 p = new Vec3(); // Position of camera
    private static Vec3 t = new Vec3(); // Target of camera
    private static Vec3 u = new Vec3(0.0f, 1.0f, 0.0f); // Up vector
    private Vec3 mat = new Vec3(); // offset of the camera from the kart
    private float engine = 0.0f;
    private float forwardV = 2.0f * Scale.scale;
    // intro camera interpolation
    private Vec3 startPos = new Vec3();
    private Vec3 posStep = new Vec3();
    private Vec3 targetStart = new Vec3();
    private Vec3 targetStep = new Vec3();
    private Vec3 lookDir = new Vec3();
    private float panTime;
    private float turnTime;
    private float approachTime;
    private float introDistance = 2.5f * Clock.tick;
    private Vec3 auxVec = new Vec3();
    private Vec3 distVec = new Vec3();

    /**
     * Returns the unit vector from pos to the kart if it lies within len. Otherwise it checks the
     * point half the last step back, so a kart that moved past pos in one frame is still caught.
     * Returns null if neither is close.
     */
    private static Vec3 WallIntercept(Vec3 pos, float len, Kart kart) {

        Vec3 dupe = Vec3.sub(kart.getPosition(), pos);
        Vec3 velocity = Vec3.sub(kart.getPosition(), kart.getLast());

        velocity.divide(2.0f);

        Vec3 dupe2 = Vec3.sub(pos, Vec3.sub(kart.getPosition(), velocity));

        // Squared lengths avoid a square root: len 3 compares against 9.
        float edge = len * len;
        if (dupe.lenSqr() < edge) return Vec3.norm(dupe);
        if (dupe2.lenSqr() < edge) return Vec3.norm(dupe2);

        return null;
    }

    /**
     * Needs p and t to differ horizontally, and u not parallel to p - t, otherwise a zero-length
     * vector gets normalised.
     */
    private void setLookAt(final Vec3 p, final Vec3 t, final Vec3 u) {
        /* Builds a view matrix using position, target and up vectors. */

        this.lookDir.copy(t);
        this.lookDir.sub(p);
        // Flattened so cameraAngle reflects heading only, not pitch.
        this.lookDir.setY(0.0f);
        this.lookDir.norm();
        // Heading in the XZ plane measured from -Z. Looking along -Z gives 0 and along -X gives
        // 90; along +X acos gives 90, which becomes 270 below, so the range is [0, 360).
        this.cameraAngle = (float) Math.toDegrees(TubeMesh.acos((this.lookDir.getX() * 0.0f + -this.lookDir.getZ()) / this.lookDir.len()));

        if (this.lookDir.getX() > 0.0f) {
            this.cameraAngle = 360.0f - this.cameraAngle;
        }

        // cameraDir is not normalised; its length is the distance to the target.
        Board.cameraPos.copy(p);
        Board.cameraDir.copy(t);
        Board.cameraDir.sub(Board.cameraPos);
        // The basis has z from target to camera, x = u × z and y = z × x.
        this.z.copy(p);
        this.z.sub(t);
        this.z.norm();
        this.x.copy(u);
        this.x.cross(this.z);
        this.x.norm();
        this.y.copy(this.z);
        this.y.cross(this.x);

        this.viewMatrix[0] = this.x.getX();
        this.viewMatrix[1] = this.y.getX();
        this.viewMatrix[2] = this.z.getX();
        this.viewMatrix[3] = p.getX();
        this.viewMatrix[4] = this.x.getY();
        this.viewMatrix[5] = this.y.getY();
        this.viewMatrix[6] = this.z.getY();
        this.viewMatrix[7] = p.getY();
        this.viewMatrix[8] = this.x.getZ();
        this.viewMatrix[9] = this.y.getZ();
        this.viewMatrix[10] = this.z.getZ();
        this.viewMatrix[11] = p.getZ();
        this.viewMatrix[12] = 0.0f;
        this.viewMatrix[13] = 0.0f;
        this.viewMatrix[14] = 0.0f;
        this.viewMatrix[15] = 1.0f;
        int tx;
        int ty;
        int tz;
        int ux;
        int uy;
        int uz;
        int px = (int) p.getX();
        int py = (int) p.getY();
        int pz = (int) p.getZ();
        Vec3 dir = Vec3.sub(t, p);
        tx = (int) dir.getX();
        ty = (int) dir.getY();
        tz = (int) dir.getZ();
        ux = 0;
        // 4096 is 1.0 in the micro3d fixed-point format; positions are truncated to whole units.
        uy = 4096;
        uz = 0;
        // light is reset before lookAt, and affine is then copied from it, so both hold the same
        // camera transform after this call.
        Board.light.setIdentity();
        Board.light.lookAt(new Vector3D(px, py, pz), new Vector3D(tx, ty, tz), new Vector3D(ux, uy, uz));
        // fixed-point copy of the view matrix (translation entries unscaled)
        final int[] fixedMatrix = new int[12];
        // Translation entries 3, 7 and 11 stay in world units. Rotation entries are scaled to 4096
        // fixed point.
        for (int i = 0; i < fixedMatrix.length; ++i) {
            if (i == 3 || i == 7 || i == 11) {
                fixedMatrix[i] = (int) this.viewMatrix[i];
            } else {
                fixedMatrix[i] = (int) (this.viewMatrix[i] * 4096.0f);
            }
        }
        Board.affine.set(Board.light);
    }

    private void updateCamera(final Kart kart) {

        mat.copy(kart.getPosition2());

        // engine sets how far the camera trails. A mushroom grows it to 0.8 × speed. Spinning
        // forward grows it to 0.5 × speed, while reversing pins it at 0.1 × speed. A shortcut
        // drives it down to -0.5 × speed.
        if (!karts[0].mushshot && !karts[0].mushdash) {
            if (karts[0].spinning) //spinning
            {
                if (!karts[0].reverse) {
                    engine += forwardV;
                    if (engine > kart.vel.len() * 0.5f) {
                        engine = kart.vel.len() * 0.5f;
                    }
                } else if (karts[0].reverse) {
                    engine = kart.vel.len() * 0.1f;
                }
            } else {
                if (karts[0].shortcut) {
                    engine -= forwardV;
                    if (engine < kart.vel.len() * -0.5f) {
                        engine = kart.vel.len() * -0.5f;
                    }
                } else //normal driving for the camera
                {
                    // In normal driving a positive engine falls by 4 × forwardV per frame but
                    // never below 0.4 × speed, and a negative one climbs back by the same step.
                    if (engine >= 0) {
                        engine -= 4 * forwardV;
                        if (engine < kart.vel.len() * 0.4f) {
                            engine = kart.vel.len() * 0.4f;
                        }
                    } else {
                        engine += 4 * forwardV;
                    }
                }
            }//mushroom
        } else {
            engine += forwardV * 1.1f;
            if (engine > kart.vel.len() * 0.8f) {
                engine = kart.vel.len() * 0.8f;
            }
        }

        // Even with engine 0 the camera stays Clock.tick times getPosition2 behind the kart.
        mat.scale(engine + Clock.tick);//The distance behind the kart
        p.copy(kart.getPosition());
        p.sub(mat);

        Vec3 temp = new Vec3(p);
        Vec3 temp2 = new Vec3();
        int[] nearestPart = findNearestPart(p);
        int temp3 = 0;
        float temp5 = 20 * Scale.scale; // minimum distance kept from the walls

        int curPart = 1;
        // nearestPart[0] is a point index. nearestPart[1] is 0 on the main track, otherwise the
        // tube segment index plus one.
        if (nearestPart[1] == 0 && !karts[0].inTube) // on the main track, not on a tube segment
        {
            // Indices wrap over length - 1 points, so the last track point stands in for the
            // first. With 10 points, the neighbour before 0 is 8 and the one after 9 is 1.
            int si = nearestPart[temp3] - 1;
            if (si < 0) {
                si += track.trackPoints.length - 1;
            }
            temp2.copy(temp);
            temp2.sub(track.trackPoints[si]);
            float dist1 = temp2.len();
            int ei = nearestPart[temp3] + 1;
            if (ei > (track.trackPoints.length - 1)) {
                ei -= track.trackPoints.length - 1;
            }
            temp2.copy(temp);
            temp2.sub(track.trackPoints[ei]);
            float dist2 = temp2.len();
            // Keep the neighbour nearer the camera, so si..ei is the edge the camera sits beside.
            if (dist1 > dist2) {
                si = nearestPart[temp3];
            } else {
                ei = nearestPart[temp3];
            }
            // The vertex arrays hold two points (six floats) per track point, so point i starts at
            // (i << 1) * 3. Adding curPart * 3 with curPart 1 selects the second point of the
            // pair.
            Vec3 s = new Vec3((track.centerVertices[(si << 1) * 3]), (track.centerVertices[(si << 1) * 3 + 1]), (track.centerVertices[(si << 1) * 3 + 2]));
            Vec3 e = new Vec3((track.centerVertices[(ei << 1) * 3]), (track.centerVertices[(ei << 1) * 3 + 1]), (track.centerVertices[(ei << 1) * 3 + 2]));
            Vec3 ds = Vec3.cross(Vec3.sub(e, s), new Vec3(0, 1, 0));
            ds.norm();
            Vec3 ts = Vec3.sub(temp, s);
            float dis1 = Vec3.dot(ds, ts);
            Vec3 toPoint = Vec3.sub(track.trackPoints[si], temp);
            // Push the camera out along ds by its shortfall so it ends temp5 from the edge. For
            // example, dis1 5 with temp5 20 moves it 15. This only happens when the camera is
            // farther from the track point than its width plus half the wall height.
            if (dis1 < temp5 && toPoint.len() > track.pointWidths[si] + track.wallHeight / 2) {
                p.add(Vec3.scale(Math.abs(dis1 - temp5), ds));
            }
            else {
                s = new Vec3((track.outerVertices[(si << 1) * 3 + (curPart * 3)]), (track.outerVertices[(si << 1) * 3 + 1 + (curPart * 3)]), (track.outerVertices[(si << 1) * 3 + 2 + (curPart * 3)]));//outer
                e = new Vec3((track.outerVertices[(ei << 1) * 3 + (curPart * 3)]), (track.outerVertices[(ei << 1) * 3 + 1 + (curPart * 3)]), (track.outerVertices[(ei << 1) * 3 + 2 + (curPart * 3)]));
                // s and e are swapped relative to the centre edge, so this normal points the
                // opposite way.
                ds = Vec3.cross(Vec3.sub(s, e), new Vec3(0, 1, 0));
                ds.norm();
                ts = Vec3.sub(temp, s);
                float dis2 = Vec3.dot(ds, ts);
                toPoint = Vec3.sub(track.trackPoints[si], temp);
                if (dis2 < temp5 && toPoint.len() > track.pointWidths[si] + track.wallHeight / 2) {
                    p.add(Vec3.scale(Math.abs(dis2 - temp5), ds));
                }
            }
        }
        else {
            int si;
            int ei;
            Vec3 s, e, ds, ts;
            float dis1, dis2;

            float small = 1e9f;
            // Tube segments get a full search over every vertex by squared distance, which
            // replaces what findNearestPart returned.
            for (int i = 0; i < track.segments.size(); ++i) {
                TubeMesh seg = (TubeMesh) track.segments.elementAt(i);
                for (int p = 0; p < seg.vertices.length - 1; ++p) {
                    this.distVec.copy(temp);
                    this.distVec.sub(seg.vertices[p]);
                    float len = this.distVec.lenSqr();
                    if (len < small) {
                        small = len;
                        nearestPart[temp3] = p;
                        nearestPart[1] = i + 1;
                    }
                }
            }
            TubeMesh track2 = (TubeMesh) track.segments.elementAt(nearestPart[1] - 1);

            // Clamp to [1, length - 2] so both neighbours exist; a segment needs at least three
            // vertices.
            if (nearestPart[temp3] == 0)
            {
                nearestPart[temp3] = 1;
            }
            if (nearestPart[temp3] >= (track2.vertices.length - 1)) {
                nearestPart[temp3] = track2.vertices.length - 2;
            }

            si = nearestPart[temp3] - 1;
            if (si < 0)
                si = 0;
            else if (si > track2.vertices.length - 1)
                si = track2.vertices.length - 1;
            temp2.copy(temp);
            temp2.sub(track2.vertices[si]);
            float dist1 = temp2.len();
            ei = nearestPart[temp3] + 1;
            if (ei > (track2.vertices.length - 1)) {
                ei = track2.vertices.length - 1;
            }
            else if (ei < 0)
                ei += track2.vertices.length - 1;
            temp2.copy(temp);
            temp2.sub(track2.vertices[ei]);
            float dist2 = temp2.len();
            if (dist1 > dist2) {
                si = nearestPart[temp3];
            } else {
                ei = nearestPart[temp3];
            }
            s = new Vec3((track2.bottomVertices[(si << 1) * 3]), (track2.bottomVertices[(si << 1) * 3 + 1]), (track2.bottomVertices[(si << 1) * 3 + 2]));
            e = new Vec3((track2.bottomVertices[(ei << 1) * 3]), (track2.bottomVertices[(ei << 1) * 3 + 1]), (track2.bottomVertices[(ei << 1) * 3 + 2]));
            ds = Vec3.cross(Vec3.sub(e, s), new Vec3(0, 1, 0));
            ds.norm();
            ts = Vec3.sub(temp, s);
            dis1 = Vec3.dot(ds, ts);
            Vec3.sub(track2.vertices[si], temp);
            if (dis1 < temp5) {
                p.add(Vec3.scale(Math.abs(dis1 - temp5), ds));
            }
            else {
                s = new Vec3((track2.outerVertices[(si << 1) * 3 + (curPart * 3)]), (track2.outerVertices[(si << 1) * 3 + 1 + (curPart * 3)]), (track2.outerVertices[(si << 1) * 3 + 2 + (curPart * 3)]));//outer
                e = new Vec3((track2.outerVertices[(ei << 1) * 3 + (curPart * 3)]), (track2.outerVertices[(ei << 1) * 3 + 1 + (curPart * 3)]), (track2.outerVertices[(ei << 1) * 3 + 2 + (curPart * 3)]));
                ds = Vec3.cross(Vec3.sub(s, e), new Vec3(0, 1, 0));
                ds.norm();
                ts = Vec3.sub(temp, s);
                dis2 = Vec3.dot(ds, ts);
                Vec3.sub(track2.vertices[si], temp);
                if (dis2 < temp5) {
                    p.add(Vec3.scale(Math.abs(dis2 - temp5), ds));
                }

            }
        }

        t.copy(kart.getPosition());
        t.setY(t.getY() + Clock.cameraHeight);
        float sh;
        if (Board.shake) {
            // Shake grows with timef and volume, capped at 5. timef 20 with volume 1 gives 2.
            sh = Board.timef * (Board.sound_vol + 1.0f) * 0.05f;
            if (sh > 5.0f) {
                sh = 5.0f;
            }
            final Random r = new Random();
            Vec3 jitter = new Vec3();
            jitter.set(r.nextFloat() * sh, r.nextFloat() * sh, r.nextFloat() * sh);
            t.add(jitter);
        }
        if (Board.sound_on) {
            Vec3 push = new Vec3();
            push.copy(Board.soundPos);
            push.scale(Board.sound_vol * 0.1f);
            // The limit compares squared length. A push of squared length 1000 is scaled by 0.25.
            sh = push.lenSqr();
            if (sh > 250.0f) {
                push.scale(250.0f / sh);
            }
            p.add(push);
        }

        u = new Vec3(0, 1, 0);
        // smoke, spinout, bump or mushroom shot shake the camera
        if ((karts[0].smoking || karts[0].spinout || karts[0].bumped || karts[0].mushshot) && karts[0].hleader)
        {
            Random rand2 = new Random();
            Vec3 jitter2 = new Vec3();
            jitter2.set(rand2.nextFloat() * karts[0].mat.len() * 0.05f, rand2.nextFloat() * karts[0].mat.len() * 0.05f, rand2.nextFloat() * karts[0].mat.len() * 0.05f);
            t.add(jitter2);
        }
        // A failure is logged with its inputs. The frame goes on with whatever state setLookAt had
        // reached.
        try {
            setLookAt(p, t, u);
        } catch (Exception e) {
            System.out.println(e + " in setLookAt.");
            System.out.println("p: " + p);
            System.out.println("t: " + t);
            System.out.println("u: " + u);
            System.out.println("cameraVector: " + kart.getPosition2());
            System.out.println("kartPosition: " + kart.getPosition());
        }
    }

    /**
     * Intro sequence: drop in front of the last kart, pan to the middle kart, turn toward
     * karts[0], approach it, then settle behind it.
     */
    private void updateIntroCamera(float dt) {
        int loc[] = {0, 0};
        switch (cameraPhase) {
            case 0: {
                cameraPhase++;
                cameraTime = 0;
                // Phase lengths are in cameraTime units and depend on the kart count.
                // (karts.length - 1) / 2 is integer division. With 8 karts, panTime = 50 * 7 / 9 ≈
                // 38.9, turnTime = 50 * 3 / 9 ≈ 16.7 and approachTime ≈ 36.7. With one kart,
                // panTime and turnTime are 0, so phases 2 and 3 end on their first call.
                panTime = 50.0f * (karts.length - 1) / (karts.length + 1);
                turnTime = 50.0f * ((karts.length - 1) / 2) / (karts.length + 1);
                approachTime = 50.0f * ((karts.length - 1) / 2) / (karts.length + 1) + 20.0f;
                p.copy(karts[karts.length - 1].getPosition());
                p.setY(CLorE(null, p, loc));
                p.setY(p.getY() + 200.0f);
                t.copy(karts[karts.length - 1].getPosition());
                t.setY(CLorE(null, t, loc));
                break;
            }
            case 1: {
                if (cameraTime < 20.0f) {
                    // For the first 10 units, start and step are recomputed every call so the path
                    // follows the moving last kart. posStep × 0.05 covers the path in 20 units.
                    if (cameraTime < 10.0f) {
                        mat.copy(karts[karts.length - 1].getPosition2());
                        // Negating X and Z of getPosition2 puts the camera on the opposite side
                        // from the chase camera, facing the kart.
                        mat.setX(-mat.getX());
                        mat.setZ(-mat.getZ());
                        mat.scale(introDistance);
                        startPos.copy(karts[karts.length - 1].getPosition());
                        startPos.setY(CLorE(null, startPos, loc));
                        startPos.setY(startPos.getY() + 200.0f);
                        posStep.copy(karts[karts.length - 1].getPosition());
                        posStep.setY(CLorE(null, posStep, loc));
                        posStep.sub(mat);
                        posStep.sub(startPos);
                        posStep.scale(0.05f);
                        t.copy(karts[karts.length - 1].getPosition());
                        t.setY(CLorE(null, t, loc));
                    }
                    p.copy(posStep);
                    p.scale(cameraTime);
                    p.add(startPos);
                    break;
                }
                // On a phase change, p and t are not advanced in that call. setLookAt reuses the
                // previous frame's values.
                cameraPhase++;
                cameraTime = 0;
                startPos.copy(p);
                mat.copy(karts[(karts.length - 1) / 2].getPosition2());
                mat.setX(-mat.getX());
                mat.setZ(-mat.getZ());
                mat.scale(introDistance);
                posStep.copy(karts[(karts.length - 1) / 2].getPosition());
                posStep.setY(CLorE(null, posStep, loc));
                posStep.sub(mat);
                posStep.sub(startPos);
                posStep.scale(1.0f / panTime);
                targetStart.copy(t);
                targetStep.copy(karts[(karts.length - 1) / 2].getPosition());
                targetStep.setY(CLorE(null, targetStep, loc));
                targetStep.sub(targetStart);
                targetStep.scale(1.0f / panTime);
                break;
            }
            case 2: {
                if (cameraTime < panTime) {
                    p.copy(posStep);
                    p.scale(cameraTime);
                    p.add(startPos);
                    t.copy(targetStep);
                    t.scale(cameraTime);
                    t.add(targetStart);
                    break;
                }
                cameraPhase++;
                cameraTime = 0;
                targetStart.copy(t);
                targetStep.copy(karts[0].getPosition());
                targetStep.setY(CLorE(null, targetStep, loc));
                targetStep.sub(targetStart);
                targetStep.scale(1.0f / turnTime);
                break;
            }
            case 3: {
                if (cameraTime < turnTime) {
                    t.copy(targetStep);
                    t.scale(cameraTime);
                    t.add(targetStart);
                    break;
                }
                cameraPhase++;
                cameraTime = 0;
                startPos.copy(p);
                mat.copy(karts[0].getPosition2());
                mat.scale(introDistance);
                posStep.copy(karts[0].getPosition());
                posStep.setY(CLorE(null, posStep, loc));
                posStep.sub(mat);
                posStep.sub(startPos);
                posStep.scale(1.0f / approachTime);
                break;
            }
            case 4: {
                if (cameraTime < approachTime) {
                    p.copy(posStep);
                    p.scale(cameraTime);
                    p.add(startPos);
                    break;
                }
                cameraPhase++;
                cameraTime = 0;
                startPos.copy(p);
                mat.copy(karts[0].getPosition2());
                // The final offset is Clock.tick × getPosition2, the chase camera's distance when
                // engine is 0, so the handover does not jump.
                mat.scale(Clock.tick);
                posStep.copy(karts[0].getPosition());
                posStep.setY(CLorE(null, posStep, loc));
                posStep.sub(mat);
                posStep.sub(startPos);
                posStep.scale(0.05f);
                targetStart.copy(karts[0].getPosition());
                targetStart.setY(CLorE(null, targetStart, loc));
                targetStep.set(0.0f, Clock.cameraHeight / 20.0f, 0.0f);
                break;
            }
            case 5: {
                if (cameraTime < 20.0f) {
                    p.copy(posStep);
                    p.scale(cameraTime);
                    p.add(startPos);
                    t.copy(targetStep);
                    t.scale(cameraTime);
                    t.add(targetStart);
                    break;
                }
                // Clearing camera ends the intro; cameraPhase stays at 5.
                camera = false;
                break;
            }
            default:
                break;
        }
        // cameraTime resets to 0 on a phase change, so the next phase starts at dt.
        cameraTime += dt;
        setLookAt(p, t, u);
    }
}
