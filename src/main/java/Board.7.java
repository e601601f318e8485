import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Scratch vectors live in fields, so two calls running at once on one Board would overwrite each
 * other's values.
 */
public final class Board {
	private static Graphics3D graphics = new Graphics3D();

	public Scale track;
	private Vector3D tempVector = new Vector3D();
	private Vector3D forward2 = new Vector3D();
	/**
	 * collideSegment writes only slots 0 to 19. Slots 0 to 9 come from the first strip (right or
	 * bottom vertices) and 10 to 19 from the second (center or outer). Each row gives two
	 * vertices, so five rows fill ten corners per strip.
	 */
	private Vector3D[] corners = new Vector3D[30];
	private Vector3D scratchC = new Vector3D();

	// Tests the point against the triangles around the given part; returns 0 if it lies on the first strip,
	// 1 if it lies on the second strip and -1 if it lies on neither.
	private int collideSegment(final Vector3D p, final int[] best) {
		// The point is copied into forward2, so p itself is never modified here.
		this.forward2.copyFrom(p);
		// Part 0 is the bank, whose rows wrap around. With 12 track points and best[0]=0, the five
		// rows read are 10, 11, 0, 1, 2.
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
			// Each row holds two vertices, six floats, starting at row*6, and the +3 picks the
			// row's second vertex. For row 4 that means floats 24 to 26 and 27 to 29.
			this.corners[0].set(this.track.rightVertices[(two << 1) * 3], this.track.rightVertices[(two << 1) * 3 + 1], this.track.rightVertices[(two << 1) * 3 + 2]);
			this.corners[1].set(this.track.rightVertices[(two << 1) * 3 + 3], this.track.rightVertices[(two << 1) * 3 + 1 + 3], this.track.rightVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[2].set(this.track.rightVertices[(one << 1) * 3], this.track.rightVertices[(one << 1) * 3 + 1], this.track.rightVertices[(one << 1) * 3 + 2]);
			this.corners[3].set(this.track.rightVertices[(one << 1) * 3 + 3], this.track.rightVertices[(one << 1) * 3 + 1 + 3], this.track.rightVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[4].set(this.track.rightVertices[(best[0] << 1) * 3], this.track.rightVertices[(best[0] << 1) * 3 + 1], this.track.rightVertices[(best[0] << 1) * 3 + 2]);
			this.corners[5].set(this.track.rightVertices[(best[0] << 1) * 3 + 3], this.track.rightVertices[(best[0] << 1) * 3 + 1 + 3], this.track.rightVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[6].set(this.track.rightVertices[(three << 1) * 3], this.track.rightVertices[(three << 1) * 3 + 1], this.track.rightVertices[(three << 1) * 3 + 2]);
			this.corners[7].set(this.track.rightVertices[(three << 1) * 3 + 3], this.track.rightVertices[(three << 1) * 3 + 1 + 3], this.track.rightVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[8].set(this.track.rightVertices[(four << 1) * 3], this.track.rightVertices[(four << 1) * 3 + 1], this.track.rightVertices[(four << 1) * 3 + 2]);
			this.corners[9].set(this.track.rightVertices[(four << 1) * 3 + 3], this.track.rightVertices[(four << 1) * 3 + 1 + 3], this.track.rightVertices[(four << 1) * 3 + 2 + 3]);
			this.corners[10].set(this.track.centerVertices[(two << 1) * 3], this.track.centerVertices[(two << 1) * 3 + 1], this.track.centerVertices[(two << 1) * 3 + 2]);
			this.corners[11].set(this.track.centerVertices[(two << 1) * 3 + 3], this.track.centerVertices[(two << 1) * 3 + 1 + 3], this.track.centerVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[12].set(this.track.centerVertices[(one << 1) * 3], this.track.centerVertices[(one << 1) * 3 + 1], this.track.centerVertices[(one << 1) * 3 + 2]);
			this.corners[13].set(this.track.centerVertices[(one << 1) * 3 + 3], this.track.centerVertices[(one << 1) * 3 + 1 + 3], this.track.centerVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[14].set(this.track.centerVertices[(best[0] << 1) * 3], this.track.centerVertices[(best[0] << 1) * 3 + 1], this.track.centerVertices[(best[0] << 1) * 3 + 2]);
			this.corners[15].set(this.track.centerVertices[(best[0] << 1) * 3 + 3], this.track.centerVertices[(best[0] << 1) * 3 + 1 + 3], this.track.centerVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[16].set(this.track.centerVertices[(three << 1) * 3], this.track.centerVertices[(three << 1) * 3 + 1], this.track.centerVertices[(three << 1) * 3 + 2]);
			this.corners[17].set(this.track.centerVertices[(three << 1) * 3 + 3], this.track.centerVertices[(three << 1) * 3 + 1 + 3], this.track.centerVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[18].set(this.track.centerVertices[(four << 1) * 3], this.track.centerVertices[(four << 1) * 3 + 1], this.track.centerVertices[(four << 1) * 3 + 2]);
			this.corners[19].set(this.track.centerVertices[(four << 1) * 3 + 3], this.track.centerVertices[(four << 1) * 3 + 1 + 3], this.track.centerVertices[(four << 1) * 3 + 2 + 3]);
		} else {
			// Tube rows clamp at the ends instead of wrapping, so near an end a row repeats. For
			// example, best[0]=0 gives rows 0, 0, 0, 1, 2.
			final TubeMesh temp = (TubeMesh) this.track.segments.elementAt(best[1] - 1);
			int one = best[0] - 1;
			if (best[0] == 0) {
				one = 0;
			}
			int two = one - 1;
			if (one == 0) {
				two = 0;
			}
			int three = best[0] + 1;
			if (best[0] >= temp.vertices.length - 1) {
				three = temp.vertices.length - 1;
			}
			int four = three + 1;
			if (three == temp.vertices.length - 1) {
				four = temp.vertices.length - 1;
			}
			this.corners[0].set(temp.bottomVertices[(two << 1) * 3], temp.bottomVertices[(two << 1) * 3 + 1], temp.bottomVertices[(two << 1) * 3 + 2]);
			this.corners[1].set(temp.bottomVertices[(two << 1) * 3 + 3], temp.bottomVertices[(two << 1) * 3 + 1 + 3], temp.bottomVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[2].set(temp.bottomVertices[(one << 1) * 3], temp.bottomVertices[(one << 1) * 3 + 1], temp.bottomVertices[(one << 1) * 3 + 2]);
			this.corners[3].set(temp.bottomVertices[(one << 1) * 3 + 3], temp.bottomVertices[(one << 1) * 3 + 1 + 3], temp.bottomVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[4].set(temp.bottomVertices[(best[0] << 1) * 3], temp.bottomVertices[(best[0] << 1) * 3 + 1], temp.bottomVertices[(best[0] << 1) * 3 + 2]);
			this.corners[5].set(temp.bottomVertices[(best[0] << 1) * 3 + 3], temp.bottomVertices[(best[0] << 1) * 3 + 1 + 3], temp.bottomVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[6].set(temp.bottomVertices[(three << 1) * 3], temp.bottomVertices[(three << 1) * 3 + 1], temp.bottomVertices[(three << 1) * 3 + 2]);
			this.corners[7].set(temp.bottomVertices[(three << 1) * 3 + 3], temp.bottomVertices[(three << 1) * 3 + 1 + 3], temp.bottomVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[8].set(temp.bottomVertices[(four << 1) * 3], temp.bottomVertices[(four << 1) * 3 + 1], temp.bottomVertices[(four << 1) * 3 + 2]);
			this.corners[9].set(temp.bottomVertices[(four << 1) * 3 + 3], temp.bottomVertices[(four << 1) * 3 + 1 + 3], temp.bottomVertices[(four << 1) * 3 + 2 + 3]);
			this.corners[10].set(temp.outerVertices[(two << 1) * 3], temp.outerVertices[(two << 1) * 3 + 1], temp.outerVertices[(two << 1) * 3 + 2]);
			this.corners[11].set(temp.outerVertices[(two << 1) * 3 + 3], temp.outerVertices[(two << 1) * 3 + 1 + 3], temp.outerVertices[(two << 1) * 3 + 2 + 3]);
			this.corners[12].set(temp.outerVertices[(one << 1) * 3], temp.outerVertices[(one << 1) * 3 + 1], temp.outerVertices[(one << 1) * 3 + 2]);
			this.corners[13].set(temp.outerVertices[(one << 1) * 3 + 3], temp.outerVertices[(one << 1) * 3 + 1 + 3], temp.outerVertices[(one << 1) * 3 + 2 + 3]);
			this.corners[14].set(temp.outerVertices[(best[0] << 1) * 3], temp.outerVertices[(best[0] << 1) * 3 + 1], temp.outerVertices[(best[0] << 1) * 3 + 2]);
			this.corners[15].set(temp.outerVertices[(best[0] << 1) * 3 + 3], temp.outerVertices[(best[0] << 1) * 3 + 1 + 3], temp.outerVertices[(best[0] << 1) * 3 + 2 + 3]);
			this.corners[16].set(temp.outerVertices[(three << 1) * 3], temp.outerVertices[(three << 1) * 3 + 1], temp.outerVertices[(three << 1) * 3 + 2]);
			this.corners[17].set(temp.outerVertices[(three << 1) * 3 + 3], temp.outerVertices[(three << 1) * 3 + 1 + 3], temp.outerVertices[(three << 1) * 3 + 2 + 3]);
			this.corners[18].set(temp.outerVertices[(four << 1) * 3], temp.outerVertices[(four << 1) * 3 + 1], temp.outerVertices[(four << 1) * 3 + 2]);
			this.corners[19].set(temp.outerVertices[(four << 1) * 3 + 3], temp.outerVertices[(four << 1) * 3 + 1 + 3], temp.outerVertices[(four << 1) * 3 + 2 + 3]);
		}
		int j = 0;
		// The bound is 18. Starts 0 to 7 test the triangles of corners 0 to 9. After 7 the index
		// jumps to 11, so starts 11 to 17 test corners 11 to 19, and no tested triangle mixes the
		// two strips.
		while (j < this.corners.length - 2 - 10) {
			if (this.isPointInTriangle(this.corners[j], this.corners[j + 1], this.corners[j + 2], this.forward2)) {
				if (j >= 10) {
					return 1;
				}
				return 0;
			}
			else {
				if (j == 7) {
					j = 10;
				}
				++j;
			}
		}
		return -1;
	}

	// Reflects the unit's velocity off the track's walls near the given part.
	private void slideOnSurface(final Unit unit, final int[] best) {
		// The first wall found within 20 units ends the call, so at most one reflection happens
		// per call.
		final Vector3D pos = new Vector3D(unit.getPosition());
		final Vector3D temp = new Vector3D();
		// Bank
		if (best[1] == 0) {
			// Pick the neighbouring row nearer to the unit
			int nearestRow = best[0] - 1;
			// This wraps by length-1, not length. With 12 points, row -1 becomes 10 and row 12
			// becomes 1.
			if (nearestRow < 0) {
				nearestRow += this.track.trackPoints.length - 1;
			}
			temp.copyFrom(pos);
			temp.subtract(this.track.trackPoints[nearestRow]);
			final float distanceToMinus1 = temp.length();
			int nextRow = best[0] + 1;
			if (nextRow > this.track.trackPoints.length - 1) {
				nextRow -= this.track.trackPoints.length - 1;
			}
			temp.copyFrom(pos);
			temp.subtract(this.track.trackPoints[nextRow]);
			// Afterwards nearestRow is the earlier and nextRow the later row of the span holding
			// the unit: either (best-1, best) or (best, best+1).
			if (distanceToMinus1 > temp.length()) {
				// Next row is nearest
				nearestRow = best[0];
			}
			else {
				// Previous row is nearest
				nextRow = best[0];
			}
			Vector3D A = new Vector3D(this.track.rightVertices[(nearestRow << 1) * 3], this.track.rightVertices[(nearestRow << 1) * 3 + 1], this.track.rightVertices[(nearestRow << 1) * 3 + 2]);
			Vector3D B = new Vector3D(this.track.rightVertices[(nextRow << 1) * 3], this.track.rightVertices[(nextRow << 1) * 3 + 1], this.track.rightVertices[(nextRow << 1) * 3 + 2]);
			// Crossing the edge with the up axis gives a horizontal unit normal, and the dot
			// product is the signed distance from the wall's line. Anything nearer than 20,
			// including a negative distance on the far side, counts as a hit.
			Vector3D surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(B, A), new Vector3D(0.0F, 1.0F, 0.0F)));
			float distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(this.track.trackPoints[nearestRow], pos);
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getVelocity();
				// This runs before the reflection, so it subtracts the incoming velocity, not the
				// reflected one.
				unit.surfaceNormal.subtract(uVel);
				// Mirror reflection v - 2(n·v)n. For example, n=(1,0,0) and v=(-3,0,2) give
				// (3,0,2).
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setAnchor(uVel);
				return;
			}
			// Compute the distance from the center surface
			A = new Vector3D(this.track.centerVertices[(nearestRow << 1) * 3 + 3], this.track.centerVertices[(nearestRow << 1) * 3 + 1 + 3], this.track.centerVertices[(nearestRow << 1) * 3 + 2 + 3]);
			B = new Vector3D(this.track.centerVertices[(nextRow << 1) * 3 + 3], this.track.centerVertices[(nextRow << 1) * 3 + 1 + 3], this.track.centerVertices[(nextRow << 1) * 3 + 2 + 3]);
			surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(A, B), new Vector3D(0.0F, 1.0F, 0.0F)));
			distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(this.track.trackPoints[nearestRow], pos);
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getVelocity();
				unit.surfaceNormal.subtract(uVel);
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setAnchor(uVel);
				return;
			}
		}
		else {
			// It's a tube
			float minDistance = 1000000000;
			// The tube search is redone here and its result is written into the caller's best
			// array. Only squared distances below 1e9 (about 31623 units) count; if none qualify,
			// best keeps its incoming values.
			for (int i = 0; i < this.track.segments.size(); ++i) {
				final TubeMesh temp2 = (TubeMesh) this.track.segments.elementAt(i);
				// The last vertex of each tube is never a candidate.
				for (int j = 0; j < temp2.vertices.length - 1; ++j) {
					this.scratchC.copyFrom(pos);
					this.scratchC.subtract(temp2.vertices[j]);
					final float distanceSquared = this.scratchC.lengthSquared();
					if (distanceSquared < minDistance) {
						minDistance = distanceSquared;
						best[0] = j;
						best[1] = i + 1;
					}
				}
			}
			final TubeMesh tube = (TubeMesh) this.track.segments.elementAt(best[1] - 1);
			// Holding best[0] in 1..length-2 keeps best-1 and best+1 inside the tube. With 8
			// vertices, an incoming 0 becomes 1 and an incoming 7 becomes 6.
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
			temp.copyFrom(pos);
			temp.subtract(tube.vertices[nearestRow]);
			final float distanceToMinus1 = temp.length();
			int nextRow = best[0] + 1;
			if (nextRow > tube.vertices.length - 1) {
				nextRow = tube.vertices.length - 1;
			}
			else if (nextRow < 0) {
				nextRow += tube.vertices.length - 1;
			}
			temp.copyFrom(pos);
			temp.subtract(tube.vertices[nextRow]);
			if (distanceToMinus1 > temp.length()) {
				// Next row is nearest
				nearestRow = best[0];
			}
			else {
				// Previous row is nearest
				nextRow = best[0];
			}
			Vector3D A = new Vector3D(tube.bottomVertices[(nearestRow << 1) * 3], tube.bottomVertices[(nearestRow << 1) * 3 + 1], tube.bottomVertices[(nearestRow << 1) * 3 + 2]);
			Vector3D B = new Vector3D(tube.bottomVertices[(nextRow << 1) * 3], tube.bottomVertices[(nextRow << 1) * 3 + 1], tube.bottomVertices[(nextRow << 1) * 3 + 2]);
			Vector3D surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(B, A), new Vector3D(0.0F, 1.0F, 0.0F)));
			float distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(tube.vertices[nearestRow], pos);
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getVelocity();
				unit.surfaceNormal.subtract(uVel);
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setAnchor(uVel);
				return;
			}
			// Compute the distance from the center surface
			A = new Vector3D(tube.outerVertices[(nearestRow << 1) * 3 + 3], tube.outerVertices[(nearestRow << 1) * 3 + 1 + 3], tube.outerVertices[(nearestRow << 1) * 3 + 2 + 3]);
			B = new Vector3D(tube.outerVertices[(nextRow << 1) * 3 + 3], tube.outerVertices[(nextRow << 1) * 3 + 1 + 3], tube.outerVertices[(nextRow << 1) * 3 + 2 + 3]);
			surfacePlane = Vector3D.normalized(Vector3D.cross(Vector3D.subtract(A, B), new Vector3D(0.0F, 1.0F, 0.0F)));
			distanceToSurface = Vector3D.dot(surfacePlane, Vector3D.subtract(pos, A));
			Vector3D.subtract(tube.vertices[nearestRow], pos);
			if (distanceToSurface < 20) {
				// Collision Detected
				final Vector3D uVel = unit.getVelocity();
				unit.surfaceNormal.subtract(uVel);
				surfacePlane.scale(2 * Vector3D.dot(surfacePlane, uVel));
				uVel.subtract(surfacePlane);
				unit.setAnchor(uVel);
				return;
			}
		}
	}

	// Moves the unit to the correct slot.
	private void moveAlongSurface(final Unit unit, final int[] best) {
		unit.setSlot(this.checkGround(null, unit.getPosition(), best));
	}

	// Finds the part of the board nearest to the given point; returns {row, part}, part 0 being the bank.
	private int[] findNearestPart(final Vector3D pos) {
		final Vector3D temp = new Vector3D();
		temp.copyFrom(pos);
		temp.subtract(this.track.trackPoints[0]);
		float minDistance = 1000000000;
		int row = 0;
		// A value of -1 means no candidate lay under the limit. Tubes are stored as i+1 so that 0
		// stays reserved for the bank.
		int tube = -1;
		// Find minimum distance to bank
		for (int i = 1; i < this.track.trackPoints.length - 1; ++i) {
			temp.copyFrom(pos);
			temp.subtract(this.track.trackPoints[i]);
			final float squaredDistanceToPoint = temp.lengthSquared();
			if (squaredDistanceToPoint < minDistance) {
				minDistance = squaredDistanceToPoint;
				row = i;
				tube = 0;
			}
		}
		// Find minimum distance to tube
		for (int i = 0; i < this.track.segments.size(); ++i) {
			final TubeMesh temp2 = (TubeMesh) this.track.segments.elementAt(i);
			for (int j = 0; j < temp2.vertices.length - 1; ++j) {
				this.scratchC.copyFrom(pos);
				this.scratchC.subtract(temp2.vertices[j]);
				final float distanceSquared = this.scratchC.lengthSquared();
				if (distanceSquared < minDistance) {
					minDistance = distanceSquared;
					row = j;
					tube = i + 1;
				}
			}
		}
		// This is reached only when every squared distance is 1e9 or more. The fallback takes the
		// nearest bank row at any distance; it starts from row 0 but still never picks the last
		// row.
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

}
