import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class Board {

    public Scale track;
    public Item[] items;
    public Unit[] coins;
    public Unit[] cones;

    private static Graphics3D graphics = new Graphics3D();
    public static FigureLayout figureLayout = new FigureLayout();
    public static AffineTrans affine;
    public int offsetY;
    private int frameIndex;
    private static Vector3D sharedVector;
    private int helperCount;
    private int[][] faceIndices;
    public int currentSegment;

    private Vector3D tempVector = new Vector3D();
    private float reachDistance = 2.5F * GameConfig.unitSize;
    private Vector3D originalPos = new Vector3D();
    private Vector3D forward2 = new Vector3D();
    /**
     * Every entry must already hold a Vector3D before alignToSurface runs, since set is called on
     * the slots directly.
     */
    private Vector3D[] corners = new Vector3D[30];

    /**
     * Keeps an entity's limbs inside the walls of the piece it occupies, with seg[0] as the point
     * index and seg[1] as the piece. Non-frozen entities use the main track's right and center
     * edges; frozen entities use a tube piece's bottom and outer edges. Inactive entities are left
     * untouched. For karts, the method ends by choosing the control mode.
     */
    private void alignToSurface(PhysicsEntity entity, int[] seg) {
        if (!entity.frozen) {
            if (!entity.isInactive()) {
                Kart kart;
                // State code 0 is treated as meaning the entity is a Kart. The cast throws for any
                // other class reporting 0.
                if (entity.getStateCode() == 0) {
                    kart = (Kart) entity;
                } else {
                    kart = null;
                }
                Vector3D[] limbs = entity.getLimbPositions();
                Vector3D pos = new Vector3D(entity.getPosition());
                Vector3D delta = new Vector3D();
                int prevIdx;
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
                // The span is seg[0] plus whichever neighbor lies closer to the position, since
                // the farther neighbor is replaced by seg[0]. This pair is kept only if the strip
                // search below finds no triangle.
                if (dist > delta.length()) {
                    prevIdx = seg[0];
                } else {
                    nextIdx = seg[0];
                }
                int[] hitSegs = new int[2];
                int[] hitSegsOut = hitSegs;
                int[] segCopy = seg;
                Vector3D posCopy = pos;
                Board board = this;
                board.forward2.copyFrom(posCopy);
                int back3 = 0;
                boolean found;
                // seg[1] == 0 selects the main track, where neighbor indices wrap around the loop.
                // Any other value is a 1-based index into track.segments.
                if (segCopy[1] == 0) {
                    int back1;
                    if (segCopy[0] == 0) {
                        // On the main track the walk wraps, so with 20 points and seg[0] = 1 the
                        // neighbors are back1 = 0, back2 = 19 and back3 = 18.
                        back1 = board.track.trackPoints.length - 1;
                    } else {
                        back1 = segCopy[0] - 1;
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
                    if (segCopy[0] == board.track.trackPoints.length - 1) {
                        fwd1 = 0;
                    } else {
                        fwd1 = segCopy[0] + 1;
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
                    // Each point owns two consecutive xyz vertices starting at float 6*i. Corners
                    // 2j and 2j+1 are therefore the pair for the j-th of the seven points
                    // back3..fwd3; point 4, for example, reads floats 24..29.
                    board.corners[0].set(board.track.rightVertices[(back3 << 1) * 3], board.track.rightVertices[(back3 << 1) * 3 + 1], board.track.rightVertices[(back3 << 1) * 3 + 2]);
                    board.corners[1].set(board.track.rightVertices[(back3 << 1) * 3 + 3], board.track.rightVertices[(back3 << 1) * 3 + 1 + 3], board.track.rightVertices[(back3 << 1) * 3 + 2 + 3]);
                    board.corners[2].set(board.track.rightVertices[(back2 << 1) * 3], board.track.rightVertices[(back2 << 1) * 3 + 1], board.track.rightVertices[(back2 << 1) * 3 + 2]);
                    board.corners[3].set(board.track.rightVertices[(back2 << 1) * 3 + 3], board.track.rightVertices[(back2 << 1) * 3 + 1 + 3], board.track.rightVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[4].set(board.track.rightVertices[(back1 << 1) * 3], board.track.rightVertices[(back1 << 1) * 3 + 1], board.track.rightVertices[(back1 << 1) * 3 + 2]);
                    board.corners[5].set(board.track.rightVertices[(back1 << 1) * 3 + 3], board.track.rightVertices[(back1 << 1) * 3 + 1 + 3], board.track.rightVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[6].set(board.track.rightVertices[(segCopy[0] << 1) * 3], board.track.rightVertices[(segCopy[0] << 1) * 3 + 1], board.track.rightVertices[(segCopy[0] << 1) * 3 + 2]);
                    board.corners[7].set(board.track.rightVertices[(segCopy[0] << 1) * 3 + 3], board.track.rightVertices[(segCopy[0] << 1) * 3 + 1 + 3], board.track.rightVertices[(segCopy[0] << 1) * 3 + 2 + 3]);
                    board.corners[8].set(board.track.rightVertices[(fwd1 << 1) * 3], board.track.rightVertices[(fwd1 << 1) * 3 + 1], board.track.rightVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[9].set(board.track.rightVertices[(fwd1 << 1) * 3 + 3], board.track.rightVertices[(fwd1 << 1) * 3 + 1 + 3], board.track.rightVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[10].set(board.track.rightVertices[(fwd2 << 1) * 3], board.track.rightVertices[(fwd2 << 1) * 3 + 1], board.track.rightVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[11].set(board.track.rightVertices[(fwd2 << 1) * 3 + 3], board.track.rightVertices[(fwd2 << 1) * 3 + 1 + 3], board.track.rightVertices[(fwd2 << 1) * 3 + 2 + 3]);
                    board.corners[12].set(board.track.rightVertices[(fwd3 << 1) * 3], board.track.rightVertices[(fwd3 << 1) * 3 + 1], board.track.rightVertices[(fwd3 << 1) * 3 + 2]);
                    board.corners[13].set(board.track.rightVertices[(fwd3 << 1) * 3 + 3], board.track.rightVertices[(fwd3 << 1) * 3 + 1 + 3], board.track.rightVertices[(fwd3 << 1) * 3 + 2 + 3]);
                    board.corners[14].set(board.track.centerVertices[(back3 << 1) * 3], board.track.centerVertices[(back3 << 1) * 3 + 1], board.track.centerVertices[(back3 << 1) * 3 + 2]);
                    board.corners[15].set(board.track.centerVertices[(back3 << 1) * 3 + 3], board.track.centerVertices[(back3 << 1) * 3 + 1 + 3], board.track.centerVertices[(back3 << 1) * 3 + 2 + 3]);
                    board.corners[16].set(board.track.centerVertices[(back2 << 1) * 3], board.track.centerVertices[(back2 << 1) * 3 + 1], board.track.centerVertices[(back2 << 1) * 3 + 2]);
                    board.corners[17].set(board.track.centerVertices[(back2 << 1) * 3 + 3], board.track.centerVertices[(back2 << 1) * 3 + 1 + 3], board.track.centerVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[18].set(board.track.centerVertices[(back1 << 1) * 3], board.track.centerVertices[(back1 << 1) * 3 + 1], board.track.centerVertices[(back1 << 1) * 3 + 2]);
                    board.corners[19].set(board.track.centerVertices[(back1 << 1) * 3 + 3], board.track.centerVertices[(back1 << 1) * 3 + 1 + 3], board.track.centerVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[20].set(board.track.centerVertices[(segCopy[0] << 1) * 3], board.track.centerVertices[(segCopy[0] << 1) * 3 + 1], board.track.centerVertices[(segCopy[0] << 1) * 3 + 2]);
                    board.corners[21].set(board.track.centerVertices[(segCopy[0] << 1) * 3 + 3], board.track.centerVertices[(segCopy[0] << 1) * 3 + 1 + 3], board.track.centerVertices[(segCopy[0] << 1) * 3 + 2 + 3]);
                    board.corners[22].set(board.track.centerVertices[(fwd1 << 1) * 3], board.track.centerVertices[(fwd1 << 1) * 3 + 1], board.track.centerVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[23].set(board.track.centerVertices[(fwd1 << 1) * 3 + 3], board.track.centerVertices[(fwd1 << 1) * 3 + 1 + 3], board.track.centerVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[24].set(board.track.centerVertices[(fwd2 << 1) * 3], board.track.centerVertices[(fwd2 << 1) * 3 + 1], board.track.centerVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[25].set(board.track.centerVertices[(fwd2 << 1) * 3 + 3], board.track.centerVertices[(fwd2 << 1) * 3 + 1 + 3], board.track.centerVertices[(fwd2 << 1) * 3 + 2 + 3]);
                    board.corners[26].set(board.track.centerVertices[(fwd3 << 1) * 3], board.track.centerVertices[(fwd3 << 1) * 3 + 1], board.track.centerVertices[(fwd3 << 1) * 3 + 2]);
                    board.corners[27].set(board.track.centerVertices[(fwd3 << 1) * 3 + 3], board.track.centerVertices[(fwd3 << 1) * 3 + 1 + 3], board.track.centerVertices[(fwd3 << 1) * 3 + 2 + 3]);
                } else {
                    // Tube pieces clamp at their ends instead of wrapping, so near an end the same
                    // cross-section repeats. For example, seg[0] = 0 gives back1 = back2 = 0. Only
                    // corners 0..19 are filled here, and back3 stays 0.
                    TubeMesh le = (TubeMesh) board.track.segments.elementAt(segCopy[1] - 1);
                    int back1;
                    if (segCopy[0] == 0) {
                        back1 = 0;
                    } else {
                        back1 = segCopy[0] - 1;
                    }
                    int back2;
                    if (back1 == 0) {
                        back2 = 0;
                    } else {
                        back2 = back1 - 1;
                    }
                    int fwd1;
                    if (segCopy[0] >= le.vertices.length - 1) {
                        fwd1 = le.vertices.length - 1;
                    } else {
                        fwd1 = segCopy[0] + 1;
                    }
                    int fwd2;
                    if (fwd1 == le.vertices.length - 1) {
                        fwd2 = le.vertices.length - 1;
                    } else {
                        fwd2 = fwd1 + 1;
                    }
                    board.corners[0].set(le.bottomVertices[(back2 << 1) * 3], le.bottomVertices[(back2 << 1) * 3 + 1], le.bottomVertices[(back2 << 1) * 3 + 2]);
                    board.corners[1].set(le.bottomVertices[(back2 << 1) * 3 + 3], le.bottomVertices[(back2 << 1) * 3 + 1 + 3], le.bottomVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[2].set(le.bottomVertices[(back1 << 1) * 3], le.bottomVertices[(back1 << 1) * 3 + 1], le.bottomVertices[(back1 << 1) * 3 + 2]);
                    board.corners[3].set(le.bottomVertices[(back1 << 1) * 3 + 3], le.bottomVertices[(back1 << 1) * 3 + 1 + 3], le.bottomVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[4].set(le.bottomVertices[(segCopy[0] << 1) * 3], le.bottomVertices[(segCopy[0] << 1) * 3 + 1], le.bottomVertices[(segCopy[0] << 1) * 3 + 2]);
                    board.corners[5].set(le.bottomVertices[(segCopy[0] << 1) * 3 + 3], le.bottomVertices[(segCopy[0] << 1) * 3 + 1 + 3], le.bottomVertices[(segCopy[0] << 1) * 3 + 2 + 3]);
                    board.corners[6].set(le.bottomVertices[(fwd1 << 1) * 3], le.bottomVertices[(fwd1 << 1) * 3 + 1], le.bottomVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[7].set(le.bottomVertices[(fwd1 << 1) * 3 + 3], le.bottomVertices[(fwd1 << 1) * 3 + 1 + 3], le.bottomVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[8].set(le.bottomVertices[(fwd2 << 1) * 3], le.bottomVertices[(fwd2 << 1) * 3 + 1], le.bottomVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[9].set(le.bottomVertices[(fwd2 << 1) * 3 + 3], le.bottomVertices[(fwd2 << 1) * 3 + 1 + 3], le.bottomVertices[(fwd2 << 1) * 3 + 2 + 3]);
                    board.corners[10].set(le.outerVertices[(back2 << 1) * 3], le.outerVertices[(back2 << 1) * 3 + 1], le.outerVertices[(back2 << 1) * 3 + 2]);
                    board.corners[11].set(le.outerVertices[(back2 << 1) * 3 + 3], le.outerVertices[(back2 << 1) * 3 + 1 + 3], le.outerVertices[(back2 << 1) * 3 + 2 + 3]);
                    board.corners[12].set(le.outerVertices[(back1 << 1) * 3], le.outerVertices[(back1 << 1) * 3 + 1], le.outerVertices[(back1 << 1) * 3 + 2]);
                    board.corners[13].set(le.outerVertices[(back1 << 1) * 3 + 3], le.outerVertices[(back1 << 1) * 3 + 1 + 3], le.outerVertices[(back1 << 1) * 3 + 2 + 3]);
                    board.corners[14].set(le.outerVertices[(segCopy[0] << 1) * 3], le.outerVertices[(segCopy[0] << 1) * 3 + 1], le.outerVertices[(segCopy[0] << 1) * 3 + 2]);
                    board.corners[15].set(le.outerVertices[(segCopy[0] << 1) * 3 + 3], le.outerVertices[(segCopy[0] << 1) * 3 + 1 + 3], le.outerVertices[(segCopy[0] << 1) * 3 + 2 + 3]);
                    board.corners[16].set(le.outerVertices[(fwd1 << 1) * 3], le.outerVertices[(fwd1 << 1) * 3 + 1], le.outerVertices[(fwd1 << 1) * 3 + 2]);
                    board.corners[17].set(le.outerVertices[(fwd1 << 1) * 3 + 3], le.outerVertices[(fwd1 << 1) * 3 + 1 + 3], le.outerVertices[(fwd1 << 1) * 3 + 2 + 3]);
                    board.corners[18].set(le.outerVertices[(fwd2 << 1) * 3], le.outerVertices[(fwd2 << 1) * 3 + 1], le.outerVertices[(fwd2 << 1) * 3 + 2]);
                    board.corners[19].set(le.outerVertices[(fwd2 << 1) * 3 + 3], le.outerVertices[(fwd2 << 1) * 3 + 1 + 3], le.outerVertices[(fwd2 << 1) * 3 + 2 + 3]);
                }
                // Search the triangle strip for the triangle holding the position; corners 12..13 end the first strip.
                found = false;
                // The bound is 30 - 4 = 26, so ic never exceeds 27. Corners 28 and 29 are never
                // read.
                for (int k = 0; k < board.corners.length - 2 - 2; k++) {
                    int ia = k;
                    int ib = k + 1;
                    int ic = k + 2;
                    if (board.isPointInTriangle(board.corners[ia], board.corners[ib], board.corners[ic], board.forward2)) {
                        // Corners 14..27 repeat the layout of 0..13 using the center vertices, so
                        // subtracting 14 maps a hit back to a point offset. For example, k = 5
                        // tests corners 5, 6 and 7 and gives points back3+2 and back3+3, and k =
                        // 19 gives the same two points.
                        if (k >= 14) {
                            ia -= 14;
                            ic -= 14;
                        }
                        hitSegsOut[0] = back3 + (ia >> 1);
                        hitSegsOut[1] = back3 + (ic >> 1);
                        // Here the wrap subtracts the full point count. With 20 points, back3 = 18
                        // and ia = 6 give 18 + 3 = 21, which is stored as 1.
                        if (hitSegsOut[0] > board.track.trackPoints.length - 1) {
                            hitSegsOut[0] -= board.track.trackPoints.length;
                        }
                        if (hitSegsOut[1] > board.track.trackPoints.length - 1) {
                            hitSegsOut[1] -= board.track.trackPoints.length;
                        }
                        found = true;
                        break;
                    }
                    // After testing k = 11 (corners 11..13) the index is set to 14 and then
                    // incremented, so the search resumes at 15. Triangles k = 12, 13 and 14 are
                    // never tested, and none of the tested triangles mixes the right-edge corners
                    // with the center corners.
                    if (k == 11) {
                        k = 14;
                    }
                }
                // A triangle hit overrides the nearest-neighbor pair chosen above.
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
                rightA = new Vector3D(track.rightVertices[(prevIdx << 1) * 3], track.rightVertices[(prevIdx << 1) * 3 + 1], track.rightVertices[(prevIdx << 1) * 3 + 2]);
                rightB = new Vector3D(track.rightVertices[(nextIdx << 1) * 3], track.rightVertices[(nextIdx << 1) * 3 + 1], track.rightVertices[(nextIdx << 1) * 3 + 2]);
                // This is a horizontal normal perpendicular to the right edge from prevIdx to
                // nextIdx. A negative depth means the limb lies on the far side of that plane, and
                // the depth is passed to applyLookAt.
                sideNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(rightB, rightA), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int limbIdx = 0; limbIdx < 4; limbIdx++) {
                    Vector3D limbPos = new Vector3D(limbs[limbIdx + 4]);
                    depth = Vector3D.dot(sideNormal, Vector3D.subtract(limbPos, rightA));
                    Vector3D.subtract(track.trackPoints[prevIdx], limbPos);
                    // A push happens only when collideSegment reports -1 for that limb point.
                    // Every push clears a kart's boost.
                    if (depth < 0.0F && collideSegment(limbPos, seg) == -1) {
                        entity.applyLookAt(sideNormal, depth);
                        // applyLookAt moves the entity, so the limb positions are read again
                        // before the next limb is tested against the moved body.
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                centerA = new Vector3D(track.centerVertices[(prevIdx << 1) * 3 + 3], track.centerVertices[(prevIdx << 1) * 3 + 1 + 3], track.centerVertices[(prevIdx << 1) * 3 + 2 + 3]);
                centerB = new Vector3D(track.centerVertices[(nextIdx << 1) * 3 + 3], track.centerVertices[(nextIdx << 1) * 3 + 1 + 3], track.centerVertices[(nextIdx << 1) * 3 + 2 + 3]);
                // The subtraction order is the reverse of the right edge, so this normal faces the
                // opposite way. The center edge uses the second vertex of each pair (offset +3),
                // while the right edge uses the first.
                sideNormal2 = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(centerA, centerB), new Vector3D(0.0F, 1.0F, 0.0F)));
                for (int limbIdx = 0; limbIdx < 4; limbIdx++) {
                    Vector3D limbPos = new Vector3D(limbs[limbIdx + 0]);
                    depth = Vector3D.dot(sideNormal2, Vector3D.subtract(limbPos, centerA));
                    Vector3D.subtract(track.trackPoints[prevIdx], limbPos);
                    if (depth < 0.0F && collideSegment(limbPos, seg) == -1) {
                        entity.applyLookAt(sideNormal2, depth);
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                if (kart != null) {
                    boolean leftEdge = false;
                    boolean boundaryEdge = false;
                    // The flags are ORed over all segments. A segment sets one when seg[0] lies
                    // within cornerIndices[0..3] with the matching startSide, or within
                    // sideIndices[0..3] with the matching endSide.
                    for (int s = 0; s < track.segments.size(); s++) {
                        TubeMesh le = (TubeMesh) track.segments.elementAt(s);
                        if (seg[0] >= le.cornerIndices[0] && seg[0] <= le.cornerIndices[3] && le.startSide == 1 || seg[0] >= le.sideIndices[0] && seg[0] <= le.sideIndices[3] && le.endSide == 1) {
                            boundaryEdge = true;
                        }
                        if (seg[0] >= le.cornerIndices[0] && seg[0] <= le.cornerIndices[3] && le.startSide == 0 || seg[0] >= le.sideIndices[0] && seg[0] <= le.sideIndices[3] && le.endSide == 0) {
                            leftEdge = true;
                        }
                    }
                    // Control mode 1 is set only when collideSegment finds a hit for the whole
                    // position and neither flag is set; every other case resets it to 0.
                    if (collideSegment(pos, seg) >= 0 && !leftEdge && !boundaryEdge) {
                        kart.setControlMode(1);
                        return;
                    }
                    kart.setControlMode(0);
                }
                return;
            }
        } else {
            // The segment is read before the inactive check, so seg[1] must be at least 1 for
            // every frozen entity, inactive or not, or elementAt throws.
            TubeMesh le = (TubeMesh) track.segments.elementAt(seg[1] - 1);
            if (!entity.isInactive()) {
                Kart kart;
                if (entity.getStateCode() == 0) {
                    kart = (Kart) entity;
                } else {
                    kart = null;
                }
                Vector3D[] limbs = entity.getLimbPositions();
                Vector3D pos = new Vector3D(entity.getPosition());
                Vector3D delta = new Vector3D();
                // This clamps seg[0] into 1..length-2 and writes it back into the caller's array,
                // so both neighbors exist. With 6 vertices, 0 becomes 1 and 5 becomes 4, so the
                // clamps on prevIdx and nextIdx below never fire.
                if (seg[0] == 0) {
                    seg[0] = 1;
                }
                if (seg[0] >= le.vertices.length - 1) {
                    seg[0] = le.vertices.length - 2;
                }
                int prevIdx;
                if ((prevIdx = seg[0] - 1) < 0) {
                    prevIdx = 0;
                } else if (prevIdx > le.vertices.length - 1) {
                    prevIdx = le.vertices.length - 1;
                }
                delta.copyFrom(pos);
                delta.subtract(le.vertices[prevIdx]);
                float dist = delta.length();
                int nextIdx;
                if ((nextIdx = seg[0] + 1) > le.vertices.length - 1) {
                    nextIdx = le.vertices.length - 1;
                } else if (nextIdx < 0) {
                    nextIdx += le.vertices.length - 1;
                }
                delta.copyFrom(pos);
                delta.subtract(le.vertices[nextIdx]);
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
                bottomA = new Vector3D(le.bottomVertices[(prevIdx << 1) * 3], le.bottomVertices[(prevIdx << 1) * 3 + 1], le.bottomVertices[(prevIdx << 1) * 3 + 2]);
                bottomB = new Vector3D(le.bottomVertices[(nextIdx << 1) * 3], le.bottomVertices[(nextIdx << 1) * 3 + 1], le.bottomVertices[(nextIdx << 1) * 3 + 2]);
                sideNormal = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(bottomB, bottomA), new Vector3D(0.0F, 1.0F, 0.0F)));
                // Unlike the main track, tube pushes are not gated by collideSegment.
                for (int k = 0; k < 4; k++) {
                    Vector3D limbPos = new Vector3D(limbs[k + 4]);
                    depth = Vector3D.dot(sideNormal, Vector3D.subtract(limbPos, bottomA));
                    Vector3D.subtract(le.vertices[prevIdx], limbPos);
                    if (depth < 0.0F) {
                        entity.applyLookAt(sideNormal, depth);
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                outerA = new Vector3D(le.outerVertices[(prevIdx << 1) * 3 + 3], le.outerVertices[(prevIdx << 1) * 3 + 1 + 3], le.outerVertices[(prevIdx << 1) * 3 + 2 + 3]);
                sideNormal2 = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(outerA,
                        new Vector3D(le.outerVertices[(nextIdx << 1) * 3 + 3], le.outerVertices[(nextIdx << 1) * 3 + 1 + 3], le.outerVertices[(nextIdx << 1) * 3 + 2 + 3])),
                        new Vector3D(0.0F, 1.0F, 0.0F)));
                // Both tube loops test limbs 4..7.
                for (int k = 0; k < 4; k++) {
                    Vector3D limbPos = new Vector3D(limbs[k + 4]);
                    depth = Vector3D.dot(sideNormal2, Vector3D.subtract(limbPos, outerA));
                    Vector3D.subtract(le.vertices[prevIdx], limbPos);
                    if (depth < 0.0F) {
                        entity.applyLookAt(sideNormal2, depth);
                        limbs = entity.getLimbPositions();
                        if (kart != null) {
                            kart.clearBoost();
                        }
                    }
                }
                if (kart != null) {
                    // In a tube piece no side flags are checked; a collideSegment hit alone
                    // selects control mode 1.
                    if (collideSegment(pos, seg) >= 0) {
                        kart.setControlMode(1);
                        return;
                    }
                    kart.setControlMode(0);
                }
            }
        }
    }

}
