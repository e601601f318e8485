/**
 * Abstract base whose public kind byte starts at -1 on construction.
 */
public abstract class Entity
{
	public byte kind;
	
	protected Entity()
	{
		kind = -1;
	}
}
