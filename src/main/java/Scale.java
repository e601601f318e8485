/*
 * Loads a closed track from a binary resource, builds textured strips for the road, shoulders and
 * walls, and draws the few sections near a given point with the MascotCapsule micro3d Graphics3D
 * API. loadTrack calls readTrackFile, buildGeometry and buildTileMeshes in that order. The reader
 * fills section values, tile types, point groups and TubeMesh records. buildGeometry samples
 * splines through the sections into vertex pairs for each point. buildTileMeshes cuts those strips
 * into per-section batches, which fillPatchVertices and fillPatchUvs split into quads. The render
 * methods read state[0][0] as a track point and state[0][1] as 0 or a tube number starting at 1.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * One instance holds one loaded track. The three load steps fill the fields, the two patch methods
 * share its scratch vectors, and the render methods only read the finished batches.
 */
public class Scale {
   /**
    * Indexed by tile type, so there are sixteen valid types, 0 to 15. The eight values of a row
    * are copied as four u,v pairs into the first quad slot of a tile's UV block, and fillPatchUvs
    * then swaps the third and fourth pairs. Every wall tile uses row 7. A type read from the file
    * outside 0 to 15 makes buildTileMeshes throw ArrayIndexOutOfBoundsException.
    */
   public static final int[][] tileShapes = new int[][]{
      {0, 63, 63, 63, 0, 0, 63, 0},
      {64, 63, 127, 63, 64, 0, 127, 0},
      {128, 63, 191, 63, 128, 0, 191, 0},
      {192, 63, 255, 63, 192, 0, 255, 0},
      {0, 127, 63, 127, 0, 64, 63, 64},
      {64, 127, 127, 127, 64, 64, 127, 64},
      {128, 127, 191, 127, 128, 64, 191, 64},
      {192, 64, 192, 127, 255, 64, 255, 127},
      {0, 191, 63, 191, 0, 128, 63, 128},
      {64, 191, 127, 191, 64, 128, 127, 128},
      {128, 191, 191, 191, 128, 128, 191, 128},
      {192, 191, 255, 191, 192, 128, 255, 128},
      {0, 255, 63, 255, 0, 192, 63, 192},
      {64, 255, 127, 255, 64, 192, 127, 192},
      {128, 255, 191, 255, 128, 192, 191, 192},
      {192, 255, 255, 255, 192, 192, 255, 192}};
   /**
    * Multiplies every file coordinate and width, the wallHeight offset and the 100-unit wall rise:
    * at 10, a raw x of 120 becomes 1200. It is static, so a change affects the next load of every
    * instance. Results must still fit in a short when they are stored in the strips.
    */
   public static int scale = 10;
   /**
    * Number of control sections from the header. sectionData, the spline inputs and every
    * per-section batch array have this many entries.
    */
   private int sectionCount;
   /**
    * Points sampled per section. The track has sectionCount * segmentsPerSection points, and the
    * render methods divide a point index by this value to find its section.
    */
   public int segmentsPerSection;
   /**
    * Format version from the header. Version 7 or more adds the point groups, 8 or more adds tube
    * records, and 10 or more adds a boolean before each group point.
    */
   private int version;
   /**
    * Five ints per section in the order x, y, z, width and bank in degrees. The sections are
    * rotated by startOffset, and offsetX/Y/Z are added to the first three values.
    */
   private int[] sectionData;
   /**
    * One sampled centreline point per segment, filled by buildGeometry. pointWidths and pointBanks
    * hold the matching width and bank.
    */
   public Vector3D[] trackPoints;
   public float[] pointWidths;
   private float[] pointBanks;
   /**
    * Each of these five arrays holds two vertices (six shorts) per track point; point p starts at
    * p * 6.
    */
   public short[] roadVertices;
   public short[] leftShoulderVertices;
   public short[] rightShoulderVertices;
   public short[] leftWallVertices;
   public short[] rightWallVertices;
   /**
    * Read as an int. buildGeometry adds wallHeight * scale to the width to place the outer
    * shoulder edge and the wall base.
    */
   public float wallHeight;
   /**
    * Number of sections by which the file data is rotated, so file section startOffset becomes
    * section 0. Tile and tube indices are shifted by startOffset * segmentsPerSection to match.
    */
   private int startOffset;
   /**
    * One Vector of Vector3D per point group (version 7 or more), scaled and offset like the other
    * coordinates. sectionScales holds each group's second header int as a float.
    */
   public Vector[] sectionPoints;
   /**
    * One boolean per group point, allocated only for version 10 or more and null otherwise.
    */
   private boolean[][] pointFlags;
   public float[] sectionScales;
   /**
    * Three point lists, filled only when the group count in the file is above 19. Otherwise
    * laneCurves, startPoints and endPoints stay null.
    */
   public Vector[] laneCurves;
   /**
    * TubeMesh records in file order. The render methods use state[0][1] - 1 as the index into this
    * Vector.
    */
   public Vector segments = new Vector();
   /**
    * Filled only together with the lane curves. Each entry keeps the three coordinates of one
    * start record (startPoints) or one end record (endPoints).
    */
   private Vector3D[] startPoints;
   public Vector3D[] endPoints;
   /**
    * Each value picks a tileShapes row for the road. The left and right arrays do the same for the
    * shoulders. All five arrays have one more slot than there are track points.
    */
   public int[] tileTypes;
   private int[] leftTileTypes;
   private int[] rightTileTypes;
   private int[] leftWallTypes;
   private int[] rightWallTypes;
   /**
    * Added to raw file coordinates before scaling. loadTrack sets them from the track and race
    * indices.
    */
   private int offsetX;
   private int offsetY;
   private int offsetZ;
   /**
    * Per-axis multipliers applied after scale. loadTrack sets all three to 1.
    */
   private float scaleX;
   private float scaleY;
   private float scaleZ;
   /**
    * Indexed [section][...]. Each render call passes one row as a single batch, with the matching
    * UV row beside it.
    */
   private int[][] roadVertexData;
   private int[][] roadUvData;
   private int[][] leftShoulderVertexData;
   private int[][] leftShoulderUvData;
   private int[][] rightShoulderVertexData;
   private int[][] rightShoulderUvData;
   private int[][] leftWallVertexData;
   private int[][] leftWallUvData;
   private int[][] rightWallVertexData;
   private int[][] rightWallUvData;
   /**
    * Passed to every renderPrimitives call. The value is null if the first texture load failed.
    */
   private Texture trackTexture;
   /**
    * Scratch vectors shared by fillPatchVertices and fillPatchUvs. Both methods overwrite them on
    * every call, so neither may rely on values left by the other.
    */
   private Vector3D cornerA;
   private Vector3D cornerB;
   private Vector3D cornerC;
   private Vector3D cornerD;
   private Vector3D quadP0;
   private Vector3D quadP1;
   private Vector3D quadP2;
   private Vector3D quadP3;
   private Vector3D edgeStepA;
   private Vector3D edgeStepB;
   private Vector3D subStepA;
   private Vector3D subStepB;

   /**
    * Only cornerA to cornerD are created here, because the patch methods change them in place with
    * set. The quad and step vectors are replaced with new objects each time they are used.
    */
   public Scale() {
      new FigureLayout();
      this.cornerA = new Vector3D();
      this.cornerB = new Vector3D();
      this.cornerC = new Vector3D();
      this.cornerD = new Vector3D();
   }

   /**
    * The order matters. readTrackFile fills sectionData, the tile arrays and segments.
    * buildGeometry needs them to sample points and straighten shoulders. buildTileMeshes needs the
    * finished strips and the tube index ranges. trackFile is a resource name under /Track/.
    */
   public final void loadTrack(String trackFile) {
      // Scales and offsets are reset on each load, so values from an earlier track do not carry
      // over.
      this.scaleZ = this.scaleY = this.scaleX = 1.0F;
      if(GameScreen.trackIndex == 3 && GameScreen.raceIndex == 2) {
         // Offsets are in raw file units, so 700 becomes 7000 after multiplying by scale 10.
         this.offsetX = this.offsetZ = this.offsetY = 700;
      } else {
         this.offsetX = this.offsetZ = this.offsetY = 0;
      }

      if(GameScreen.trackIndex == 2 && GameScreen.raceIndex == 2) {
         // Here the earlier branch has already set all three offsets to 0, so only Y moves.
         this.offsetY = 200;
      }

      try {
         // Theme numbers start at 1: trackIndex 0 loads /Track/txt_theme_1.bmp.
         int themeNumber = GameScreen.trackIndex + 1;
         this.trackTexture = new Texture("/Track/txt_theme_" + themeNumber + ".bmp", true);
      } catch (Exception ex) {
         // A texture failure is only printed and loading continues. trackTexture keeps its
         // previous value, which is null on the first load.
         System.out.println("Error while initializing track textures.");
      }

      this.readTrackFile(trackFile);
      this.buildGeometry();
      this.buildTileMeshes();
   }

   /**
    * Reads the stream strictly in sequence, so every optional block must be consumed in file
    * order, even the values that are thrown away. The layout is five header ints, five ints per
    * section, five bytes per tile slot, and then the point groups and tube records that the
    * version allows.
    */
   private void readTrackFile(String filename) {
      try {
         // The stream is read with DataInputStream, which takes multi-byte values big-endian.
         DataInputStream in = new DataInputStream(Scale.class.getResourceAsStream("/Track/" + filename));
         this.version = in.readInt();
         this.sectionCount = in.readInt();
         this.segmentsPerSection = in.readInt();
         this.startOffset = in.readInt();
         this.wallHeight = (float)in.readInt();
         int sectionDataLength = this.sectionCount * 5;
         this.sectionData = new int[sectionDataLength];

         int i;
         for(i = 0; i < sectionDataLength; ++i) {
            // Rotation example with sectionCount 10 and startOffset 2: the first ten ints (file
            // sections 0 and 1) go to indices 40 to 49, which are sections 8 and 9, and file
            // section 2 lands at index 0. With startOffset 0 the data is copied in order.
            if(i < this.startOffset * 5) {
               this.sectionData[sectionDataLength + i - this.startOffset * 5] = in.readInt();
            } else {
               this.sectionData[i - this.startOffset * 5] = in.readInt();
            }
         }

         for(i = 0; i < this.sectionCount; ++i) {
            // Offsets go only to x, y and z. Width and bank stay raw.
            this.sectionData[i * 5] += this.offsetX;
            this.sectionData[i * 5 + 1] += this.offsetY;
            this.sectionData[i * 5 + 2] += this.offsetZ;
         }

         // One slot more than the number of track points. With 10 sections of 4 segments, the
         // arrays hold 41 entries and 41 records of five bytes are read.
         this.tileTypes = new int[this.sectionCount * this.segmentsPerSection + 1];
         this.leftTileTypes = new int[this.tileTypes.length];
         this.rightTileTypes = new int[this.tileTypes.length];
         this.leftWallTypes = new int[this.tileTypes.length];
         this.rightWallTypes = new int[this.tileTypes.length];

         int index;
         for(i = 0; i < this.tileTypes.length; ++i) {
            // Same rotation as sectionData, but per tile. With startOffset 2 and 4 segments per
            // section, records 0 to 7 go to slots 33 to 40 and record 8 goes to slot 0.
            if(i < this.startOffset * this.segmentsPerSection) {
               index = this.tileTypes.length + i - this.startOffset * this.segmentsPerSection;
            } else {
               index = i - this.startOffset * this.segmentsPerSection;
            }

            if(GameScreen.mode != 5) {
               // readByte is signed, so stored values can range from -128 to 127. Each value is
               // later used as a tileShapes row, so it must be 0 to 15.
               this.tileTypes[index] = in.readByte();
               this.leftTileTypes[index] = in.readByte();
               this.rightTileTypes[index] = in.readByte();
               this.leftWallTypes[index] = in.readByte();
               this.rightWallTypes[index] = in.readByte();
               // The last record is still read, which keeps the stream aligned, and is then
               // replaced by the slot before it. With startOffset 0, slot 40 of 41 becomes a copy
               // of slot 39.
               if(i == this.tileTypes.length - 1) {
                  this.tileTypes[index] = this.tileTypes[index - 1];
                  this.leftTileTypes[index] = this.leftTileTypes[index - 1];
                  this.rightTileTypes[index] = this.rightTileTypes[index - 1];
                  this.leftWallTypes[index] = this.leftWallTypes[index - 1];
                  this.rightWallTypes[index] = this.rightWallTypes[index - 1];
               }
            } else {
               // Mode 5 writes each record to the mirrored slot length - index - 1, so the order
               // runs backwards. With 41 slots, index 0 goes to slot 40 and index 40 goes to slot
               // 0.
               this.tileTypes[this.tileTypes.length - index - 1] = in.readByte();
               // Only tileTypes has values exchanged, pairing 1 with 2, 5 with 6 and 9 with 10.
               // Each pair is tested after the previous one: a 5 becomes 6 at the second test, and
               // the third test leaves that 6 alone. Other values pass through unchanged.
               if(this.tileTypes[this.tileTypes.length - index - 1] == 1) {
                  this.tileTypes[this.tileTypes.length - index - 1] = 2;
               } else if(this.tileTypes[this.tileTypes.length - index - 1] == 2) {
                  this.tileTypes[this.tileTypes.length - index - 1] = 1;
               }

               if(this.tileTypes[this.tileTypes.length - index - 1] == 5) {
                  this.tileTypes[this.tileTypes.length - index - 1] = 6;
               } else if(this.tileTypes[this.tileTypes.length - index - 1] == 6) {
                  this.tileTypes[this.tileTypes.length - index - 1] = 5;
               }

               if(this.tileTypes[this.tileTypes.length - index - 1] == 9) {
                  this.tileTypes[this.tileTypes.length - index - 1] = 10;
               } else if(this.tileTypes[this.tileTypes.length - index - 1] == 10) {
                  this.tileTypes[this.tileTypes.length - index - 1] = 9;
               }

               // The four side arrays are stored at the mirrored slot without any value exchange.
               this.leftTileTypes[this.tileTypes.length - index - 1] = in.readByte();
               this.rightTileTypes[this.tileTypes.length - index - 1] = in.readByte();
               this.leftWallTypes[this.tileTypes.length - index - 1] = in.readByte();
               this.rightWallTypes[this.tileTypes.length - index - 1] = in.readByte();
               if(i == this.tileTypes.length - 1) {
                  // In reversed order the neighbour is the slot after this one, so the copy reads
                  // length - index. With startOffset 0, the last record lands in slot 0 and takes
                  // slot 1's values.
                  this.tileTypes[this.tileTypes.length - index - 1] = this.tileTypes[this.tileTypes.length - index];
                  this.leftTileTypes[this.tileTypes.length - index - 1] = this.leftTileTypes[this.tileTypes.length - index];
                  this.rightTileTypes[this.tileTypes.length - index - 1] = this.rightTileTypes[this.tileTypes.length - index];
                  this.leftWallTypes[this.tileTypes.length - index - 1] = this.leftWallTypes[this.tileTypes.length - index];
                  this.rightWallTypes[this.tileTypes.length - index - 1] = this.rightWallTypes[this.tileTypes.length - index];
               }
            }
         }

         if(this.version >= 7) {
            int groupCount = in.readInt();
            boolean hasLaneCurves = false;
            // A count above 19 means lane curves, start points and end points follow, and the real
            // group count is five less: 24 gives 19 groups.
            if(groupCount > 19) {
               hasLaneCurves = true;
               groupCount -= 5;
            }

            // Both arrays are sized after the adjustment by five, so they hold the real group
            // count.
            this.sectionPoints = new Vector[groupCount];
            this.sectionScales = new float[groupCount];
            if(this.version >= 10) {
               // The row lengths are set per group below, once each group's point count has been
               // read.
               this.pointFlags = new boolean[groupCount][0];
            }

            Vector3D point;
            for(index = 0; index < groupCount; ++index) {
               this.sectionPoints[index] = new Vector();
               // Each group header is a point count followed by an int that is kept in
               // sectionScales.
               int pointCount = in.readInt();
               this.sectionScales[index] = (float)in.readInt();
               if(this.version >= 10) {
                  this.pointFlags[index] = new boolean[pointCount];
               }

               for(int p = 0; p < pointCount; ++p) {
                  if(this.version >= 10) {
                     // From version 10 on, each point record starts with a boolean byte before its
                     // three coordinates.
                     this.pointFlags[index][p] = in.readBoolean();
                  }

                  // Coordinate rule shared by the point blocks: (raw + offset) * scale * axis
                  // scale. A raw x of 120 with no offset gives 1200.
                  float x = (in.readInt() + this.offsetX) * scale * this.scaleX;
                  float y = (in.readInt() + this.offsetY) * scale * this.scaleY;
                  float z = (in.readInt() + this.offsetZ) * scale * this.scaleZ;
                  // Mode 5 negates x and y and keeps z, matching the negation that buildGeometry
                  // applies to the sections.
                  if(GameScreen.mode == 5) {
                     point = new Vector3D(-x, -y, z);
                  } else {
                     point = new Vector3D(x, y, z);
                  }

                  this.sectionPoints[index].addElement(point);
               }
            }

            if(hasLaneCurves) {
               this.laneCurves = new Vector[3];

               for(int laneIndex = 0; laneIndex < 3; ++laneIndex) {
                  this.laneCurves[laneIndex] = new Vector();
                  int pointCount = in.readInt();
                  // The second header int of each lane is read and dropped so the stream stays
                  // aligned.
                  in.readInt();

                  for(int p = 0; p < pointCount; ++p) {
                     float x = (in.readInt() + this.offsetX) * scale * this.scaleX;
                     float y = (in.readInt() + this.offsetY) * scale * this.scaleY;
                     float z = (in.readInt() + this.offsetZ) * scale * this.scaleZ;
                     if(GameScreen.mode == 5) {
                        point = new Vector3D(-x, -y, z);
                     } else {
                        point = new Vector3D(x, y, z);
                     }

                     this.laneCurves[laneIndex].addElement(point);
                  }
               }

               int startCount = in.readInt();
               // The start and end blocks also carry an extra header int, which is read and
               // dropped.
               in.readInt();
               this.startPoints = new Vector3D[startCount];

               for(int p = 0; p < startCount; ++p) {
                  float x = (in.readInt() + this.offsetX) * scale * this.scaleX;
                  float y = (in.readInt() + this.offsetY) * scale * this.scaleY;
                  float z = (in.readInt() + this.offsetZ) * scale * this.scaleZ;
                  if(GameScreen.mode == 5) {
                     this.startPoints[p] = new Vector3D(-x, -y, z);
                  } else {
                     this.startPoints[p] = new Vector3D(x, y, z);
                  }

                  // Each start record is four ints: three coordinates and one more value that is
                  // skipped.
                  in.readInt();
               }

               int endCount = in.readInt();
               in.readInt();
               this.endPoints = new Vector3D[endCount];

               for(int p = 0; p < endCount; ++p) {
                  float x = (in.readInt() + this.offsetX) * scale * this.scaleX;
                  float y = (in.readInt() + this.offsetY) * scale * this.scaleY;
                  float z = (in.readInt() + this.offsetZ) * scale * this.scaleZ;
                  if(GameScreen.mode == 5) {
                     this.endPoints[p] = new Vector3D(-x, -y, z);
                  } else {
                     this.endPoints[p] = new Vector3D(x, y, z);
                  }

                  // Each end record is five ints: three coordinates and two skipped values.
                  in.readInt();
                  in.readInt();
               }
            }
         }

         if(this.version >= 8) {
            // Each tube record builds one TubeMesh, which is appended to segments.
            int tubeCount = in.readInt();

            for(index = 0; index < tubeCount; ++index) {
               // Header fields in order: point count, subdivisions per gap, thickness, grid
               // divisions and grid index. The two side values and two blocks of four point
               // indices follow.
               int pointCount = in.readInt();
               int subdivisions = in.readInt();
               int thickness = in.readInt();
               int gridDivisions = in.readInt();
               int gridIndex = in.readInt();
               int[] cornerIndices = new int[4];
               int[] sideIndices = new int[4];
               int startSide;
               int endSide;
               TubeMesh mesh;
               int j;
               // Outside mode 5, the sides, indices and points are taken in file order.
               if(GameScreen.mode != 5) {
                  startSide = in.readInt();
                  endSide = in.readInt();

                  for(j = 0; j < cornerIndices.length; ++j) {
                     // Indices are rotated like the tiles and wrapped into 0 to N-1, where N is
                     // the track point count. With 40 points and a shift of 8, raw 3 becomes -5
                     // and then 35, and raw 20 becomes 12.
                     cornerIndices[j] = in.readInt() - this.startOffset * this.segmentsPerSection;
                     if(cornerIndices[j] < 0) {
                        cornerIndices[j] = this.segmentsPerSection * this.sectionCount + cornerIndices[j];
                     }
                  }

                  for(j = 0; j < sideIndices.length; ++j) {
                     sideIndices[j] = in.readInt() - this.startOffset * this.segmentsPerSection;
                     if(sideIndices[j] < 0) {
                        sideIndices[j] = this.segmentsPerSection * this.sectionCount + sideIndices[j];
                     }
                  }

                  mesh = new TubeMesh(this, gridDivisions, gridIndex, pointCount, subdivisions, thickness);

                  for(j = 0; j < mesh.pointCount; ++j) {
                     // The file's second value goes to pointZ and its third to pointY. This is the
                     // reverse of the group points above, which put them in y and z. pointOffset
                     // is scaled like a distance, while pointTwist stays raw.
                     mesh.pointX[j] = (float)(in.readInt() + this.offsetX) * (float)scale * this.scaleX;
                     mesh.pointZ[j] = (float)((in.readInt() + this.offsetY) * scale) * this.scaleY;
                     mesh.pointY[j] = (float)((in.readInt() + this.offsetZ) * scale) * this.scaleZ;
                     mesh.pointOffset[j] = in.readInt() * scale;
                     mesh.pointTwist[j] = in.readInt();
                  }
               } else {
                  // Mode 5 reads the two side values in the opposite order and fills the index
                  // blocks back to front. The first block read goes to sideIndices and the second
                  // to cornerIndices, so the two ends trade roles.
                  endSide = in.readInt();
                  startSide = in.readInt();

                  for(j = 0; j < sideIndices.length; ++j) {
                     // Reversed index: (sectionCount + startOffset) * segmentsPerSection - raw,
                     // reduced by the point count when it is larger. With 10 sections of 4 and
                     // startOffset 2, raw 3 gives 48 - 3 = 45 and then 5, and raw 20 gives 28.
                     sideIndices[sideIndices.length - 1 - j] = (this.sectionCount + this.startOffset) * this.segmentsPerSection - in.readInt();
                     if(sideIndices[sideIndices.length - 1 - j] > this.segmentsPerSection * this.sectionCount) {
                        sideIndices[sideIndices.length - 1 - j] -= this.segmentsPerSection * this.sectionCount;
                     }
                  }

                  for(j = 0; j < cornerIndices.length; ++j) {
                     cornerIndices[cornerIndices.length - 1 - j] = (this.sectionCount + this.startOffset) * this.segmentsPerSection - in.readInt();
                     if(cornerIndices[cornerIndices.length - 1 - j] > this.segmentsPerSection * this.sectionCount) {
                        cornerIndices[cornerIndices.length - 1 - j] -= this.segmentsPerSection * this.sectionCount;
                     }
                  }

                  mesh = new TubeMesh(this, gridDivisions, gridIndex, pointCount, subdivisions, thickness);

                  for(j = 0; j < mesh.pointCount; ++j) {
                     // Points are stored back to front, and the raw first and second values are
                     // negated before the offset is added.
                     mesh.pointX[mesh.pointCount - 1 - j] = (float)(-in.readInt() + this.offsetX) * (float)scale * this.scaleX;
                     mesh.pointZ[mesh.pointCount - 1 - j] = (float)((-in.readInt() + this.offsetY) * scale) * this.scaleY;
                     mesh.pointY[mesh.pointCount - 1 - j] = (float)((in.readInt() + this.offsetZ) * scale) * this.scaleZ;
                     mesh.pointOffset[mesh.pointCount - 1 - j] = in.readInt() * scale;
                     mesh.pointTwist[mesh.pointCount - 1 - j] = in.readInt();
                  }
               }

               // One tile per subdivision between consecutive points: 5 points with 4 subdivisions
               // give 16 tiles and 80 bytes to read.
               mesh.tileTypes = new int[(mesh.pointCount - 1) * mesh.subdivisions];
               mesh.leftTileTypes = new int[mesh.tileTypes.length];
               mesh.rightTileTypes = new int[mesh.tileTypes.length];
               mesh.leftWallTypes = new int[mesh.tileTypes.length];
               mesh.rightWallTypes = new int[mesh.tileTypes.length];

               int t;
               for(t = 0; t < (mesh.pointCount - 1) * mesh.subdivisions; ++t) {
                  if(GameScreen.mode != 5) {
                     // Outside mode 5, each tile's five bytes are stored in file order.
                     mesh.tileTypes[t] = in.readByte();
                     mesh.leftTileTypes[t] = in.readByte();
                     mesh.rightTileTypes[t] = in.readByte();
                     mesh.leftWallTypes[t] = in.readByte();
                     mesh.rightWallTypes[t] = in.readByte();
                  } else {
                     // Mode 5 fills back to front and swaps tileTypes pairs 1/2, 5/6, 9/10 and
                     // 11/12; the other four arrays keep their values.
                     mesh.tileTypes[mesh.tileTypes.length - t - 1] = in.readByte();
                     if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 1) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 2;
                     } else if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 2) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 1;
                     }

                     if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 5) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 6;
                     } else if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 6) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 5;
                     }

                     if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 9) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 10;
                     } else if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 10) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 9;
                     } else if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 11) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 12;
                     } else if(mesh.tileTypes[mesh.tileTypes.length - t - 1] == 12) {
                        mesh.tileTypes[mesh.tileTypes.length - t - 1] = 11;
                     }

                     mesh.leftTileTypes[mesh.tileTypes.length - t - 1] = in.readByte();
                     mesh.rightTileTypes[mesh.tileTypes.length - t - 1] = in.readByte();
                     mesh.leftWallTypes[mesh.tileTypes.length - t - 1] = in.readByte();
                     mesh.rightWallTypes[mesh.tileTypes.length - t - 1] = in.readByte();
                  }
               }

               // assemble runs before the sides and index ranges are copied into the mesh.
               mesh.assemble();
               // A side value of 0 selects the left side. buildGeometry treats any other value as
               // the right side, while buildTileMeshes tests for 1.
               mesh.startSide = startSide;
               mesh.endSide = endSide;

               for(t = 0; t < cornerIndices.length; ++t) {
                  // Indices 0 and 3 bound the ranges whose walls buildTileMeshes zeroes. Indices 1
                  // and 2 bound the shoulder points that buildGeometry straightens and set the
                  // sections the render methods draw.
                  mesh.cornerIndices[t] = cornerIndices[t];
               }

               for(t = 0; t < sideIndices.length; ++t) {
                  mesh.sideIndices[t] = sideIndices[t];
               }

               // Position in segments sets the tube number: the first tube added is selected by
               // state[0][1] == 1.
               this.segments.addElement(mesh);
            }
         }

         // close is reached only when every read succeeds.
         in.close();
      } catch (Exception ex) {
         // Any exception, including a missing resource or a short file, is reported only by this
         // message. The fields keep whatever was read so far, and loadTrack still goes on to
         // buildGeometry.
         System.out.println("Error while loading track data.");
      }

   }

   /**
    * Turns the section values into a closed per-point centreline and five vertex strips, then
    * straightens shoulder lines around each tube's index ranges. It needs sectionData and segments
    * from readTrackFile.
    */
   private void buildGeometry() {
      float[] xPositions = new float[this.sectionCount];
      float[] yPositions = new float[this.sectionCount];
      float[] zPositions = new float[this.sectionCount];
      float[] widths = new float[this.sectionCount];
      float[] banks = new float[this.sectionCount];
      int i;
      if(GameScreen.mode != 5) {
         for(i = 0; i < this.sectionCount; ++i) {
            // Widths are multiplied by scale but not by any axis scale. Banks stay in degrees.
            xPositions[i] = (float)this.sectionData[i * 5] * (float)scale * this.scaleX;
            yPositions[i] = (float)this.sectionData[i * 5 + 1] * (float)scale * this.scaleY;
            zPositions[i] = (float)this.sectionData[i * 5 + 2] * (float)scale * this.scaleZ;
            widths[i] = (float)this.sectionData[i * 5 + 3] * (float)scale;
            banks[i] = (float)this.sectionData[i * 5 + 4];
         }
      } else {
         // Mode 5 keeps section 0 in place and reverses the rest, so the track runs the other way
         // from the same start. With 10 sections, section 1 moves to 9 and section 9 moves to 1. x
         // and y are negated and z is kept.
         xPositions[0] = -((float)this.sectionData[0] * (float)scale) * this.scaleX;
         yPositions[0] = -((float)this.sectionData[1] * (float)scale) * this.scaleY;
         zPositions[0] = (float)this.sectionData[2] * (float)scale * this.scaleZ;
         widths[0] = (float)this.sectionData[3] * (float)scale;
         banks[0] = (float)this.sectionData[4];

         for(i = 1; i < this.sectionCount; ++i) {
            xPositions[this.sectionCount - i] = -((float)this.sectionData[i * 5] * (float)scale) * this.scaleX;
            yPositions[this.sectionCount - i] = -((float)this.sectionData[i * 5 + 1] * (float)scale) * this.scaleY;
            zPositions[this.sectionCount - i] = (float)this.sectionData[i * 5 + 2] * (float)scale * this.scaleZ;
            widths[this.sectionCount - i] = (float)this.sectionData[i * 5 + 3] * (float)scale;
            banks[this.sectionCount - i] = (float)this.sectionData[i * 5 + 4];
         }
      }

      // Each call must return at least sectionCount segments; the loop below evaluates one segment
      // for every section, including the last one, which closes the loop.
      SplineSegment[] xSpline = SplineSegment.computeClosedSpline(this.sectionCount - 1, xPositions);
      SplineSegment[] ySpline = SplineSegment.computeClosedSpline(this.sectionCount - 1, yPositions);
      SplineSegment[] zSpline = SplineSegment.computeClosedSpline(this.sectionCount - 1, zPositions);
      SplineSegment[] widthSpline = SplineSegment.computeClosedSpline(this.sectionCount - 1, widths);
      SplineSegment[] bankSpline = SplineSegment.computeClosedSpline(this.sectionCount - 1, banks);
      // pointIndex first holds the point count, for example 10 sections * 4 = 40. It is reused
      // below as a write cursor into the strips.
      int pointIndex = this.segmentsPerSection * this.sectionCount;
      this.trackPoints = new Vector3D[pointIndex];
      this.pointWidths = new float[pointIndex];
      this.pointBanks = new float[pointIndex];
      int pointCount = 0;

      int j;
      // Point index = section * segmentsPerSection + j, so each section's points stay contiguous
      // in the strips.
      for(int section = 0; section < this.sectionCount; ++section) {
         for(j = 0; j < this.segmentsPerSection; ++j) {
            // With 4 segments the fractions run 0, 0.25, 0.5 and 0.75. The end of a section is not
            // sampled because the next section's fraction 0 supplies it.
            float sectionFraction = (float)j / (float)this.segmentsPerSection;
            this.trackPoints[pointCount] = new Vector3D(xSpline[section].evaluate(sectionFraction), ySpline[section].evaluate(sectionFraction), zSpline[section].evaluate(sectionFraction));
            this.pointWidths[pointCount] = widthSpline[section].evaluate(sectionFraction);
            this.pointBanks[pointCount] = bankSpline[section].evaluate(sectionFraction);
            ++pointCount;
         }
      }

      // Six shorts per point: 40 points give 240 shorts per strip.
      this.roadVertices = new short[(this.trackPoints.length << 1) * 3];
      this.leftShoulderVertices = new short[(this.trackPoints.length << 1) * 3];
      this.rightShoulderVertices = new short[(this.trackPoints.length << 1) * 3];
      this.leftWallVertices = new short[(this.trackPoints.length << 1) * 3];
      this.rightWallVertices = new short[(this.trackPoints.length << 1) * 3];
      pointIndex = 0;

      // Each point writes one vertex pair into each of the five strips.
      for(int p = 0; p < this.trackPoints.length; ++p) {
         Vector3D direction;
         // The last point looks toward point 0, so the direction wraps around the closed track.
         if(p < this.trackPoints.length - 1) {
            direction = Vector3D.subtract(this.trackPoints[p + 1], this.trackPoints[p]);
         } else {
            direction = Vector3D.subtract(this.trackPoints[0], this.trackPoints[p]);
         }

         // The direction is normalized so the side vector's length comes from the widths below and
         // not from the spacing between points.
         direction.normalize();

         // Up vector, rotated around the z axis by the bank angle
         Vector3D up = new Vector3D(0.0F, 1.0F, 0.0F);
         float bankAngle;
         // Bank is in degrees, and a bank of 0 skips the trig calls. A bank of 90 turns up (0, 1,
         // 0) into about (-1, 0, 0).
         if((bankAngle = (float)(Math.PI * this.pointBanks[p] / 180.0D)) != 0.0F) {
            up.set(
                    (float)(up.getX() * Math.cos(bankAngle) - up.getY() * Math.sin(bankAngle))
                  ,(float)(up.getX() * Math.sin(bankAngle) + up.getY() * Math.cos(bankAngle))
                  ,up.getZ());
         }

         // side lies across the travel direction. Scaled by pointWidths[p], it makes each width
         // act as a half-width measured out from the centreline.
         Vector3D side = Vector3D.cross(direction, up);
         Vector3D wallSide = new Vector3D(side);
         //Scale the normals
         side.scale(this.pointWidths[p]);
         // The outer line sits wallHeight * scale beyond the road edge. A width of 300 with
         // wallHeight 5 puts it at 350 times side's length.
         wallSide.scale(this.pointWidths[p] + this.wallHeight * (float)scale);

         // Vertex pairs per point: roadVertices = (edgeMinus, edgePlus), across the road;
         // leftShoulderVertices = (wallMinus, edgeMinus); rightShoulderVertices = (edgePlus, wallPlus);
         // leftWallVertices = (wallMinus raised, wallMinus); rightWallVertices = (wallPlus raised,
         // wallPlus). The straightening pass and buildTileMeshes depend on this order.
         Vector3D edgeMinus = Vector3D.subtract(this.trackPoints[p], side);
         Vector3D edgePlus = Vector3D.add(this.trackPoints[p], side);
         Vector3D wallMinus = Vector3D.subtract(this.trackPoints[p], wallSide);
         Vector3D wallPlus = Vector3D.add(this.trackPoints[p], wallSide);
         //Vertex 1

         this.roadVertices[pointIndex] = (short) edgeMinus.getX();
         this.roadVertices[pointIndex + 1] = (short) edgeMinus.getY();
         this.roadVertices[pointIndex + 2] = (short) edgeMinus.getZ();

         this.leftShoulderVertices[pointIndex] = (short) wallMinus.getX();
         this.leftShoulderVertices[pointIndex + 1] = (short) wallMinus.getY();
         this.leftShoulderVertices[pointIndex + 2] = (short) wallMinus.getZ();

         this.rightShoulderVertices[pointIndex] = (short) edgePlus.getX();
         this.rightShoulderVertices[pointIndex + 1] = (short) edgePlus.getY();
         this.rightShoulderVertices[pointIndex + 2] = (short) edgePlus.getZ();

         this.leftWallVertices[pointIndex] = (short) wallMinus.getX();
         // The wall top is raised 100 * scale above its base, which is 1000 at scale 10.
         // wallHeight does not change this rise.
         this.leftWallVertices[pointIndex + 1] = (short) (wallMinus.getY() + 100 * (float)scale);
         this.leftWallVertices[pointIndex + 2] = (short) wallMinus.getZ();

         this.rightWallVertices[pointIndex] = (short) wallPlus.getX();
         this.rightWallVertices[pointIndex + 1] = (short) (wallPlus.getY() + 100 * (float)scale);
         this.rightWallVertices[pointIndex + 2] = (short) wallPlus.getZ();
         //Vertex 2
         pointIndex += 3;

         this.roadVertices[pointIndex] = (short) edgePlus.getX();
         this.roadVertices[pointIndex + 1] = (short) edgePlus.getY();
         this.roadVertices[pointIndex + 2] = (short) edgePlus.getZ();

         this.leftShoulderVertices[pointIndex] = (short) edgeMinus.getX();
         this.leftShoulderVertices[pointIndex + 1] = (short) edgeMinus.getY();
         this.leftShoulderVertices[pointIndex + 2] = (short) edgeMinus.getZ();

         this.rightShoulderVertices[pointIndex] = (short) wallPlus.getX();
         this.rightShoulderVertices[pointIndex + 1] = (short) wallPlus.getY();
         this.rightShoulderVertices[pointIndex + 2] = (short) wallPlus.getZ();

         this.leftWallVertices[pointIndex] = (short) wallMinus.getX();
         this.leftWallVertices[pointIndex + 1] = (short) wallMinus.getY();
         this.leftWallVertices[pointIndex + 2] = (short) wallMinus.getZ();

         this.rightWallVertices[pointIndex] = (short) wallPlus.getX();
         this.rightWallVertices[pointIndex + 1] = (short) wallPlus.getY();
         this.rightWallVertices[pointIndex + 2] = (short) wallPlus.getZ();
         pointIndex += 3;
      }

      TubeMesh mesh;
      // Tubes build their edges and faces before the pass below rewrites leftShoulderVertices and
      // rightShoulderVertices.
      for(i = 0; i < this.segments.size(); ++i) {
         mesh = (TubeMesh)this.segments.elementAt(i);
         mesh.joinEdges();
         mesh.assembleFaces();
      }

      // Straighten the track edge between the tube's entry and exit points
      for(i = 0; i < this.segments.size(); ++i) {
         mesh = (TubeMesh)this.segments.elementAt(i);
         // j counts points from cornerIndices[1] to cornerIndices[2]. Only the points strictly
         // between them are rewritten, so both ends stay in place. A span of 1 or less is skipped,
         // including one whose end index has wrapped below the start.
         j = mesh.cornerIndices[2] - mesh.cornerIndices[1];
         Vector3D from;
         Vector3D to;
         Vector3D step;
         Vector3D interpolated;
         int k;
         if(j > 1) {
            // startSide 0 edits the first vertex of leftShoulderVertices (the wallMinus line); any other
            // value edits the second vertex of rightShoulderVertices (offset +3, the wallPlus line). In
            // "index + k << 1", + binds tighter, giving (index + k) * 2.
            if(mesh.startSide == 0) {
               from = new Vector3D((float)this.leftShoulderVertices[(mesh.cornerIndices[1] << 1) * 3], (float)this.leftShoulderVertices[(mesh.cornerIndices[1] << 1) * 3 + 1], (float)this.leftShoulderVertices[(mesh.cornerIndices[1] << 1) * 3 + 2]);
               to = new Vector3D((float)this.leftShoulderVertices[(mesh.cornerIndices[2] << 1) * 3], (float)this.leftShoulderVertices[(mesh.cornerIndices[2] << 1) * 3 + 1], (float)this.leftShoulderVertices[(mesh.cornerIndices[2] << 1) * 3 + 2]);
               step = Vector3D.subtract(to, from);
               // With j = 4 between points 10 and 14, step is a quarter of the gap, and points 11,
               // 12 and 13 are moved onto the straight line.
               step.divide(j);

               for(k = 1; k <= j - 1; ++k) {
                  interpolated = Vector3D.add(from, Vector3D.scale(k, step));
                  // Interpolated values are truncated to int and then to short, matching the strip
                  // storage.
                  this.leftShoulderVertices[(mesh.cornerIndices[1] + k << 1) * 3] = (short)((int)interpolated.getX());
                  this.leftShoulderVertices[(mesh.cornerIndices[1] + k << 1) * 3 + 1] = (short)((int)interpolated.getY());
                  this.leftShoulderVertices[(mesh.cornerIndices[1] + k << 1) * 3 + 2] = (short)((int)interpolated.getZ());
               }
            } else {
               // Offset +3 reads the second vertex of the pair, which in rightShoulderVertices is
               // the outer wallPlus line.
               from = new Vector3D((float)this.rightShoulderVertices[(mesh.cornerIndices[1] << 1) * 3 + 3], (float)this.rightShoulderVertices[(mesh.cornerIndices[1] << 1) * 3 + 1 + 3], (float)this.rightShoulderVertices[(mesh.cornerIndices[1] << 1) * 3 + 2 + 3]);
               to = new Vector3D((float)this.rightShoulderVertices[(mesh.cornerIndices[2] << 1) * 3 + 3], (float)this.rightShoulderVertices[(mesh.cornerIndices[2] << 1) * 3 + 1 + 3], (float)this.rightShoulderVertices[(mesh.cornerIndices[2] << 1) * 3 + 2 + 3]);
               step = Vector3D.subtract(to, from);
               step.divide(j);

               for(k = 1; k <= j - 1; ++k) {
                  interpolated = Vector3D.add(from, Vector3D.scale(k, step));
                  this.rightShoulderVertices[(mesh.cornerIndices[1] + k << 1) * 3 + 3] = (short)((int)interpolated.getX());
                  this.rightShoulderVertices[(mesh.cornerIndices[1] + k << 1) * 3 + 1 + 3] = (short)((int)interpolated.getY());
                  this.rightShoulderVertices[(mesh.cornerIndices[1] + k << 1) * 3 + 2 + 3] = (short)((int)interpolated.getZ());
               }
            }
         }

         int sideSpan;
         // Same straightening for the second range, with endSide choosing the line. Side indices
         // 30 and 33 give sideSpan 3 and move points 31 and 32.
         if((sideSpan = mesh.sideIndices[2] - mesh.sideIndices[1]) > 1) {
            // endSide 0 edits the left outer line and any other value edits the right outer line,
            // using the same offsets as the startSide branch.
            if(mesh.endSide == 0) {
               from = new Vector3D((float)this.leftShoulderVertices[(mesh.sideIndices[1] << 1) * 3], (float)this.leftShoulderVertices[(mesh.sideIndices[1] << 1) * 3 + 1], (float)this.leftShoulderVertices[(mesh.sideIndices[1] << 1) * 3 + 2]);
               to = new Vector3D((float)this.leftShoulderVertices[(mesh.sideIndices[2] << 1) * 3], (float)this.leftShoulderVertices[(mesh.sideIndices[2] << 1) * 3 + 1], (float)this.leftShoulderVertices[(mesh.sideIndices[2] << 1) * 3 + 2]);
               step = Vector3D.subtract(to, from);
               step.divide(sideSpan);

               for(k = 1; k <= sideSpan - 1; ++k) {
                  interpolated = Vector3D.add(from, Vector3D.scale(k, step));
                  this.leftShoulderVertices[(mesh.sideIndices[1] + k << 1) * 3] = (short)((int)interpolated.getX());
                  this.leftShoulderVertices[(mesh.sideIndices[1] + k << 1) * 3 + 1] = (short)((int)interpolated.getY());
                  this.leftShoulderVertices[(mesh.sideIndices[1] + k << 1) * 3 + 2] = (short)((int)interpolated.getZ());
               }
            } else {
               from = new Vector3D((float)this.rightShoulderVertices[(mesh.sideIndices[1] << 1) * 3 + 3], (float)this.rightShoulderVertices[(mesh.sideIndices[1] << 1) * 3 + 1 + 3], (float)this.rightShoulderVertices[(mesh.sideIndices[1] << 1) * 3 + 2 + 3]);
               to = new Vector3D((float)this.rightShoulderVertices[(mesh.sideIndices[2] << 1) * 3 + 3], (float)this.rightShoulderVertices[(mesh.sideIndices[2] << 1) * 3 + 1 + 3], (float)this.rightShoulderVertices[(mesh.sideIndices[2] << 1) * 3 + 2 + 3]);
               step = Vector3D.subtract(to, from);
               step.divide(sideSpan);

               for(k = 1; k <= sideSpan - 1; ++k) {
                  interpolated = Vector3D.add(from, Vector3D.scale(k, step));
                  this.rightShoulderVertices[(mesh.sideIndices[1] + k << 1) * 3 + 3] = (short)((int)interpolated.getX());
                  this.rightShoulderVertices[(mesh.sideIndices[1] + k << 1) * 3 + 1 + 3] = (short)((int)interpolated.getY());
                  this.rightShoulderVertices[(mesh.sideIndices[1] + k << 1) * 3 + 2 + 3] = (short)((int)interpolated.getZ());
               }
            }
         }
      }

   }

   /**
    * Cuts the strips into per-section batches. Each tile takes the four vertices of one point and
    * the next. fillPatchVertices and fillPatchUvs split that tile into rows x columns quads of 12
    * coordinates and 8 UVs: 3x3 for roadVertexData, 2x2 for the others. With 4 segments per
    * section, a roadVertexData row holds 4 * 9 * 12 = 432 ints and the others hold 4 * 4 * 12 =
    * 192.
    */
   private void buildTileMeshes() {
      this.roadVertexData = new int[this.sectionCount][(this.segmentsPerSection * 3 * 3 << 2) * 3];
      this.roadUvData = new int[this.sectionCount][this.segmentsPerSection * 3 * 3 << 2 << 1];
      this.leftShoulderVertexData = new int[this.sectionCount][(this.segmentsPerSection << 1 << 1 << 2) * 3];
      this.leftShoulderUvData = new int[this.sectionCount][this.segmentsPerSection << 1 << 1 << 2 << 1];
      this.rightShoulderVertexData = new int[this.sectionCount][(this.segmentsPerSection << 1 << 1 << 2) * 3];
      this.rightShoulderUvData = new int[this.sectionCount][this.segmentsPerSection << 1 << 1 << 2 << 1];
      this.leftWallVertexData = new int[this.sectionCount][(this.segmentsPerSection << 1 << 1 << 2) * 3];
      this.leftWallUvData = new int[this.sectionCount][this.segmentsPerSection << 1 << 1 << 2 << 1];
      this.rightWallVertexData = new int[this.sectionCount][(this.segmentsPerSection << 1 << 1 << 2) * 3];
      this.rightWallUvData = new int[this.sectionCount][this.segmentsPerSection << 1 << 1 << 2 << 1];
      // cornerIndex walks the current strip. Each tile reads 12 shorts (two points) but advances
      // only 6 (one point), so neighbouring tiles share a point.
      int cornerIndex = 0;

      int sectionIndex;
      int k;
      int component;
      int tileIndex;
      int segmentIndex;
      // Road pass: the vertex batches for a section are filled first, then its UVs.
      for(sectionIndex = 0; sectionIndex < this.sectionCount; ++sectionIndex) {
         for(k = 0; k < this.segmentsPerSection; ++k) {
            for(component = 0; component < 12; ++component) {
               // The last tile needs point 0 again. With 240 shorts and cornerIndex 234,
               // components 0 to 5 read 234 to 239. At component 6 the cursor becomes -6, so
               // reading continues at index 0. After += 6 the cursor is back at 0.
               if(cornerIndex + component > this.roadVertices.length - 1) {
                  cornerIndex = -component;
               }

               // The raw corners go into the tile's first quad slot, at k * 108 for the road.
               // fillPatchVertices reads them from there and then overwrites the block with 9
               // quads, so it must run after this copy.
               this.roadVertexData[sectionIndex][k * 3 * 3 * 12 + component] = this.roadVertices[cornerIndex + component];
            }

            cornerIndex += 6;
            this.fillPatchVertices(this.roadVertexData, sectionIndex, k, 3, 3);
         }

         for(k = 0; k < this.segmentsPerSection; ++k) {
            // Global tile index. Only slots 0 to N-1 are read, so the extra slot at the end of the
            // tile arrays is not used here.
            tileIndex = sectionIndex * this.segmentsPerSection + k;

            for(segmentIndex = 0; segmentIndex < this.segments.size(); ++segmentIndex) {
               this.segments.elementAt(segmentIndex);
            }

            for(component = 0; component < 8; ++component) {
               // The UV block for tile k starts at k * 72, which is 9 quads of 8 values each.
               this.roadUvData[sectionIndex][(k * 3 * 3 << 3) + component] = (short)tileShapes[this.tileTypes[tileIndex]][component];
            }

            this.fillPatchUvs(this.roadUvData, sectionIndex, k, 3, 3);
         }
      }

      // Each strip restarts its cursor at point 0.
      cornerIndex = 0;

      for(sectionIndex = 0; sectionIndex < this.sectionCount; ++sectionIndex) {
         for(k = 0; k < this.segmentsPerSection; ++k) {
            for(component = 0; component < 12; ++component) {
               if(cornerIndex + component > this.leftShoulderVertices.length - 1) {
                  cornerIndex = -component;
               }

               // Shoulder and wall tiles use 4 quads, so tile k starts at k * 48 in the vertex
               // block and at k * 32 in the UV block.
               this.leftShoulderVertexData[sectionIndex][(k << 1 << 1) * 12 + component] = this.leftShoulderVertices[cornerIndex + component];
            }

            cornerIndex += 6;
            this.fillPatchVertices(this.leftShoulderVertexData, sectionIndex, k, 2, 2);
         }

         for(k = 0; k < this.segmentsPerSection; ++k) {
            tileIndex = sectionIndex * this.segmentsPerSection + k;

            for(segmentIndex = 0; segmentIndex < this.segments.size(); ++segmentIndex) {
               TubeMesh mesh = (TubeMesh)this.segments.elementAt(segmentIndex);
               if(tileIndex >= mesh.cornerIndices[1] && tileIndex < mesh.cornerIndices[2] && mesh.startSide == 0 || tileIndex >= mesh.sideIndices[1] && tileIndex < mesh.sideIndices[2] && mesh.startSide == 0) {
                  break;
               }
            }

            for(component = 0; component < 8; ++component) {
               // leftShoulderUvData takes leftTileTypes, and rightShoulderUvData below takes rightTileTypes.
               this.leftShoulderUvData[sectionIndex][(k << 1 << 1 << 3) + component] = (short)tileShapes[this.leftTileTypes[tileIndex]][component];
            }

            this.fillPatchUvs(this.leftShoulderUvData, sectionIndex, k, 2, 2);
         }
      }

      cornerIndex = 0;

      for(sectionIndex = 0; sectionIndex < this.sectionCount; ++sectionIndex) {
         for(k = 0; k < this.segmentsPerSection; ++k) {
            for(component = 0; component < 12; ++component) {
               if(cornerIndex + component > this.rightShoulderVertices.length - 1) {
                  cornerIndex = -component;
               }

               this.rightShoulderVertexData[sectionIndex][(k << 1 << 1) * 12 + component] = this.rightShoulderVertices[cornerIndex + component];
            }

            cornerIndex += 6;
            this.fillPatchVertices(this.rightShoulderVertexData, sectionIndex, k, 2, 2);
         }

         for(k = 0; k < this.segmentsPerSection; ++k) {
            tileIndex = sectionIndex * this.segmentsPerSection + k;

            for(segmentIndex = 0; segmentIndex < this.segments.size(); ++segmentIndex) {
               TubeMesh mesh = (TubeMesh)this.segments.elementAt(segmentIndex);
               if(tileIndex >= mesh.cornerIndices[1] && tileIndex < mesh.cornerIndices[2] && mesh.startSide == 1 || tileIndex >= mesh.sideIndices[1] && tileIndex < mesh.sideIndices[2] && mesh.startSide == 1) {
                  break;
               }
            }

            for(component = 0; component < 8; ++component) {
               this.rightShoulderUvData[sectionIndex][(k << 1 << 1 << 3) + component] = (short)tileShapes[this.rightTileTypes[tileIndex]][component];
            }

            this.fillPatchUvs(this.rightShoulderUvData, sectionIndex, k, 2, 2);
         }
      }

      cornerIndex = 0;

      for(sectionIndex = 0; sectionIndex < this.sectionCount; ++sectionIndex) {
         for(k = 0; k < this.segmentsPerSection; ++k) {
            // skipWall is decided once per tile, at component 0, and applies to all 12 values.
            boolean skipWall = false;

            for(component = 0; component < 12; ++component) {
               TubeMesh mesh;
               if(component == 0) {
                  for(segmentIndex = 0; segmentIndex < this.segments.size(); ++segmentIndex) {
                     mesh = (TubeMesh)this.segments.elementAt(segmentIndex);
                     // cornerIndex counts shorts, so tube point indices are multiplied by 6 before
                     // comparing. With cornerIndices[0] = 10 and [3] = 18, tiles starting at
                     // shorts 60 to 102 (points 10 to 17) get no left wall when startSide is 0.
                     // The side range does the same when endSide is 0.
                     if(cornerIndex >= mesh.cornerIndices[0] * 3 << 1 && cornerIndex < mesh.cornerIndices[3] * 3 << 1 && mesh.startSide == 0 || cornerIndex >= mesh.sideIndices[0] * 3 << 1 && cornerIndex < mesh.sideIndices[3] * 3 << 1 && mesh.endSide == 0) {
                        skipWall = true;
                        break;
                     }
                  }
               }

               if(cornerIndex + component > this.leftWallVertices.length - 1) {
                  cornerIndex = -component;
               }

               if(!skipWall) {
                  this.leftWallVertexData[sectionIndex][(k << 1 << 1) * 12 + component] = this.leftWallVertices[cornerIndex + component];
               } else {
                  // A skipped tile gets all four corners at the origin, so fillPatchVertices
                  // produces quads of zero size.
                  this.leftWallVertexData[sectionIndex][(k << 1 << 1) * 12 + component] = 0;
               }
            }

            cornerIndex += 6;
            this.fillPatchVertices(this.leftWallVertexData, sectionIndex, k, 2, 2);
         }

         for(k = 0; k < this.segmentsPerSection; ++k) {
            for(component = 0; component < 8; ++component) {
               // Every wall tile takes tileShapes row 7; leftWallTypes and rightWallTypes do not
               // pick the UVs.
               this.leftWallUvData[sectionIndex][(k << 1 << 1 << 3) + component] = (short)tileShapes[7][component];
            }

            this.fillPatchUvs(this.leftWallUvData, sectionIndex, k, 2, 2);
         }
      }

      cornerIndex = 0;

      for(sectionIndex = 0; sectionIndex < this.sectionCount; ++sectionIndex) {
         for(k = 0; k < this.segmentsPerSection; ++k) {
            boolean skipWall = false;

            for(component = 0; component < 12; ++component) {
               TubeMesh mesh;
               if(component == 0) {
                  for(segmentIndex = 0; segmentIndex < this.segments.size(); ++segmentIndex) {
                     mesh = (TubeMesh)this.segments.elementAt(segmentIndex);
                     // Same test as the left wall, but for side value 1.
                     if(cornerIndex >= mesh.cornerIndices[0] * 3 << 1 && cornerIndex < mesh.cornerIndices[3] * 3 << 1 && mesh.startSide == 1 || cornerIndex >= mesh.sideIndices[0] * 3 << 1 && cornerIndex < mesh.sideIndices[3] * 3 << 1 && mesh.endSide == 1) {
                        skipWall = true;
                        break;
                     }
                  }
               }

               if(cornerIndex + component > this.rightWallVertices.length - 1) {
                  cornerIndex = -component;
               }

               if(!skipWall) {
                  this.rightWallVertexData[sectionIndex][(k << 1 << 1) * 12 + component] = this.rightWallVertices[cornerIndex + component];
               } else {
                  this.rightWallVertexData[sectionIndex][(k << 1 << 1) * 12 + component] = 0;
               }
            }

            cornerIndex += 6;
            this.fillPatchVertices(this.rightWallVertexData, sectionIndex, k, 2, 2);
         }

         for(k = 0; k < this.segmentsPerSection; ++k) {
            for(component = 0; component < 8; ++component) {
               this.rightWallUvData[sectionIndex][(k << 1 << 1 << 3) + component] = (short)tileShapes[7][component];
            }

            this.fillPatchUvs(this.rightWallUvData, sectionIndex, k, 2, 2);
         }
      }

   }

   /**
    * Expands one tile's four corners, stored in its first quad slot, into rows x columns quads
    * inside the same block. The input is in strip order: the two vertices of point p, then the two
    * of point p+1.
    */
   private void fillPatchVertices(int[][] data, int section, int tile, int rows, int columns) {
      // Swapping the third and fourth corners puts them in loop order A, B, C, D: p first, p
      // second, p+1 second, p+1 first. The quads below keep this loop.
      int tempX = data[section][tile * rows * columns * 12 + 6];
      int tempY = data[section][tile * rows * columns * 12 + 7];
      int tempZ = data[section][tile * rows * columns * 12 + 8];
      data[section][tile * rows * columns * 12 + 6] = data[section][tile * rows * columns * 12 + 9];
      data[section][tile * rows * columns * 12 + 7] = data[section][tile * rows * columns * 12 + 10];
      data[section][tile * rows * columns * 12 + 8] = data[section][tile * rows * columns * 12 + 11];
      data[section][tile * rows * columns * 12 + 9] = tempX;
      data[section][tile * rows * columns * 12 + 10] = tempY;
      data[section][tile * rows * columns * 12 + 11] = tempZ;
      // The corners are copied out before the loop because the loop writes over slot 0, which
      // holds them.
      this.cornerA.set((float)data[section][tile * rows * columns * 12], (float)data[section][tile * rows * columns * 12 + 1], (float)data[section][tile * rows * columns * 12 + 2]);
      this.cornerB.set((float)data[section][tile * rows * columns * 12 + 3], (float)data[section][tile * rows * columns * 12 + 4], (float)data[section][tile * rows * columns * 12 + 5]);
      this.cornerC.set((float)data[section][tile * rows * columns * 12 + 6], (float)data[section][tile * rows * columns * 12 + 7], (float)data[section][tile * rows * columns * 12 + 8]);
      this.cornerD.set((float)data[section][tile * rows * columns * 12 + 9], (float)data[section][tile * rows * columns * 12 + 10], (float)data[section][tile * rows * columns * 12 + 11]);
      // edgeStepA and edgeStepB step along the track from point p toward p+1 on each side, one row
      // at a time.
      this.edgeStepA = Vector3D.subtract(this.cornerD, this.cornerA);
      this.edgeStepA.divide(rows);
      this.edgeStepB = Vector3D.subtract(this.cornerC, this.cornerB);
      this.edgeStepB.divide(rows);

      for(int row = 0; row < rows; ++row) {
         // Row r covers fractions r/rows to (r+1)/rows of the way toward point p+1. With rows 3,
         // row 1 covers one third to two thirds.
         this.quadP0 = Vector3D.add(this.cornerA, Vector3D.scale(row, this.edgeStepA));
         this.quadP1 = Vector3D.add(this.cornerB, Vector3D.scale(row, this.edgeStepB));
         this.quadP2 = Vector3D.add(this.cornerB, Vector3D.scale(row + 1, this.edgeStepB));
         this.quadP3 = Vector3D.add(this.cornerA, Vector3D.scale(row + 1, this.edgeStepA));
         // subStepA and subStepB split each row's near and far edges across the tile into equal
         // columns.
         this.subStepA = Vector3D.subtract(this.quadP1, this.quadP0);
         this.subStepA.divide(columns);
         this.subStepB = Vector3D.subtract(this.quadP2, this.quadP3);
         this.subStepB.divide(columns);

         for(int column = 0; column < columns; ++column) {
            Vector3D lowStart = Vector3D.add(this.quadP0, Vector3D.scale(column, this.subStepA));
            Vector3D highStart = Vector3D.add(this.quadP3, Vector3D.scale(column, this.subStepB));
            // Each quad's corners are written as near start (0-2), near end (3-5), far end (6-8)
            // and far start (9-11), the same loop as A, B, C, D. Values are truncated toward zero.
            // With 2x2, quad (row 1, column 0) of tile 0 starts at 24.
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12] = (int)lowStart.getX();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 1] = (int)lowStart.getY();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 2] = (int)lowStart.getZ();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 9] = (int)highStart.getX();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 10] = (int)highStart.getY();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 11] = (int)highStart.getZ();
            Vector3D lowEnd = Vector3D.add(this.quadP0, Vector3D.scale(column + 1, this.subStepA));
            Vector3D highEnd = Vector3D.add(this.quadP3, Vector3D.scale(column + 1, this.subStepB));
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 3] = (int)lowEnd.getX();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 4] = (int)lowEnd.getY();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 5] = (int)lowEnd.getZ();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 6] = (int)highEnd.getX();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 7] = (int)highEnd.getY();
            data[section][tile * rows * columns * 12 + row * columns * 12 + column * 12 + 8] = (int)highEnd.getZ();
         }
      }

   }

   /**
    * Same subdivision as fillPatchVertices, but in two dimensions. It uses 8 ints per quad, holds
    * z at 0, and first swaps the third and fourth u,v pairs into loop order.
    */
   private void fillPatchUvs(int[][] data, int section, int tile, int rows, int columns) {
      int tempU = data[section][(tile * rows * columns << 3) + 4];
      int tempV = data[section][(tile * rows * columns << 3) + 5];
      data[section][(tile * rows * columns << 3) + 4] = data[section][(tile * rows * columns << 3) + 6];
      data[section][(tile * rows * columns << 3) + 5] = data[section][(tile * rows * columns << 3) + 7];
      data[section][(tile * rows * columns << 3) + 6] = tempU;
      data[section][(tile * rows * columns << 3) + 7] = tempV;
      this.cornerA.set((float)data[section][tile * rows * columns << 3], (float)data[section][(tile * rows * columns << 3) + 1], 0.0F);
      this.cornerB.set((float)data[section][(tile * rows * columns << 3) + 2], (float)data[section][(tile * rows * columns << 3) + 3], 0.0F);
      this.cornerC.set((float)data[section][(tile * rows * columns << 3) + 4], (float)data[section][(tile * rows * columns << 3) + 5], 0.0F);
      this.cornerD.set((float)data[section][(tile * rows * columns << 3) + 6], (float)data[section][(tile * rows * columns << 3) + 7], 0.0F);
      this.edgeStepA = Vector3D.subtract(this.cornerD, this.cornerA);
      this.edgeStepA.divide(rows);
      this.edgeStepB = Vector3D.subtract(this.cornerC, this.cornerB);
      this.edgeStepB.divide(rows);

      for(int row = 0; row < rows; ++row) {
         this.quadP0 = Vector3D.add(this.cornerA, Vector3D.scale(row, this.edgeStepA));
         this.quadP1 = Vector3D.add(this.cornerB, Vector3D.scale(row, this.edgeStepB));
         this.quadP2 = Vector3D.add(this.cornerB, Vector3D.scale(row + 1, this.edgeStepB));
         this.quadP3 = Vector3D.add(this.cornerA, Vector3D.scale(row + 1, this.edgeStepA));
         this.subStepA = Vector3D.subtract(this.quadP1, this.quadP0);
         this.subStepA.divide(columns);
         this.subStepB = Vector3D.subtract(this.quadP2, this.quadP3);
         this.subStepB.divide(columns);

         for(int column = 0; column < columns; ++column) {
            Vector3D lowStart = Vector3D.add(this.quadP0, Vector3D.scale(column, this.subStepA));
            Vector3D highStart = Vector3D.add(this.quadP3, Vector3D.scale(column, this.subStepB));
            // A quad's UVs follow the vertex order: near start at 0-1, near end at 2-3, far end at
            // 4-5 and far start at 6-7. For the road, tile 1 starts at 72, and its quad at row 1,
            // column 2 starts at 72 + 24 + 16 = 112.
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3)] = (int)lowStart.getX();
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3) + 1] = (int)lowStart.getY();
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3) + 6] = (int)highStart.getX();
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3) + 7] = (int)highStart.getY();
            Vector3D lowEnd = Vector3D.add(this.quadP0, Vector3D.scale(column + 1, this.subStepA));
            Vector3D highEnd = Vector3D.add(this.quadP3, Vector3D.scale(column + 1, this.subStepB));
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3) + 2] = (int)lowEnd.getX();
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3) + 3] = (int)lowEnd.getY();
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3) + 4] = (int)highEnd.getX();
            data[section][(tile * rows * columns << 3) + (row * columns << 3) + (column << 3) + 5] = (int)highEnd.getY();
         }
      }

   }

   /**
    * Draws the road and both shoulders for the sections around the player's point, or around the
    * two ends of a tube. state[0][0] must be a track point index from 0 to N-1.
    */
   public final void renderTrack(Graphics3D g3d, int[][] state) {
      // Four sections are drawn: one behind and two ahead, wrapped around the loop. With 10
      // sections of 4, point 38 gives current 9, previous 8, next 0 and afterNext 1.
      int current = state[0][0] / this.segmentsPerSection;
      int previous = current - 1;
      int next = current + 1;
      int afterNext = next + 1;
      if(previous < 0) {
         previous = this.sectionCount + previous;
      }

      if(next > this.sectionCount - 1) {
         next -= this.sectionCount;
      }

      if(afterNext > this.sectionCount - 1) {
         afterNext -= this.sectionCount;
      }

      int[] noNormals;
      int[] noColors;
      // On the main track.
      if(state[0][1] == 0) {
         noNormals = new int[0];
         noColors = new int[0];
         // Every call shares the texture, layout, effect and primitive flags, with empty arrays
         // for normals and colours. The count is the number of quads in the batch: 9 per road tile
         // and 4 per shoulder tile, matching buildTileMeshes.
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[previous], noNormals, this.roadUvData[previous], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[current], noNormals, this.roadUvData[current], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[next], noNormals, this.roadUvData[next], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[afterNext], noNormals, this.roadUvData[afterNext], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[previous], noNormals, this.leftShoulderUvData[previous], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[current], noNormals, this.leftShoulderUvData[current], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[next], noNormals, this.leftShoulderUvData[next], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[afterNext], noNormals, this.leftShoulderUvData[afterNext], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[previous], noNormals, this.rightShoulderUvData[previous], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[current], noNormals, this.rightShoulderUvData[current], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[next], noNormals, this.rightShoulderUvData[next], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[afterNext], noNormals, this.rightShoulderUvData[afterNext], noColors);
      } else {
         // Inside a tube, three sections are drawn around each end, found from cornerIndices[1]
         // and sideIndices[1]. These indices are not wrapped, so each must lie at least one
         // section from either end of the track. With 4 segments per section, cornerIndices[1] =
         // 22 draws sections 4, 5 and 6.
         TubeMesh mesh = (TubeMesh)this.segments.elementAt(state[0][1] - 1);
         int section = mesh.cornerIndices[1] / this.segmentsPerSection;
         noNormals = new int[0];
         noColors = new int[0];
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[section - 1], noNormals, this.roadUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[section], noNormals, this.roadUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[section + 1], noNormals, this.roadUvData[section + 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[section - 1], noNormals, this.leftShoulderUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[section], noNormals, this.leftShoulderUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[section + 1], noNormals, this.leftShoulderUvData[section + 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[section - 1], noNormals, this.rightShoulderUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[section], noNormals, this.rightShoulderUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[section + 1], noNormals, this.rightShoulderUvData[section + 1], noColors);
         // The same nine batches for the second end.
         section = mesh.sideIndices[1] / this.segmentsPerSection;
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[section - 1], noNormals, this.roadUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[section], noNormals, this.roadUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection * 3 * 3, this.roadVertexData[section + 1], noNormals, this.roadUvData[section + 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[section - 1], noNormals, this.leftShoulderUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[section], noNormals, this.leftShoulderUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftShoulderVertexData[section + 1], noNormals, this.leftShoulderUvData[section + 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[section - 1], noNormals, this.rightShoulderUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[section], noNormals, this.rightShoulderUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightShoulderVertexData[section + 1], noNormals, this.rightShoulderUvData[section + 1], noColors);
      }

   }

   /**
    * Draws tube geometry. Inside a tube, only that tube is drawn, every face in order. On the main
    * track, each tube draws at most one face, chosen by its distance in points from the tube's
    * ends.
    */
   public final void renderSegments(Graphics3D g3d, int[][] state) {
      if(this.segments.size() > 0) {
         for(int segmentIndex = 0; segmentIndex < this.segments.size(); ++segmentIndex) {
            TubeMesh mesh = (TubeMesh)this.segments.elementAt(segmentIndex);
            if(state[0][1] != 0) {
               if(state[0][1] - 1 == segmentIndex) {
                  for(int face = 0; face < mesh.facePositions.length; ++face) {
                     int[] noNormals = new int[0];
                     int[] noColors = new int[0];
                     // Each face draws one batch of subdivisions * 9 quads and four batches of
                     // subdivisions * 4 quads, the same split as the road and shoulders.
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions * 3 * 3, mesh.facePositions[face], noNormals, mesh.faceUVs[face], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsA[face], noNormals, mesh.faceUVsA[face], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsB[face], noNormals, mesh.faceUVsB[face], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsC[face], noNormals, mesh.faceUVsC[face], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsD[face], noNormals, mesh.faceUVsD[face], noColors);
                  }
               }
            } else {
               // Distances are in track points. Within 10 of cornerIndices[0] or [3], face 0 is
               // drawn; otherwise, within 10 of sideIndices[0] or [3], the last face is drawn. At
               // point 35 with cornerIndices[0] = 40 the distance is 5, so face 0 is drawn.
               int startDistance = Math.abs(state[0][0] - mesh.cornerIndices[0]);
               int endDistance = Math.abs(state[0][0] - mesh.cornerIndices[3]);
               int[] noNormals;
               int[] noColors;
               if(startDistance >= 10 && endDistance >= 10) {
                  int sideStartDistance = Math.abs(state[0][0] - mesh.sideIndices[0]);
                  int sideEndDistance = Math.abs(state[0][0] - mesh.sideIndices[3]);
                  if(sideStartDistance < 10 || sideEndDistance < 10) {
                     noNormals = new int[0];
                     noColors = new int[0];
                     int lastFace = mesh.facePositions.length - 1;
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions * 3 * 3, mesh.facePositions[lastFace], noNormals, mesh.faceUVs[lastFace], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsA[lastFace], noNormals, mesh.faceUVsA[lastFace], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsB[lastFace], noNormals, mesh.faceUVsB[lastFace], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsC[lastFace], noNormals, mesh.faceUVsC[lastFace], noColors);
                     g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsD[lastFace], noNormals, mesh.faceUVsD[lastFace], noColors);
                  }
               } else {
                  noNormals = new int[0];
                  noColors = new int[0];
                  g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions * 3 * 3, mesh.facePositions[0], noNormals, mesh.faceUVs[0], noColors);
                  g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsA[0], noNormals, mesh.faceUVsA[0], noColors);
                  g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsB[0], noNormals, mesh.faceUVsB[0], noColors);
                  g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsC[0], noNormals, mesh.faceUVsC[0], noColors);
                  g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, mesh.subdivisions << 1 << 1, mesh.facePositionsD[0], noNormals, mesh.faceUVsD[0], noColors);
               }
            }
         }
      }

   }

   /**
    * Draws both walls for the same four-section window as renderTrack. Inside a tube it uses the
    * same unwrapped section rule.
    */
   public final void renderWalls(Graphics3D g3d, int[][] state) {
      int current = state[0][0] / this.segmentsPerSection;
      int previous = current - 1;
      int next = current + 1;
      int afterNext = next + 1;
      if(previous < 0) {
         previous = this.sectionCount + previous;
      }

      if(next > this.sectionCount - 1) {
         next -= this.sectionCount;
      }

      if(afterNext > this.sectionCount - 1) {
         afterNext -= this.sectionCount;
      }

      int[] noNormals;
      int[] noColors;
      if(state[0][1] == 0) {
         noNormals = new int[0];
         noColors = new int[0];
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[previous], noNormals, this.leftWallUvData[previous], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[current], noNormals, this.leftWallUvData[current], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[next], noNormals, this.leftWallUvData[next], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[afterNext], noNormals, this.leftWallUvData[afterNext], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[previous], noNormals, this.rightWallUvData[previous], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[current], noNormals, this.rightWallUvData[current], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[next], noNormals, this.rightWallUvData[next], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[afterNext], noNormals, this.rightWallUvData[afterNext], noColors);
      } else {
         // Only two sections per end are drawn here: the end's section and the one before it.
         TubeMesh mesh = (TubeMesh)this.segments.elementAt(state[0][1] - 1);
         int section = mesh.cornerIndices[1] / this.segmentsPerSection;
         noNormals = new int[0];
         noColors = new int[0];
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[section], noNormals, this.leftWallUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[section - 1], noNormals, this.leftWallUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[section], noNormals, this.rightWallUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[section - 1], noNormals, this.rightWallUvData[section - 1], noColors);
         section = mesh.sideIndices[1] / this.segmentsPerSection;
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[section], noNormals, this.leftWallUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.leftWallVertexData[section - 1], noNormals, this.leftWallUvData[section - 1], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[section], noNormals, this.rightWallUvData[section], noColors);
         g3d.renderPrimitives(this.trackTexture, 0, 0, Board.figureLayout, Board.effect, 67121168, this.segmentsPerSection << 1 << 1, this.rightWallVertexData[section - 1], noNormals, this.rightWallUvData[section - 1], noColors);
      }

   }
}
