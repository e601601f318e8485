/*
 * Sets up a drawable scene object in one of three forms: a flat TexturedQuad sprite, a textured
 * quad built from a tile region's vertex and texture-coordinate arrays, or a Figure loaded from a
 * mesh path. A caller picks one load method, then sets position, orientation, rotation or plane.
 * updateMatrices folds these into transformer, and render or renderWithLayout turns that into an
 * AffineTrans, joins it with a board transform and draws through Graphics3D. Sprites are shared
 * per resource id through static vectors, and clearCaches empties all of them.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Vector;

public class MeshObject {
  private boolean flat;
  private boolean simpleMesh;
  private TexturedQuad sprite;
  private Figure figure;
  private Texture texture;
  private AffineTrans transform = new AffineTrans();
  private int[] vertices;
  private int[] texCoords;
  private static Vector pooledTextures = new Vector();
  private static Vector pooledFigures = new Vector();
  private static Vector pooledPlanes = new Vector();
  private static Vector cachedSprites = new Vector();
  private static Vector cachedEffects = new Vector();
  /**
   * loadedIds and cachedSprites are parallel: the index of an id in loadedIds is the index of its
   * sprite in cachedSprites.
   */
  private static Vector loadedIds = new Vector();
  private Matrix4 transformer;
  public Vector3D position;
  protected Vector3D orientation;
  private Vector3D rotation;
  private Vector3D plane;
  private float width;
  private float height;
  private float depth;
  public int frame;
  private int regionWidth;
  private int regionHeight;
  public int frameCount;
  private String resourceName;
  private static Vector3D scratchVecA = new Vector3D();
  private static Vector3D scratchVecB = new Vector3D();
  private static boolean initialized = false;
  public boolean mirrored = false;
  private int regionX;
  private int regionY;
  private AffineTrans layoutTransform = new AffineTrans();
  private static Effect3D effect = new Effect3D();

  /**
   * Only position and transformer are made here; orientation, rotation and plane are allocated by
   * the non-flat loaders, which is why the setters check flat.
   */
  MeshObject()
  {
    this.position = new Vector3D();
    this.transformer = new Matrix4();
    if (!initialized) {
      initialized = true;
    }
  }

  public final void loadById(int id, boolean flat, boolean tiled) {
	  setResourceId(65, false, true);
  }

  /**
   * scaleSize multiplies the normalised width and height; a 64x32 region with 10 and 10 and
   * Scale.scale of 1 ends at 10 by 5. The vertex array built during loading is not changed.
   */
  public final void loadScaled(int id, float width, float height, boolean flat, boolean tiled) {
    setResourceId(id, flat, tiled);
    scaleSize(width * Scale.scale, height * Scale.scale);
  }

  public final void loadPositioned(int id, Vector3D position, Vector3D orientation, float scaleX, float scaleY, boolean flat, boolean tiled) {
    setResourceId(id, true, true);
    setPosition(position);
    setOrientation(orientation);
    scaleSize(scaleX * Scale.scale, scaleY * Scale.scale);
  }

  /**
   * resourceName must be set first, because loadSimpleMesh compares it to choose fixed dimensions.
   */
  public final void loadMesh(String meshPath, int regionId, float levelOffset, boolean flat, boolean tiled) {
    this.resourceName = meshPath;
    loadSimpleMesh(meshPath, regionId);
  }

  /**
   * The name is only printed by the diagnostics in updateMatrices.
   */
  private void setResourceId(int resourceId, boolean flat, boolean pooled) {
    this.resourceName = ("res no. " + resourceId);
    loadTexturedPlane(new Integer(resourceId), flat, pooled);
  }

  private void loadTexturedPlane(Integer resourceId, boolean flat, boolean pooled) {
    this.flat = flat;
    this.simpleMesh = false;

    Texture texture = null;
    try
    {
      ResourceEntry region = TileTable.getRegion(resourceId.intValue());

      texture = TextureCache.loadTexture(region.getTexturePath());

      this.texture = TextureCache.loadTexture(region.getTexturePath());

      this.width = region.getWidth();
      this.regionWidth = region.getWidth();
      this.height = region.getHeight();
      this.regionHeight = region.getHeight();
      this.regionX = region.getX();
      this.regionY = region.getY();

      // normalise so the longer side becomes 1
      if (this.width < this.height) {
        this.width = (this.width / this.height);
        this.height = 1.0F;
      }
      else if (this.width > this.height)
      {
        this.height = (this.height / this.width);
        this.width = 1.0F;
      }
      else
      {
        this.width = 1.0F;
        this.height = 1.0F;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    // Objects with the same id share one TexturedQuad, so render resets its bounds and offset
    // before every draw.
    if (flat) {
      if (!loadedIds.contains(resourceId)) {
        loadedIds.addElement(resourceId);
        if (pooled)
        {
          cachedSprites.addElement(new TexturedQuad(texture));
        }
        else
        {
          cachedSprites.addElement(new TexturedQuad(texture));
        }
      }
      // Works only while loadedIds and cachedSprites stay in step, which clearCaches keeps by
      // emptying both.
      this.sprite = ((TexturedQuad)cachedSprites.elementAt(loadedIds.indexOf(resourceId)));
    }
    else
    {
      this.orientation = new Vector3D();
      this.rotation = new Vector3D();
      this.plane = new Vector3D();

      // The region's corners in texels, used as texture coordinates.
      float left = this.regionX;
      float right = this.regionX + this.regionWidth;
      float top = this.regionY;
      float bottom = this.regionY + this.regionHeight;

      short[] vertices = new short[12];
      short[] texCoords = new short[8];

      
      int[] indices = { 4 };

      float my_width = this.width;
      float my_height = this.height;
      float factor;
      // Resource 65 gets a 1.7 size factor and every other id gets a third.
      if (resourceId.intValue() == 65) {
        factor = 1.7f;
      }
      else {
        factor = 0.3333333F;
      }

      // The quad is centred on the origin in the z=0 plane, with corners taken counterclockwise
      // from (-w,-h); width 1 and height 0.5 give ±100 and ±50.
      vertices[0] = (short)(int)(-my_width * 100.0F);
      vertices[1] = (short)(int)(-my_height * 100.0F);
      vertices[2] = 0;
      vertices[3] = (short)(int)(my_width * 100.0F);
      vertices[4] = (short)(int)(-my_height * 100.0F);
      vertices[5] = 0;
      vertices[6] = (short)(int)(my_width * 100.0F);
      vertices[7] = (short)(int)(my_height * 100.0F);
      vertices[8] = 0;
      vertices[9] = (short)(int)(-my_width * 100.0F);
      vertices[10] = (short)(int)(my_height * 100.0F);
      vertices[11] = 0;

      // Each vertex is paired with the texel corner in the same order, so the -h vertices take the
      // bottom texel row.
      texCoords[0] = (short)(int)left;
      texCoords[1] = (short)(int)bottom; 

      texCoords[2] = (short)(int)right;
      texCoords[3] = (short)(int)bottom;

      texCoords[4] = (short)(int)right;
      texCoords[5] = (short)(int)top; 

      texCoords[6] = (short)(int)left;
      texCoords[7] = (short)(int)top; 

      this.vertices = new int[12];
      this.texCoords = new int[8];
      
      for (int i = 0; i < 12; i++) {
        // Final coordinate is short value times Scale.scale times factor; with Scale.scale 1 and
        // factor one third, 100 becomes 33.
        this.vertices[i] = ((int) ((vertices[i]*Scale.scale * factor)));
      }
      
      for (int i = 0; i < 8; i++) {
        this.texCoords[i] = texCoords[i];
      }
    }
  }

  private void loadSimpleMesh(String meshPath, int regionId)
  {
    this.simpleMesh = true;

    boolean result = true;
    // The region's texture is fetched before the mesh, so it is loaded even when the Figure fails
    // to load.
    this.texture = TextureCache.loadTexture(TileTable.getRegion(regionId).getTexturePath());
    try
    {
      this.figure = new Figure(meshPath);
    } catch (Exception e) {
      System.out.println("Error: unable to load simple object mesh: " + meshPath);
      result = false;
    }
    if (result)
    {
      this.orientation = new Vector3D();
      this.rotation = new Vector3D();
      this.plane = new Vector3D();

      this.flat = false;
      this.figure.setTexture(this.texture);

      // Only these mesh names get fixed dimensions; any other mesh keeps its prior width, height
      // and depth, which are 0 on a new object.
      if (this.resourceName.compareTo("/Meshes/Other/missiongate.mbac") == 0)
      {
        this.width = (104.4997F * Scale.scale);
        this.height = (64.44888F * Scale.scale);
        this.depth = (38.06907F * Scale.scale);
      }
      else if ((this.resourceName.length() > 23) && (this.resourceName.substring(0, 24).compareTo("/Meshes/Other/gatenumber") == 0))
      {
        this.width = (21.59477F * Scale.scale);
        this.height = (62.57959F * Scale.scale);
        this.depth = (41.32903F * Scale.scale);
      }
    }
    else
    {
      System.out.println("There was an error in simple object.");
    }
  }

  public final float getHeight()
  {
    return this.height;
  }

  public final float getWidth()
  {
    return this.width;
  }

  public final float getDepth()
  {
    return this.depth;
  }

  public final float getRadiusSquared()
  {
    // Half the width squared; width 10 gives 25.
    return this.width / 2.0F * (this.width / 2.0F);
  }

  public final float getHitRadiusSquared()
  {
    // A fifth of the width squared; width 10 gives 4.
    return this.width / 5.0F * (this.width / 5.0F);
  }

  public final void setSize(float width, float height)
  {
    this.width = width;
    this.height = height;
    // Only the plain textured quad has a vertex array to rebuild, and it is rebuilt at half size
    // without Scale.scale or the load factor: 40 by 20 gives ±20 and ±10.
    if ((!this.flat) && (!this.simpleMesh)) {
      short[] vertices = new short[12];
      vertices[0] = ((short)(int)-this.width);
      vertices[1] = ((short)(int)-this.height);
      vertices[2] = 0;
      vertices[3] = ((short)(int)this.width);
      vertices[4] = ((short)(int)-this.height);
      vertices[5] = 0;
      vertices[6] = ((short)(int)this.width);
      vertices[7] = ((short)(int)this.height);
      vertices[8] = 0;
      vertices[9] = ((short)(int)-this.width);
      vertices[10] = ((short)(int)this.height);
      vertices[11] = 0;
      for (int i = 0; i < 12; i++)
        this.vertices[i] = ((int)(vertices[i] * 0.5F));
    }
  }

  private void scaleSize(float width, float height)
  {
    // Zero or negative factors leave the size unchanged.
    if ((width > 0.0F) && (height > 0.0F)) {
      this.width *= width;
      this.height *= height;
    }
  }

  public final void setElevation(float level)
  {
    // updateMatrices adds another height/2; height 10 at level 0 stores y=5 and translates to
    // y=10.
    this.position.setY(this.height / 2.0F + level);
  }

  public final void setPosition(Vector3D position)
  {
    this.position.copyFrom(position);
  }

  public final void setOrientation(Vector3D orientation)
  {
    if (!this.flat) {
      this.orientation.copyFrom(orientation);
      this.orientation.normalize();

      // Each rotation angle is the TubeMesh.acos of the normalised component, in degrees.
      this.rotation.setX((float)Math.toDegrees(TubeMesh.acos(this.orientation.getX())));

      this.rotation.setY((float)Math.toDegrees(TubeMesh.acos(this.orientation.getY())));

      this.rotation.setZ((float)Math.toDegrees(TubeMesh.acos(this.orientation.getZ())));
    }
  }

  public final void applyRotation(Vector3D rotation) {
    if (!this.flat) {
      this.rotation.copyFrom(rotation);
      // Each orientation component is the cosine of the matching angle: rotation (0, 90, 180)
      // gives about (1, 0, -1).
      this.orientation.setX((float)Math.cos(Math.toRadians(this.rotation.getX())));

      this.orientation.setY((float)Math.cos(Math.toRadians(this.rotation.getY())));

      this.orientation.setZ((float)Math.cos(Math.toRadians(this.rotation.getZ())));
    }
  }

  public final void setPlane(Vector3D plane) {
    if (!this.flat) {
      this.plane.copyFrom(plane);
    }
  }

  public final Vector3D getPosition() {
    return new Vector3D(this.position);
  }

  public final Vector3D getOrientation() {
    return new Vector3D(this.orientation);
  }

  public final void updateMatrices() {
    try {
      this.transformer.setIdentity();
      // The object is lifted by half its height before any rotation, so it turns about a point
      // half its height above position.
      this.transformer.translate(this.position.getX(), this.position.getY() + this.height / 2.0F, this.position.getZ());

      if (!this.flat) {
        // Plane rotations are applied first in X, Z, Y order, then the object's own rotation in X,
        // Y, Z order; flat sprites get translation only.
        this.transformer.rotate(this.plane.getX(), 1.0F, 0.0F, 0.0F);
        this.transformer.rotate(this.plane.getZ(), 0.0F, 0.0F, 1.0F);
        this.transformer.rotate(this.plane.getY(), 0.0F, 1.0F, 0.0F);

        this.transformer.rotate(this.rotation.getX(), 1.0F, 0.0F, 0.0F);
        this.transformer.rotate(this.rotation.getY(), 0.0F, 1.0F, 0.0F);
        this.transformer.rotate(this.rotation.getZ(), 0.0F, 0.0F, 1.0F);
      }
    }
    catch (Exception e)
    {
      System.out.println("All's hell broken loose!");
      System.out.println("The evil one: " + this.resourceName);
      System.out.println("height: " + this.height);
      System.out.println("width: " + this.width);
      System.out.println("position: " + this.position);
      System.out.println("plane: " + this.plane);
      System.out.println("rotation: " + this.rotation);

      e.printStackTrace();
    }
  }

  public final void render(Graphics3D g3d)
  {
    if (this.flat) {
      // A strip of frameCount+1 frames: regionWidth 120 with frameCount 2 gives 40-pixel frames,
      // and frame 1 starts at regionX+40.
      if ((this.frameCount != 0) && (!this.mirrored))
        this.sprite.setBounds(this.regionX + this.regionWidth / (this.frameCount + 1) * this.frame, this.regionY, this.regionWidth / (this.frameCount + 1), this.regionHeight);
      else if ((this.frameCount != 0) && (this.mirrored))
        this.sprite.setBounds(this.regionX + this.regionWidth - this.regionWidth / (this.frameCount + 1) * (this.frame + 1), this.regionY, this.regionWidth / (this.frameCount + 1), this.regionHeight);
      else {
        this.sprite.setBounds(this.regionX, this.regionY, this.regionWidth, this.regionHeight);
      }

      // Width and height are truncated to int, so normalised sizes below 1 become 0.
      this.sprite.setOffset((int)this.width, (int)this.height);

      Kart.toAffineTrans(this.transformer, this.transform);
      // Board.affine is shared static state, so it is rebuilt from Board.viewTrans on every
      // draw.
      Board.affine.set(Board.viewTrans);
      Board.affine.mul(this.transform);

      this.sprite.render(g3d, Board.figureLayout, Board.effect);
    } else {
      Kart.toAffineTrans(this.transformer, this.transform);
      Board.affine.set(Board.viewTrans);
      Board.affine.mul(this.transform);

      if (this.simpleMesh) {
        try {
          g3d.renderFigure(this.figure, 0, 0, Board.figureLayout, Board.effect);
        } catch (Exception e) {
          System.out.println("error rendering simple object mesh");
        }
      } else
        try {
          int[] normals = new int[0];
          int[] colors = new int[0];
          // Draws one primitive from the 12 vertex values and 8 texture values, with empty normal
          // and colour arrays.
          g3d.renderPrimitives(this.texture, 0, 0, Board.figureLayout, Board.effect, 67121168, 1, this.vertices, normals, this.texCoords, colors);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
    }
  }

  public final void renderWithLayout(Graphics3D g3d, FigureLayout layout, AffineTrans boardTransform)
  {
    // Unlike render, this uses the caller's layout and board transform and the shared static
    // effect.
    this.layoutTransform = layout.getAffineTrans();
    if (this.flat) {
      if ((this.frameCount != 0) && (!this.mirrored))
        this.sprite.setBounds(this.regionX + this.regionWidth / (this.frameCount + 1) * this.frame, this.regionY, this.regionWidth / (this.frameCount + 1), this.regionHeight);
      else if ((this.frameCount != 0) && (this.mirrored))
        this.sprite.setBounds(this.regionX + this.regionWidth - this.regionWidth / (this.frameCount + 1) * (this.frame + 1), this.regionY, this.regionWidth / (this.frameCount + 1), this.regionHeight);
      else {
        this.sprite.setBounds(this.regionX, this.regionY, this.regionWidth, this.regionHeight);
      }

      this.sprite.setOffset((int)this.width, (int)this.height);

      Kart.toAffineTrans(this.transformer, this.transform);
      this.layoutTransform.set(boardTransform);
      this.layoutTransform.mul(this.transform);

      // The effect is static, so transparency is switched on for every object drawn through this
      // method.
      effect.setTransparency(true);

      this.sprite.render(g3d, layout, effect);
    } else {
      Kart.toAffineTrans(this.transformer, this.transform);
      this.layoutTransform.set(boardTransform);
      this.layoutTransform.mul(this.transform);

      if (this.simpleMesh) {
        try {
          g3d.renderFigure(this.figure, 0, 0, layout, effect);
        } catch (Exception e) {
          System.out.println("error rendering simple object mesh");
        }
      } else
        try {
          int[] normals = new int[0];
          int[] colors = new int[0];
          g3d.renderPrimitives(this.texture, 0, 0, layout, effect, 67121168, 1, this.vertices, normals, this.texCoords, colors);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
    }
  }

  public static void clearCaches() {
    pooledTextures.removeAllElements();
    pooledFigures.removeAllElements();
    pooledPlanes.removeAllElements();

    cachedSprites.removeAllElements();
    cachedEffects.removeAllElements();
    loadedIds.removeAllElements();
    try {
      // Waits 250 ms, ignoring any exception, and then requests garbage collection.
      Thread.sleep(250L); } catch (Exception e) {
    }
    System.gc();
  }
}
