/**
 * One sprite region of TileTable: a texture index into TileTable.texturePaths, and the region's
 * x, y, width and height in pixels.
 */
public final class ResourceEntry
{
	private int textureIndex;
	private int x;
	private int y;
	private int width;
	private int height;

	public ResourceEntry(int textureIndex, int x, int y, int width, int height)
	{
		// The fields are set only here, so an entry never changes.
		this.textureIndex = textureIndex;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public final String getTexturePath()
	{
		// The index must lie within TileTable.texturePaths.
		return TileTable.texturePaths[this.textureIndex];
	}

	public final int getX()
	{
		return this.x;
	}

	public final int getY()
	{
		return this.y;
	}

	public final int getWidth()
	{
		return this.width;
	}

	public final int getHeight()
	{
		return this.height;
	}
}
