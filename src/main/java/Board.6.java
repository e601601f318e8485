import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Ground-height lookup over the track held in track. The scratch vectors below are overwritten on
 * every call, so calls on one Board must not overlap.
 */
public final class Board {

    private static Graphics3D graphics = new Graphics3D();
    
    public Scale track;
    private int limit = 10;
    private Vector3D tempVector = new Vector3D();
    private Vector3D forward2 = new Vector3D();
    /**
     * Three groups of ten: slots 0-9, 10-19 and 20-29, each holding two vertices for each of five
     * consecutive points. The array starts with null entries, and they must be filled before
     * checkGround runs. Otherwise the loading step lands in its catch and returns 0.0f.
     */
    private Vector3D[] corners = new Vector3D[30];
    private Vector3D leftEdge = new Vector3D();
    private Vector3D rightEdge = new Vector3D();
    private Vector3D prevPos = new Vector3D();
    
    /**
     * Returns the ground height under the X/Z of position. location[0] is a point index;
     * location[1] is 0 for the main track, and n > 0 selects segments element n-1. When a triangle
     * contains the point, it returns that triangle's plane height and, if normal is non-null,
     * writes the surface normal into it. Otherwise it returns position's own Y and leaves normal
     * untouched.
     */
    private float checkGround(Vector3D normal, Vector3D position, int[] location) {
        int prevPrevPath;
        int nextNextPath;
        int prevPrev;
        int prev;
        int next;
        int nextNext;
        this.forward2.copyFrom(position);
        // Main track neighbours wrap around the loop. With 50 points, location 0 gives prev 49 and
        // prevPrev 48, and location 49 gives next 0 and nextNext 1.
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
            // Each point owns six floats, two xyz vertices, at offsets 6k and 6k+3; for point 4
            // these are floats 24-26 and 27-29. Every group of ten therefore lists prevPrev, prev,
            // location[0], next, nextNext in order, two vertices each.
            try {
                this.corners[0].set(this.track.leftVertices[(prevPrev<<1)*3], this.track.leftVertices[((prevPrev<<1)*3)+1], this.track.leftVertices[((prevPrev<<1)*3)+2]);
                this.corners[1].set(this.track.leftVertices[((prevPrev<<1)*3)+3], this.track.leftVertices[((prevPrev<<1)*3)+3+1], this.track.leftVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[2].set(this.track.leftVertices[(prev<<1)*3], this.track.leftVertices[((prev<<1)*3)+1], this.track.leftVertices[((prev<<1)*3)+2]);
                this.corners[3].set(this.track.leftVertices[((prev<<1)*3)+3], this.track.leftVertices[((prev<<1)*3)+3+1], this.track.leftVertices[((prev<<1)*3)+3+2]);

                this.corners[4].set(this.track.leftVertices[(location[0]<<1)*3], this.track.leftVertices[((location[0]<<1)*3)+1], this.track.leftVertices[((location[0]<<1)*3)+2]);
                this.corners[5].set(this.track.leftVertices[((location[0]<<1)*3)+3], this.track.leftVertices[((location[0]<<1)*3)+3+1], this.track.leftVertices[((location[0]<<1)*3)+3+2]);

                this.corners[6].set(this.track.leftVertices[(next<<1)*3], this.track.leftVertices[((next<<1)*3)+1], this.track.leftVertices[((next<<1)*3)+2]);
                this.corners[7].set(this.track.leftVertices[((next<<1)*3)+3], this.track.leftVertices[((next<<1)*3)+3+1], this.track.leftVertices[((next<<1)*3)+3+2]);

                this.corners[8].set(this.track.leftVertices[(nextNext<<1)*3], this.track.leftVertices[((nextNext<<1)*3)+1], this.track.leftVertices[((nextNext<<1)*3)+2]);
                this.corners[9].set(this.track.leftVertices[((nextNext<<1)*3)+3], this.track.leftVertices[((nextNext<<1)*3)+3+1], this.track.leftVertices[((nextNext<<1)*3)+3+2]);

                this.corners[10].set(this.track.rightVertices[(prevPrev<<1)*3], this.track.rightVertices[((prevPrev<<1)*3)+1], this.track.rightVertices[((prevPrev<<1)*3)+2]);
                this.corners[11].set(this.track.rightVertices[((prevPrev<<1)*3)+3], this.track.rightVertices[((prevPrev<<1)*3)+3+1], this.track.rightVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[12].set(this.track.rightVertices[(prev<<1)*3], this.track.rightVertices[((prev<<1)*3)+1], this.track.rightVertices[((prev<<1)*3)+2]);
                this.corners[13].set(this.track.rightVertices[((prev<<1)*3)+3], this.track.rightVertices[((prev<<1)*3)+3+1], this.track.rightVertices[((prev<<1)*3)+3+2]);

                this.corners[14].set(this.track.rightVertices[(location[0]<<1)*3], this.track.rightVertices[((location[0]<<1)*3)+1], this.track.rightVertices[((location[0]<<1)*3)+2]);
                this.corners[15].set(this.track.rightVertices[((location[0]<<1)*3)+3], this.track.rightVertices[((location[0]<<1)*3)+3+1], this.track.rightVertices[((location[0]<<1)*3)+3+2]);

                this.corners[16].set(this.track.rightVertices[(next<<1)*3], this.track.rightVertices[((next<<1)*3)+1], this.track.rightVertices[((next<<1)*3)+2]);
                this.corners[17].set(this.track.rightVertices[((next<<1)*3)+3], this.track.rightVertices[((next<<1)*3)+3+1], this.track.rightVertices[((next<<1)*3)+3+2]);

                this.corners[18].set(this.track.rightVertices[(nextNext<<1)*3], this.track.rightVertices[((nextNext<<1)*3)+1], this.track.rightVertices[((nextNext<<1)*3)+2]);
                this.corners[19].set(this.track.rightVertices[((nextNext<<1)*3)+3], this.track.rightVertices[((nextNext<<1)*3)+3+1], this.track.rightVertices[((nextNext<<1)*3)+3+2]);

                this.corners[20].set(this.track.centerVertices[(prevPrev<<1)*3], this.track.centerVertices[((prevPrev<<1)*3)+1], this.track.centerVertices[((prevPrev<<1)*3)+2]);
                this.corners[21].set(this.track.centerVertices[((prevPrev<<1)*3)+3], this.track.centerVertices[((prevPrev<<1)*3)+3+1], this.track.centerVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[22].set(this.track.centerVertices[(prev<<1)*3], this.track.centerVertices[((prev<<1)*3)+1], this.track.centerVertices[((prev<<1)*3)+2]);
                this.corners[23].set(this.track.centerVertices[((prev<<1)*3)+3], this.track.centerVertices[((prev<<1)*3)+3+1], this.track.centerVertices[((prev<<1)*3)+3+2]);

                this.corners[24].set(this.track.centerVertices[(location[0]<<1)*3], this.track.centerVertices[((location[0]<<1)*3)+1], this.track.centerVertices[((location[0]<<1)*3)+2]);
                this.corners[25].set(this.track.centerVertices[((location[0]<<1)*3)+3], this.track.centerVertices[((location[0]<<1)*3)+3+1], this.track.centerVertices[((location[0]<<1)*3)+3+2]);

                this.corners[26].set(this.track.centerVertices[(next<<1)*3], this.track.centerVertices[((next<<1)*3)+1], this.track.centerVertices[((next<<1)*3)+2]);
                this.corners[27].set(this.track.centerVertices[((next<<1)*3)+3], this.track.centerVertices[((next<<1)*3)+3+1], this.track.centerVertices[((next<<1)*3)+3+2]);

                this.corners[28].set(this.track.centerVertices[(nextNext<<1)*3], this.track.centerVertices[((nextNext<<1)*3)+1], this.track.centerVertices[((nextNext<<1)*3)+2]);
                this.corners[29].set(this.track.centerVertices[((nextNext<<1)*3)+3], this.track.centerVertices[((nextNext<<1)*3)+3+1], this.track.centerVertices[((nextNext<<1)*3)+3+2]);
            } catch (Exception e) {
                // Any failure while loading corners, such as an index past the array end, gives
                // height 0.0f and leaves normal untouched.
                System.out.println("Exception in ground checking at "+position);
                return 0.0f;
            }
        } else {
            //shortcut
            TubeMesh shrtcut = (TubeMesh)this.track.segments.elementAt((location[1]-1));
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
            // topVertices, bottomVertices and outerVertices with the same six-float stride.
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
                this.corners[0].set(shrtcut.topVertices[(prevPrevPath<<1)*3], shrtcut.topVertices[((prevPrevPath<<1)*3)+1], shrtcut.topVertices[((prevPrevPath<<1)*3)+2]);
                this.corners[1].set(shrtcut.topVertices[((prevPrevPath<<1)*3)+3], shrtcut.topVertices[((prevPrevPath<<1)*3)+3+1], shrtcut.topVertices[((prevPrevPath<<1)*3)+3+2]);

                this.corners[2].set(shrtcut.topVertices[(prevPrev<<1)*3], shrtcut.topVertices[((prevPrev<<1)*3)+1], shrtcut.topVertices[((prevPrev<<1)*3)+2]);
                this.corners[3].set(shrtcut.topVertices[((prevPrev<<1)*3)+3], shrtcut.topVertices[((prevPrev<<1)*3)+3+1], shrtcut.topVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[4].set(shrtcut.topVertices[(location[0]<<1)*3], shrtcut.topVertices[((location[0]<<1)*3)+1], shrtcut.topVertices[((location[0]<<1)*3)+2]);
                this.corners[5].set(shrtcut.topVertices[((location[0]<<1)*3)+3], shrtcut.topVertices[((location[0]<<1)*3)+3+1], shrtcut.topVertices[((location[0]<<1)*3)+3+2]);

                this.corners[6].set(shrtcut.topVertices[(nextNext<<1)*3], shrtcut.topVertices[((nextNext<<1)*3)+1], shrtcut.topVertices[((nextNext<<1)*3)+2]);
                this.corners[7].set(shrtcut.topVertices[((nextNext<<1)*3)+3], shrtcut.topVertices[((nextNext<<1)*3)+3+1], shrtcut.topVertices[((nextNext<<1)*3)+3+2]);

                this.corners[8].set(shrtcut.topVertices[(nextNextPath<<1)*3], shrtcut.topVertices[((nextNextPath<<1)*3)+1], shrtcut.topVertices[((nextNextPath<<1)*3)+2]);
                this.corners[9].set(shrtcut.topVertices[((nextNextPath<<1)*3)+3], shrtcut.topVertices[((nextNextPath<<1)*3)+3+1], shrtcut.topVertices[((nextNextPath<<1)*3)+3+2]);

                this.corners[10].set(shrtcut.bottomVertices[(prevPrevPath<<1)*3], shrtcut.bottomVertices[((prevPrevPath<<1)*3)+1], shrtcut.bottomVertices[((prevPrevPath<<1)*3)+2]);
                this.corners[11].set(shrtcut.bottomVertices[((prevPrevPath<<1)*3)+3], shrtcut.bottomVertices[((prevPrevPath<<1)*3)+3+1], shrtcut.bottomVertices[((prevPrevPath<<1)*3)+3+2]);

                this.corners[12].set(shrtcut.bottomVertices[(prevPrev<<1)*3], shrtcut.bottomVertices[((prevPrev<<1)*3)+1], shrtcut.bottomVertices[((prevPrev<<1)*3)+2]);
                this.corners[13].set(shrtcut.bottomVertices[((prevPrev<<1)*3)+3], shrtcut.bottomVertices[((prevPrev<<1)*3)+3+1], shrtcut.bottomVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[14].set(shrtcut.bottomVertices[(location[0]<<1)*3], shrtcut.bottomVertices[((location[0]<<1)*3)+1], shrtcut.bottomVertices[((location[0]<<1)*3)+2]);
                this.corners[15].set(shrtcut.bottomVertices[((location[0]<<1)*3)+3], shrtcut.bottomVertices[((location[0]<<1)*3)+3+1], shrtcut.bottomVertices[((location[0]<<1)*3)+3+2]);

                this.corners[16].set(shrtcut.bottomVertices[(nextNext<<1)*3], shrtcut.bottomVertices[((nextNext<<1)*3)+1], shrtcut.bottomVertices[((nextNext<<1)*3)+2]);
                this.corners[17].set(shrtcut.bottomVertices[((nextNext<<1)*3)+3], shrtcut.bottomVertices[((nextNext<<1)*3)+3+1], shrtcut.bottomVertices[((nextNext<<1)*3)+3+2]);

                this.corners[18].set(shrtcut.bottomVertices[(nextNextPath<<1)*3], shrtcut.bottomVertices[((nextNextPath<<1)*3)+1], shrtcut.bottomVertices[((nextNextPath<<1)*3)+2]);
                this.corners[19].set(shrtcut.bottomVertices[((nextNextPath<<1)*3)+3], shrtcut.bottomVertices[((nextNextPath<<1)*3)+3+1], shrtcut.bottomVertices[((nextNextPath<<1)*3)+3+2]);

                this.corners[20].set(shrtcut.outerVertices[(prevPrevPath<<1)*3], shrtcut.outerVertices[((prevPrevPath<<1)*3)+1], shrtcut.outerVertices[((prevPrevPath<<1)*3)+2]);
                this.corners[21].set(shrtcut.outerVertices[((prevPrevPath<<1)*3)+3], shrtcut.outerVertices[((prevPrevPath<<1)*3)+3+1], shrtcut.outerVertices[((prevPrevPath<<1)*3)+3+2]);

                this.corners[22].set(shrtcut.outerVertices[(prevPrev<<1)*3], shrtcut.outerVertices[((prevPrev<<1)*3)+1], shrtcut.outerVertices[((prevPrev<<1)*3)+2]);
                this.corners[23].set(shrtcut.outerVertices[((prevPrev<<1)*3)+3], shrtcut.outerVertices[((prevPrev<<1)*3)+3+1], shrtcut.outerVertices[((prevPrev<<1)*3)+3+2]);

                this.corners[24].set(shrtcut.outerVertices[(location[0]<<1)*3], shrtcut.outerVertices[((location[0]<<1)*3)+1], shrtcut.outerVertices[((location[0]<<1)*3)+2]);
                this.corners[25].set(shrtcut.outerVertices[((location[0]<<1)*3)+3], shrtcut.outerVertices[((location[0]<<1)*3)+3+1], shrtcut.outerVertices[((location[0]<<1)*3)+3+2]);

                this.corners[26].set(shrtcut.outerVertices[(nextNext<<1)*3], shrtcut.outerVertices[((nextNext<<1)*3)+1], shrtcut.outerVertices[((nextNext<<1)*3)+2]);
                this.corners[27].set(shrtcut.outerVertices[((nextNext<<1)*3)+3], shrtcut.outerVertices[((nextNext<<1)*3)+3+1], shrtcut.outerVertices[((nextNext<<1)*3)+3+2]);

                this.corners[28].set(shrtcut.outerVertices[(nextNextPath<<1)*3], shrtcut.outerVertices[((nextNextPath<<1)*3)+1], shrtcut.outerVertices[((nextNextPath<<1)*3)+2]);
                this.corners[29].set(shrtcut.outerVertices[((nextNextPath<<1)*3)+3], shrtcut.outerVertices[((nextNextPath<<1)*3)+3+1], shrtcut.outerVertices[((nextNextPath<<1)*3)+3+2]);
            } catch (Exception e) {
                System.out.println("Exception in shortcut ground checking at "+position);
                return 0.0f;
            }
        }
        
        int a = 0, b = 0, c = 0;
        boolean found = false;
        // Walks each group as a triangle strip of slots (n, n+1, n+2) and stops at the first
        // triangle containing forward2. a, b and c keep that triangle for the height step.
        for (int n = 0; n < this.corners.length-2; n++) {
            a = n;
            b = a + 1;
            c = b + 1;

            if (isPointInTriangle(this.corners[a], this.corners[b], this.corners[c], this.forward2) == true) {
                found = true;
                break;
            }
            // Skips starts that would mix two groups. After n becomes 10 the loop increment makes
            // it 11, so the starts tested are 0-7, 11-17 and 21-27.
            if (n == 7) n = 10;
            if (n == 17) n = 20;
        }
        // Only location[1] == 1 retries against the main track around the nearest main-track
        // point. Other shortcuts go straight to the nearest-vertex step.
        if (found == false && location[1] == 1) {
            // newLoco[0] is used as a main-track point index with the same wrap as above. This
            // block has no catch, so an index error here is thrown to the caller.
            int[] newLoco = this.findNearestPart(this.forward2); //nearest track part
            
            if (newLoco[0] == 0) {
                prev = this.track.trackPoints.length-1;
            } else {
                prev = newLoco[0] - 1;
            }
            if (prev == 0) {
                prevPrev = this.track.trackPoints.length-1;
            } else {
                prevPrev = prev - 1;
            }
            if (newLoco[0] == this.track.trackPoints.length-1) {
                next = 0;
            } else {
                next = newLoco[0] + 1;
            }
            if (next == this.track.trackPoints.length-1) {
                nextNext = 0;
            } else {
                nextNext = next + 1;
            }

            this.corners[0].set(this.track.leftVertices[(prevPrev<<1)*3], this.track.leftVertices[((prevPrev<<1)*3)+1], this.track.leftVertices[((prevPrev<<1)*3)+2]);
            this.corners[1].set(this.track.leftVertices[((prevPrev<<1)*3)+3], this.track.leftVertices[((prevPrev<<1)*3)+3+1], this.track.leftVertices[((prevPrev<<1)*3)+3+2]);

            this.corners[2].set(this.track.leftVertices[(prev<<1)*3], this.track.leftVertices[((prev<<1)*3)+1], this.track.leftVertices[((prev<<1)*3)+2]);
            this.corners[3].set(this.track.leftVertices[((prev<<1)*3)+3], this.track.leftVertices[((prev<<1)*3)+3+1], this.track.leftVertices[((prev<<1)*3)+3+2]);

            this.corners[4].set(this.track.leftVertices[(newLoco[0]<<1)*3], this.track.leftVertices[((newLoco[0]<<1)*3)+1], this.track.leftVertices[((newLoco[0]<<1)*3)+2]);
            this.corners[5].set(this.track.leftVertices[((newLoco[0]<<1)*3)+3], this.track.leftVertices[((newLoco[0]<<1)*3)+3+1], this.track.leftVertices[((newLoco[0]<<1)*3)+3+2]);

            this.corners[6].set(this.track.leftVertices[(next<<1)*3], this.track.leftVertices[((next<<1)*3)+1], this.track.leftVertices[((next<<1)*3)+2]);
            this.corners[7].set(this.track.leftVertices[((next<<1)*3)+3], this.track.leftVertices[((next<<1)*3)+3+1], this.track.leftVertices[((next<<1)*3)+3+2]);

            this.corners[8].set(this.track.leftVertices[(nextNext<<1)*3], this.track.leftVertices[((nextNext<<1)*3)+1], this.track.leftVertices[((nextNext<<1)*3)+2]);
            this.corners[9].set(this.track.leftVertices[((nextNext<<1)*3)+3], this.track.leftVertices[((nextNext<<1)*3)+3+1], this.track.leftVertices[((nextNext<<1)*3)+3+2]);

            this.corners[10].set(this.track.rightVertices[(prevPrev<<1)*3], this.track.rightVertices[((prevPrev<<1)*3)+1], this.track.rightVertices[((prevPrev<<1)*3)+2]);
            this.corners[11].set(this.track.rightVertices[((prevPrev<<1)*3)+3], this.track.rightVertices[((prevPrev<<1)*3)+3+1], this.track.rightVertices[((prevPrev<<1)*3)+3+2]);

            this.corners[12].set(this.track.rightVertices[(prev<<1)*3], this.track.rightVertices[((prev<<1)*3)+1], this.track.rightVertices[((prev<<1)*3)+2]);
            this.corners[13].set(this.track.rightVertices[((prev<<1)*3)+3], this.track.rightVertices[((prev<<1)*3)+3+1], this.track.rightVertices[((prev<<1)*3)+3+2]);

            this.corners[14].set(this.track.rightVertices[(newLoco[0]<<1)*3], this.track.rightVertices[((newLoco[0]<<1)*3)+1], this.track.rightVertices[((newLoco[0]<<1)*3)+2]);
            this.corners[15].set(this.track.rightVertices[((newLoco[0]<<1)*3)+3], this.track.rightVertices[((newLoco[0]<<1)*3)+3+1], this.track.rightVertices[((newLoco[0]<<1)*3)+3+2]);

            this.corners[16].set(this.track.rightVertices[(next<<1)*3], this.track.rightVertices[((next<<1)*3)+1], this.track.rightVertices[((next<<1)*3)+2]);
            this.corners[17].set(this.track.rightVertices[((next<<1)*3)+3], this.track.rightVertices[((next<<1)*3)+3+1], this.track.rightVertices[((next<<1)*3)+3+2]);

            this.corners[18].set(this.track.rightVertices[(nextNext<<1)*3], this.track.rightVertices[((nextNext<<1)*3)+1], this.track.rightVertices[((nextNext<<1)*3)+2]);
            this.corners[19].set(this.track.rightVertices[((nextNext<<1)*3)+3], this.track.rightVertices[((nextNext<<1)*3)+3+1], this.track.rightVertices[((nextNext<<1)*3)+3+2]);

            this.corners[20].set(this.track.centerVertices[(prevPrev<<1)*3], this.track.centerVertices[((prevPrev<<1)*3)+1], this.track.centerVertices[((prevPrev<<1)*3)+2]);
            this.corners[21].set(this.track.centerVertices[((prevPrev<<1)*3)+3], this.track.centerVertices[((prevPrev<<1)*3)+3+1], this.track.centerVertices[((prevPrev<<1)*3)+3+2]);

            this.corners[22].set(this.track.centerVertices[(prev<<1)*3], this.track.centerVertices[((prev<<1)*3)+1], this.track.centerVertices[((prev<<1)*3)+2]);
            this.corners[23].set(this.track.centerVertices[((prev<<1)*3)+3], this.track.centerVertices[((prev<<1)*3)+3+1], this.track.centerVertices[((prev<<1)*3)+3+2]);

            this.corners[24].set(this.track.centerVertices[(newLoco[0]<<1)*3], this.track.centerVertices[((newLoco[0]<<1)*3)+1], this.track.centerVertices[((newLoco[0]<<1)*3)+2]);
            this.corners[25].set(this.track.centerVertices[((newLoco[0]<<1)*3)+3], this.track.centerVertices[((newLoco[0]<<1)*3)+3+1], this.track.centerVertices[((newLoco[0]<<1)*3)+3+2]);

            this.corners[26].set(this.track.centerVertices[(next<<1)*3], this.track.centerVertices[((next<<1)*3)+1], this.track.centerVertices[((next<<1)*3)+2]);
            this.corners[27].set(this.track.centerVertices[((next<<1)*3)+3], this.track.centerVertices[((next<<1)*3)+3+1], this.track.centerVertices[((next<<1)*3)+3+2]);

            this.corners[28].set(this.track.centerVertices[(nextNext<<1)*3], this.track.centerVertices[((nextNext<<1)*3)+1], this.track.centerVertices[((nextNext<<1)*3)+2]);
            this.corners[29].set(this.track.centerVertices[((nextNext<<1)*3)+3], this.track.centerVertices[((nextNext<<1)*3)+3+1], this.track.centerVertices[((nextNext<<1)*3)+3+2]);

            for (int n = 0; n < this.corners.length-2; n++) {
                a = n;
                b = a + 1;
                c = b + 1;

                if (isPointInTriangle(this.corners[a], this.corners[b], this.corners[c], forward2) == true) {
                    found = true;
                    break;
                }
                if (n == 7) n = 10;
                if (n == 17) n = 20;
            }
        }
        // No containing triangle: pick the three vertices nearest position, from either slots
        // 10-19 or slots 20-29. Slots 0-9 are never considered here.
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
                dist = Vector3D.subtract(position, this.corners[n]).length();
                if (dist < smallestDist) {
                    // Keeps the three best distances sorted by shifting them down. Entries never
                    // replaced stay 0 and so refer to corners[0].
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
            // The group whose single nearest vertex is closer wins; a tie goes to slots 10-19.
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
        
        float xPos = forward2.getX();
        float zPos = forward2.getZ();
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
        // surfNorm is allocated only when the caller asked for a normal.
        Vector3D surfNorm = null;
        if (normal != null) {
            surfNorm = new Vector3D();
        }
        
        // A level triangle needs no plane solve. Only Y of the normal is set, to 1.
        if ((yVerA == yVerB) && (yVerB == yVerC)) {
            yHeight = yVerA;
            if (normal != null) {
                surfNorm.setY(1.0f);
            }
        } else {
            boolean flat = false;
            // Determinant of the 3x3 matrix with rows A, B, C. The plane is written as p·(x,y,z) =
            // -10, which cannot describe a plane through the origin; then the determinant is 0.
            float determinant = (xVerA*yVerB*zVerC) + (xVerB*yVerC*zVerA) + (xVerC*yVerA*zVerB) -
                                (xVerB*yVerA*zVerC) - (xVerA*yVerC*zVerB) - (xVerC*yVerB*zVerA);
            // Lifting all three vertices by 1 moves the plane off the origin. The lift is taken
            // off the height again after the solve.
            if (determinant == 0) {
                flat = true;
                yVerA += 1.0f;
                yVerB += 1.0f;
                yVerC += 1.0f;
                determinant = (xVerA*yVerB*zVerC) + (xVerB*yVerC*zVerA) + (xVerC*yVerA*zVerB) -
                                (xVerB*yVerA*zVerC) - (xVerA*yVerC*zVerB) - (xVerC*yVerB*zVerA);
            }
            // By Cramer's rule, cramerX multiplies x, cramerY multiplies z and cramerZ multiplies
            // y. For A=(0,1,0), B=(1,2,0), C=(0,1,1): the determinant is -1, the coefficients are
            // 10 for x, -10 for y and 0 for z, and the height at x=2 is 3.
            float cramerX = (-10/determinant)*((yVerB*zVerC) + (yVerC*zVerA) + (yVerA*zVerB) -
                                (yVerA*zVerC) - (yVerC*zVerB) - (yVerB*zVerA));
            float cramerY = (-10/determinant)*((xVerA*yVerB) + (xVerB*yVerC) + (xVerC*yVerA) -
                                (xVerB*yVerA) - (xVerA*yVerC) - (xVerC*yVerB));
            float cramerZ = (-10/determinant)*((xVerA*zVerC) + (xVerB*zVerA) + (xVerC*zVerB) -
                                (xVerB*zVerC) - (xVerA*zVerB) - (xVerC*zVerA));

            // plane through the three vertices, solved for the height at (xPos, zPos)
            yHeight = -(cramerX*xPos+cramerY*zPos+10.0f)/cramerZ;
            // Undoes the lift. The normal below is not affected, because the lift cancels in the
            // vertex differences.
            if (flat == true) {
                yHeight = yHeight - 1.0f;
            }
            if (normal != null) {
                // These fields serve only as scratch for the normal, and their earlier contents
                // are overwritten.
                this.leftEdge.set(xVerA, yVerA, zVerA);
                this.rightEdge.set(xVerB, yVerB, zVerB);
                this.prevPos.set(xVerC, yVerC, zVerC);
                //calculate surface normal
                surfNorm = Vector3D.cross(Vector3D.subtract(this.rightEdge, this.leftEdge), Vector3D.subtract(this.prevPos, this.leftEdge));
                surfNorm.normalize();
                // The winding of A, B, C is not fixed, so the normal is flipped to point upward.
                if (surfNorm.getY() < 0) {
                    surfNorm.negate();
                }
            }
        }
        
        // Reached when the determinant is still 0 after the lift, or when cramerZ is 0 because the
        // triangle stands vertical.
        if (Float.isNaN(yHeight) == true || Float.isInfinite(yHeight) == true) {
            //no valid height
            yHeight = 0.0f;
            System.out.println("ERROR in check ground at "+position);
        }
        
        // The normal is copied only on a hit; after a fallback it is never written.
        if (found == true) {
            if (normal != null) {
                normal.copyFrom(surfNorm);
            }
            return yHeight; //found a triangle at position
        } //else don't change height
        
        // Without a hit, the height worked out from the nearest vertices is not returned.
        return position.getY();
    }

}
