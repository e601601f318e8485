/*
 * Draws one textured primitive through the MascotCapsule micro3d Graphics3D API. It keeps the
 * coordinate arrays and flags it passes, so a caller can move the quad with setOffset and pick the
 * texture region with setBounds between render calls.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TexturedQuad
{
	private int renderFlags;
	private int[] textureCoords;
	private int[] vertices;
	private int[] normals;
	private int[] colors;
	private Texture texture;
	private int offsetX;
	private int offsetY;

	public TexturedQuad(Texture texture)
	{
		// Slots 0 and 1 hold the offset, slot 2 is 0, and slots 3 to 6 hold the inclusive texture
		// rectangle.
		this.textureCoords = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
		this.vertices = new int[]{0, 0, 0};
		this.renderFlags = 83890192;
		this.normals = new int[0];
		this.colors = new int[0];
		this.texture = texture;
	}

	/**
	 * The right and bottom edges are inclusive, so setBounds(10, 20, 32, 16) stores 10, 20, 41 and
	 * 35.
	 */
	public final void setBounds(int left, int top, int width, int height)
	{
		this.textureCoords[0] = this.offsetX;
		this.textureCoords[1] = this.offsetY;
		this.textureCoords[2] = 0;
		this.textureCoords[3] = left;
		this.textureCoords[4] = top;
		this.textureCoords[5] = left + width - 1;
		this.textureCoords[6] = top + height - 1;
	}

	public final void render(Graphics3D graphics, FigureLayout layout, Effect3D effect)
	{
		graphics.renderPrimitives(this.texture, 0, 0, layout, effect, this.renderFlags, 1, this.vertices, this.normals, this.textureCoords, this.colors);
	}

	/**
	 * Writes the offset into the array too, so it takes effect at the next render without calling
	 * setBounds.
	 */
	public final void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
		this.textureCoords[0] = this.offsetX;
		this.textureCoords[1] = this.offsetY;
	}
}
