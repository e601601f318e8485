/*
 * Places a numbered race gate. load reads the gate mesh and its number mesh and sets the position.
 * update drops both meshes to a ground height and tilts them toward a track direction, and rotate
 * sets the yaw. After each of these, updatePoints recomputes two points, one on each side of the
 * centre, across the gate's facing. The size getters scale the gate mesh's own measured
 * dimensions.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public final class Checkpoint extends SceneNode {

	private MeshObject gateMesh;
	private MeshObject gateNumberMesh;
	/**
	 * Shared by every Checkpoint: each load adds one, and resetCount sets it back to zero.
	 */
	private static int gateCount = 0;
	private int gateIndex;
	private Vector3D rotation = new Vector3D();
	private Vector3D rightPoint;
	private Vector3D leftPoint;

	public Checkpoint() {
		rightPoint = new Vector3D();
		leftPoint = new Vector3D();
		transform = new Vector3D();
	}

	public final void load(Vector3D position, int index) {
		gateMesh = new MeshObject();

		gateMesh.loadMesh("/Meshes/Other/missiongate.mbac", 109, 5.0F, false, true);
		gateNumberMesh = new MeshObject();
		// Example: index 0 loads "gatenumber_01.mbac" with id 110, next to the gate mesh's fixed
		// id 109.
		gateNumberMesh.loadMesh(new StringBuffer().append("/Meshes/Other/gatenumber_0")
				.append(index + 1).append(".mbac").toString(),
				index + 110, 5.0F, false, true);
		transform.copyFrom(position);
		name = new StringBuffer().append("gate ").append(index).toString();
		gateIndex = index;
		gateCount++;
		updatePoints();
	}

	public final int getGateIndex() {
		return gateIndex;
	}

	public static void resetCount() {
		gateCount = 0;
	}

	public final void update(float baseY, Vector3D direction) {
		gateMesh.setPosition(transform);
		gateMesh.setElevation(baseY - gateMesh.getHeight());
		gateNumberMesh.setPosition(transform);
		gateNumberMesh.setElevation(baseY - gateMesh.getHeight());

		// The meshes are placed before the Y is overwritten, and updatePoints runs after it, so
		// both side points lie at baseY.
		transform.setY(baseY);
		rotation
				.setZ(-(float) Math.toDegrees(TubeMesh.asin(direction.getX())));
		rotation
				.setX((float) Math.toDegrees(TubeMesh.asin(direction.getZ())));

		gateMesh.applyRotation(new Vector3D(0.0F, 0.0F, 0.0F));
		gateMesh.setPlane(rotation);
		gateMesh.updateMatrices();
		gateNumberMesh.applyRotation(new Vector3D(0.0F, 0.0F, 0.0F));
		gateNumberMesh.setPlane(rotation);
		gateNumberMesh.updateMatrices();

		updatePoints();
	}

	public final void rotate(float degrees) {
		// Only the yaw changes here, so the side points move now; the meshes keep their tilt until
		// the next update.
		rotation.setY(degrees);
		updatePoints();
	}

	private void updatePoints() {
		// Facing on the ground plane from the yaw: (-sin yaw, 0, -cos yaw), so a yaw of 0 faces
		// (0, 0, -1). Crossing it with the vertical gives the sideways direction.
		Vector3D normalDir = new Vector3D(0.0F * (float) Math
				.cos(Math.toRadians(rotation.getY()))
				+ -1.0F
				* (float) Math.sin(Math.toRadians(rotation.getY())), 0.0F,
				-0.0F * (float) Math.sin(Math.toRadians(rotation.getY()))
						+ -1.0F * (float) Math.cos(Math.toRadians(rotation
								.getY())));
		normalDir.cross(new Vector3D(0.0F, 1.0F, 0.0F));
		normalDir.normalize();
		// Example: a gate mesh 30 wide gives a post span of 20, so each point lies 10 units from
		// the centre.
		rightPoint = Vector3D.scale(getPostSpan() / 2.0F, normalDir);
		rightPoint.add(transform);
		leftPoint = Vector3D.scale(-getPostSpan() / 2.0F, normalDir);
		leftPoint.add(transform);
	}

	public final float getGateWidth() {
		return gateMesh.getDepth() * 0.75F;
	}

	public final float getGateHeight() {
		return gateMesh.getHeight() * 0.75F;
	}

	public final float getFlagHeight() {
		return gateMesh.getHeight() * 1.25F;
	}

	public final float getGateDepth() {
		return 2.0F * gateMesh.getWidth() / 6.0F;
	}

	private float getPostSpan() {
		return gateMesh.getWidth() * 0.6666667F;
	}

	public final Vector3D getLeftPoint() {
		return rightPoint;
	}

	public final Vector3D getRightPoint() {
		return leftPoint;
	}

	public final void draw(Graphics3D g3d) {
		if (!active) {
			gateMesh.render(g3d);
			gateNumberMesh.render(g3d);
		}
	}
}
