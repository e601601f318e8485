/**
 * Builds a track mesh from control points. assemble samples five open splines (x, y, z, edge
 * offset and twist in degrees) into centre-line points, then derives five strips that hold two
 * short xyz points per sample. joinEdges can then overwrite each strip's first and last sample
 * with points from the terrain object's strip arrays. assembleFaces copies consecutive sample
 * pairs into per-segment quads, splits them with tessellateQuad, and splits matching texture
 * coordinates from Scale.tileShapes with tessellateStrip. The calls must run in the order
 * assemble, then joinEdges if it is used, then assembleFaces, and the two tessellation methods
 * share the corner and step vectors as scratch state. The static helpers compute atan, asin, acos
 * and the natural logarithm from rational and series approximations, independent of the mesh.
 */
public class TubeMesh
{
    /**
     * Number of control points; every spline below spans pointCount - 1 segments.
     */
    public int      pointCount;
    /**
     * Samples taken per segment; each segment also becomes this many face blocks in assembleFaces.
     */
    public int      subdivisions;
    /**
     * Four sample indices into the terrain's strip arrays; joinEdges copies those points over the
     * first sample of each strip, read as a chain 0-1-2-3 or 3-2-1-0 depending on startSide.
     */
    public int[]    cornerIndices;
    /**
     * The same four indices for the last sample, read by joinEdges in the order 3-2-1-0 when
     * endSide is 0 and 0-1-2-3 otherwise.
     */
    public int[]    sideIndices;
    /**
     * 0 makes joinEdges read the terrain's left arrays for the start, and any other value reads
     * its right arrays; endSide does the same for the end.
     */
    public int      startSide;
    public int      endSide;
    /**
     * Control point coordinates, filled before assemble. assemble puts pointY into each vector's z
     * component and pointZ into its y component, so pointZ runs along the axis the walls are
     * raised on.
     */
    public float[]  pointX, pointY, pointZ;
    /**
     * Per control point: pointOffset is the distance from the centre line to each road edge, and
     * pointTwist is a roll angle in degrees applied to the up vector.
     */
    public float[]  pointOffset, pointTwist;
    /**
     * One row per segment; each row holds subdivisions blocks of tessellated road sub-quads, and
     * faceUVs holds their texture coordinates in the same block order.
     */
    public int[][]  facePositions, faceUVs;
    /**
     * The A to D sets repeat that layout with a 2 by 2 split, built from leftShoulderVertices (A),
     * rightShoulderVertices (B), leftWallVertices (C) and rightWallVertices (D).
     */
    public int[][]  facePositionsA, faceUVsA;
    public int[][]  facePositionsB, faceUVsB;
    public int[][]  facePositionsC, faceUVsC;
    public int[][]  facePositionsD, faceUVsD;
    /**
     * Row indices into Scale.tileShapes, one per face block counted across all segments, for the
     * road and the left shoulder; they must be set before assembleFaces.
     */
    public int[]    tileTypes, leftTileTypes;
    /**
     * The same per-block row indices for the right shoulder strip.
     */
    public int[]    rightTileTypes, leftWallTypes, rightWallTypes;

    /**
     * Holds the neighbouring strips that joinEdges copies from; the code here only reads it.
     */
    private Scale          terrain;
    /**
     * thickness widens the outer rims beyond the road edges and height raises the wall tops;
     * assemble multiplies both by Scale.scale.
     */
    private float          thickness, height;
    /**
     * Centre-line samples from assemble, subdivisions * (pointCount - 1) + 1 of them, with pointZ
     * in y and pointY in z.
     */
    public Vector3D[]      vertices;
    /**
     * Each strip array stores two xyz points per sample, so sample k occupies indices 6k to 6k +
     * 5, with its first point at 6k and its second at 6k + 3; assembleFaces and joinEdges both
     * depend on this stride.
     */
    public short[]   roadVertices;
    /**
     * Pairs (wallMinus, edgeMinus) per sample: the band between the outer rim and the road edge on
     * the minus side.
     */
    public short[]   leftShoulderVertices;
    /**
     * Pairs (edgePlus, wallPlus) per sample, the plus-side counterpart.
     */
    public short[]   rightShoulderVertices;
    /**
     * Pairs (wallMinus raised by height * Scale.scale, wallMinus) per sample, a band standing on
     * the minus rim.
     */
    private short[]  leftWallVertices;
    /**
     * The plus-side wall pairs, built the same way from wallPlus.
     */
    private short[]  rightWallVertices;
    /**
     * Per-sample offset and twist in degrees, sampled alongside vertices and read by the
     * cross-section loop.
     */
    private float[]          offsets, twistAngles;

    /**
     * Scratch vectors that every tessellateQuad and tessellateStrip call overwrites; they carry
     * nothing from one call to the next. The four corners are filled with set, and the other eight
     * are assigned from the Vector3D helpers on each call.
     */
    private Vector3D        cornerA, cornerB, cornerC, cornerD,
                            edgeStepA, edgeStepB, quadP0,
                            quadP1, subStepA,
                            quadP2, subStepB, quadP3;

    // gridDivisions and gridIndex are accepted but not used
    public TubeMesh(Scale terrain, int gridDivisions, int gridIndex, int pointCount,
                    int subdivisions, int thickness)
    {
        // Both start at zero; joinEdges reads all four entries of each.
        cornerIndices = new int[4];
        sideIndices = new int[4];
        // Only the corner vectors are created up front, because the tessellation methods call set
        // on them rather than reassigning them.
        cornerA = new Vector3D();
        cornerB = new Vector3D();
        cornerC = new Vector3D();
        cornerD = new Vector3D();
        this.terrain = terrain;
        this.pointCount = pointCount;
        this.subdivisions = subdivisions;
        // The int argument is widened to float.
        this.thickness = thickness;
        // Fixed wall height before scaling; assemble adds height * Scale.scale to the upper point
        // of each wall pair.
        height = 100.0f;
        // Sized to pointCount and left at zero, so they must be filled before assemble.
        pointX = new float[pointCount];
        pointY = new float[pointCount];
        pointZ = new float[pointCount];
        pointOffset = new float[pointCount];
        pointTwist = new float[pointCount];
    }

    /**
     * Samples the splines into centre-line points, then builds the five cross-section strips from
     * them. It must run before joinEdges and assembleFaces, which read and overwrite the arrays it
     * allocates, and calling it again replaces those arrays.
     */
    public final void      assemble()
    {
        // One open spline per channel over pointCount - 1 segments; each segment is evaluated
        // below with a parameter from 0 to 1.
        SplineSegment[] coordXSpline    = SplineSegment.computeOpenSpline(pointCount - 1, pointX),
                        coordYSpline    = SplineSegment.computeOpenSpline(pointCount - 1, pointY),
                        coordZSpline    = SplineSegment.computeOpenSpline(pointCount - 1, pointZ),
                        offsetsSpline   = SplineSegment.computeOpenSpline(pointCount - 1, pointOffset),
                        twistSpline     = SplineSegment.computeOpenSpline(pointCount - 1, pointTwist);

        int             lineIndex       = 0;

        // One start sample plus subdivisions per segment: pointCount 3 and subdivisions 4 give 4 *
        // 2 + 1 = 9 samples.
        vertices = new Vector3D[subdivisions * (pointCount - 1) + 1];
        offsets = new float[subdivisions * (pointCount - 1) + 1];
        twistAngles = new float[subdivisions * (pointCount - 1) + 1];

        // The start sample is segment 0 at parameter 0. The loop below starts each segment at
        // sample 1, so parameter 0 is taken only here. The Y and Z splines trade places in the
        // vector.
        vertices[lineIndex] = new Vector3D(coordXSpline[0].evaluate(0),
                                               coordZSpline[0].evaluate(0),
                                               coordYSpline[0].evaluate(0));
        offsets[lineIndex] = offsetsSpline[0].evaluate(0);
        twistAngles[lineIndex] = twistSpline[0].evaluate(0);
        lineIndex ++;

        for (int segment = 0;
             segment < pointCount - 1;
             segment ++)
        {
            for (int sample = 1;
                 sample <= subdivisions;
                 sample ++)
            {
                // The float cast avoids integer division; with subdivisions 4 the parameters are
                // 0.25, 0.5, 0.75 and 1.0.
                float  midStep          = (float) sample / subdivisions;

                vertices[lineIndex] = new Vector3D(coordXSpline[segment].evaluate(midStep),
                                               coordZSpline[segment].evaluate(midStep),
                                               coordYSpline[segment].evaluate(midStep));
                offsets[lineIndex] = offsetsSpline[segment].evaluate(midStep);
                twistAngles[lineIndex] = twistSpline[segment].evaluate(midStep);
                lineIndex ++;
            }
        }

        Vector3D            lineVector, lineSideVector, wallSide,
                            edgeMinus, edgePlus, wallMinus, wallPlus;

        int                 coordIndex = 0;

        // Two points of three shorts per sample, so 9 samples give 54 entries per array.
        roadVertices = new short[2 * vertices.length * 3];
        leftShoulderVertices = new short[2 * vertices.length * 3];
        rightShoulderVertices = new short[2 * vertices.length * 3];
        leftWallVertices = new short[2 * vertices.length * 3];
        rightWallVertices = new short[2 * vertices.length * 3];

        for (int coord = 0;
             coord < vertices.length;
             coord ++)
        {
            // Direction toward the next sample. The last sample has no next one and reuses the
            // direction from its predecessor, which needs at least two samples.
            if (coord < vertices.length - 1)
            {
                lineVector = Vector3D.subtract(vertices[coord + 1],
                                                        vertices[coord]);
            }
            else
            {
                lineVector = Vector3D.subtract(vertices[coord],
                                                        vertices[coord - 1]);
            }

            // Normalised, so the length of the side vector below depends only on its angle to the
            // up vector.
            lineVector.normalize();
            Vector3D            lineUpVector = new Vector3D(0,1,0);
            // Degrees to radians; a twist of 0 skips the rotation and keeps the up vector at (0,
            // 1, 0).
            float               twist = (float) (twistAngles[coord] * Math.PI / 180.0);
            // rotate the up vector around the z axis by the twist angle
            if (twist != 0)
                lineUpVector.set((float)(lineUpVector.getX()*Math.cos(twist)-lineUpVector.getY()*Math.sin(twist)),(float)(lineUpVector.getX()*Math.sin(twist)+lineUpVector.getY()*Math.cos(twist)),lineUpVector.getZ());
            // The rotated up vector is (-sin t, cos t, 0), for example (-1, 0, 0) at a twist of 90
            // degrees. The cross product is perpendicular to both direction and up, and its length
            // is the sine of the angle between them. A direction parallel to up therefore gives a
            // zero side vector, and the whole cross-section collapses onto the centre.
            lineSideVector = Vector3D.cross(lineVector, lineUpVector);

            // Copied before the next line scales lineSideVector, so both scalings start from the
            // same unscaled side direction.
            wallSide = new Vector3D(lineSideVector);
            lineSideVector.scale(offsets[coord]);

            // wallSide reaches further out than lineSideVector by thickness scaled by
            // Scale.scale, which gives the outer rim of the cross-section.
            wallSide.scale(offsets[coord] + thickness * Scale.scale);

            // With a unit side vector, offset 50, thickness 10 and Scale.scale 2, edgeMinus and
            // edgePlus lie 50 from the centre and wallMinus and wallPlus lie 50 + 10 * 2 = 70 from
            // it, on opposite sides.
            edgeMinus = Vector3D.subtract(vertices[coord],
                                                    lineSideVector);
            edgePlus = Vector3D.add(vertices[coord],
                                                lineSideVector);
            wallMinus = Vector3D.subtract(vertices[coord],
                                                        wallSide);
            wallPlus = Vector3D.add(vertices[coord],
                                                wallSide);

            // The cast to short drops the fraction. Past the short range it does not clamp,
            // because the narrowing conversion keeps only the low 16 bits.
            roadVertices[coordIndex] = (short) edgeMinus.getX();
            roadVertices[coordIndex + 1] = (short) edgeMinus.getY();
            roadVertices[coordIndex + 2] = (short) edgeMinus.getZ();

            // Each shoulder shares its inner point with the road and each wall shares its lower
            // point with a shoulder, so the strips form one chain across the section: raised
            // wallMinus, wallMinus, edgeMinus, edgePlus, wallPlus, raised wallPlus.
            leftShoulderVertices[coordIndex] = (short) wallMinus.getX();
            leftShoulderVertices[coordIndex + 1] = (short) wallMinus.getY();
            leftShoulderVertices[coordIndex + 2] = (short) wallMinus.getZ();

            rightShoulderVertices[coordIndex] = (short) edgePlus.getX();
            rightShoulderVertices[coordIndex + 1] = (short) edgePlus.getY();
            rightShoulderVertices[coordIndex + 2] = (short) edgePlus.getZ();

            leftWallVertices[coordIndex] = (short) wallMinus.getX();
            // Only the first point of these two sets is raised by height * Scale.scale. The
            // second point is left at ground level.
            leftWallVertices[coordIndex + 1] = (short) (wallMinus.getY() + height * Scale.scale);
            leftWallVertices[coordIndex + 2] = (short) wallMinus.getZ();

            rightWallVertices[coordIndex] = (short) wallPlus.getX();
            rightWallVertices[coordIndex + 1] = (short) (wallPlus.getY() + height * Scale.scale);
            rightWallVertices[coordIndex + 2] = (short) wallPlus.getZ();

            // Moves to the pair's second point; after both steps coordIndex is 6 times the next
            // sample index.
            coordIndex += 3;

            roadVertices[coordIndex] = (short) edgePlus.getX();
            roadVertices[coordIndex + 1] = (short) edgePlus.getY();
            roadVertices[coordIndex + 2] = (short) edgePlus.getZ();

            // Second points: the minus shoulder ends at the road edge and the plus shoulder ends
            // at the outer rim.
            leftShoulderVertices[coordIndex] = (short) edgeMinus.getX();
            leftShoulderVertices[coordIndex + 1] = (short) edgeMinus.getY();
            leftShoulderVertices[coordIndex + 2] = (short) edgeMinus.getZ();

            rightShoulderVertices[coordIndex] = (short) wallPlus.getX();
            rightShoulderVertices[coordIndex + 1] = (short) wallPlus.getY();
            rightShoulderVertices[coordIndex + 2] = (short) wallPlus.getZ();

            // The lower wall point is the rim itself, not raised.
            leftWallVertices[coordIndex] = (short) wallMinus.getX();
            leftWallVertices[coordIndex + 1] = (short) wallMinus.getY();
            leftWallVertices[coordIndex + 2] = (short) wallMinus.getZ();

            rightWallVertices[coordIndex] = (short) wallPlus.getX();
            rightWallVertices[coordIndex + 1] = (short) wallPlus.getY();
            rightWallVertices[coordIndex + 2] = (short) wallPlus.getZ();

            coordIndex += 3;
        }
    }
    
    /**
     * For each of the five strips it walks every block in order. It copies two consecutive samples
     * (12 shorts) into the block's first four corners and splits that quad with tessellateQuad. It
     * then writes 8 texture values from Scale.tileShapes and splits them with tessellateStrip.
     * Needs assemble first, and sees changes made by joinEdges only when joinEdges ran before it.
     */
    public final void         assembleFaces()
    {
        // Each row holds subdivisions blocks of 3*3 sub-quads. Each sub-quad has 4 corners of 3
        // components, so 36 ints, and a block is 9*36 = 324 ints. This matches the stride used by
        // tessellateQuad with rows = columns = 3.
        facePositions = new int[pointCount - 1][(subdivisions * 3) * 3 * (2 << 1) * 3];
        // The UV layout mirrors the positions: 3*3 sub-quads of 4 corners of 2 components, which
        // is 72 ints per block. This matches the stride of tessellateStrip with rows = columns = 3.
        faceUVs = new int[pointCount - 1][(subdivisions * 3) * 3 * (2 << 1) << 1];

        // Each block holds 2*2 sub-quads of 4 corners of 3 components, so 48 ints. This matches
        // tessellateQuad with rows = columns = 2. The UV arrays use 2*2*4*2 = 32 ints per block.
        facePositionsA = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) * 3];
        faceUVsA = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) << 1];

        facePositionsB = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) * 3];
        faceUVsB = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) << 1];

        facePositionsC = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) * 3];
        faceUVsC = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) << 1];

        facePositionsD = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) * 3];
        faceUVsD = new int[pointCount - 1][((subdivisions << 1) << 1) * (2 << 1) << 1];

        // Not reset between segments, so at block b of segment s it equals 6 * (s * subdivisions +
        // b), the start of that sample in the strip.
        int cornerIndex = 0;

        for (int segment = 0;
             segment < pointCount - 1;
             segment ++)
        {
            // All blocks of a segment get their positions first, then a second pass over the same
            // blocks writes the texture coordinates.
            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                for (int component = 0;
                     component < 4 * 3;
                     component ++)
                {
                    // Makes the read wrap to the start of the array. With arrays sized by assemble
                    // it is not reached: with N = (pointCount - 1) * subdivisions blocks, the last
                    // block reads up to 6(N - 1) + 11 = 6N + 5, the final index of a 6(N + 1)
                    // array.
                    if (cornerIndex + component > roadVertices.length - 1)
                        cornerIndex = -component;

                    // Components 0 to 5 are sample k's two points and 6 to 11 are sample k + 1's,
                    // so the corners arrive as minus k, plus k, minus k + 1, plus k + 1. The block
                    // stride is 3 * 3 * 4 * 3 = 108 ints: nine sub-quads of 12 ints each.
                    facePositions[segment][block * 3 * 3 * (2 << 1) * 3 +
                             component] = roadVertices[cornerIndex + component];
                }

                // Moves one sample forward, not two, so consecutive blocks share a sample and the
                // faces join without gaps.
                cornerIndex += 6;

                // Reads the 12 copied values as corners, then overwrites them with the first
                // sub-quad.
                tessellateQuad(facePositions, segment, block, 3, 3);
            }

            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                // Global block index; with subdivisions 4, segment 1 and block 2 give 6.
                int         textureIterator = (segment * subdivisions) + block;

                for (int component = 0;
                     component < 2 * (2 << 1);
                     component ++)
                {
                    // Reads 8 values, which are 4 UV pairs, from the row chosen by this segment's
                    // texture index. tileTypes must hold at least (pointCount-1)*subdivisions
                    // entries.
                    faceUVs[segment][block * 3 * 3 * (2 << 1) * 2 +
                             component] = (short) Scale.tileShapes[tileTypes[textureIterator]][component];
                }

                // Uses the same 3 by 3 split as the positions, so sub-quad i of faceUVs belongs to
                // sub-quad i of facePositions.
                tessellateStrip(faceUVs, segment, block, 3, 3);
            }
        }

        // Each strip starts reading again at sample 0.
        cornerIndex = 0;

        for (int segment = 0;
             segment < pointCount - 1;
             segment ++)
        {
            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                for (int component = 0;
                     component < (2 << 1) * 3;
                     component ++)
                {
                    if (cornerIndex + component > leftShoulderVertices.length - 1)
                        cornerIndex = -component;

                    // Block stride 2 * 2 * 4 * 3 = 48 ints for the 2 by 2 split.
                    facePositionsA[segment][block * (2 << 1) * (2 << 1) * 3 +
                             component] = leftShoulderVertices[cornerIndex + component];
                }

                cornerIndex += 6;

                // Two rows along the track and two columns across the shoulder per block.
                tessellateQuad(facePositionsA, segment, block, 2, 2);
            }

            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                int             textureIterator = (segment * subdivisions) + block;

                for (int component = 0;
                     component < 2 * (2 << 1);
                     component ++)
                {
                    // UV block stride 2 * 2 * 4 * 2 = 32 ints.
                    faceUVsA[segment][block * (2 << 1) * (2 << 1) * 2 +
                             component] = (short) Scale.tileShapes[leftTileTypes[textureIterator]][component];
                }

                // Called only after all 8 values are written, since tessellateStrip reads them as
                // the four UV corners.
                tessellateStrip(faceUVsA, segment, block, 2, 2);
            }
        }

        cornerIndex = 0;

        for (int segment = 0;
             segment < pointCount - 1;
             segment ++)
        {
            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                for (int component = 0;
                     component < (2 << 1) * 3;
                     component ++)
                {
                    if (cornerIndex + component > rightShoulderVertices.length - 1)
                        cornerIndex = -component;

                    facePositionsB[segment][block * (2 << 1) * (2 << 1) * 3 +
                             component] = rightShoulderVertices[cornerIndex + component];
                }

                cornerIndex += 6;

                tessellateQuad(facePositionsB, segment, block, 2, 2);
            }

            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                int         textureIterator = (segment * subdivisions) + block;

                for (int component = 0;
                     component < 2 * (2 << 1);
                     component ++)
                {
                    faceUVsB[segment][block * (2 << 1) * (2 << 1) * 2 +
                             component] = (short) Scale.tileShapes[rightTileTypes[textureIterator]][component];
                }

                tessellateStrip(faceUVsB, segment, block, 2, 2);
            }
        }

        cornerIndex = 0;

        for (int segment = 0;
             segment < pointCount - 1;
             segment ++)
        {
            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                for (int component = 0;
                     component < (2 << 1) * 3;
                     component ++)
                {
                    if (cornerIndex + component > leftWallVertices.length - 1)
                        cornerIndex = -component;

                    facePositionsC[segment][block * (2 << 1) * (2 << 1) * 3 +
                             component] = leftWallVertices[cornerIndex + component];
                }

                cornerIndex += 6;

                // The wall blocks use the same 2 by 2 split as the shoulders.
                tessellateQuad(facePositionsC, segment, block, 2, 2);
            }

            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                for (int component = 0;
                     component < 2 * (2 << 1);
                     component ++)
                {
                    // The two wall faces always take UV row 7 of tileShapes, while the other
                    // sets use per-segment texture arrays.
                    faceUVsC[segment][block * (2 << 1) * (2 << 1) * 2 +
                             component] = (short) Scale.tileShapes[7][component];
                }

                tessellateStrip(faceUVsC, segment, block, 2, 2);
            }
        }

         cornerIndex = 0;

        for (int segment = 0;
             segment < pointCount - 1;
             segment ++)
        {
            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                for (int component = 0;
                     component < (2 << 1) * 3;
                     component ++)
                {
                    if (cornerIndex + component > rightWallVertices.length - 1)
                        cornerIndex = -component;

                    facePositionsD[segment][block * (2 << 1) * (2 << 1) * 3 +
                             component] = rightWallVertices[cornerIndex + component];
                }

                cornerIndex += 6;

                tessellateQuad(facePositionsD, segment, block, 2, 2);
            }

            for (int block = 0;
                 block < subdivisions;
                 block ++)
            {
                for (int component = 0;
                     component < 2 * (2 << 1);
                     component ++)
                {
                    faceUVsD[segment][block * (2 << 1) * (2 << 1) * 2 +
                             component] = (short) Scale.tileShapes[7][component];
                }

                tessellateStrip(faceUVsD, segment, block, 2, 2);
            }
        }
    }

    // splits the quad (4 xyz corners) at the given slot into rows by columns smaller quads
    private  void        tessellateQuad(int[][] vertexList, int segment,
                                              int block, int rows, int columns)
    {
        // Swaps corners 2 and 3 so the stored order 0,1,3,2 becomes 0,1,2,3 as a loop. After the
        // swap, cornerA/cornerD form one edge and cornerB/cornerC the opposite one.
        int         tempX = vertexList[segment][block * rows * columns * (2 << 1) * 3 + 6],
                    tempY = vertexList[segment][block * rows * columns * (2 << 1) * 3 + 7],
                    tempZ = vertexList[segment][block * rows * columns * (2 << 1) * 3 + 8];

        // Moves corner 3 into slot 2; the saved corner 2 then goes into slot 3.
        vertexList[segment][block * rows * columns * (2 << 1) * 3 + 6] = vertexList[segment][block * rows * columns * (2 << 1) * 3 + 9];
        vertexList[segment][block * rows * columns * (2 << 1) * 3 + 7] = vertexList[segment][block * rows * columns * (2 << 1) * 3 + 10];
        vertexList[segment][block * rows * columns * (2 << 1) * 3 + 8] = vertexList[segment][block * rows * columns * (2 << 1) * 3 + 11];

        vertexList[segment][block * rows * columns * (2 << 1) * 3 + 9] = tempX;
        vertexList[segment][block * rows * columns * (2 << 1) * 3 + 10] = tempY;
        vertexList[segment][block * rows * columns * (2 << 1) * 3 + 11] = tempZ;

        // The corners must be read here, before the loop below overwrites the block's first 12
        // values with the sub-quad at row 0, column 0.
        cornerA.set(vertexList[segment][block * rows * columns * (2 << 1) * 3],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 1],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 2]);

        cornerB.set(vertexList[segment][block * rows * columns * (2 << 1) * 3 + 3],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 4],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 5]);

        cornerC.set(vertexList[segment][block * rows * columns * (2 << 1) * 3 + 6],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 7],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 8]);

        cornerD.set(vertexList[segment][block * rows * columns * (2 << 1) * 3 + 9],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 10],
                       vertexList[segment][block * rows * columns * (2 << 1) * 3 + 11]);

        // For a road block cornerA is the minus point of sample k and cornerD the minus point of
        // sample k + 1, so this edge runs along the track.
        edgeStepA = Vector3D.subtract(cornerD, cornerA);
        edgeStepA.divide(rows);

        // Both edge steps are divided by rows, so the outer loop steps along both edges in rows
        // equal parts. columns only splits the span between the two edges.
        edgeStepB = Vector3D.subtract(cornerC, cornerB);
        edgeStepB.divide(rows);

        // Row r covers the band between fractions r / rows and (r + 1) / rows along both edges.
        for (int row = 0;
             row < rows;
             row ++)
        {
            // quadP0 and quadP1 are where the row starts on the A-D and B-C edges; quadP3 and
            // quadP2 are where it ends.
            quadP0 = Vector3D.add(cornerA, Vector3D.scale(row, edgeStepA));
            quadP1 = Vector3D.add(cornerB, Vector3D.scale(row, edgeStepB));
            quadP2 = Vector3D.add(cornerB, Vector3D.scale(row + 1, edgeStepB));
            quadP3 = Vector3D.add(cornerA, Vector3D.scale(row + 1, edgeStepA));

            // Step across the strip between the two edges at this row, divided into
            // columns parts.
            subStepA = Vector3D.subtract(quadP1, quadP0);
            subStepA.divide(columns);

            // The far side of the row has its own step, so the grid follows edges of different
            // lengths.
            subStepB = Vector3D.subtract(quadP2, quadP3);
            subStepB.divide(columns);

            for (int column = 0;
                 column < columns;
                 column ++)
            {
                // Example with A (0,0,0), B (10,0,0), C (10,0,20), D (0,0,20), rows 2 and columns
                // 2: row 0 has quadP0 (0,0,0), quadP1 (10,0,0) and quadP3 (0,0,10), and column 0
                // gives southWest (0,0,0) and northWest (0,0,10). These become corners 0 and 3 of
                // the sub-quad.
                Vector3D     southWest = Vector3D.add(quadP0, Vector3D.scale(column, subStepA)),
                                    northWest = Vector3D.add(quadP3, Vector3D.scale(column, subStepB));
                // Index = block base + row * columns * 12 + column * 12. With rows and columns 3,
                // block 2, row 1 and column 2 give 216 + 36 + 24 = 276, so the sub-quad fills 276
                // to 287.
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3] = (int) southWest.getX();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 1] = (int) southWest.getY();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 2] = (int) southWest.getZ();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 9] = (int) northWest.getX();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 10] = (int) northWest.getY();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 11] = (int) northWest.getZ();

                // The column + 1 points become corners 1 and 2, giving the loop order southWest,
                // southEast, northEast, northWest; in the example they are (5,0,0) and (5,0,10).
                // The same expression yields the next column's corners 0 and 3, so neighbouring
                // sub-quads share identical integer corners.
                southWest = Vector3D.add(quadP0, Vector3D.scale(column + 1, subStepA));
                northWest = Vector3D.add(quadP3, Vector3D.scale(column + 1, subStepB));
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 3] = (int) southWest.getX();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 4] = (int) southWest.getY();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 5] = (int) southWest.getZ();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 6] = (int) northWest.getX();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 7] = (int) northWest.getY();
                vertexList[segment][block * rows * columns * (2 << 1) * 3 +
                         row * columns * (2 << 1) * 3 +
                         column * (2 << 1) * 3 + 8] = (int) northWest.getZ();
            }
        }
    }

    // same as tessellateQuad, but for quads of 4 two-component texture coordinates
    private  void        tessellateStrip(int[][] vertexList, int segment,
                                                int block, int rows, int columns)
    {
        // The same corner swap as in tessellateQuad, on 2-component UVs: corners sit at offsets 0,
        // 2, 4 and 6, and a block spans rows*columns*8 ints. z is kept at 0 so the 3D vector
        // helpers can be reused.
        int         tempX = vertexList[segment][(block * rows * columns << 3) + 4],
                    tempY = vertexList[segment][(block * rows * columns << 3) + 5];

        // Swaps UV corners 2 and 3, at offsets 4-5 and 6-7, to match the position swap.
        vertexList[segment][(block * rows * columns << 3) + 4] = vertexList[segment][(block * rows * columns << 3) + 6];
        vertexList[segment][(block * rows * columns << 3) + 5] = vertexList[segment][(block * rows * columns << 3) + 7];

        vertexList[segment][(block * rows * columns << 3) + 6] = tempX;
        vertexList[segment][(block * rows * columns << 3) + 7] = tempY;

        // Read before the loop below overwrites the block's first 8 values.
        cornerA.set(vertexList[segment][block * rows * columns << 3],
                       vertexList[segment][(block * rows * columns << 3) + 1],
                       0.0f);

        cornerB.set(vertexList[segment][(block * rows * columns << 3) + 2],
                       vertexList[segment][(block * rows * columns << 3) + 3],
                       0.0f);

        cornerC.set(vertexList[segment][(block * rows * columns << 3) + 4],
                       vertexList[segment][(block * rows * columns << 3) + 5],
                       0.0f);

        cornerD.set(vertexList[segment][(block * rows * columns << 3) + 6],
                       vertexList[segment][(block * rows * columns << 3) + 7],
                       0.0f);

        // The edge steps and row bands follow tessellateQuad step for step, so the UV grid lines
        // up with the position grid.
        edgeStepA = Vector3D.subtract(cornerD, cornerA);
        edgeStepA.divide(rows);

        edgeStepB = Vector3D.subtract(cornerC, cornerB);
        edgeStepB.divide(rows);

        for (int row = 0;
             row < rows;
             row ++)
        {
            quadP0 = Vector3D.add(cornerA, Vector3D.scale(row, edgeStepA));
            quadP1 = Vector3D.add(cornerB, Vector3D.scale(row, edgeStepB));
            quadP2 = Vector3D.add(cornerB, Vector3D.scale(row + 1, edgeStepB));
            quadP3 = Vector3D.add(cornerA, Vector3D.scale(row + 1, edgeStepA));

            subStepA = Vector3D.subtract(quadP1, quadP0);
            subStepA.divide(columns);

            subStepB = Vector3D.subtract(quadP2, quadP3);
            subStepB.divide(columns);

            for (int column = 0;
                 column < columns;
                 column ++)
            {
                // All four points are computed before any write, while tessellateQuad reuses its
                // two variables for the east points.
                Vector3D     southWest = Vector3D.add(quadP0, Vector3D.scale(column, subStepA)),
                                    northWest = Vector3D.add(quadP3, Vector3D.scale(column, subStepB)),
                                    southEast = Vector3D.add(quadP0, Vector3D.scale(column + 1, subStepA)),
                                    northEast = Vector3D.add(quadP3, Vector3D.scale(column + 1, subStepB));
                // Each sub-quad takes 8 ints: southWest at 0-1, southEast at 2-3, northEast at
                // 4-5, northWest at 6-7. With rows and columns 2, block 1, row 1 and column 0 the
                // base is 32 + 16 + 0 = 48.
                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3)] = (int) southWest.getX();

                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3) + 1] = (int) southWest.getY();

                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3) + 6] = (int) northWest.getX();

                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3) + 7] = (int) northWest.getY();

                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3) + 2] = (int) southEast.getX();

                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3) + 3] = (int) southEast.getY();

                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3) + 4] = (int) northEast.getX();

                vertexList[segment][(block * rows * columns << 3) +
                         (row * columns << 3) +
                         (column << 3) + 5] = (int) northEast.getY();
            }
        }
    }

    /**
     * Overwrites the first sample (6 values) of each of the five strips with points from the
     * terrain's strip arrays, and the last sample the same way. Needs assemble to have run first,
     * and changes the faces only when called before assembleFaces.
     */
    public final void          joinEdges()
    {
        // startSide 0 reads the terrain's left arrays and takes the first point of each shoulder
        // pair; any other value reads the right arrays.
        if (startSide == 0)
        {
            // cornerIndices[0] * 3 << 1 equals cornerIndices[0] * 6, because * binds tighter than
            // <<. Index 5 gives 30, with its second point at 33; wall strips copy the whole pair.
            leftWallVertices[0] = terrain.leftWallVertices[cornerIndices[0] * 3 << 1];
            leftWallVertices[1] = terrain.leftWallVertices[(cornerIndices[0] * 3 << 1) + 1];
            leftWallVertices[2] = terrain.leftWallVertices[(cornerIndices[0] * 3 << 1) + 2];
            leftWallVertices[3] = terrain.leftWallVertices[(cornerIndices[0] * 3 << 1) + 3];
            leftWallVertices[4] = terrain.leftWallVertices[(cornerIndices[0] * 3 << 1) + 3 + 1];
            leftWallVertices[5] = terrain.leftWallVertices[(cornerIndices[0] * 3 << 1) + 3 + 2];

            // The shoulder, road and shoulder pairs use the first points of indices 0-1, 1-2 and
            // 2-3 of terrain.leftShoulderVertices, so each strip's second point equals the next
            // strip's first point, as in assemble.
            leftShoulderVertices[0] = terrain.leftShoulderVertices[cornerIndices[0] * 3 << 1];
            leftShoulderVertices[1] = terrain.leftShoulderVertices[(cornerIndices[0] * 3 << 1) + 1];
            leftShoulderVertices[2] = terrain.leftShoulderVertices[(cornerIndices[0] * 3 << 1) + 2];
            leftShoulderVertices[3] = terrain.leftShoulderVertices[cornerIndices[1] * 3 << 1];
            leftShoulderVertices[4] = terrain.leftShoulderVertices[(cornerIndices[1] * 3 << 1) + 1];
            leftShoulderVertices[5] = terrain.leftShoulderVertices[(cornerIndices[1] * 3 << 1) + 2];

            // The road end also comes from terrain.leftShoulderVertices, taking points 1 and 2 of
            // the chain.
            roadVertices[0] = terrain.leftShoulderVertices[cornerIndices[1] * 3 << 1];
            roadVertices[1] = terrain.leftShoulderVertices[(cornerIndices[1] * 3 << 1) + 1];
            roadVertices[2] = terrain.leftShoulderVertices[(cornerIndices[1] * 3 << 1) + 2];
            roadVertices[3] = terrain.leftShoulderVertices[cornerIndices[2] * 3 << 1];
            roadVertices[4] = terrain.leftShoulderVertices[(cornerIndices[2] * 3 << 1) + 1];
            roadVertices[5] = terrain.leftShoulderVertices[(cornerIndices[2] * 3 << 1) + 2];

            rightShoulderVertices[0] = terrain.leftShoulderVertices[cornerIndices[2] * 3 << 1];
            rightShoulderVertices[1] = terrain.leftShoulderVertices[(cornerIndices[2] * 3 << 1) + 1];
            rightShoulderVertices[2] = terrain.leftShoulderVertices[(cornerIndices[2] * 3 << 1) + 2];
            rightShoulderVertices[3] = terrain.leftShoulderVertices[cornerIndices[3] * 3 << 1];
            rightShoulderVertices[4] = terrain.leftShoulderVertices[(cornerIndices[3] * 3 << 1) + 1];
            rightShoulderVertices[5] = terrain.leftShoulderVertices[(cornerIndices[3] * 3 << 1) + 2];

            // The plus-side wall takes both points of index 3 from terrain.leftWallVertices.
            rightWallVertices[0] = terrain.leftWallVertices[cornerIndices[3] * 3 << 1];
            rightWallVertices[1] = terrain.leftWallVertices[(cornerIndices[3] * 3 << 1) + 1];
            rightWallVertices[2] = terrain.leftWallVertices[(cornerIndices[3] * 3 << 1) + 2];
            rightWallVertices[3] = terrain.leftWallVertices[(cornerIndices[3] * 3 << 1) + 3];
            rightWallVertices[4] = terrain.leftWallVertices[(cornerIndices[3] * 3 << 1) + 3 + 1];
            rightWallVertices[5] = terrain.leftWallVertices[(cornerIndices[3] * 3 << 1) + 3 + 2];
        }
        else
        {
            // Here the minus-side wall takes index 3 and the plus-side wall index 0, mirroring the
            // startSide 0 case.
            leftWallVertices[0] = terrain.rightWallVertices[cornerIndices[3] * 3 << 1];
            leftWallVertices[1] = terrain.rightWallVertices[(cornerIndices[3] * 3 << 1) + 1];
            leftWallVertices[2] = terrain.rightWallVertices[(cornerIndices[3] * 3 << 1) + 2];
            leftWallVertices[3] = terrain.rightWallVertices[(cornerIndices[3] * 3 << 1) + 3];
            leftWallVertices[4] = terrain.rightWallVertices[(cornerIndices[3] * 3 << 1) + 3 + 1];
            leftWallVertices[5] = terrain.rightWallVertices[(cornerIndices[3] * 3 << 1) + 3 + 2];

            // For the other start side, rightShoulderVertices is read at offset +3, which is the second point of
            // each entry, and the chain runs in the opposite order, 3-2-1-0.
            leftShoulderVertices[0] = terrain.rightShoulderVertices[(cornerIndices[3] * 3 << 1) + 3];
            leftShoulderVertices[1] = terrain.rightShoulderVertices[(cornerIndices[3] * 3 << 1) + 3 + 1];
            leftShoulderVertices[2] = terrain.rightShoulderVertices[(cornerIndices[3] * 3 << 1) + 3 + 2];
            leftShoulderVertices[3] = terrain.rightShoulderVertices[(cornerIndices[2] * 3 << 1) + 3];
            leftShoulderVertices[4] = terrain.rightShoulderVertices[(cornerIndices[2] * 3 << 1) + 3 + 1];
            leftShoulderVertices[5] = terrain.rightShoulderVertices[(cornerIndices[2] * 3 << 1) + 3 + 2];

            roadVertices[0] = terrain.rightShoulderVertices[(cornerIndices[2] * 3 << 1) + 3];
            roadVertices[1] = terrain.rightShoulderVertices[(cornerIndices[2] * 3 << 1) + 3 + 1];
            roadVertices[2] = terrain.rightShoulderVertices[(cornerIndices[2] * 3 << 1) + 3 + 2];
            roadVertices[3] = terrain.rightShoulderVertices[(cornerIndices[1] * 3 << 1) + 3];
            roadVertices[4] = terrain.rightShoulderVertices[(cornerIndices[1] * 3 << 1) + 3 + 1];
            roadVertices[5] = terrain.rightShoulderVertices[(cornerIndices[1] * 3 << 1) + 3 + 2];

            rightShoulderVertices[0] = terrain.rightShoulderVertices[(cornerIndices[1] * 3 << 1) + 3];
            rightShoulderVertices[1] = terrain.rightShoulderVertices[(cornerIndices[1] * 3 << 1) + 3 + 1];
            rightShoulderVertices[2] = terrain.rightShoulderVertices[(cornerIndices[1] * 3 << 1) + 3 + 2];
            rightShoulderVertices[3] = terrain.rightShoulderVertices[(cornerIndices[0] * 3 << 1) + 3];
            rightShoulderVertices[4] = terrain.rightShoulderVertices[(cornerIndices[0] * 3 << 1) + 3 + 1];
            rightShoulderVertices[5] = terrain.rightShoulderVertices[(cornerIndices[0] * 3 << 1) + 3 + 2];

            rightWallVertices[0] = terrain.rightWallVertices[cornerIndices[0] * 3 << 1];
            rightWallVertices[1] = terrain.rightWallVertices[(cornerIndices[0] * 3 << 1) + 1];
            rightWallVertices[2] = terrain.rightWallVertices[(cornerIndices[0] * 3 << 1) + 2];
            rightWallVertices[3] = terrain.rightWallVertices[(cornerIndices[0] * 3 << 1) + 3];
            rightWallVertices[4] = terrain.rightWallVertices[(cornerIndices[0] * 3 << 1) + 3 + 1];
            rightWallVertices[5] = terrain.rightWallVertices[(cornerIndices[0] * 3 << 1) + 3 + 2];
        }

        // endSide 0 reads the terrain's left arrays and any other value its right arrays, as for
        // the start.
        if (endSide == 0)
        {
            // length - 6 to length - 1 is the final sample's pair. In this branch the sideIndices
            // run 3-2-1-0 from the minus side to the plus side.
            leftWallVertices[leftWallVertices.length - 6] = terrain.leftWallVertices[sideIndices[3] * 3 << 1];
            leftWallVertices[leftWallVertices.length - 5] = terrain.leftWallVertices[(sideIndices[3] * 3 << 1) + 1];
            leftWallVertices[leftWallVertices.length - 4] = terrain.leftWallVertices[(sideIndices[3] * 3 << 1) + 2];
            leftWallVertices[leftWallVertices.length - 3] = terrain.leftWallVertices[(sideIndices[3] * 3 << 1) + 3];
            leftWallVertices[leftWallVertices.length - 2] = terrain.leftWallVertices[(sideIndices[3] * 3 << 1) + 3 + 1];
            leftWallVertices[leftWallVertices.length - 1] = terrain.leftWallVertices[(sideIndices[3] * 3 << 1) + 3 + 2];

            // The same shared-point chain as at the start: 3-2, 2-1 and 1-0 for shoulder, road and
            // shoulder.
            leftShoulderVertices[leftShoulderVertices.length - 6] = terrain.leftShoulderVertices[sideIndices[3] * 3 << 1];
            leftShoulderVertices[leftShoulderVertices.length - 5] = terrain.leftShoulderVertices[(sideIndices[3] * 3 << 1) + 1];
            leftShoulderVertices[leftShoulderVertices.length - 4] = terrain.leftShoulderVertices[(sideIndices[3] * 3 << 1) + 2];
            leftShoulderVertices[leftShoulderVertices.length - 3] = terrain.leftShoulderVertices[sideIndices[2] * 3 << 1];
            leftShoulderVertices[leftShoulderVertices.length - 2] = terrain.leftShoulderVertices[(sideIndices[2] * 3 << 1) + 1];
            leftShoulderVertices[leftShoulderVertices.length - 1] = terrain.leftShoulderVertices[(sideIndices[2] * 3 << 1) + 2];

            roadVertices[roadVertices.length - 6] = terrain.leftShoulderVertices[sideIndices[2] * 3 << 1];
            roadVertices[roadVertices.length - 5] = terrain.leftShoulderVertices[(sideIndices[2] * 3 << 1) + 1];
            roadVertices[roadVertices.length - 4] = terrain.leftShoulderVertices[(sideIndices[2] * 3 << 1) + 2];
            roadVertices[roadVertices.length - 3] = terrain.leftShoulderVertices[sideIndices[1] * 3 << 1];
            roadVertices[roadVertices.length - 2] = terrain.leftShoulderVertices[(sideIndices[1] * 3 << 1) + 1];
            roadVertices[roadVertices.length - 1] = terrain.leftShoulderVertices[(sideIndices[1] * 3 << 1) + 2];

            rightShoulderVertices[rightShoulderVertices.length - 6] = terrain.leftShoulderVertices[sideIndices[1] * 3 << 1];
            rightShoulderVertices[rightShoulderVertices.length - 5] = terrain.leftShoulderVertices[(sideIndices[1] * 3 << 1) + 1];
            rightShoulderVertices[rightShoulderVertices.length - 4] = terrain.leftShoulderVertices[(sideIndices[1] * 3 << 1) + 2];
            rightShoulderVertices[rightShoulderVertices.length - 3] = terrain.leftShoulderVertices[sideIndices[0] * 3 << 1];
            rightShoulderVertices[rightShoulderVertices.length - 2] = terrain.leftShoulderVertices[(sideIndices[0] * 3 << 1) + 1];
            rightShoulderVertices[rightShoulderVertices.length - 1] = terrain.leftShoulderVertices[(sideIndices[0] * 3 << 1) + 2];

            rightWallVertices[rightWallVertices.length - 6] = terrain.leftWallVertices[sideIndices[0] * 3 << 1];
            rightWallVertices[rightWallVertices.length - 5] = terrain.leftWallVertices[(sideIndices[0] * 3 << 1) + 1];
            rightWallVertices[rightWallVertices.length - 4] = terrain.leftWallVertices[(sideIndices[0] * 3 << 1) + 2];
            rightWallVertices[rightWallVertices.length - 3] = terrain.leftWallVertices[(sideIndices[0] * 3 << 1) + 3];
            rightWallVertices[rightWallVertices.length - 2] = terrain.leftWallVertices[(sideIndices[0] * 3 << 1) + 3 + 1];
            rightWallVertices[rightWallVertices.length - 1] = terrain.leftWallVertices[(sideIndices[0] * 3 << 1) + 3 + 2];
        }
        else
        {
            // The right-array branch runs 0-1-2-3 and uses second points for the shoulders and
            // road.
            leftWallVertices[leftWallVertices.length - 6] = terrain.rightWallVertices[sideIndices[0] * 3 << 1];
            leftWallVertices[leftWallVertices.length - 5] = terrain.rightWallVertices[(sideIndices[0] * 3 << 1) + 1];
            leftWallVertices[leftWallVertices.length - 4] = terrain.rightWallVertices[(sideIndices[0] * 3 << 1) + 2];
            leftWallVertices[leftWallVertices.length - 3] = terrain.rightWallVertices[(sideIndices[0] * 3 << 1) + 3];
            leftWallVertices[leftWallVertices.length - 2] = terrain.rightWallVertices[(sideIndices[0] * 3 << 1) + 3 + 1];
            leftWallVertices[leftWallVertices.length - 1] = terrain.rightWallVertices[(sideIndices[0] * 3 << 1) + 3 + 2];

            leftShoulderVertices[leftShoulderVertices.length - 6] = terrain.rightShoulderVertices[(sideIndices[0] * 3 << 1) + 3];
            leftShoulderVertices[leftShoulderVertices.length - 5] = terrain.rightShoulderVertices[(sideIndices[0] * 3 << 1) + 3 + 1];
            leftShoulderVertices[leftShoulderVertices.length - 4] = terrain.rightShoulderVertices[(sideIndices[0] * 3 << 1) + 3 + 2];
            leftShoulderVertices[leftShoulderVertices.length - 3] = terrain.rightShoulderVertices[(sideIndices[1] * 3 << 1) + 3];
            leftShoulderVertices[leftShoulderVertices.length - 2] = terrain.rightShoulderVertices[(sideIndices[1] * 3 << 1) + 3 + 1];
            leftShoulderVertices[leftShoulderVertices.length - 1] = terrain.rightShoulderVertices[(sideIndices[1] * 3 << 1) + 3 + 2];

            roadVertices[roadVertices.length - 6] = terrain.rightShoulderVertices[(sideIndices[1] * 3 << 1) + 3];
            roadVertices[roadVertices.length - 5] = terrain.rightShoulderVertices[(sideIndices[1] * 3 << 1) + 3 + 1];
            roadVertices[roadVertices.length - 4] = terrain.rightShoulderVertices[(sideIndices[1] * 3 << 1) + 3 + 2];
            roadVertices[roadVertices.length - 3] = terrain.rightShoulderVertices[(sideIndices[2] * 3 << 1) + 3];
            roadVertices[roadVertices.length - 2] = terrain.rightShoulderVertices[(sideIndices[2] * 3 << 1) + 3 + 1];
            roadVertices[roadVertices.length - 1] = terrain.rightShoulderVertices[(sideIndices[2] * 3 << 1) + 3 + 2];

            rightShoulderVertices[rightShoulderVertices.length - 6] = terrain.rightShoulderVertices[(sideIndices[2] * 3 << 1) + 3];
            rightShoulderVertices[rightShoulderVertices.length - 5] = terrain.rightShoulderVertices[(sideIndices[2] * 3 << 1) + 3 + 1];
            rightShoulderVertices[rightShoulderVertices.length - 4] = terrain.rightShoulderVertices[(sideIndices[2] * 3 << 1) + 3 + 2];
            rightShoulderVertices[rightShoulderVertices.length - 3] = terrain.rightShoulderVertices[(sideIndices[3] * 3 << 1) + 3];
            rightShoulderVertices[rightShoulderVertices.length - 2] = terrain.rightShoulderVertices[(sideIndices[3] * 3 << 1) + 3 + 1];
            rightShoulderVertices[rightShoulderVertices.length - 1] = terrain.rightShoulderVertices[(sideIndices[3] * 3 << 1) + 3 + 2];

            rightWallVertices[rightWallVertices.length - 6] = terrain.rightWallVertices[sideIndices[3] * 3 << 1];
            rightWallVertices[rightWallVertices.length - 5] = terrain.rightWallVertices[(sideIndices[3] * 3 << 1) + 1];
            rightWallVertices[rightWallVertices.length - 4] = terrain.rightWallVertices[(sideIndices[3] * 3 << 1) + 2];
            rightWallVertices[rightWallVertices.length - 3] = terrain.rightWallVertices[(sideIndices[3] * 3 << 1) + 3];
            rightWallVertices[rightWallVertices.length - 2] = terrain.rightWallVertices[(sideIndices[3] * 3 << 1) + 3 + 1];
            rightWallVertices[rightWallVertices.length - 1] = terrain.rightWallVertices[(sideIndices[3] * 3 << 1) + 3 + 2];
        }
    }

    // rational approximation of atan for small arguments
    private static double    atanSeries(double x)
    {
        double a, b, result, xsq = x * x;
        a = (((xsq * 16.15364129822302 + 268.42548195503974) * xsq
            + 1153.029351540485) * xsq + 1780.406316433197) * xsq
            + 896.7859740366387;
        b = ((((xsq + 58.95697050844462) * xsq + 536.2653740312153)
            * xsq + 1666.7838148816338) * xsq + 2079.33497444541) * xsq
            + 896.7859740366387;
        // Multiplying by x makes the result odd in x, since a and b depend only on x squared.
        // Their equal constant terms make the ratio 1 at x = 0, so the slope there is 1.
        result = (a/b) * x;
        return result;
    }

    private static double    atanTwo(double x)
    {
        // Range reduction for x >= 0, where 0.41421356 is sqrt(2) - 1 and 2.41421356 is sqrt(2) +
        // 1. Above the upper bound, 1 / x is below sqrt(2) - 1. In between, (x - 1) / (x + 1)
        // stays within plus or minus (sqrt(2) - 1). For example x = 1 gives pi/4 + atanSeries(0) =
        // pi/4.
        double result = x < 0.41421356237309503
            ? (atanSeries(x)) : (x > 2.414213562373095
            ? (Math.PI/2 - atanSeries(1 / x)) :
            (Math.PI / 4 + atanSeries((x - 1) / (x + 1))));
        return result;
    }

    public static double    atan(double x)
    {
        // atanTwo only receives non-negative input. Zero goes to the second branch as
        // -atanTwo(-0.0), which is zero.
        double result = x > 0
            ? (atanTwo(x)) : -atanTwo(-x);
        return result;
    }

    public static double    asin(double x)
    {
        // Works on |x| and restores the sign at the end, because asin is odd.
        boolean     b = x < 0;
        if (b)
            x = -x;

        // Values above 1 in size have no real arcsine.
        if (x > 1)
            return Double.NaN;

        // root is the cosine of the result.
        double      root = Math.sqrt(1 - x * x);
        double result;

        // Near 1 root shrinks toward 0, so that range uses pi/2 - atan(root / x): x = 1 gives root
        // 0 and pi/2 - atan(0) = pi/2 with no division by zero. Below 0.7 it uses atan(x / root),
        // so x = 0.5 gives atan(0.577...) = pi/6.
        result = x > 0.7
            ? ((Math.PI/2) - atan(root / x)) : atan(x / root);
        result = b
            ? -result : result;
        return result;
    }

    public static double    acos(double x)
    {
        // acos(1) = pi/2 - pi/2 = 0 and acos(-1) = pi/2 + pi/2 = pi.
        double result = x > 1 || x < -1
            ? Double.NaN : (Math.PI/2) - asin(x);
        return result;
    }

    // ln(x) for 0 < x <= 1: scales x by powers of two and sums the atanh series
    private static double    lnSeries(double x)
    {
        // Zero and negative inputs have no logarithm.
        if (x <= 0)
            return Double.NaN;

        double result = 0;
        int         numShifts       = 0;

        // Doubles x until it exceeds 1, leaving it in (1, 2] after n = numShifts doublings.
        // naturalLog passes only values in (0, 1) here; for x above 1 this loop does not run.
        while (x > 0 && x <= 1)
        {
            ++ numShifts;
            x *= 2;
        }

        // xShifted = x / 2 lies in (0.5, 1], so y lies in (-1/3, 0] and the series converges
        // quickly.
        double     xShifted = x / 2, y = (xShifted - 1) / (xShifted + 1);
        long        denominator = 1;
        double     y2 = y * y, term = y;
        // Halving back undoes one doubling, so the input equals xShifted * 2^-(n - 1), and its
        // logarithm needs n - 1 subtractions of ln 2.
        numShifts -= 1;

        // Sums y^k / k for odd k from 1 to 49, 25 terms in all; doubled, this is 2 atanh(y), which
        // equals ln(xShifted).
        while (denominator < 50)
        {
            result += term / denominator;
            denominator += 2;
            term *= y2;
        }

        result *= 2;

        // 0.6931471805599453 is ln 2. For x = 0.25 the doublings give 0.5, 1.0 and 2.0, so n = 3,
        // xShifted is 1 and y is 0, and the result is -2 ln 2 = ln 0.25.
        for (int shift = 0; shift < numShifts; ++ shift)
        {
            result += -0.6931471805599453;
        }

        return result;
    }

    public static double        naturalLog(double x)
    {
        double result = 0;

        if (x <= 0)
            return Double.NaN;

        // x = 1 returns 0 directly. For x > 1 it uses ln x = -ln(1/x), so lnSeries only sees (0,
        // 1); naturalLog(4) = -lnSeries(0.25) = 2 ln 2.
        result = x == 1
            ? 0 : x > 1
            ? -lnSeries(1 / x) : lnSeries(x);
        return result;
    }

    /**
     * Leaves every field at its default null or zero; the other constructor is the one that
     * allocates the corner vectors, the index arrays and the point arrays.
     */
    public TubeMesh() {}
}
