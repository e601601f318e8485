/**
 * Base for scene objects. It holds a name, a position vector that applyTransform overwrites in
 * place (a subclass must create it first), two body indices and an active flag.
 */
public abstract class SceneNode {
	
	protected String name;
	protected Vector3D transform;
	public int[] bodyIndices = new int[2];
	protected boolean active = false;

	public final String getName() {
		return name;
	}
	
	public final void applyTransform(Vector3D t){
		transform.copyFrom(t);
	}
	
	public final Vector3D getTransform(){
		return transform;
	}

	
	public final void activate() {
		active =  true;
	}


	public final void deactivate() {
		active = false;
	}
	
	public final boolean isActive() {
		return active;
	}

}
