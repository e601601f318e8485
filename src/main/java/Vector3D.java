/**
 * Mutable 3D float vector with paired forms: static methods return new vectors and instance
 * methods change this one. XZ-plane helpers ignore y. The length is cached behind a dirty flag;
 * setters and most mutators mark it stale, while normalize, setLength, scale and divide update the
 * cache directly.
 */
public final class Vector3D
{
	private float x;
	private float y;
	private float z;
	private float length;
	private boolean lengthDirty;

	/**
	 * Starts with a clean cached length of 0, which is exact for the zero vector.
	 */
	public Vector3D()
	{
		this.x = 0.0F;
		this.y = 0.0F;
		this.z = 0.0F;
		this.length = 0.0F;
		this.lengthDirty = false;
	}

	public Vector3D(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.lengthDirty = true;
	}

	public Vector3D(Vector3D other)
	{
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
		this.lengthDirty = true;
	}

	public final void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.lengthDirty = true;
	}

	public final void copyFrom(Vector3D other)
	{
		this.x = other.x;
		this.y = other.y;
		this.z = other.z;
		this.lengthDirty = true;
	}

	public final float getX()
	{
		return this.x;
	}

	public final float getY()
	{
		return this.y;
	}

	public final float getZ()
	{
		return this.z;
	}

	public final void setX(float x)
	{
		this.x = x;
		this.lengthDirty = true;
	}

	public final void setY(float y)
	{
		this.y = y;
		this.lengthDirty = true;
	}

	public final void setZ(float z)
	{
		this.z = z;
		this.lengthDirty = true;
	}

	public static float dot(Vector3D v1, Vector3D v2)
	{
		return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
	}

	public final float dot(Vector3D other)
	{
		return this.x * other.x + this.y * other.y + this.z * other.z;
	}

	public static Vector3D cross(Vector3D v1, Vector3D v2)
	{
		// Right-handed: (1,0,0) × (0,1,0) gives (0,0,1).
		return new Vector3D(v1.y * v2.z - v1.z * v2.y, -v1.x * v2.z + v1.z * v2.x, v1.x * v2.y - v1.y * v2.x);
	}

	public final void cross(Vector3D other)
	{
		// Temporaries keep the old x and y until all three components are computed.
		float x = this.y * other.z - this.z * other.y;
		float y = -this.x * other.z + this.z * other.x;
		float z = this.x * other.y - this.y * other.x;
		this.x = x;
		this.y = y;
		this.z = z;
		this.lengthDirty = true;
	}

	// Length is cached and only recomputed after a component changed
	public final float length()
	{
		if (this.lengthDirty)
		{
			double lengthSquared = this.x * this.x + this.y * this.y + this.z * this.z;
			length = (float) Math.sqrt(lengthSquared);
			this.lengthDirty = false;
		}
		return length;
	}

	/**
	 * Uses the cache when it is clean; otherwise it sums the squares directly, without a square
	 * root and without updating the cache.
	 */
	public final float lengthSquared()
	{
		if (this.lengthDirty)
		{
			return this.x * this.x + this.y * this.y + this.z * this.z;
		}
		return this.length * this.length;
	}

	/**
	 * Zero is handled directly. Otherwise, for example, (3,0,4) is normalised to (0.6,0,0.8) and
	 * scaled to (6,0,8), with a cached length of 10.
	 */
	public final void setLength(float newLength)
	{
		if (newLength == 0.0F)
		{
			this.x = 0.0F;
			this.y = 0.0F;
			this.z = 0.0F;
			this.length = 0.0F;
			this.lengthDirty = false;
		}
		else
		{
			this.normalize();
			this.scale(newLength);
		}
	}

	public static Vector3D normalized(Vector3D v)
	{
		float length = v.length();
		// The 0.001 floor avoids division by zero, and a zero vector stays zero.
		if (length == 0.0F)
		{
			length = 0.001F;
		}
		return new Vector3D(v.x / length, v.y / length, v.z / length);
	}

	public final void normalize()
	{
		float length = this.length();
		if (length == 0.0F)
		{
			length = 0.001F;
		}
		this.x /= length;
		this.y /= length;
		this.z /= length;
		this.length = 1.0F;
		this.lengthDirty = false;
	}

	public static Vector3D scale(float scalar, Vector3D v)
	{
		return new Vector3D(v.x * scalar, v.y * scalar, v.z * scalar);
	}

	/**
	 * Multiplying the cached length by the absolute scalar keeps a clean cache valid without a
	 * square root; a dirty cache stays dirty.
	 */
	public final void scale(float scalar)
	{
		this.x *= scalar;
		this.y *= scalar;
		this.z *= scalar;
		this.length *= Math.abs(scalar);
	}

	public static Vector3D half(float scalar, Vector3D v)
	{
		return new Vector3D(v.x / 2.0F, v.y / 2.0F, v.z / 2.0F);
	}

	public final void divide(float scalar)
	{
		this.x /= scalar;
		this.y /= scalar;
		this.z /= scalar;
		this.length /= Math.abs(scalar);
	}

	public static Vector3D subtract(Vector3D v1, Vector3D v2)
	{
		return new Vector3D(v1.x - v2.x, v1.y - v2.y, v1.z - v2.z);
	}

	public final void subtract(Vector3D other)
	{
		this.x -= other.x;
		this.y -= other.y;
		this.z -= other.z;
		this.lengthDirty = true;
	}

	public static Vector3D add(Vector3D v1, Vector3D v2)
	{
		return new Vector3D(v1.x + v2.x, v1.y + v2.y, v1.z + v2.z);
	}

	public final void add(Vector3D other)
	{
		this.x += other.x;
		this.y += other.y;
		this.z += other.z;
		this.lengthDirty = true;
	}

	public static Vector3D negate(Vector3D v)
	{
		return new Vector3D(-v.x, -v.y, -v.z);
	}

	/**
	 * Negation does not change the length, so the cache flag is left as it is.
	 */
	public final void negate()
	{
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}

	public final String toString()
	{
		return "(" + this.x + ", " + this.y + ", " + this.z + ")";
	}

	// Cosine of the angle between both vectors projected onto the XZ plane
	public final float cosineXZ(Vector3D other)
	{
		// The 1e-4 floor stops a vector with no XZ extent from dividing by zero; the result is
		// then 0.
		float length1 = Math.max(1.0E-4F, (float) Math.sqrt(this.x * this.x + this.z * this.z));
		float length2 = Math.max(1.0E-4F, (float) Math.sqrt(other.x * other.x + other.z * other.z));
		float ux = this.x / length1;
		float uz = this.z / length1;
		float vx = other.x / length2;
		float vz = other.z / length2;
		return ux * vx + uz * vz;
	}

	/**
	 * Compares the XZ dot product with zero, so perpendicular vectors also return true.
	 */
	public final boolean isAcuteXZ(Vector3D other)
	{
		float dot = this.x * other.x + this.z * other.z;
		if (dot >= 0.0F)
		{
			return true;
		}
		return false;
	}

	/**
	 * Signed sine: for this (1,0,0) and other (0,0,1) it returns 1, and -1 with the order swapped.
	 */
	public final float sineXZ(Vector3D other)
	{
		float length1 = Math.max(1.0E-4F, (float) Math.sqrt(this.x * this.x + this.z * this.z));
		float length2 = Math.max(1.0E-4F, (float) Math.sqrt(other.x * other.x + other.z * other.z));
		float ux = this.x / length1;
		float uz = this.z / length1;
		float vx = other.x / length2;
		float vz = other.z / length2;
		return ux * vz - uz * vx;
	}

	/**
	 * Returns only the sign of the XZ cross term that sineXZ uses: 1, 0 for parallel or zero
	 * vectors, or -1.
	 */
	public final int orientationXZ(Vector3D other)
	{
		float cross = this.x * other.z - this.z * other.x;
		if (cross > 0.0F)
		{
			return 1;
		}
		if (cross >= 0.0F)
		{
			return 0;
		}
		return -1;
	}
}
