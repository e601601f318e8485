import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class TexturedQuad
{
	private int renderFlags;
	private int[] vertexData;
	private int[] indices;
	private int[] shades;
	private int[] attributes;
	private Texture texture;
	private int offsetX;
	private int offsetY;

	public TexturedQuad(Texture texture)
	{
		this.vertexData = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
		this.indices = new int[]{0, 0, 0};
		this.renderFlags = 83890192;
		this.shades = new int[0];
		this.attributes = new int[0];
		this.texture = texture;
	}

	public final void setBounds(int left, int top, int width, int height)
	{
		this.vertexData[0] = this.offsetX;
		this.vertexData[1] = this.offsetY;
		this.vertexData[2] = 0;
		this.vertexData[3] = left;
		this.vertexData[4] = top;
		this.vertexData[5] = left + width - 1;
		this.vertexData[6] = top + height - 1;
	}

	public final void render(Graphics3D graphics, FigureLayout viewTransform, Effect3D effect)
	{
		graphics.renderPrimitives(this.texture, 0, 0, viewTransform, effect, this.renderFlags, 1, this.indices, this.shades, this.vertexData, this.attributes);
	}

	public final void setOffset(int x, int y)
	{
		this.offsetX = x;
		this.offsetY = y;
		this.vertexData[0] = this.offsetX;
		this.vertexData[1] = this.offsetY;
	}
}
