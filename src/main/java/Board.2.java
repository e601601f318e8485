import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {

	private static Graphics3D graphics3D = new Graphics3D();
	public static Effect3D effect = new Effect3D();
	public static FigureLayout figureLayout = new FigureLayout();
	public static AffineTrans affine;
	public static AffineTrans lightTrans;
	public Track track;
	public Kart[] karts;
	private PhysicsEntity[] entities;
	public TrackObject[] trackObjects;
	public Billboard[] billboards;
	public Billboard[] secondaryBillboards;

	public Image horizonImage;

	// Doors placed along the track
	private TrackHelper[] doors;

	// Distance from the point (x, z) to the line z = gradient * x + constant
	private static float distanceToLine(final Vector3D p, final float gradient, final float constant) {
		// Computes |g*x - z + c| / sqrt(1 + g*g). With gradient 0 and constant 5, a point with z =
		// 2 is 3 away.
		return (float)((Math.abs((gradient * p.getX()) - p.getZ() + constant)) * (1.0 / Math.sqrt(1.0F + (gradient * gradient))));
	}

	// Scale of the minimap relative to world coordinates
	public float horizonScale;
	public int offsetX;
	public int offsetY;

	public final void initDoors() {
		try {
			final Vector3D getD = new Vector3D();

			// Without lane curves, a door is placed near every sixth track point
			if(this.track.laneCurves == null) {
				final Vector3D randomVec = new Vector3D();
				// Since i < length / 6, the index i * 6 + 3 stays at most length - 3.
				this.doors = new TrackHelper[this.track.trackPoints.length / 6];
				this.doorGroups = new TrackHelper[3][];
				// Door i goes to group i % 3, so the leftover doors go to groups 0 then 1. Seven
				// doors give group sizes 3, 2, 2.
				this.doorGroups[0] = new TrackHelper[this.doors.length / 3 + (this.doors.length % 3 >= 1 ? 1 : 0)];
				this.doorGroups[1] = new TrackHelper[this.doors.length / 3 + (this.doors.length % 3 == 2 ? 1 : 0)];
				this.doorGroups[2] = new TrackHelper[this.doors.length / 3];

				final int[] dirCounter = new int[3];
				final Random randomNumber = new Random(System.currentTimeMillis());

				for(int i = 0; i < this.doors.length; i++) {
					// Each axis gets a random offset in [0, 25).
					randomVec.set(randomNumber.nextFloat() * 25.0F, randomNumber.nextFloat() * 25.0F, randomNumber.nextFloat() * 25.0F);
					this.doors[i] = new TrackHelper();
					this.doors[i].init(Vector3D.add(this.track.trackPoints[i * 6 + 3], randomVec), i % 3);

					this.doors[i].indices = this.findNearestPart(this.doors[i].getCenter());
					final Vector3D getAB;
					(getAB = new Vector3D(this.track.trackPoints[this.doors[i].indices[0]])).subtract(this.track.trackPoints[(this.doors[i].indices[0] + 1) % this.track.trackPoints.length]);
					getAB.normalize();
					// acos yields 0 to 180 degrees. The sign of x extends this to a full -180 to
					// 180 heading.
					float dir = (float)Math.toDegrees(TubeMesh.acos(getAB.getZ()));

					if(getAB.getX() < 0.0F) {
						dir = -dir;
					}

					this.doors[i].turn(dir - 90.0F);
					final float distance = this.projectToTrack(getD, this.doors[i].getCenter(), this.doors[i].indices);
					this.doors[i].update(distance, getD);
					this.doorGroups[i % 3][dirCounter[i % 3]] = this.doors[i];
					dirCounter[i % 3]++;
				}
			} else {
				this.doors = new TrackHelper[this.track.laneCurves[0].size() + this.track.laneCurves[1].size() + this.track.laneCurves[2].size()];
				this.doorGroups = new TrackHelper[3][];

				int k = 0;
				// Lane curve 0 fills group 1, curve 2 fills group 0 and curve 1 fills group 2.
				// Each group index matches the one passed to init, and doors holds them in that
				// order.
				this.doorGroups[1] = new TrackHelper[this.track.laneCurves[0].size()];

				for(int i = 0; i < this.track.laneCurves[0].size(); i++) {
					this.doors[k] = new TrackHelper();
					this.doors[k].init((Vector3D)this.track.laneCurves[0].elementAt(i), 1);
					this.doors[k].indices = this.findNearestPart(this.doors[k].getCenter());

					final Vector3D getAB;
					// indices[1] of 0 means the nearest part is on trackPoints. Otherwise it is a
					// vertex of segment indices[1] - 1.
					if(this.doors[k].indices[1] == 0) {
						(getAB = new Vector3D(this.track.trackPoints[this.doors[k].indices[0]])).subtract(this.track.trackPoints[(this.doors[k].indices[0] + 1) % this.track.trackPoints.length]);
						getAB.normalize();
					} else {
						final TubeMesh tM = (TubeMesh)this.track.segments.elementAt(this.doors[k].indices[1] - 1);
						(getAB = new Vector3D(tM.vertices[this.doors[k].indices[0]])).subtract(tM.vertices[(this.doors[k].indices[0] + 1) % tM.vertices.length]);
						getAB.normalize();
					}

					float dir = (float)Math.toDegrees(TubeMesh.acos(getAB.getZ()));

					if(getAB.getX() < 0.0F) {
						dir = -dir;
					}

					this.doors[k].turn(dir - 90.0F);
					final float distance = this.projectToTrack(getD, this.doors[k].getCenter(), this.doors[k].indices);
					this.doors[k].update(distance, getD);
					this.doorGroups[1][i] = this.doors[k];
					k++;
				}

				this.doorGroups[0] = new TrackHelper[this.track.laneCurves[2].size()];

				for(int i = 0; i < this.track.laneCurves[2].size(); i++) {
					this.doors[k] = new TrackHelper();
					this.doors[k].init((Vector3D)this.track.laneCurves[2].elementAt(i), 0);
					this.doors[k].indices = this.findNearestPart(this.doors[k].getCenter());
					final Vector3D getAB;
					(getAB = new Vector3D(this.track.trackPoints[this.doors[k].indices[0]])).subtract(this.track.trackPoints[(this.doors[k].indices[0] + 1) % this.track.trackPoints.length]);
					getAB.normalize();
					float dir = (float)Math.toDegrees(TubeMesh.acos(getAB.getZ()));

					if(getAB.getX() < 0.0F) {
						dir = -dir;
					}

					this.doors[k].turn(dir - 90.0F);
					final float distance = this.projectToTrack(getD, this.doors[k].getCenter(), this.doors[k].indices);
					this.doors[k].update(distance, getD);
					this.doorGroups[0][i] = this.doors[k];
					k++;
				}

				this.doorGroups[2] = new TrackHelper[this.track.laneCurves[1].size()];

				for(int i = 0; i < this.track.laneCurves[1].size(); i++) {
					this.doors[k] = new TrackHelper();
					this.doors[k].init((Vector3D)this.track.laneCurves[1].elementAt(i), 2);
					this.doors[k].indices = this.findNearestPart(this.doors[k].getCenter());

					final Vector3D getAB;
					if(this.doors[k].indices[1] == 0) {
						(getAB = new Vector3D(this.track.trackPoints[this.doors[k].indices[0]])).subtract(this.track.trackPoints[(this.doors[k].indices[0] + 1) % this.track.trackPoints.length]);
						getAB.normalize();
					} else {
						final TubeMesh tM = (TubeMesh)this.track.segments.elementAt(this.doors[k].indices[1] - 1);
						(getAB = new Vector3D(tM.vertices[this.doors[k].indices[0]])).subtract(tM.vertices[(this.doors[k].indices[0] + 1) % tM.vertices.length]);
						getAB.normalize();
					}

					float dir = (float)Math.toDegrees(TubeMesh.acos(getAB.getZ()));

					if(getAB.getX() < 0.0F) {
						dir = -dir;
					}

					this.doors[k].turn(dir - 90.0F);
					final float distance = this.projectToTrack(getD, this.doors[k].getCenter(), this.doors[k].indices);
					this.doors[k].update(distance, getD);
					this.doorGroups[2][i] = this.doors[k];
					k++;
				}
			}

			// Helpers are built inside the same try block. An exception from doors or helpers is
			// only printed, so later fields may stay null.
			this.initHelpers();
		} catch (final Exception ex) {
			System.out.println("Init Helpers or Doors Exception");
			ex.printStackTrace();
		}
		// Runs even after a caught exception. It needs entities to be set, with one counter pair
		// per entity.
		this.counters = new int[this.entities.length][2];
	}

	public final void initView() {
		affine = new AffineTrans();
		lightTrans = new AffineTrans();

		// The angle argument converts jumpPower degrees to 4096 units per full turn. For example,
		// 60 degrees gives 682.
		figureLayout.setPerspective(150, (int)Clock.SCALED_1600, (int)(4096.0F * Clock.jumpPower / 360.0F));
		figureLayout.setAffineTrans(affine);
		figureLayout.setCenter(120, 160);
		effect.setTransparency(true);

		cameraPos = new Vector3D();
		cullBox = new Vector3D();
		vec = new Vector3D();

		this.introActive = false;
		stage = 0;

		Kart.alignRotation();
		// The time scale depends on the player count through LevelData.baseScale.
		PhysicsEntity.timeScale = 1.0F * LevelData.baseScale[GameScreen.playerCount];

		System.currentTimeMillis();
	}

	private static Vector3D cameraPos;
	public boolean introActive;
	private static int stage;

	private static Vector3D cullBox;

	private static Vector3D vec;

	public float defaultParams[] = new float[5];

	private Vector3D introEyeStart = new Vector3D();
	private Vector3D bounceDir = new Vector3D();
	private Vector3D tempVector = new Vector3D();

	private void buildMinimap() {

		float minX, maxX, minZ, maxZ;
		minX = maxX = this.track.trackPoints[0].getX();
		minZ = maxZ = this.track.trackPoints[0].getZ();
		// Stride 3 reads x at i and z at i + 2. The bound length - 1 keeps i + 2 in range.
		for(int i = 0; i < this.track.rightVertices.length - 1; i += 3) {
			if(minX > this.track.rightVertices[i])
				minX = this.track.rightVertices[i];
			if(maxX < this.track.rightVertices[i])
				maxX = this.track.rightVertices[i];
			if(minZ > this.track.rightVertices[i + 2])
				minZ = this.track.rightVertices[i + 2];
			if(maxZ < this.track.rightVertices[i + 2])
				maxZ = this.track.rightVertices[i + 2];
		}
		for(int i = 0; i < this.track.centerVertices.length - 1; i += 3) {
			if(minX > this.track.centerVertices[i])
				minX = this.track.centerVertices[i];
			if(maxX < this.track.centerVertices[i])
				maxX = this.track.centerVertices[i];
			if(minZ > this.track.centerVertices[i + 2])
				minZ = this.track.centerVertices[i + 2];
			if(maxZ < this.track.centerVertices[i + 2])
				maxZ = this.track.centerVertices[i + 2];
		}
		for(int k = 0; k < this.track.segments.size(); k++) {
			TubeMesh tM = (TubeMesh) this.track.segments.elementAt(k);
			for(int i = 0; i < tM.bottomVertices.length - 1; i += 3) {
				if(minX > tM.bottomVertices[i])
					minX = tM.bottomVertices[i];
				if(maxX < tM.bottomVertices[i])
					maxX = tM.bottomVertices[i];
				if(minZ > tM.bottomVertices[i + 2])
					minZ = tM.bottomVertices[i + 2];
				if(maxZ < tM.bottomVertices[i + 2])
					maxZ = tM.bottomVertices[i + 2];
			}
			for(int i = 0; i < tM.outerVertices.length - 1; i += 3) {
				if(minX > tM.outerVertices[i])
					minX = tM.outerVertices[i];
				if(maxX < tM.outerVertices[i])
					maxX = tM.outerVertices[i];
				if(minZ > tM.outerVertices[i + 2])
					minZ = tM.outerVertices[i + 2];
				if(maxZ < tM.outerVertices[i + 2])
					maxZ = tM.outerVertices[i + 2];
			}
		}
		// Both extents must be positive. A zero extent ends in an integer division by zero or a
		// zero-sized image at 271.
		int scaleX = (int) (maxX - minX);
		int scaleZ = (int) (maxZ - minZ);
		// Shrinks one HUD dimension so the map keeps the track's X:Z ratio. This writes back into
		// the GameScreen statics. Example: hudWidth 100, hudRowOffset 100, scaleX 400, scaleZ 200
		// gives hudRowOffset 200*100/400 = 50.
		if(scaleZ * GameScreen.hudWidth > scaleX * GameScreen.hudRowOffset) {
			GameScreen.hudWidth = scaleX * GameScreen.hudRowOffset / scaleZ;
		} else {
			GameScreen.hudRowOffset = scaleZ * GameScreen.hudWidth / scaleX;
		}
		if(GameScreen.hudWidth > GameScreen.hudRowOffset) {
			// Two pixels are left as a margin. Continuing the example, (50 - 2) / 200 gives
			// horizonScale 0.24.
			this.horizonScale = (float)((GameScreen.hudRowOffset) - 2) / scaleZ;
		} else {
			this.horizonScale = (float)((GameScreen.hudWidth) - 2) / scaleX;
		}

		this.horizonImage = Image.createImage(GameScreen.hudWidth, GameScreen.hudRowOffset);
		final Graphics map = this.horizonImage.getGraphics();
		// Shifts the scaled minimum corner to pixel (0, 0).
		this.offsetX = - (int) (minX * this.horizonScale);
		this.offsetY = - (int) (minZ * this.horizonScale);
		map.setColor(255, 255, 0);
		map.fillRect(0, 0, GameScreen.hudWidth, GameScreen.hudRowOffset);
		// Starts from the last vertices so the first quad closes the loop back to the start.
		// Vertex arrays hold x, y, z triples, so -6/-4 are x/z of the next-to-last right vertex
		// and -3/-1 of the last center vertex.
		int prevX1 = (int) (this.track.rightVertices[this.track.rightVertices.length - 6] * this.horizonScale);
		int prevZ1 = (int) (this.track.rightVertices[this.track.rightVertices.length - 4] * this.horizonScale);
		int prevX2 = (int) (this.track.centerVertices[this.track.centerVertices.length - 3] * this.horizonScale);
		int prevZ2 = (int) (this.track.centerVertices[this.track.centerVertices.length - 1] * this.horizonScale);

		// Steps two vertices (six floats) per pass, counted from leftVertices. rightVertices and
		// centerVertices must be at least that long.
		for(int i = 0, k = 0; i < this.track.leftVertices.length / 6; i++, k += 6) {
			final int oldX1 = prevX1;
			final int oldZ1 = prevZ1;
			final int oldX2 = prevX2;
			final int oldZ2 = prevZ2;
			prevX1 = (int) (this.track.rightVertices[k] * this.horizonScale);
			prevZ1 = (int) (this.track.rightVertices[k + 2] * this.horizonScale);
			prevX2 = (int) (this.track.centerVertices[k + 3] * this.horizonScale);
			prevZ2 = (int) (this.track.centerVertices[k + 5] * this.horizonScale);
			map.setColor(127, 127, 127);
			map.fillTriangle(oldX1 + this.offsetX, oldZ1 + this.offsetY, oldX2 + this.offsetX, oldZ2 + this.offsetY, prevX1 + this.offsetX, prevZ1 + this.offsetY);
			map.fillTriangle(oldX2 + this.offsetX, oldZ2 + this.offsetY, prevX1 + this.offsetX, prevZ1 + this.offsetY, prevX2 + this.offsetX, prevZ2 + this.offsetY);
			map.setColor(0, 0, 0);
			map.drawLine(oldX1 + this.offsetX, oldZ1 + this.offsetY, prevX1 + this.offsetX, prevZ1 + this.offsetY);
			map.drawLine(oldX2 + this.offsetX, oldZ2 + this.offsetY, prevX2 + this.offsetX, prevZ2 + this.offsetY);
		}

		prevX1 = (int) (this.track.leftVertices[this.track.leftVertices.length - 6] * this.horizonScale);
		prevZ1 = (int) (this.track.leftVertices[this.track.leftVertices.length - 4] * this.horizonScale);
		prevX2 = (int) (this.track.leftVertices[this.track.leftVertices.length - 3] * this.horizonScale);
		prevZ2 = (int) (this.track.leftVertices[this.track.leftVertices.length - 1] * this.horizonScale);

		for(int i = 0, k = 0; i < this.track.leftVertices.length / 6; i++, k += 6) {
			final int oldX1 = prevX1;
			final int oldZ1 = prevZ1;
			final int oldX2 = prevX2;
			final int oldZ2 = prevZ2;
			prevX1 = (int) (this.track.leftVertices[k] * this.horizonScale);
			prevZ1 = (int) (this.track.leftVertices[k + 2] * this.horizonScale);
			prevX2 = (int) (this.track.leftVertices[k + 3] * this.horizonScale);
			prevZ2 = (int) (this.track.leftVertices[k + 5] * this.horizonScale);
			map.setColor(255, 255, 255);
			map.fillTriangle(oldX1 + this.offsetX, oldZ1 + this.offsetY, oldX2 + this.offsetX, oldZ2 + this.offsetY, prevX1 + this.offsetX, prevZ1 + this.offsetY);
			map.fillTriangle(oldX2 + this.offsetX, oldZ2 + this.offsetY, prevX1 + this.offsetX, prevZ1 + this.offsetY, prevX2 + this.offsetX, prevZ2 + this.offsetY);
		}

		prevX1 = (int) (this.track.rightVertices[0] * this.horizonScale);
		prevZ1 = (int) (this.track.rightVertices[2] * this.horizonScale);
		prevX2 = (int) (this.track.centerVertices[3] * this.horizonScale);
		prevZ2 = (int) (this.track.centerVertices[5] * this.horizonScale);
		// Red line across the first right and center vertices.
		map.setColor(255, 0, 0);
		map.drawLine(prevX1 + this.offsetX, prevZ1 + this.offsetY, prevX2 + this.offsetX, prevZ2 + this.offsetY);

		// The yellow background becomes fully transparent, everything else half transparent
		final int rgb[] = new int[GameScreen.hudWidth * GameScreen.hudRowOffset];
		this.horizonImage.getRGB(rgb, 0, GameScreen.hudWidth, 0, 0, GameScreen.hudWidth, GameScreen.hudRowOffset);
		for(int i = 0; i < rgb.length; i ++) {
			// 0xffffff00 is the opaque yellow used as the fill at 275. Those pixels get alpha 0,
			// and every other pixel loses the top alpha bit, so 0xff808080 becomes 0x7f808080
			// (about half transparent).
			if(rgb[i] == 0xffffff00)
				rgb[i] = 0x00000000;
			else
				rgb[i] &= 0x7fffffff;
		}
		this.horizonImage = Image.createRGBImage(rgb, GameScreen.hudWidth, GameScreen.hudRowOffset, true);
	}

	public AiController[] actors;
	public TrackHelper[][] doorGroups;
	private int[][] counters;


	/**
	 * mobilePosition.length sets the actor count. karts must hold at least that many.
	 */
	private void initActors(final int[] mobilePosition) {
		this.actors = new AiController[mobilePosition.length];
		this.actors[0] = new AiController();
		this.actors[0].init(this.karts[0], this, 0.9F, 0.0F, 0.0F, 0.1F, 0.0F);
		// Actor 0 drives karts[0] with fixed parameters and starts halted.
		this.actors[0].halt();

		// Mode 1 gives every other actor the same defaultParams. Other modes pick a row per actor
		// from spawnGapsX, chosen by player count and mobilePosition[i].
		if(GameScreen.mode == 1) {
			for(int i = 1; i < this.actors.length; i++) {
				this.actors[i] = new AiController();
				this.actors[i].init(this.karts[i], this, this.defaultParams[0], this.defaultParams[1], this.defaultParams[2], this.defaultParams[3], this.defaultParams[4]);
			}
			return;
		}
		for(int i = 1; i < this.actors.length; i++) {
			this.actors[i] = new AiController();
			this.actors[i].init(this.karts[i], this, LevelData.spawnGapsX[GameScreen.playerCount][mobilePosition[i]][0], LevelData.spawnGapsX[GameScreen.playerCount][mobilePosition[i]][1],
				LevelData.spawnGapsX[GameScreen.playerCount][mobilePosition[i]][2], LevelData.spawnGapsX[GameScreen.playerCount][mobilePosition[i]][3], LevelData.spawnGapsX[GameScreen.playerCount][mobilePosition[i]][4]);
		}
	}

	private Checkpoint[] helpers;

	private int helperCount;

	public final int getHelperCount() {
		return this.helpers.length;
	}

	/**
	 * Builds one checkpoint per track end point.
	 */
	private void initHelpers() {
		this.helpers = new Checkpoint[this.track.endPoints.length];

		for(int i = 0; i < this.helpers.length; i++) {
			this.helpers[i] = new Checkpoint();
			this.helpers[i].load(this.track.endPoints[i], i);
			this.helpers[i].indices = this.findNearestPart(this.helpers[i].getCenter());

			final Vector3D getAB;
			(getAB = new Vector3D(this.track.trackPoints[this.helpers[i].indices[0]])).subtract(this.track.trackPoints[(this.helpers[i].indices[0] + 1) % this.track.trackPoints.length]);
			getAB.normalize();
			float dir = (float)Math.toDegrees(TubeMesh.acos(getAB.getZ()));

			if(getAB.getX() < 0.0F) {
				dir = -dir;
			}

			// Checkpoints turn by heading - 180, where doors use heading - 90.
			this.helpers[i].rotate(dir - 180.0F);
			final Vector3D getD = new Vector3D();
			final float distance = this.projectToTrack(getD, this.helpers[i].getCenter(), this.helpers[i].indices);
			// The projected distance is pushed 280 units further before update.
			this.helpers[i].update(distance + 280.0F, getD);
		}
	}

	private int limit = 10;
	private int cameraHeight;
}
