import java.util.Random;

/**
 * Drives a kart on its own. Each update it may use the held item, looks for
 * hazards ahead, pickups to collect and karts to chase, otherwise follows the
 * track, and finally turns the chosen target into throttle, jump and steering
 * input. In pursuit mode it chases the first kart instead.
 */
public final class AiController {
	
	/**Shared random number generator.*/
	private static Random random = new Random();
	
	/**Current action: 0 none, 1 closing in, 2 following the route, 3 avoiding a hazard, 4 heading for a pickup, 5 chasing a kart.*/
	private int state;
	
	/**Kart driven by this controller.*/
	private Kart vehicle;
	
	/**Minimum alignment required to act on a target.*/
	private float steerThreshold;
	
	/**Alignment margin for chasing other karts.*/
	private float chaseThreshold;
	
	/**Alignment margin for heading to pickups.*/
	private float pickupThreshold;
	
	/**Margin used when judging hazards ahead; also sets how often steering is disturbed.*/
	private float reactionRange;
	
	/**Heading limit deciding when to jump.*/
	private float turnThreshold;
	
	/**Halt state to pause updates.*/
	public boolean halted;
	
	/**Board holding the track, the karts and the objects on it.*/
	private static Board world;
	
	/**Current position of the kart.*/
	private Vector3D position;
	
	/**Forward vector.*/
	private Vector3D forward;
	
	/**Direction of the track at the kart's point.*/
	private Vector3D trackDirection;
	
	/**Direction to current target.*/
	private Vector3D toTarget;
	
	/**Current target position.*/
	private Vector3D target;
	
	/**Temporary vector buffer.*/
	private Vector3D scratch;
	
	/**Best candidate found during a scan.*/
	private Vector3D bestTarget;
	
	/**Cosine between forward and target.*/
	private float headingDot;
	
	/**Range for engaging other karts.*/
	private float sightRange;
	
	/**Range for heading to pickups.*/
	private float pickupRange;
	
	/**Range for avoiding hazards.*/
	private float hazardRange;
	
	/**Number of segments to consider when scanning.*/
	private int segmentWindow;
	
	/**Segments already triggered to avoid repetition.*/
	private boolean[] segmentTriggered;
	
	/**Indicates whether the AI chases the first kart.*/
	private boolean pursuitMode;
	
	/**Stops AI processing.*/
	public final void halt() {halted = true;}
	
	/**Resumes AI processing.*/
	public final void resume() {halted = false; state = 0;}
	
	/**Assigns vehicle reference and control thresholds.*/
	public final void init(Kart kart, Board board, float steer, float chase, float pickup, float reaction, float turn) {
		vehicle = kart;
		steerThreshold = steer;
		chaseThreshold = chase;
		pickupThreshold = pickup;
		// Ranges scale with Scale.scale, while the pursuit distances in update are fixed.
		sightRange = 100.0f * Scale.scale;
		pickupRange = 65.0f * Scale.scale;
		hazardRange = 30.0f * Scale.scale;
		segmentWindow = 10;
		state = 0;
		world = board;
		position = new Vector3D();
		forward = new Vector3D();
		trackDirection = new Vector3D();
		toTarget = new Vector3D();
		target = new Vector3D();
		bestTarget = new Vector3D();
		scratch = new Vector3D();
		reactionRange = reaction;
		turnThreshold = turn;
		// One flag per side segment; they are never cleared here, so a segment once taken is kept.
		segmentTriggered = new boolean[world.track.segments.size()];
		pursuitMode = false;
		// Mode 3 makes every kart not under player control chase the first kart.
		if (GameScreen.mode == 3 && !vehicle.audible) pursuitMode = true;
	}
	
	/**Scans for hazards and incoming threats.*/
	private void scanForThreats() {
		if (vehicle.boosted2) return;
		float shortestDistance = hazardRange * hazardRange;
		boolean found = false;
		// check the first door group
		for (int s = 0; s < world.doorGroups[0].length; ++s) {
			boolean inWindow = false;
			if (world.doorGroups[0][s].bodyIndices[1] == vehicle.bodyIndices[1]) {
				if (world.doorGroups[0][s].bodyIndices[0] >= vehicle.bodyIndices[0]) {
					if (world.doorGroups[0][s].bodyIndices[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				} else {
					// Behind the kart on the same track: only counts on the main track (bodyIndices[1]
					// 0), where the index wraps; for example with 100 points, kart at 95 and window 10,
					// an object at 3 counts because 100 + 3 <= 105.
					if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.doorGroups[0][s].bodyIndices[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				}
			}
			if (inWindow) {
				toTarget.copyFrom(world.doorGroups[0][s].getTransform());
				toTarget.subtract(position);
				float magSq;
				// Obstacles in the first group are never kept as the nearest; any one within its
				// radius plus a fixed margin that lies ahead makes the kart jump and then reset
				// the jump at once, during the scan itself.
				if ((magSq = toTarget.lengthSquared()) >= world.doorGroups[0][s].getRadiusSq() + 400.0f) continue;
				headingDot = forward.cosineXZ(toTarget);
				if (headingDot <= 0.0f) continue;
				// Keeps the object only if its angular radius covers the heading: 1 - r²/d² is
				// cos² of the half-angle the object spans, and reactionRange widens the heading
				// cosine so hazards slightly off the line still count.
				if (1.0f - (world.doorGroups[0][s].getRadiusSq() / magSq) >= (headingDot + reactionRange) * (headingDot + reactionRange)) continue;
				vehicle.jump();
				vehicle.resetJump();
			}
		}
		// check items
		for (int s = 0; s < world.items.length; ++s) {
			boolean inWindow = false;
			if (world.items[s].slots[1] == vehicle.bodyIndices[1]) {
				if (world.items[s].slots[0] >= vehicle.bodyIndices[0]) {
					if (world.items[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				} else {
					if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.items[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				}
			}
			if (inWindow) {
				toTarget.copyFrom(world.items[s].getPosition());
				toTarget.subtract(position);
				float magSq;
				if ((magSq = toTarget.lengthSquared()) >= shortestDistance) continue;
				headingDot = forward.cosineXZ(toTarget);
				if (headingDot <= 0.0f) continue;
				if (1.0f - (world.items[s].getRadiusSquared() / magSq) >= (headingDot + reactionRange) * (headingDot + reactionRange)) continue;
				shortestDistance = magSq;
				// bestTarget now refers to the object's own position vector rather than a copy, so
				// target follows that object if it moves before steering runs.
				bestTarget = world.items[s].getPosition();
				found = true;
			}
		}
		// check cones and projectiles
		if (GameScreen.mode != 2 && GameScreen.itemsOn) {
			for (int s = 0; s < world.cones.length; ++s) {
				boolean inWindow = false;
				if (world.cones[s].slots[1] == vehicle.bodyIndices[1]) {
					if (world.cones[s].slots[0] >= vehicle.bodyIndices[0]) {
						if (world.cones[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
					} else {
						if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.cones[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
					}
				}
				if (!inWindow || !world.cones[s].active) continue;
				toTarget.copyFrom(world.cones[s].getPosition());
				toTarget.subtract(position);
				float magSq;
				if ((magSq = toTarget.lengthSquared()) >= shortestDistance) continue;
				headingDot = forward.cosineXZ(toTarget);
				if (headingDot <= 0.0f) continue;
				if (1.0f - (world.cones[s].getRadiusSquared() / magSq) >= (headingDot + reactionRange) * (headingDot + reactionRange)) continue;
				shortestDistance = magSq;
				bestTarget = world.cones[s].getPosition();
				found = true;
			}
			if (GameScreen.itemsOn) {
				for (int s = 0; s < world.projectiles.length; ++s) {
					boolean inWindow = false;
					if (world.projectiles[s].slots[1] == vehicle.bodyIndices[1]) {
						if (world.projectiles[s].slots[0] >= vehicle.bodyIndices[0]) {
							if (world.projectiles[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
						} else {
							if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.projectiles[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
						}
					}
					if (!inWindow || !world.projectiles[s].active) continue;
					toTarget.copyFrom(world.projectiles[s].getPosition());
					toTarget.subtract(position);
					float magSq;
					if ((magSq = toTarget.lengthSquared()) >= shortestDistance) continue;
					headingDot = forward.cosineXZ(toTarget);
					if (headingDot <= 0.0f) continue;
					if (1.0f - (world.projectiles[s].getRadiusSquared() / magSq) >= (headingDot + reactionRange) * (headingDot + reactionRange)) continue;
					shortestDistance = magSq;
					bestTarget = world.projectiles[s].getPosition();
					found = true;
				}
			}
		}
		if (found) {
			state = 3;
			target = bestTarget;
		}
	}
	
	/**Looks for pickups within range.*/
	private void scanForTargets() {
		if (vehicle.scared) return;
		float shortestDistance = pickupRange * pickupRange;
		boolean found = false;
		if (GameScreen.mode != 2) {
			// check enemies
			if (vehicle.coinCount < Kart.maxPlayers) {
				for (int s = 0; s < world.enemies.length; ++s) {
					boolean inWindow = false;
					if (world.enemies[s].slots[1] == vehicle.bodyIndices[1]) {
						if (world.enemies[s].slots[0] >= vehicle.bodyIndices[0]) {
							if (world.enemies[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
						} else {
							if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.enemies[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
						}
					}
					if (!inWindow || !world.enemies[s].active) continue;
					toTarget.copyFrom(world.enemies[s].getPosition());
					toTarget.subtract(position);
					float magSq;
					if ((magSq = toTarget.lengthSquared()) >= shortestDistance) continue;
					// Outside pursuit mode a pickup must lie in the track direction (acute angle
					// with the segment vector), so the kart does not turn back for pickups it has
					// passed.
					if (!pursuitMode && !trackDirection.isAcuteXZ(toTarget)) continue;
					// pickupThreshold is a margin below 1: with 0.3 the target must be within the
					// angle whose cosine is 0.7 of the forward vector.
					if (forward.cosineXZ(toTarget) <= 1.0f - pickupThreshold) continue;
					shortestDistance = magSq;
					bestTarget = world.enemies[s].getPosition();
					found = true;
				}
			}
			// check coins
			if (GameScreen.itemsOn) {
				for (int s = 0; s < world.coins.length; ++s) {
					boolean inWindow = false;
					if (world.coins[s].slots[1] == vehicle.bodyIndices[1]) {
						if (world.coins[s].slots[0] >= vehicle.bodyIndices[0]) {
							if (world.coins[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
						} else {
							if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.coins[s].slots[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
						}
					}
					if (!inWindow || !world.coins[s].active) continue;
					toTarget.copyFrom(world.coins[s].getPosition());
					toTarget.subtract(position);
					float magSq;
					if ((magSq = toTarget.lengthSquared()) >= shortestDistance) continue;
					if (!pursuitMode && !trackDirection.isAcuteXZ(toTarget)) continue;
					if (forward.cosineXZ(toTarget) <= 1.0f - pickupThreshold) continue;
					shortestDistance = magSq;
					bestTarget = world.coins[s].getPosition();
					found = true;
				}
			}
		}
		// check the second door group
		for (int s = 0; s < world.doorGroups[1].length; ++s) {
			boolean inWindow = false;
			if (world.doorGroups[1][s].bodyIndices[1] == vehicle.bodyIndices[1]) {
				if (world.doorGroups[1][s].bodyIndices[0] >= vehicle.bodyIndices[0]) {
					if (world.doorGroups[1][s].bodyIndices[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				} else {
					if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.doorGroups[1][s].bodyIndices[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				}
			}
			if (inWindow) {
				toTarget.copyFrom(world.doorGroups[1][s].getTransform());
				toTarget.subtract(position);
				float magSq;
				if ((magSq = toTarget.lengthSquared()) >= shortestDistance) continue;
				if (!pursuitMode && !trackDirection.isAcuteXZ(toTarget)) continue;
				if (forward.cosineXZ(toTarget) <= 1.0f - pickupThreshold) continue;
				shortestDistance = magSq;
				bestTarget = world.doorGroups[1][s].getTransform();
				found = true;
			}
		}
		// check the third door group
		for (int s = 0; s < world.doorGroups[2].length; ++s) {
			boolean inWindow = false;
			if (world.doorGroups[2][s].bodyIndices[1] == vehicle.bodyIndices[1]) {
				if (world.doorGroups[2][s].bodyIndices[0] >= vehicle.bodyIndices[0]) {
					if (world.doorGroups[2][s].bodyIndices[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				} else {
					if (vehicle.bodyIndices[1] == 0 && world.track.trackPoints.length + world.doorGroups[2][s].bodyIndices[0] <= vehicle.bodyIndices[0] + segmentWindow) inWindow = true;
				}
			}
			if (inWindow) {
				toTarget.copyFrom(world.doorGroups[2][s].getTransform());
				toTarget.subtract(position);
				float magSq;
				if ((magSq = toTarget.lengthSquared()) >= shortestDistance) continue;
				if (!pursuitMode && !trackDirection.isAcuteXZ(toTarget)) continue;
				if (forward.cosineXZ(toTarget) <= 1.0f - pickupThreshold) continue;
				shortestDistance = magSq;
				bestTarget = world.doorGroups[2][s].getTransform();
				found = true;
			}
		}
		if (found) {
			state = 4;
			target = bestTarget;
		}
	}
	
	/**Calculates steering input and speed control based on AI state.*/
	private void applySteering() {
		toTarget.copyFrom(target);
		toTarget.subtract(position);
		float sineOrientation;
		float nearEnd;
		// Early in the first lap the kart's grid lane offset is blended into the aim vector:
		// nearEnd is 15% of the point count, and the weight falls from 1 towards 0 as lap -
		// trackPoints.length rises from 0 to nearEnd. Below that the weight exceeds 1.
		if ((nearEnd = world.track.trackPoints.length * 0.15f) > vehicle.lap - world.track.trackPoints.length) {
			scratch.copyFrom(vehicle.spawnPoint);
			scratch.scale(1.0f - ((vehicle.lap - world.track.trackPoints.length) / nearEnd));
			toTarget.add(scratch);
		}
		sineOrientation = forward.sineXZ(toTarget);
		headingDot = forward.cosineXZ(toTarget);
		// deadZone is the sine band inside which steering stays centred; with steerThreshold 0.9 the kart
		// steers only when the target is more than asin(0.1) off the forward axis.
		float deadZone = 1.0f - steerThreshold;
		// Brake and throttle are cleared every update, so inputs from the previous update never
		// carry over.
		vehicle.releaseBrake();
		vehicle.clearThrottle();
		switch (state) {
			case 3: {// avoiding obstacle
				vehicle.resetJump();
				vehicle.setThrottleForward();
				// In avoidance and pursuit the steering sign is the reverse of the default case,
				// so the kart turns away from a hazard and the same way the sine points when
				// closing in.
				if (sineOrientation > deadZone) vehicle.setInputDirection((byte) 1);
				else if (sineOrientation < -deadZone) vehicle.setInputDirection((byte) -1);
				else vehicle.setInputDirection((byte) 0);
			} break;
			case 1: {// closing in on the first kart in pursuit mode
				vehicle.setThrottleForward();
				// Jumps while the target is anywhere but nearly straight behind; the default case
				// jumps only when the heading cosine drops below turnThreshold, i.e. on sharp
				// turns.
				if (headingDot > -turnThreshold) vehicle.jump();
				else vehicle.resetJump();
				if (sineOrientation > deadZone) vehicle.setInputDirection((byte) 1);
				else if (sineOrientation < -deadZone) vehicle.setInputDirection((byte) -1);
				else vehicle.setInputDirection((byte) 0);
			} break;
			default: {// following the route or heading for a target
				vehicle.setThrottleForward();
				if (headingDot < turnThreshold) vehicle.jump();
				else vehicle.resetJump();
				if (sineOrientation > deadZone) vehicle.setInputDirection((byte) -1);
				else if (sineOrientation < -deadZone) vehicle.setInputDirection((byte) 1);
				else vehicle.setInputDirection((byte) 0);
			} break;
		}
	}
	
	/**Executes the AI decision sequence.*/
	public final void update() {
		if (halted) return;
		position.copyFrom(vehicle.getTransform());
		// Forward is taken from limb positions 6 minus 5 of the kart model; both must stay in that
		// order or the kart faces backwards.
		forward.copyFrom(vehicle.getLimbPositions()[6]);
		forward.subtract(vehicle.getLimbPositions()[5]);
		// State is reset every update; each later priority runs only while it is still 0, so the
		// first one to set a state wins.
		state = 0;
		if (!pursuitMode) {
			// priority 1: items
			int current;
			int next;
			// The segment vector wraps from the last point back to point 0.
			if ((next = (current = vehicle.bodyIndices[0]) + 1) == world.track.trackPoints.length) next = 0;
			trackDirection.copyFrom(world.track.trackPoints[next]);
			trackDirection.subtract(world.track.trackPoints[current]);
			switch (vehicle.getItemState()) {
				case 1:
					if (!vehicle.boostActive) vehicle.applyItem();
				break;
				case 2:
					if (!vehicle.holdingItem) vehicle.applyItem();
					// fire at the first kart if it is close and ahead
					if (0 < world.karts.length) {
						if (world.karts[0] != vehicle) {
							toTarget.copyFrom(world.karts[0].getTransform());
							toTarget.subtract(position);
							if (toTarget.lengthSquared() < sightRange * sightRange) {
								if (forward.cosineXZ(toTarget) > steerThreshold) {
									vehicle.applyItem();
								}
							}
						}
					}
				break;
				case 3:
					if (!vehicle.driller) vehicle.applyItem();
					// fire at any close kart behind
					for (int s = 0; s < world.karts.length; ++s) {
						if (world.karts[s] != vehicle) {
							toTarget.copyFrom(world.karts[s].getTransform());
							toTarget.subtract(position);
							if (toTarget.lengthSquared() < sightRange * sightRange) {
								if (forward.cosineXZ(toTarget) < -steerThreshold) {
									vehicle.applyItem();
									break;
								}
							}
						}
					}
				break;
				case 4:
					if (!vehicle.starActive) vehicle.applyItem();
				break;
				case 5:
					if (!vehicle.boosted2) vehicle.applyItem();
				break;
				case 6:
					if (!vehicle.autopilot) vehicle.applyItem();
				break;
			}
			// priority 2: threats
			scanForThreats();
			// priority 3: targets
			if (state == 0) scanForTargets();
			// priority 4: chase a close kart ahead
			if (state == 0 && !vehicle.scared) {
				int targetIndex = -1;
				float maxDot = -1.0f;
				for (int s = 0; s < world.karts.length; ++s) {
					if (world.karts[s] == vehicle) continue;
					// Unless this kart is boosted, karts that are boosted or holding an item are
					// never chased, and autopilot karts are only chased when this kart holds an item
					// or is on autopilot itself.
					if (!vehicle.boosted2 && (world.karts[s].boosted2 || world.karts[s].holdingItem || (world.karts[s].autopilot && !vehicle.holdingItem && !vehicle.autopilot))) continue;
					toTarget.copyFrom(world.karts[s].getTransform());
					toTarget.subtract(position);
					if (toTarget.lengthSquared() >= sightRange * sightRange) continue;
					if (!trackDirection.isAcuteXZ(toTarget)) continue;
					headingDot = forward.cosineXZ(toTarget);
					if (headingDot <= 1.0f - chaseThreshold) continue;
					// Picks the most directly ahead kart, not the closest.
					if (headingDot > maxDot) {
						maxDot = headingDot;
						targetIndex = s;
					}
				}
				if (targetIndex >= 0) {
					state = 5;
					target = world.karts[targetIndex].getTransform();
				}
			}
			// priority 5: just follow the route
			if (state == 0) {
				state = 2;
				int index = vehicle.bodyIndices[0];
				boolean clear = true;
				if (vehicle.bodyIndices[1] != 0) {
					// Marks this side segment as taken, so the kart keeps choosing it on later
					// laps.
					segmentTriggered[vehicle.bodyIndices[1] - 1] = true;
					TubeMesh tube = (TubeMesh) world.track.segments.elementAt(vehicle.bodyIndices[1] - 1);
					do {
						// Past the last vertex of the side segment the kart aims at the main-track
						// point the segment rejoins, taken from sideIndices[3].
						if (++index > tube.vertices.length - 1) {
							target = world.track.trackPoints[tube.sideIndices[3]];
							applySteering();
							return;
						}
						toTarget.copyFrom(tube.vertices[index]);
						toTarget.subtract(position);
						for (int s = vehicle.bodyIndices[0] + 1; s < index; ++s) {
							if (!clear) break;
							scratch.set(tube.roadVertices[s * 6], 0.0f, tube.roadVertices[s * 6 + 2]);
							scratch.subtract(position);
							// A candidate stays valid only while the line to it lies between the
							// two edges of every cross-section before it; the first
							// crossing ends the loop with index on the first point that is not
							// clear, which becomes the target.
							if (toTarget.orientationXZ(scratch) < 0) clear = false;
							scratch.set(tube.roadVertices[s * 6 + 3], 0.0f, tube.roadVertices[s * 6 + 5]);
							scratch.subtract(position);
							if (toTarget.orientationXZ(scratch) > 0) clear = false;
						}
					} while (clear);
					target = tube.vertices[index];
				} else {
					// check whether the kart is at the entry of a side segment
					for (int t = 0; t < world.track.segments.size(); ++t) {
						TubeMesh tube = (TubeMesh) world.track.segments.elementAt(t);
						// The kart counts as at a side segment's entry from 3 points before
						// cornerIndices[0] up to, but not including, cornerIndices[3].
						if (index < tube.cornerIndices[3] && index > tube.cornerIndices[0] - 4) {
							// keep taking a segment that was taken before
							if (segmentTriggered[t]) {
								target = tube.vertices[4];
								applySteering();
								return;
							}
							// rarely take the segment at random
							if (random.nextFloat() * 100 < 0.1f) {
								segmentTriggered[t] = true;
								target = tube.vertices[4];
								applySteering();
								return;
							}
							// check for any kart in that segment already
							for (int s = 0; s < world.karts.length; ++s) {
								// A kart whose bodyIndices[1] is t + 1 is inside segment t, since bodyIndices[1]
								// 0 means the main track.
								if (world.karts[s].bodyIndices[1] == t + 1) {
									segmentTriggered[t] = true;
									target = tube.vertices[4];
									applySteering();
									return;
								}
							}
						}
					}
					int scan = index;
					do {
						++index;
						++scan;
						// Wraps by trackPoints.length - 1, so the last point maps to index 1 rather
						// than 0.
						if (index > world.track.trackPoints.length - 1) index -= world.track.trackPoints.length - 1;
						toTarget.copyFrom(world.track.trackPoints[index]);
						toTarget.subtract(position);
						for (int s = vehicle.bodyIndices[0] + 1; s < scan; ++s) {
							if (s > world.track.trackPoints.length - 1) s -= world.track.trackPoints.length - 1;
							if (!clear) break;
							scratch.set(world.track.roadVertices[s * 6], 0.0f, world.track.roadVertices[s * 6 + 2]);
							scratch.subtract(position);
							if (toTarget.orientationXZ(scratch) < 0) clear = false;
							scratch.set(world.track.roadVertices[s * 6 + 3], 0.0f, world.track.roadVertices[s * 6 + 5]);
							scratch.subtract(position);
							if (toTarget.orientationXZ(scratch) > 0) clear = false;
						}
					} while (clear);
					target = world.track.trackPoints[index];
				}
			}
			applySteering();
		} else {
			// pursuit mode: chase the first kart
			toTarget.copyFrom(world.karts[0].getTransform());
			toTarget.subtract(position);
			// priority 1: attack the first kart if close enough
			if (vehicle.scared) {
				// Distances are squared: 10000 is a range of 100 units and 250000 is 500 units,
				// not scaled by Scale.scale as the ranges set in init are.
				if (toTarget.lengthSquared() < 10000) {
					target = world.karts[0].getTransform();
					state = 1;
				}
			} else {
				if (toTarget.lengthSquared() < 250000) {
					target = world.karts[0].getTransform();
					state = 5;
				}
			}
			// priority 2: threats
			if (state == 0) scanForThreats();
			// priority 3: targets
			if (state == 0) scanForTargets();
			// priority 4: just stay in the route
			if (state == 0) {
				// pick the shorter way round the track towards the first kart
				int destination;
				int direction;
				destination = vehicle.bodyIndices[0];
				int playerDestination = world.karts[0].bodyIndices[0];
				// map positions inside a segment onto the main track
				TubeMesh tubeSegment;
				if (vehicle.bodyIndices[1] != 0) {
					tubeSegment = (TubeMesh) world.track.segments.elementAt(vehicle.bodyIndices[1] - 1);
					// Integer division: destination / vertices.length is 0 for every index inside
					// the segment, so the mapped value is cornerIndices[0].
					destination = tubeSegment.cornerIndices[0] + destination / tubeSegment.vertices.length * (tubeSegment.sideIndices[0] - tubeSegment.cornerIndices[0]);
				}
				if (world.karts[0].bodyIndices[1] != 0) {
					tubeSegment = (TubeMesh) world.track.segments.elementAt(world.karts[0].bodyIndices[1] - 1);
					playerDestination = tubeSegment.cornerIndices[0] + playerDestination / tubeSegment.vertices.length * (tubeSegment.sideIndices[0] - tubeSegment.cornerIndices[0]);
				}
				if (playerDestination - destination >= 0) {
					// Goes backwards when the forward gap is more than half the track; with 100
					// points, a gap of 60 sends the kart the other way.
					if (playerDestination - destination > world.track.trackPoints.length >> 1) direction = -1;
					else direction = 1;
				} else {
					if (playerDestination - destination > -(world.track.trackPoints.length >> 1)) direction = -1;
					else direction = 1;
				}
				// While scared the direction flips, so the kart moves away from the first kart
				// instead.
				if (vehicle.scared) direction *= -1;
				state = 2;
				int index = vehicle.bodyIndices[0];
				boolean clear = true;
				if (vehicle.bodyIndices[1] == 0) {
					for (int t = 0; t < world.track.segments.size(); ++t) {
						tubeSegment = (TubeMesh) world.track.segments.elementAt(t);
						if (index < tubeSegment.cornerIndices[3] && index > tubeSegment.cornerIndices[0] - 4) {
							// Moving forward at a segment entry always takes the segment; moving
							// backwards ignores it and follows the main track.
							if (direction == 1) {
								target = tubeSegment.vertices[4];
								clear = false;
							} else clear = true;
							break;
						}
					}
					if (!clear) {
						applySteering();
						return;
					}
					int stop = index;
					do {
						index += direction;
						stop += direction;
						if (index > world.track.trackPoints.length - 1) index -= world.track.trackPoints.length - 1;
						if (index < 0) index += world.track.trackPoints.length - 1;
						toTarget.copyFrom(world.track.trackPoints[index]);
						toTarget.subtract(position);
						// Checks every cross-section between the kart and the candidate in the
						// chosen direction; the index wraps both ways.
						for (int s = vehicle.bodyIndices[0] + direction; (stop - s) * direction > 0; s += direction) {
							if (!clear) break;
							if (s > world.track.trackPoints.length - 1) s -= world.track.trackPoints.length - 1;
							if (s < 0) s += world.track.trackPoints.length - 1;
							scratch.set(world.track.roadVertices[s * 6], 0.0f, world.track.roadVertices[s * 6 + 2]);
							scratch.subtract(position);
							if (toTarget.orientationXZ(scratch) < 0) clear = false;
							scratch.set(world.track.roadVertices[s * 6 + 3], 0.0f, world.track.roadVertices[s * 6 + 5]);
							scratch.subtract(position);
							if (toTarget.orientationXZ(scratch) > 0) clear = false;
						}
					} while (clear);
					target = world.track.trackPoints[index];
				} else {
					tubeSegment = (TubeMesh) world.track.segments.elementAt(vehicle.bodyIndices[1] - 1);
					do {
						++index;
						if (index > tubeSegment.vertices.length - 1) {
							target = world.track.trackPoints[tubeSegment.sideIndices[3]];
							applySteering();
							return;
						}
						toTarget.copyFrom(tubeSegment.vertices[index]);
						toTarget.subtract(position);
						for (int s = vehicle.bodyIndices[0] + 1; s < index; ++s) {
							if (!clear) break;
							scratch.set(tubeSegment.roadVertices[s * 6], 0.0f, tubeSegment.roadVertices[s * 6 + 2]);
							scratch.subtract(position);
							if (toTarget.orientationXZ(scratch) < 0) clear = false;
							scratch.set(tubeSegment.roadVertices[s * 6 + 3], 0.0f, tubeSegment.roadVertices[s * 6 + 5]);
							scratch.subtract(position);
							if (toTarget.orientationXZ(scratch) > 0) clear = false;
						}
					} while (clear);
					target = tubeSegment.vertices[index];
				}
			}
			applySteering();
		}
	}
	
	/**Introduces a random chance of a good or bad start.*/
	public final void think() {
		float chance;
		// Higher reactionRange makes this rarer; when it happens, a positive chance gives a boost
		// lasting up to 60 times steerThreshold, and a negative one starts a spin-out instead.
		if (reactionRange < random.nextFloat()) {
			if ((chance = steerThreshold - random.nextFloat()) >= 0.0f) vehicle.startBoost(chance * 60.0f);
			else vehicle.startSpinOut(20.0f, true);
		}
		update();
	}
}
