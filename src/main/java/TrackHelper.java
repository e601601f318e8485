import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * A placed track object of one of three types: 0 and 1 are pads with a plain mesh and a glow mesh,
 * 2 is a jump ramp with a single mesh and no glow.
 */
public final class TrackHelper extends SceneNode
{
	private float m_fRadiusSq;
	
	private int m_iType;
	private MeshObject m_oMesh;
	private MeshObject m_oGlow;
	
	// Boost indicator stuff, only used for boost pads
	private float m_fBoost = 0.0f;
	private boolean m_bBoosting = false;
	
	// Angles to use when rotating pad/arrow objects
	private Vector3D m_oAngles = new Vector3D();
	
	public TrackHelper()
	{
		new Vector3D();
		transform = new Vector3D();
	}
	
	public final void init(Vector3D oPoint, int type)
	{
		m_iType = type;
		// Both pad meshes are loaded at this size, and the pickup radius below is derived from it
		// as well.
		float fSize = 64f * Scale.scale;
		
		switch(type)
		{
			case 0:
				m_oMesh = new MeshObject();
				m_oGlow = new MeshObject();
				
				m_oMesh.loadScaled(5, fSize, fSize, false, false);
				m_oGlow.loadScaled(4, fSize, fSize, false, false);
				
				break;
				
			case 1:
				m_oMesh = new MeshObject();
				m_oGlow = new MeshObject();
				
				m_oMesh.loadScaled(0, fSize, fSize, false, false);
				m_oGlow.loadScaled(1, fSize, fSize, false, false);
				
				break;
				
			case 2:
				m_oMesh = new MeshObject();
				
				m_oMesh.loadMesh("/Meshes/Other/jump.mbac", 0, 1.0f, false, false);
				break;
		}
		
		transform.copyFrom(oPoint);
			
		name = "track helper";
		
		// Half the pad size, squared, so callers can compare against squared distances without a
		// square root; with a factor of 1 this is 32 * 32 = 1024.
		m_fRadiusSq = ((fSize / 2f) * (fSize / 2f));
	}
	
	/**
	 * Must run after init, since m_oMesh is only created there; an unknown type leaves it null.
	 */
	public final void update(float fElevation, Vector3D oNormal)
	{
		// Set mesh position/height and rotation
		m_oMesh.setPosition(transform);
		m_oMesh.setElevation(fElevation - m_oMesh.getHeight());
		float roll, pitch;
		// The normal's X and Z components become pitch and roll in degrees, so the object tilts to
		// match the ground slope.
		pitch = -(float)Math.toDegrees(TubeMesh.asin(oNormal.getX()));
		roll = (float)Math.toDegrees(TubeMesh.asin(oNormal.getZ()));
		m_oAngles.setZ(pitch);
		m_oAngles.setX(roll);
		
		// Jump ramps only have a single mesh, so update it and return
		if(m_iType == 2)
		{
			m_oMesh.applyRotation(new Vector3D(0.0f, 90.0f, 0.0f));
			m_oMesh.setPlane(m_oAngles);
			
			m_oMesh.updateMatrices();
			
			return;
		}
		else
		{
			m_oMesh.setOrientation(new Vector3D(0.0f, 1.0f, 0.0f));
		}

		m_oGlow.setPosition(transform);
		// The glow is raised by the main mesh's height, not its own, so both meshes sit at the
		// same elevation.
		m_oGlow.setElevation(fElevation - m_oMesh.getHeight());
		m_oGlow.setOrientation(new Vector3D(0.0f, 1.0f, 0.0f));
		
		m_oMesh.setPlane(m_oAngles);
		m_oGlow.setPlane(m_oAngles);
		
		m_oMesh.updateMatrices();
		m_oGlow.updateMatrices();
	}
	
	/**
	 * The yaw set here is only applied on the next update, through setPlane.
	 */
	public final void turn(float degrees)
	{
		m_oAngles.setY(degrees);
	}
	
	//---------------------------------------------------------------------------
	// Name - getRadiusSq
	// Desc - Getter method for square of model's radius
	//---------------------------------------------------------------------------
	public final float getRadiusSq()
	{
		return m_fRadiusSq;
	}
	
	//---------------------------------------------------------------------------
	// Name - getType
	// Desc - Getter method for model type
	//---------------------------------------------------------------------------
	public final int getType()
	{
		return m_iType;
	}

	/**
	 * The boost counts down by delta and is clamped at zero, which also ends boosting; the glow
	 * shows only while the value is above zero.
	 */
	public final void tick(float delta)
	{
		if(m_bBoosting)
		{
			m_fBoost -= delta;
		}
		if(m_fBoost < 0.0f)
		{
			m_fBoost = 0.0f;
			m_bBoosting = false;
		}
	}
	
	//---------------------------------------------------------------------------
	// Name - render
	// Desc - Renders the glow or the plain mesh while the active flag is not set
	//---------------------------------------------------------------------------
	public final void render(Graphics3D oGraphics)
	{
		if(!active)
		{
			// Ramps have no glow mesh, so type 2 always draws the plain mesh.
			if(m_fBoost > 0.0f && m_iType != 2)
			{
				m_oGlow.render(oGraphics);
			}
			else
			{
				m_oMesh.render(oGraphics);
			}
		}
	}

	/**
	 * Restarts the countdown at 5 units of the same time scale tick receives.
	 */
	public final void startBoost()
	{
		m_bBoosting = true;
		m_fBoost = 5.0f;
	}
}
