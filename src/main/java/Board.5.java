import com.mascotcapsule.micro3d.v3.Graphics3D;

// Road-edge collision check for a physics entity against the neighbouring track segments,
// and a barycentric point-in-triangle test.
public final class Board {

	private static Graphics3D graphics = new Graphics3D();
    public Scale track;
    public Unit[] coins;
    private Vector3D normal, tangent, bitangent;
    private Vector3D gravity;
    private Vector3D edge1, edge2;
    private Vector3D tempVector;

    {
    	this.normal = new Vector3D();
    	this.tangent = new Vector3D();
    	this.bitangent = new Vector3D();
    	this.gravity = new Vector3D();
    	this.edge1 = new Vector3D();
    	this.edge2 = new Vector3D();
    	this.tempVector = new Vector3D();
    }

	// trackSegment からのズレが許容範囲であるかチェックします。
	// ==============================================================
	//        trackSegment : 現在いるコースセグメント
	//   adjacentClearance : 壁面までの許容距離
	//              戻り値 : 0 = 左側に接触, 1 = 右側に接触, -1 = 接触なし
	// ==============================================================
	private int checkAdjacentRoadCollision(PhysicsEntity entity, int trackSegment, float adjacentClearance) {
		Vector3D tmpv = new Vector3D();
		Vector3D test1 = new Vector3D();
        Vector3D[] vertices = entity.getLimbPositions();

		int preTrackSegment = trackSegment - 1;
		// Wraps by length-1, not length: with 10 points, segment 0 gives pre 8, and post of
		// segment 9 gives 1.
		if (preTrackSegment < 0) {
			preTrackSegment += (track.trackPoints.length - 1);
		} else if (preTrackSegment > (track.trackPoints.length - 1)) {
			preTrackSegment -= (track.trackPoints.length - 1);
		}

		int postTrackSegment;
		test1.copyFrom(entity.getSlipVector()); // キャラはスリップベクタによって決まっている
		tmpv.copyFrom(test1);
        tmpv.subtract(track.trackPoints[preTrackSegment]);
        float prelen = tmpv.length();
        postTrackSegment = trackSegment + 1;
        if (postTrackSegment > (track.trackPoints.length - 1)) {
			postTrackSegment -= (track.trackPoints.length - 1);
        } else if (postTrackSegment < 0) {
			postTrackSegment += (track.trackPoints.length - 1);
        }

		tmpv.copyFrom(test1);
        tmpv.subtract(track.trackPoints[postTrackSegment]);
        float postlen = tmpv.length();

		// Keep whichever neighbour is nearer and pair it with trackSegment, preserving pre-to-post
		// order so the wall direction stays consistent.
		if (prelen > postlen) {
			preTrackSegment = trackSegment;
		} else {
			postTrackSegment = trackSegment;
		}

		// この辺の処理の左右は描画の関係で逆
        try {
			// ２つのスケールの壁面の頂点と上方向から面を作り、
			// その法線をとる
        	Vector3D p1 = new Vector3D(track.rightVertices[(preTrackSegment << 1) * 3],
											track.rightVertices[(preTrackSegment << 1) * 3 + 1],
											track.rightVertices[(preTrackSegment << 1) * 3 + 2]);
			Vector3D p2 = new Vector3D(track.rightVertices[(postTrackSegment << 1) * 3],
											track.rightVertices[(postTrackSegment << 1) * 3 + 1],
											track.rightVertices[(postTrackSegment << 1) * 3 + 2]);
			Vector3D v2 = Vector3D.subtract(p2, p1);
        	Vector3D u2 = new Vector3D(0.0F, 1.0F, 0.0F);
        	// Crossing the wall direction with world up gives a horizontal wall normal; d1 is then
        	// the signed distance of a limb from that wall.
        	Vector3D n2 = Vector3D.normalize(Vector3D.cross(v2, u2));
			
	        // Only limbs 4 to 7 are tested, so getLimbPositions must return at least eight
	        // entries; the left wall is checked first and wins if both are close.
	        for (int i = 0; i < 4; i++) {
				Vector3D v1 = new Vector3D(vertices[i + 4]);

	        	float d1 = Vector3D.dot(n2, Vector3D.subtract(v1, p1));
                Vector3D.subtract(track.trackPoints[preTrackSegment], v1);
                if(d1 < adjacentClearance) {
					return 0;
				}

	        }
        } catch(Exception e) {
        	System.out.println("Exception in checkMainRoadCollision(left) handling in " + entity.getName());
        }

        try {
			// ２つのスケールの壁面の頂点と上方向から面を作り、
			// その法線をとる
        	Vector3D p1 = new Vector3D(track.centerVertices[(preTrackSegment << 1) * 3 + 3],
											track.centerVertices[(preTrackSegment << 1) * 3 + 1 + 3],
											track.centerVertices[(preTrackSegment << 1) * 3 + 2 + 3]);
			Vector3D p2 = new Vector3D(track.centerVertices[(postTrackSegment << 1) * 3 + 3],
											track.centerVertices[(postTrackSegment << 1) * 3 + 1 + 3],
											track.centerVertices[(postTrackSegment << 1) * 3 + 2 + 3]);
			// Subtraction order is reversed from the first block, flipping the normal so this wall
			// is measured from the other side.
			Vector3D v2 = Vector3D.subtract(p1, p2);
        	Vector3D u2 = new Vector3D(0.0F, 1.0F, 0.0F);
        	Vector3D n2 = Vector3D.normalize(Vector3D.cross(v2, u2));
			
	        for (int i = 0; i < 4; i++) {
				Vector3D v1 = new Vector3D(vertices[i + 4]);

	        	float d1 = Vector3D.dot(n2, Vector3D.subtract(v1, p1));
                Vector3D.subtract(track.trackPoints[preTrackSegment], v1);
                if(d1 < adjacentClearance) {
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
        this.normal.set(v0.getX(), 0.0F, v0.getZ());
        // These fields are shared scratch vectors, overwritten on every call.
        this.tangent.set(v1.getX(), 0.0F, v1.getZ());
        this.bitangent.set(v2.getX(), 0.0F, v2.getZ());
        this.gravity.set(v3.getX(), 0.0F, v3.getZ());
        this.edge1.copyFrom(this.bitangent);
        this.edge1.subtract(this.normal);
        this.edge2.copyFrom(this.tangent);
        this.edge2.subtract(this.normal);
        this.tempVector.copyFrom(this.gravity);
        this.tempVector.subtract(this.normal);
        // Frame a=s(v2-v0) + t(v1-v0)
        // Frame v=a+v0. => v(s, t) = s(v2-v0) + t(v1-v0) + v0
        // Switch to dot product form in order to isolate s and t
        float k1 = Vector3D.dot(edge1, edge1);
        float k2 = Vector3D.dot(edge1, edge2);
        float k3 = Vector3D.dot(edge1, tempVector);
        float k4 = Vector3D.dot(edge2, edge2);
        float k5 = Vector3D.dot(edge2, tempVector);
        // End result with frame coordinates (in barycentric coordinates)
        float den = 1.0F / (k1 * k4 - k2 * k2);
        // s0 weights v2-v0 and s1 weights v1-v0. Example: v0=(0,0), v1=(0,2), v2=(2,0), point
        // (0.5,0.5) gives k1=k4=4, k2=0, k3=k5=1, so s0=s1=0.25 and the point is inside.
        float s0 = (k4 * k3 - k2 * k5) * den;
        float s1 = (k1 * k5 - k2 * k3) * den;
        // Strict comparisons make points on an edge or vertex count as outside.
        if (!(s0 > 0F && s1 > 0F && (s0 + s1) < 1F))
            return false;
        return true;
    }
}
