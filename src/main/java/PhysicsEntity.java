/*
 * A box-shaped ground vehicle body that is driven one frame at a time. setup fixes mass, forces,
 * spawn position and heading, and updateGround supplies the ground height and normal under it.
 * simulate turns throttle, steering and brake state into a horizontal wheelVelocity, adds the
 * stored collision rebound (drag), slope balance and gravity, and moves transform. Before moving,
 * it saves previousPosition and speedCap. resolveCollision and pushOut push contact normals onto
 * the waypoints stack. update then replays the step from previousPosition, sliding along those
 * normals, and calls checkGround to keep the body on or above the ground.
 */
import java.util.Stack;

public class PhysicsEntity extends SceneNode
{
	/**
	 * Allocates every vector field so the getters never return null before setup; the eight limb
	 * points stay null until setup or setLimbs fills them, so getLimbPositions needs one of those
	 * first.
	 */
	PhysicsEntity( )
	{
		super( );

		rotation = new Vector3D( );
		velocity = new Vector3D( );
		transform = new Vector3D( );
		direction = new Vector3D( );
		previousPosition = new Vector3D( );
		speedCap = new Vector3D( );
		angularVelocity = new Vector3D( );
		inertia = new Vector3D( );
		velocity = new Vector3D( );
		drag = new Vector3D( );
		previousVerticalVelocity = new Vector3D( );
		wheelVelocity = new Vector3D( );
		recoil = new Vector3D( );
		slipVector = new Vector3D( );
		turnVector = new Vector3D( );
		cooldown = new Vector3D( );
		verticalVelocity = new Vector3D( );
		balance = new Vector3D( );

		surfaceNormal = new Vector3D( );
		smoothedNormal = new Vector3D( );
		tilt = new Vector3D( );

		// Raw stack of collision normals, pushed by addWaypoint and popped, newest first, by
		// update.
		waypoints = new Stack( );

		name = "Unamed Entity";
	}

	/*
	 * Set up the physics entity
	 * 
	 * @throws nothing
	 * 
	 * @param mass (a float)	mass of the physics entity
	 * @param initial (a Vector3D) position (coordinates) of the physics entity
	 */
	public final void setup( float mass, Vector3D initial, Vector3D initialHeading,
			float engineForce, float brakeRatio, float maxSpeed, float turnRate,
			float turnRateAccel, float weight )
	{
		// reverseBrake is the negative of engineForce*brakeRatio.
		this.engineForce = engineForce;
		// maxSpeed can later be changed through setMaxSpeed, while baseMaxSpeed keeps this value;
		// simulate uses the larger of the two to shape turning, and resolveCollision clamps
		// rebounds with baseMaxSpeed.
		this.maxSpeed = maxSpeed;
		baseMaxSpeed = maxSpeed;
		turnInertia = turnRate;
		turnAcceleration = turnRateAccel;
		// For example engineForce 10 and brakeRatio 0.5 give -5; stop(1) applies it, and simulate
		// applies it when throttle opposes the current gear.
		reverseBrake = -engineForce * brakeRatio;

		this.mass = mass;
		// Box moments of inertia, m(a²+b²)/12 per axis, so width, height and depth must be set
		// before setup or they count as 0; for example mass 12 with width 2 and depth 2 gives an X
		// value of 8.
		inertia.setX( 1.0f / 12.0f * this.mass * (width * width + depth * depth) );
		inertia.setY( 1.0f / 12.0f * this.mass * (height * height + depth * depth) );
		inertia.setZ( 1.0f / 12.0f * this.mass * (width * width + height * height) );

		extraWeight = weight;

		transform.copyFrom( initial );
		previousPosition.copyFrom( initial );
		// Sets direction and the yaw in rotation.y from initialHeading; a zero-length initialHeading
		// divides by zero.
		steerToward( initialHeading );

		// Starting groundHeight at the spawn height means the first updateGround measures
		// heightDelta against the spawn point.
		groundHeight = initial.getY( );

		float increment = 8.0f * springRate;

		jumpHeight = -(LevelData.halfScale * LevelData.halfScale * (increment / 2) * (increment / 2))
				/ 
				(1 - increment / 2);

		// jumpHeight is both the upward speed jump gives and the downward speed past which
		// simulate stops driving and clears airborne.
		jumpHeight = 50;

		// Limb offsets start as zero vectors; setLimbs may later replace these references.
		for( int i = 0; i < 8; i++ )
		{
			points[ i ] = new Vector3D( );
		}
	}

	/**
	 * timeScale is static, so this resets the speed, drag, turn and balance cut-off thresholds for
	 * every entity at once.
	 */
	public static void resetTimeScale( )
	{
		timeScale = 1.0f;
	}
	
	public final int getStateCode()
	{
		return 0;
	}

	protected final void setWidth( float width )
	{
		this.width = width;
	}

	protected final float getWidth( )
	{
		return this.width;
	}

	protected final void setHeight( float height )
	{
		this.height = height;
	}

	protected final float getHeight( )
	{
		return this.height;
	}

	protected final void setDepth( float depth )
	{
		this.depth = depth;
	}

	protected final float getDepth( )
	{
		return this.depth;
	}

	protected final void setLimbs( Vector3D[] points )
	{
		// References are stored, not copied; more than eight points throws
		// ArrayIndexOutOfBoundsException, and fewer leave the remaining slots unchanged.
		for( int i = 0; i < points.length; i++ )
		{
			this.points[ i ] = points[ i ];
		}
	}

	public final Vector3D[] getLimbPositions( )
	{
		// Each local offset is rotated about Y by the yaw in rotation.y and then moved by
		// transform; Y is only offset. For example yaw 90 turns offset (1,0,0) into (0,0,-1)
		// relative to the position. New vectors are returned, so callers can change them freely.
		Vector3D[] vector = new Vector3D[ 8 ];
		for( int i = 0; i < 8; i++ )
		{
			vector[ i ] = new Vector3D(
					points[ i ].getX( ) * (float)
							Math.cos( Math.toRadians( rotation.getY( ) ) )
							+ points[ i ].getZ( ) * (float) Math.sin( Math
									.toRadians( rotation.getY( ) ) )
							+ transform.getX( ),
					points[ i ].getY( ) + transform.getY( ),
					points[ i ].getX( ) * (float)
							(-1 * Math.sin( Math.toRadians( rotation.getY( ) ) ))
							+ points[ i ].getZ( ) * (float) Math.cos( Math
									.toRadians( rotation.getY( ) ) )
							+ transform.getZ( ) );
		}

		return vector;
	}

	public final void setTurnRate( float turnSpeed )
	{
		this.turnSpeed = turnSpeed;
	}

	public final void setStepCount( int count )
	{
		stepCount = count;
	}

	public final float getStepCount( )
	{
		return stepCount;
	}

	public final float getTurnRate( )
	{
		return turnSpeed;
	}

	protected final void setSteerRatio( float ratio )
	{
		steerRatio = ratio;
	}

	public final float getMass( )
	{
		return mass;
	}

	public final Vector3D getPreviousPosition( )
	{
		return previousPosition;
	}

	/*
	 * Turns the entity so that it faces along the supplied direction.
	 * 
	 * @throws nothing
	 * 
	 * @param other the direction the entity is to face
	 */
	public final void steerToward( Vector3D other )
	{
		// Keeps the caller's length; updateSteering normalizes direction on its next run.
		direction.copyFrom( other );

		// The ratio passed to TubeMesh.acos is the dot product with (0,0,-1) over the length,
		// which is -z/length. Positive X selects the negated branch, so heading (1,0,0) gives
		// ratio 0 with a negative yaw, and (0,0,-1) gives ratio 1. updateSteering's else branch
		// rebuilds direction from this yaw.
		if( other.getX( ) > 0 )
		{
			rotation.setY(
					(float) -Math.toDegrees( TubeMesh
							.acos( ( ( other.getX( ) )
									* ( 0 ) + ( -other.getZ( ) * 1 ) )
									/ ( other.length( ) ) ) ) );
		}
		else
		{
			rotation.setY(
					(float) Math.toDegrees(
							TubeMesh.acos( ( ( other.getX( ) )
									* ( 0 ) + ( -other.getZ( ) * 1 ) )
									/ ( other.length( ) ) ) ) );
		}
	}

	public final Vector3D getBodyDirection( )
	{
		// In reverse the body faces opposite its travel; otherwise the live direction object
		// itself is returned.
		if( gear == -1 )
		{
			return Vector3D.negate( direction );
		}
		else
		{
			return direction;
		}
	}

	public final void updateWeight( float increase )
	{
		// weight stays 0 until this runs, and simulate scales drag decay and divides slope lean by
		// it.
		baseWeight = 2f;

		weight = baseWeight + extraWeight;
	}

	public final byte getGear( )
	{
		return gear;
	}

	public final Vector3D getPosition( )
	{
		// Returns the live position vector, so changing it moves the entity.
		return transform;
	}

	protected final void setMaxSpeed( float speed )
	{
		maxSpeed = speed;
	}

	protected final float getMaxSpeed( )
	{
		return maxSpeed;
	}

	protected final float getBaseMaxSpeed( )
	{
		return baseMaxSpeed;
	}

	protected final Vector3D getVelocityCopy( )
	{
		return new Vector3D( velocity );
	}

	protected final Vector3D getSpeedVector( )
	{
		return wheelVelocity;
	}

	protected final Vector3D getCooldown( )
	{
		return cooldown;
	}

	protected final void applyVerticalImpulse( float increase )
	{
		// Replaces rather than adds vertical velocity; any nonzero value makes simulate apply
		// gravity every step until checkGround or simulate clears it.
		verticalVelocity
				.copyFrom( new Vector3D( 0, 1 * increase, 0 ) );
	}

	protected final Vector3D getVerticalVelocity( )
	{
		return verticalVelocity;
	}

	protected final float getAcceleration( )
	{
		return acceleration;
	}

	protected final Vector3D getSmoothedNormal( )
	{
		return smoothedNormal;
	}

	protected final Vector3D getTilt( )
	{
		return tilt;
	}

	protected final Vector3D getRotation( )
	{
		return rotation;
	}

	protected final Vector3D getAngularVelocity( )
	{
		return angularVelocity;
	}

	protected final boolean isJumpReady( )
	{
		return jumpReady;
	}

	protected final boolean isAirborne( )
	{
		return airborne;
	}

	protected final boolean isBraking( )
	{
		return stopRequested;
	}

	protected final boolean isBrakeActive( )
	{
		return brakeActive;
	}

	protected final boolean isBrakeReleased( )
	{
		return wasBraking;
	}

	protected static float brakingDistance( float velocity )
	{
		// v²/(2·LevelData.halfScale); for example velocity 10 with a LevelData.halfScale of 5
		// gives 10.
		return (velocity * velocity) / (2 * LevelData.halfScale);
	}

	protected final void stop( int mode )
	{
		// Mode 2 applies a quarter of reverseBrake and mode 1 all of it. Mode 0 stops at once, and
		// it calls alignRotation first because alignRotation does nothing once wheelVelocity is
		// zero. Any other value prints a message and changes nothing.
		switch( mode )
		{
			case 2:

				force = reverseBrake / 4;
				break;

			case 1:

				force = reverseBrake;
				break;

			case 0:

				alignRotation( );

				wheelVelocity.setLength( 0 );
				force = 0;
				throttle = 0;
				break;

			default:

				System.out.println(
						"Unable to stop entity. Unknown value." );
		}
	}

	/*
	 * This method checks to see if the physics entity has acceleration.
	 * 
	 * @throws nothing
	 * 
	 * @return true (a boolean) or false (a boolean)
	 */
	public final boolean isForceApplied( )
	{
		if( force != 0 )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	protected final void clearWaypoints( )
	{
		// With the flag cleared, the next update skips the slide replay.
		pathPending = false;
		waypoints.removeAllElements( );
	}

	public final void addWaypoint( Vector3D other )
	{
		// The normal is copied so the caller may reuse its vector; the flag makes the next update
		// replay the step.
		pathPending = true;

		waypoints.push( new Vector3D( other ) );
	}

	public final void pushOut( Vector3D normal, float depth )
	{
		// Moves the body against the normal by depth; for example normal (1,0,0) with depth 0.5
		// lowers X by 0.5.
		Vector3D current = Vector3D.scale( depth, normal );
		transform.subtract( current );

		// Each call divides cooldown by 1.5 and slows the wheels by a fixed amount with no time
		// factor. A cooldown of length 1 falls to 0.667, 0.444, 0.296 and then 0.198, so the
		// fourth call resets the impulses.
		if( cooldown.length( ) > 0 )
		{
			cooldown.divide( 1.5f );

			wheelVelocity.add( Vector3D.scale( -1.7f * LevelData.halfScale
					* weight * 1.2f,
					Vector3D.normalized( wheelVelocity ) ) );

			if( cooldown.length( ) < 0.2f )
			{
				resetImpulses( );
			}
		}
		
		// Turns a pending stop into an active brake; reverseThrottle, update and simulate make the
		// same transition.
		if( stopRequested )
		{
			stopRequested = false;
			brakeActive = true;
			wasBraking = false;
		}
	}

	public final void resolveCollision( Vector3D normal,
			Vector3D otherVelocity, float otherMass, float elapsedTime, float strength,
			float dampening, float timeElapsed )
	{
		normal = Vector3D.normalized( normal );

		Vector3D direction = Vector3D.normalized( normal );
		// For a horizontal normal, (-z, y, x) is perpendicular in the XZ plane; for example
		// (1,0,0) gives (0,0,1).
		Vector3D tangent = new Vector3D( -direction.getZ( ), direction.getY( ), direction.getX( ) );

		float normalSpeed = direction.dot( velocity );
		float tangentSpeed = tangent.dot( velocity );
		float otherNormalSpeed = direction.dot( otherVelocity );

		// Guard clause
		if( normalSpeed > 0 && otherNormalSpeed < 0 && normalSpeed != -otherNormalSpeed )
		{
			return;
		}

		// Its absolute value scales the rebound, and the floor caps that factor at 10; for example
		// strength 5, timeElapsed 1, elapsedTime 0.1 and dampening 1 give 3.9.
		float disperse = Math.max(
				strength * timeElapsed - elapsedTime - dampening,
				-10 );

		// Queues the normal so the next update slides along it.
		addWaypoint( normal );

		float total = mass + otherMass;

		// One-dimensional elastic collision along the normal: v' = (v(m1-m2) + 2*m2*u)/(m1+m2).
		// For example m1 = m2 gives v' = u, so the normal velocities are exchanged. A total mass of zero
		// divides by zero.
		normalSpeed = ( normalSpeed * ( mass - otherMass ) + ( 2 * otherMass * otherNormalSpeed ) )
				/ total;

		Vector3D rebound = Vector3D.scale( Math.abs( disperse ),
				Vector3D.add(
						Vector3D.scale( normalSpeed, direction ),
						Vector3D.scale( tangentSpeed, tangent ) ) );

		// Rebound speed is forced into [baseMaxSpeed/2, baseMaxSpeed]; with baseMaxSpeed 20, a
		// length of 3 becomes 10 and 35 becomes 20.
		rebound.setLength( Math.max( Math.min( rebound.length( ),
				baseMaxSpeed ), baseMaxSpeed / 2 ) );

		// Stored as the change needed to reach the rebound; simulate adds it to velocity and
		// decays it each step.
		drag = Vector3D.subtract( rebound, velocity );
	}

	public final void setThrottleForward( )
	{
		throttle = 1;
	}

	public final void setThrottleNeutral( )
	{
		throttle = 0;
	}

	public void reverseThrottle( )
	{
		// Reverse input is ignored while the body is moving vertically.
		if( verticalVelocity.lengthSquared( ) != 0 )
		{
			return;
		}

		throttle = -1;
		if( stopRequested )
		{
			stopRequested = false;
			brakeActive = true;
			wasBraking = false;
		}
	}

	public final void clearThrottle( )
	{
		throttle = 0;
	}

	public final void jump( )
	{
		// A stationary body cannot jump; jumpReady must be re-armed with resetJump or reset before
		// another jump.
		if( wheelVelocity.lengthSquared( ) == 0 )
		{
			return;
		}

		if( jumpReady )
		{
			wasBraking = false;
			airborne = true;
			launching = true;
			
			if( verticalVelocity.lengthSquared( ) == 0 )
			{
				// The bonus is min(2, -heightDelta) when the ground has just risen; heightDelta
				// -0.5 adds 0.5, -3 adds 2, and any positive delta adds nothing.
				verticalVelocity.set( 0, jumpHeight
						+ Math.min( 2, -1 * Math.min( 0, heightDelta ) ),
						0 );
				
				if( audible )
				{
					SoundManager.playSound(12);
				}

				// A jump from rising ground sets fellOff, which makes simulate lift the body by
				// the rise each step until landing clears it.
				if( heightDelta < 0 )
				{
					fellOff = true;
				}
			}

			jumpReady = false;
		}
	}

	public final void resetJump( )
	{
		jumpReady = true;
	}

	/*
	 * Update the input direction
	 * 
	 * @throws nothing
	 * 
	 * @param direction (a byte) the direction
	 */
	public final void setInputDirection( byte direction )
	{
		inputDirection = direction;
	}

	public final void releaseBrake( )
	{
		// Clears steering input. Only this path sets wasBraking to true, and isBrakeReleased
		// reports that.
		inputDirection = 0;

		// Release brake if stop requested
		if( stopRequested && !brakeActive )
		{
			stopRequested = false;
			brakeActive = true;
			wasBraking = true;
		}
	}

	// Release all input actions
	public final void reset( )
	{
		// Zeroes throttle, re-arms jumping and then releases steering and the brake.
		throttle = 0;

		jumpReady = true;

		clearThrottle( );

		releaseBrake( );
	}

	public final void updateGround( float elevation, Vector3D normal )
	{
		// The difference between the old and new normals decides contact; for example (0,1,0) to
		// (0.6,0.8,0) differs by about 0.63, so it counts as contact, while an unchanged normal
		// differs by 0.
		normalChange.copyFrom( surfaceNormal );
		normalChange.subtract( normal );

		float max = normalChange.length( );
		// The entity counts as in contact only when the surface normal changed by at least
		// 0.25 since the last call.
		if( max >= 0.25f )
		{
			inContact = true;
		}
		else
		{
			inContact = false;
		}

		// Positive when the ground dropped; for example a previous height of 5 and a new one of 3
		// gives 2.
		heightDelta = groundHeight - elevation;

		groundHeight = elevation;
		surfaceNormal.copyFrom( normal );
	}

	protected final float getGroundHeight( )
	{
		return groundHeight;
	}

	private void alignWheelsToBody( )
	{
		// Keeps the speed but points the wheels along the body, or opposite it in reverse; this
		// assumes direction is unit length, as updateSteering leaves it.
		if( gear != -1 )
		{
			wheelVelocity.copyFrom( Vector3D.scale( wheelVelocity.length( ),
					direction ) );
		}
		else
		{
			wheelVelocity.copyFrom( Vector3D.scale( -wheelVelocity.length( ),
					direction ) );
		}
	}

	private void updateSteering( float elapsedTime )
	{
		// Turns direction about Y by speed/turnRadius·elapsed radians, with the sign of the
		// steering; for example speed 10, radius 20 and elapsed 0.1 give 0.05. Tipping halves the
		// turn, and a flipped body keeps its heading.
		if( angularVelocity.getY( ) != 0 && !flipped )
		{
			float x = direction.getX( );
			float z = direction.getZ( );

			float angle;
			if( angularVelocity.getY( ) > 0 )
			{
				angle = (wheelVelocity.length( ) / turnRadius) * elapsedTime;
			}
			else
			{
				angle = -(wheelVelocity.length( ) / turnRadius) * elapsedTime;
			}

			if( tipping )
			{
				angle /= 2f;
			}

			direction.setX( x * (float) Math.cos( angle )
					+ z * (float) Math.sin( angle ) );
			direction.setZ( -x * (float) Math.sin( angle )
					+ z * (float) Math.cos( angle ) );
		}
		else if( !flipped )
		{
			// Without steering, direction is rebuilt from the yaw as (-sin yaw, 0, -cos yaw); yaw
			// 0 gives (0,0,-1), the inverse of steerToward.
			direction.set( ( 0 ) * (float) Math.cos( Math.toRadians( rotation.getY( ) ) )
					+ (-1) * (float) Math.sin( Math.toRadians( rotation.getY( ) ) ),
					0,
					( 0 ) * (float) -Math.sin( Math.toRadians( rotation.getY( ) ) )
							+ (-1) * (float) Math.cos( Math.toRadians( rotation.getY( ) ) ) );
		}

		direction.normalize( );
	}

	private void clampSpeed( float elapsedTime )
	{
		// Clamp speed
		if( wheelVelocity.length( ) < 0.5f * timeScale )
		{
			wheelVelocity.setLength( 0 );

			force = 0;
			gear = 0;

		}
		else if( wheelVelocity.length( ) > maxSpeed )
		{
			wheelVelocity.setLength( maxSpeed );
		}

		// Rotates the wheels by the same angle updateSteering uses, so travel follows the body
		// through a turn.
		if( angularVelocity.getY( ) != 0 )
		{
			float x = wheelVelocity.getX( );
			float z = wheelVelocity.getZ( );

			float angle;
			if( angularVelocity.getY( ) > 0 )
			{
				angle = (wheelVelocity.length( ) / turnRadius) * elapsedTime;
			}
			else
			{
				angle = -(wheelVelocity.length( ) / turnRadius) * elapsedTime;
			}

			wheelVelocity.setX( x * (float) Math.cos( angle )
					+ z * (float) Math.sin( angle ) );
			wheelVelocity.setZ( -x * (float) Math.sin( angle )
					+ z * (float) Math.cos( angle ) );
		}
	}

	private void alignRotation( )
	{
		// The yaw is refreshed from direction only while the body is moving and steering, using
		// the same formula as steerToward.
		if( wheelVelocity.lengthSquared( ) != 0
				&& angularVelocity.getY( ) != 0 )
		{
			if( direction.getX( ) > 0 )
			{
				rotation.setY(
						(float) -Math.toDegrees( TubeMesh
								.acos( ( ( direction.getX( ) )
										* ( 0 ) + ( -direction.getZ( ) * 1 ) )
										/ ( direction.length( ) ) ) ) );
			}
			else
			{
				rotation.setY(
						(float) Math.toDegrees( TubeMesh
								.acos( ( ( direction.getX( ) )
										* ( 0 ) + ( -direction.getZ( ) * 1 ) )
										/ ( direction.length( ) ) ) ) );
			}
		}
	}

	private void resetImpulses( )
	{
		// Clears all impulse vectors and points the wheels back along the body.
		cooldown.setLength( 0 );
		slipVector.setLength( 0 );
		recoil.setLength( 0 );
		turnVector.setLength( 0 );

		alignWheelsToBody( );
	}

	/*
	 * Update information about the physics entity, such as jumps and movement
	 * 
	 * @throws nothing
	 * 
	 * @param elapsed (a float)	elapsed time
	 */
	public void update( float elapsed )
	{
		// Runs only after collisions were queued. Speed is capped at the wheel speed saved by
		// simulate, so a collision never adds speed.
		if( pathPending )
		{
			if( wheelVelocity.length( ) > speedCap.length( ) )
			{
				wheelVelocity.setLength( speedCap.length( ) );
			}

			Vector3D slideVelocity = new Vector3D( velocity );
			Vector3D normal = new Vector3D( );

			// Each normal whose isAcuteXZ test against the movement fails projects the slide
			// velocity onto the tangent from cross(normal, up); with tangent (0,0,1), velocity
			// (3,0,4) becomes (0,0,4).
			while( !waypoints.empty( ) )
			{
				normal.copyFrom( (Vector3D)waypoints.pop( ) );

				if( !normal.isAcuteXZ( Vector3D.normalized( slideVelocity ) ) )
				{
					Vector3D tangent = Vector3D.cross( normal,
							new Vector3D( 0, 1, 0 ) );
					tangent.normalize( );

					slideVelocity.copyFrom( Vector3D.scale(
							Vector3D.dot( new Vector3D( slideVelocity ), tangent )
									/ Vector3D.dot( tangent, tangent ),
							tangent ) );
				}
			}

			// Simulate
			transform.copyFrom( previousPosition );
			transform.add( Vector3D.scale( elapsed, slideVelocity ) );

			updateSteering( elapsed );

			if( cooldown.length( ) > 0 )
			{
				cooldown.divide( 1.5f );

				wheelVelocity.add( Vector3D.scale(
						-elapsed * LevelData.halfScale
								* weight * 1.2f,
						Vector3D.normalized( wheelVelocity ) ) );

				if( cooldown.length( ) < 0.2f )
				{
					resetImpulses( );
				}
			}

			clampSpeed( elapsed );
			alignRotation( );

			if( stopRequested )
			{
				stopRequested = false;
				brakeActive = true;
				wasBraking = false;
			}

			// Halves the slope drift after a collision step.
			balance.divide( 2 );

			pathPending = false;
		}			

		checkGround( elapsed );
	}

	public final void checkGround( float elapsed )
	{
		// width/2 serves as the distance from the centre down to the bottom in every ground check.
		if( transform.getY( ) - (width / 2) < groundHeight )
		{
			transform.setY(
					groundHeight + (width / 2) );
			
			if( verticalVelocity.lengthSquared() != 0 )
			{
				if( !airborne )
				{
					// Slow the box down when it lands
					float factor = 1f
							- (0.5f / ( 2 * maxSpeed - (LevelData.halfScale * elapsed) ))
									* verticalVelocity.length();

					wheelVelocity.scale( factor );

					clampSpeed( elapsed );
					alignRotation( );
				}

				// Only downward motion is zeroed, so an upward launch that starts below the ground
				// surface survives.
				if( verticalVelocity.getY( ) < 0 )
				{
					verticalVelocity.setLength( 0 );

					fellOff = false;
				}

				// Stop the car from sticking upwards after landing
				airborne = false;
				launching = false;
			}
		}
		
		// Out of contact and not moving vertically, the body stays glued to the ground height even
		// if it was above it.
		if( verticalVelocity.lengthSquared() == 0 && !inContact )
		{
			transform.setY( groundHeight + (width / 2) );
		}
	}

	public final float getClearance( )
	{
		// Negative when the bottom has sunk below the ground.
		return transform.getY( ) - (width / 2) - groundHeight;
	}

	public void simulate( float elapsed )
	{
		// The step runs only while the inherited active flag is false.
		if( !active )
		{
			float elapsedTime = elapsed;

			// Saves the start position and speed that update uses to replay this step after
			// collisions.
			previousPosition.copyFrom( transform );
			speedCap.copyFrom( wheelVelocity );
			
			float base = baseMaxSpeed;
			if( maxSpeed > base )
			{
				base = maxSpeed;
			}
			// With dampingShape 2, the limit is 2·turnInertia at rest and turnInertia at full
			// speed; for example turnInertia 30 at half speed gives 60/1.25 = 48.
			maxTurnSpeed = dampingShape * turnInertia / (((wheelVelocity.length() / base) * (wheelVelocity.length() / base))
					* (dampingShape - 1) + 1);

			// Gearing for player
			if( attached )
			{
				// Throttle against the current gear applies reverseBrake until clampSpeed drops
				// the gear to 0; reverse drives at half engine force, and zero throttle leaves
				// force unchanged.
				if( throttle > 0 )
				{
					if( gear != -1 )
					{
						force = engineForce;
						gear = 1;
					}
					else
					{
						force = reverseBrake;
					}
				}
				else
				if( throttle < 0 )
				{
					if( gear != 1 )
					{
						force = engineForce / 2;
						gear = -1;
					}
					else
					{
						force = reverseBrake;
					}
				}
			}

			// Allow for slow down if the vehicle is in the air
			if( stopRequested && airborne )
			{
				// Slows the steering rates to a quarter while a stop is pending in the air.
				elapsedTime /= 4f;
			}
			
			if( !airborne && verticalVelocity.lengthSquared() != 0 )
			{
				// Straighten the steering while moving vertically
				if ( angularVelocity.getY( ) > 0 )
				{
					angularVelocity.setY(	Math.max( 
							angularVelocity.getY( ) 
									- (turnAcceleration * elapsedTime), 0f ) );

					if ( !brakeActive && !stopRequested )
					{
						alignWheelsToBody( );
					}
				}
				else if( angularVelocity.getY( ) < 0 )
				{
					angularVelocity.setY(	Math.min( 
							angularVelocity.getY( ) 
									+ (turnAcceleration * elapsedTime ), 0f ) );

					if ( !brakeActive && !stopRequested )
					{
						alignWheelsToBody( );
					}
				}
			}
			// Handle turning
			else
			if( ( inputDirection > 0 && gear != -1 )
					|| ( inputDirection < 0 && gear == -1 ) )
			{
				if( airborne && gear == 1 )
				{
					stopRequested = true;
					brakeActive = false;
				}

				if( !stopRequested || Math.abs( angularVelocity.getY( ) ) < maxTurnSpeed )
				{
					Math.abs( angularVelocity.getY( ) );

					if( angularVelocity.getY() < 0 )
					{
						angularVelocity.setY( angularVelocity.getY( )
								+ turnAcceleration * elapsedTime * 10);
					}
					else
					{
						angularVelocity.setY( angularVelocity.getY( )
								+ turnAcceleration * elapsedTime );
					}

					// Clamp max turning speed
					if ( angularVelocity.getY( ) > maxTurnSpeed )
					{
						angularVelocity.setY( maxTurnSpeed );
					}
				}
			}
			else
			if( ( inputDirection < 0 && gear != -1 )
					|| ( inputDirection > 0 && gear == -1 ) )
			{
				if( airborne && gear == 1 )
				{
					stopRequested = true;
					brakeActive = false;
				}

				if( !stopRequested || Math.abs( angularVelocity.getY( ) ) < maxTurnSpeed )
				{
					Math.abs( angularVelocity.getY( ) );

					if( angularVelocity.getY() > 0 )
					{
						angularVelocity.setY( angularVelocity.getY( )
								- turnAcceleration * elapsedTime * 10);
					}
					else
					{
						angularVelocity.setY( angularVelocity.getY( )
								- turnAcceleration * elapsedTime );
					}

					// Clamp max turning speed
					if ( angularVelocity.getY() < -maxTurnSpeed )
					{
						angularVelocity.setY( -maxTurnSpeed );
					}
				}
			}
			// Wheels automatically adjust after letting go of steering
			else
			if( angularVelocity.getY( ) > 0 )
			{
				angularVelocity.setY(	Math.max( 
						angularVelocity.getY( ) 
								- (turnAcceleration * elapsedTime * 10), 0f ) );

				if ( !brakeActive && !stopRequested )
				{
					alignWheelsToBody( );
				}
			}
			else if( angularVelocity.getY( ) < 0 )
			{
				angularVelocity.setY(	Math.min( 
						angularVelocity.getY( ) 
								+ (turnAcceleration * elapsedTime * 10), 0f ) );

				if ( !brakeActive && !stopRequested )
				{
					alignWheelsToBody( );
				}
			}

			// For example turnAcceleration 40, timeScale 1 and elapsed 0.016 give a threshold of
			// 0.32.
			float turnThreshold = turnAcceleration * timeScale
					* Math.min( 1f, elapsedTime ) / 2;

			// Prevent rounding within threshold
			if( angularVelocity.length( ) < turnThreshold )
			{
				angularVelocity.setLength( 0 );
			}

			if (angularVelocity.getY() != 0)
			{
				// For example steerRatio 2 with 45 degrees of steering gives a radius of 2; a
				// radius of 0 only occurs with no steering, when updateSteering and clampSpeed do
				// not divide by it.
				turnRadius = Math.abs( steerRatio / (float)Math.tan( Math
						.toRadians( angularVelocity.getY( ) ) ) );
			}
			else
			{
				turnRadius = 0;
			}

			// Compute acceleration based on phase of motion
			// Reverse - uses engine force
			if( gear == -1 )
			{
				// In reverse, drag rises linearly with speed. Forward drag rises with the square
				// of speed/maxSpeed, so at maxSpeed it equals engineForce and forward
				// acceleration is zero.
				dragForce = (velocity.length( ) * engineForce) / maxSpeed;
				acceleration = ( force - dragForce ) / mass;
			}
			else
			// Forward - uses regular force
			{
				float appliedForce = force;

				if( boosted )
				{
					// Boost triples forward force and outranks slowed, which quarters it; reverse
					// ignores both.
					appliedForce *= 3.0f;
				}
				else if( slowed )
				{
					appliedForce /= 4.0f;
				}

				// For example engineForce 10, maxSpeed 20, speed 10 and mass 5 give a drag of 2.5
				// and an acceleration of (10-2.5)/5 = 1.5.
				dragForce = (
						(velocity.length( ) / maxSpeed)
								* (velocity.length( ) / maxSpeed)) * engineForce;
				acceleration = (
						(appliedForce - dragForce) / mass);
			}

			// Turn the body direction
			updateSteering( elapsed );

			// Driving, braking and slipping update only while the body is not falling faster than
			// jumpHeight.
			if( verticalVelocity.getY( ) > -jumpHeight )
			{
				if( stopRequested )
				{
					if( !flipped )
					{
						// Simulate slipping before flipping
						float speed = wheelVelocity.length( );

						wheelVelocity.normalize( );
						wheelVelocity.add( Vector3D.scale( 0.05f, direction ) );
						wheelVelocity.setLength( speed + ( elapsed * acceleration ) );

						float angle = (float) Math.toDegrees(
								TubeMesh.acos(
										(
												( wheelVelocity.getX( )
														* direction.getX( ) ) + (
																wheelVelocity.getZ( ) * direction
																		.getZ( ) )
										) / ( wheelVelocity.length( ) * direction.length( ) ) ) );

						if( Math.abs( angle ) > maxSlipAngle )
						{
							tipping = true;
						}

						if( Math.abs( angle ) > maxFlipAngle )
						{
							flipped = true;
						}
					}
					else
					{
						// Accelerate along the body direction
						wheelVelocity.add( Vector3D.scale( ( elapsed * acceleration ),
								Vector3D.normalized( direction ) ) );
					}
				}
				else if( brakeActive )
				{
					tipping = false;
					flipped = false;

					// Return the object back to the common axis if slipping
					if( wheelVelocity.length( ) > 0 )
					{
						// The angle is compared in radians against turnAcceleration read as
						// degrees; 5 becomes about 0.087.
						float angle = (float) TubeMesh.acos( ( ( direction.getX( )
								* wheelVelocity.getX( ) + (
										direction.getZ( ) * wheelVelocity.getZ( ) ) )
								/ ( direction.length( ) * wheelVelocity.length( ) ) ) );

						// Each step blends turnGain parts of the current travel with one part of
						// the body direction at unchanged speed, so the wheels swing back toward
						// the body.
						wheelVelocity.copyFrom(
														Vector3D.scale(
																wheelVelocity.length( ),
																Vector3D.normalized( Vector3D.add(
																		Vector3D.scale(
																				turnGain,
																				Vector3D.normalized(
																						wheelVelocity ) ),
																		direction ) ) ) );

						// Allow speed to decelerate normally (via drag) after
						// alignment is complete
						if( angle < Math.toRadians( turnAcceleration ) )
						{
							alignWheelsToBody( );
							brakeActive = false;
						}
						else
						{
							clampSpeed( elapsed );
						}
					}
					else
					{
						// Safeguard in case braking while standing still
						brakeActive = false;
					}
				}
				else
				{
					if( wheelVelocity.lengthSquared( ) == 0 && acceleration > 0 )
					{
						// Starting from rest, the wheels take the unit body direction, negated in
						// reverse, so the acceleration below has a direction.
						wheelVelocity.copyFrom( direction );
						if( gear == -1 )
						{
							wheelVelocity.negate( );
						}
					}

					// Stops instead of reversing when one step of deceleration exceeds the speed;
					// speed 0.1 with acceleration -5 and elapsed 0.1 compares 0.01 with 0.25 and
					// stops.
					if( acceleration < 0 && wheelVelocity.lengthSquared( ) < elapsed * acceleration
							* elapsed * acceleration )
					{
						wheelVelocity.setLength( 0 );
						acceleration = 0;
					}
					else
					{
						wheelVelocity.add( Vector3D.scale(
								( elapsed * acceleration ), Vector3D
										.normalized( wheelVelocity ) ) );
					}

					clampSpeed( elapsed );
				}
			}

			// Finish the stop once the wheels have stopped
			if( wheelVelocity.lengthSquared( ) == 0 && stopRequested )
			{
				stopRequested = false;
				brakeActive = true;
				wasBraking = false;

				force = 0;
			}

			alignRotation( );

			// Velocity is rebuilt each step from the wheels, and then the rebound and slope drift
			// are added.
			velocity.copyFrom( wheelVelocity );

			// Add in drag
			drag.add( Vector3D.scale( -elapsed * LevelData.halfScale
					* weight * 0.5f,
					Vector3D.normalized( drag ) ) );
			if( drag.length( ) <  0.45f * timeScale )
			{
				drag.setLength( 0 );
			}

			velocity.add( drag );

			// Calculate inertia change in terms of the turn rate and maximum
			// speed and magnitude of movement
			if( ( surfaceNormal.getX( ) == smoothedNormal.getX( ) && surfaceNormal.getY( ) == smoothedNormal.getY( )
					&& surfaceNormal.getZ( ) == smoothedNormal.getZ( ) ) || verticalVelocity.lengthSquared( ) != 0 )
			{
				// While moving vertically, the smoothed normal leans toward the travel direction
				// at speed·elapsed/(maxSpeed·mass·rating), with rating 2 forward and 4 in reverse,
				// which pitches the tilt.
				if( verticalVelocity.lengthSquared( ) != 0 )
				{
					Vector3D turn = new Vector3D( direction );
					float speedRating = 2f;

					if( gear == -1 )
					{
						turn.negate( );
						speedRating = 4f;
					}

					Vector3D other = Vector3D
							.scale( ( ( velocity.length( ) * elapsed ) / (
									maxSpeed * mass * speedRating ) ),
									Vector3D.subtract( turn, smoothedNormal ) );

					smoothedNormal.add( other );
					smoothedNormal.normalize( );

					double difference = TubeMesh.asin( smoothedNormal.getX( ) );
					tilt.setZ( (float) -Math.toDegrees( difference ) );

					difference = TubeMesh.asin( smoothedNormal.getZ( ) );
					tilt.setX( (float) Math.toDegrees( difference ) );
				}
			}
			else
			{
				// Smooth turning
				float distance = Math.max( velocity.length( ), 5f );

				Vector3D other = Vector3D
						.scale( ( ( distance / mass ) * elapsed ),
								Vector3D.subtract( surfaceNormal, smoothedNormal ) );

				if( other.lengthSquared( ) == 0 )
				{
					smoothedNormal.copyFrom( surfaceNormal );
				}

				smoothedNormal.add( other );
				smoothedNormal.normalize( );

				double difference = TubeMesh.asin( smoothedNormal.getX( ) );
				tilt.setZ( (float) -Math.toDegrees( difference ) );

				difference = TubeMesh.asin( smoothedNormal.getZ( ) );
				tilt.setX( (float) Math.toDegrees( difference ) );
			}
			
			if( audible )
			{
				// Plays on the step where vertical speed falls to exactly zero from nonzero; this
				// depends on previousVerticalVelocity, which is stored only while audible.
				if( ( Math.abs( previousVerticalVelocity.getY() ) - Math.abs( verticalVelocity.getY() ) > 0) 
						&& ( verticalVelocity.getY() == 0) )
				{
					SoundManager.playSound(1);
				}
			}

			// Rotate object so that it spins at decreasing speeds while moving
			if( verticalVelocity.length( ) == 0 )
			{
				if( wheelVelocity.length( ) != 0 )
				{
					Vector3D slope = Vector3D.subtract(
							new Vector3D( 0, 1, 0 ), surfaceNormal );

					// The lean grows with how far the surface normal is from straight up, divided by
					// weight; weight is 0 until updateWeight is called.
					float lean = slope.length( ) / (weight);
					// The new balance length is the mean of the old length and the lean; for
					// example 0.2 and 0.4 give 0.3, pointed further toward the horizontal part of
					// the surface normal.
					float meanLean = (balance.length( ) + lean) / 2;

					Vector3D leanDirection = new Vector3D( surfaceNormal.getX( ), 0,
							surfaceNormal.getZ( ) );
					leanDirection.normalize( );
					leanDirection.scale( lean * (mass / 5) );

					balance.add(  leanDirection );
					balance.setLength(  meanLean );
				}
				else
				{
					// Without slope drive, balance decays by 0.8 per step and snaps to zero under
					// 0.4·timeScale.
					balance.scale( 0.8f );

					if( balance.length( ) < 0.4f * timeScale )
					{
						balance.setLength( 0 );
					}
				}
			}
			else
			{
				balance.scale( 0.8f );

				if( balance.length( ) < 0.4f * timeScale )
				{
					balance.setLength( 0 );
				}
			}

			if ( audible )
			{
				previousVerticalVelocity.copyFrom( verticalVelocity );
			}
			
			if( fellOff )
			{
				// After jumping from rising ground, lifts the body by the rise each step;
				// heightDelta -0.5 adds 0.5 to Y.
				if( heightDelta < 0 )
				{
					transform.setY( transform.getY() - heightDelta );
				}
			}

			// Add in gravity while airborne
			Vector3D nextPosition = Vector3D.add( transform,
					Vector3D.scale( elapsed, velocity ) );

			// Gravity is added when the next-step bottom (position plus one step of velocity,
			// minus width/2, minus groundHeight) is higher than LevelData.halfScale*elapsed^2/2, the drop of one
			// step of free fall, while in contact and not yet moving vertically; it is also added
			// whenever vertical velocity is already nonzero.
			if( ( ( ( nextPosition.getY( ) - (width / 2) ) - groundHeight ) > LevelData.halfScale * ( elapsed * elapsed )
					/ 2 && inContact && verticalVelocity.length( ) == 0 )
					|| verticalVelocity.length( ) != 0 )
			{
				verticalVelocity.add( new Vector3D( 0, -LevelData.halfScale
						* elapsed, 0 ) );
			}
			else if( ( !launching && attached )
					|| (!inContact
							&& verticalVelocity.length( ) == 0) )
			{
				transform.setY(
						groundHeight
								+ (width / 2) );

				verticalVelocity.setLength( 0 );

				fellOff = false;

				attached = true;
			}
			else if( !inContact && verticalVelocity.length( ) == 0 
					&& getClearance() > 2.0f )
			{
				verticalVelocity.add( new Vector3D( 0, -LevelData.halfScale
					* elapsed, 0 ) );
			}

			// Falling faster than jumpHeight clears airborne, so landing applies the slowdown in
			// checkGround.
			if( verticalVelocity.getY( ) < -jumpHeight )
			{
				airborne = false;
			}

			// Tilt
			velocity.add( balance );

			// Simulate
			transform.add( Vector3D.scale( elapsed, Vector3D.add(
					velocity, verticalVelocity ) ) );
		}
	}

	private Vector3D[] points = new Vector3D[ 8 ];

	protected int sequenceIndex;
	protected boolean attached = true;

	protected byte inputDirection;
	/**
	 * Gear is 1 forward and -1 reverse; clampSpeed sets it to 0 when the body stops.
	 */
	protected byte gear;
	/**
	 * Takes the values -1, 0 or 1 from the throttle methods.
	 */
	private byte throttle;

	private float mass;
	private Vector3D inertia;

	protected Vector3D direction;

	public Vector3D previousPosition;
	public Vector3D velocity;
	private Vector3D speedCap;

	public Vector3D verticalVelocity;
	private Vector3D previousVerticalVelocity;

	private Vector3D drag;
	/**
	 * Ground travel from engine and steering; its direction is the way the body moves.
	 */
	private Vector3D wheelVelocity;

	private Vector3D recoil;

	private Vector3D slipVector;
	private Vector3D turnVector;
	private Vector3D cooldown;

	private Vector3D tilt;
	private Vector3D surfaceNormal;

	private Vector3D smoothedNormal;

	private float weight;
	private float baseWeight;
	private float extraWeight;

	protected float jumpHeight;

	/**
	 * Yaw is kept in degrees in the Y component.
	 */
	private Vector3D rotation;

	private float width;
	private float height;
	private float depth;

	private float steerRatio;

	/*
	 * turnRadius determines the radius of the circle formed by the physics
	 * entity's path as it is moving and turning at the same time.
	 */
	private float turnRadius = 0;

	private Vector3D angularVelocity;

	private float turnAcceleration;
	private float turnInertia;

	private float maxTurnSpeed;

	private float baseMaxSpeed;
	private float maxSpeed;

	private float engineForce;

	private float reverseBrake;

	private float turnSpeed;

	private float stepCount;

	/**
	 * Previous ground height minus new ground height, from updateGround.
	 */
	private float heightDelta;

	private float springRate = 50f;

	/**
	 * Shared by all entities; it scales every snap-to-zero threshold.
	 */
	public static float timeScale = 1.0f;

	/**
	 * Both slip limits are in degrees.
	 */
	private float maxSlipAngle = 60.0f;

	private float maxFlipAngle = 80.0f;

	// Weight of the current velocity when realigning it with the body direction
	private float turnGain = 5.0f;

	// Amount of turning resistance
	private float dampingShape = 2.0f;

	/**
	 * stopRequested becomes brakeActive on the next collision, reverse input, brake release or
	 * full stop, and brakeActive clears once the wheels line up with the body.
	 */
	private boolean stopRequested = false;
	private boolean brakeActive = false;
	private boolean wasBraking = false;

	private float groundHeight;

	private boolean airborne = false;

	private boolean launching = false;

	private float force = 0;

	private float dragForce = 0;
	private float acceleration = 0;

	private Vector3D balance;

	/**
	 * Set by updateGround when the normal changes by at least 0.25.
	 */
	private boolean inContact = false;

	private boolean fellOff = false;

	private boolean impulseQueued = false;

	private boolean boosted = false;

	private boolean slowed = false;

	public boolean frozen = false;

	public Vector3D anchor = new Vector3D( );

	public boolean audible = false;

	/**
	 * Scratch vector reused by updateGround to avoid allocation.
	 */
	private Vector3D normalChange = new Vector3D( );

	private boolean tipping = false;
	private boolean flipped = false;

	private boolean pathPending;
	private Stack waypoints;

	/**
	 * Cleared by jump and set again by resetJump or reset.
	 */
	private boolean jumpReady = true;

	public final void setBoost( boolean activate )
	{
		boosted = activate;
	}

	public final void setSlowed( boolean activate )
	{
		slowed = activate;
	}
}
