/*
 * Drives one racing kart on top of PhysicsEntity. load builds its figures, collision box, part
 * anchors and orbiting effect meshes, and fills particle sprite arrays that all karts share until
 * releaseSprites clears them. Each frame, simulate runs the physics step, counts down the item,
 * boost, stun and star timers, rebuilds the top speed and the smoothed follow direction, and picks
 * which wheel trail is active; updateEffects then animates spin-outs, body sway and the orbiting
 * sparks. updateTransforms turns that state into float matrices for the body, driver, wheels,
 * flames, smoke and drill, and renderAll converts them to fixed-point transforms and draws them
 * through Board's shared affine. Items pass through setItem, a roulette delay, applyItem and
 * pollItemEvent, while handleKartCollision turns hits into lost coins or item uses and starts spin
 * effects through setSpinMode.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

public final class Kart extends PhysicsEntity
{

  // Releases the shared particle sprites so they can be garbage collected.
  public static void releaseSprites()
  {
    // Guarded by spritesLoaded, so a second call in a row does nothing; the arrays are static,
    // which means clearing them here empties the sprites for every kart at once.
    if ( spritesLoaded )
    {
      for ( int i = 0; i < spark1Tex.length; i++ )
        spark1Tex[ i ] = null;

      for ( int n = 0; n < spark2Tex.length; n++ )
        spark2Tex[ n ] = null;

      for ( int i = 0; i < ghostTex.length; i++ )
        ghostTex[ i ] = null;

      for ( int i = 0; i < smokeTex.length; i++ )
        smokeTex[ i ] = null;

      for ( int i = 0; i < sparkTex.length; i++ )
        sparkTex[ i ] = null;

      for ( int i = 0; i < flameTex.length; i++ )
        flameTex[ i ] = null;

      drillTex = null;

      for ( int n = 0; n < flame2Tex.length; n++ )
        flame2Tex[ n ] = null;

      for ( int n = 0; n < flame3Tex.length; n++ )
        flame3Tex[ n ] = null;

      // Clearing the flag lets the next load outside Format.mode 1 rebuild every array, including
      // the theme-dependent ghost, smoke and spark sets for whichever track is current at that
      // time.
      spritesLoaded = false;

      // Waits a quarter second before asking for a collection; an interruption or any other
      // exception from the sleep is swallowed and the gc request still runs.
      try
      {
        Thread.sleep( 250L );
      } catch ( Exception eTh ) {}

      System.gc();
    }
  }


  /**
   * Only allocates working vectors and matrices and sets neutral multipliers; figures, sprites,
   * physics parameters and item state are set up later by load, which has to run before simulate,
   * updateTransforms or any render call.
   */
  public Kart()
  {
    new FigureLayout();
    effect = new Effect3D();
    elapsedTime = 0.0F;
    weightScale = 1.0F;
    speedMultiplier = 1.0F;
    autopilotScale = 1.0F;
    boost2Scale = 1.0F;
    groundOffset = 0.0F;
    smokeVisible = false;
    spinOut = false;
    flameFrameA = 0;
    flameFrameB = 0;
    flameFrameC = 0;
    driftCount = 0;
    stallTime = 0.0F;
    smoking = false;
    speedScale = 1.0F;
    // Starts at -1 until setLastGate stores a gate index; getLastGate returns it unchanged.
    lastGate = -1;
    spinReverse = false;
    locked = false;
    hasAddOn = false;
    previousFollowDirection = new Vector3D();
    headingDir = new Vector3D();
    velocityDir = new Vector3D();
    upAxis = new Vector3D();
    groundNormal = new Vector3D();
    tiltOffset = new Vector3D();
    spinClosing = false;
    renderPos = new Vector3D();
    midPos = new Vector3D();
    kartAffine = new AffineTrans();
    driverAffine = new AffineTrans();
    wheelAffineC = new AffineTrans();
    wheelAffineA = new AffineTrans();
    wheelAffineB = new AffineTrans();
    wheelAffineD = new AffineTrans();
    tempTrans = new AffineTrans();
    wasBoosted = false;
    // Static counter shared by every kart; this class only increments it.
    instanceCount++;
    spinCount = 0;
    offset = new Vector3D();
    new Vector3D();
    kartTrans = new Matrix4();
    wheelTrans1 = new Matrix4();
    wheelTrans2 = new Matrix4();
    wheelTrans3 = new Matrix4();
    wheelTrans4 = new Matrix4();
    driverTrans = new Matrix4();
    followDirection = new Vector3D();
    spinAngles = new Vector3D();
    // Fifteen orbiting spark meshes with a parallel array of positions; load fills both and splits
    // them into five groups of three.
    sparkMeshes = new MeshObject[ 15 ];
    particlePos = new Vector3D[ 15 ];
  }


  public final void load( Vector3D origin , Vector3D facing , Vector3D spawn , int kartVariant , int kartIndex , int handlingLevel , int accelLevel , int weightLevel , int difficulty , boolean audible , float forwardFactor , float reverseFactor )
  {
    // Sprites are static and built once: the first load outside Format.mode 1 fills them and sets
    // spritesLoaded, and later loads skip this block until releaseSprites clears the flag. Because
    // the theme checks below run only here, the ghost, smoke and spark sets stay those of the
    // track that was current when they were built.
    if ( Format.mode != 1 && !spritesLoaded )
    {
      Vector3D spritePosition = new Vector3D();
      spark1Tex[0] = TileTable.createSprite(29,spritePosition);
      spark1Tex[1] = TileTable.createSprite(30,spritePosition);
      spark1Tex[2] = TileTable.createSprite(31,spritePosition);
      spark1Tex[3] = TileTable.createSprite(32,spritePosition);

      // Each quad gets an offset of 150 by 150 except the ghost frames on non-ghost themes, which
      // use 80, and the single drill quad, which uses 85.
      for ( int j = 0; j < 4; j++ )
        spark1Tex[ j ].setOffset( 150 , 150 );

      spark2Tex[0] = TileTable.createSprite(33,spritePosition);
      spark2Tex[1] = TileTable.createSprite(34,spritePosition);
      spark2Tex[2] = TileTable.createSprite(35,spritePosition);
      spark2Tex[3] = TileTable.createSprite(36,spritePosition);

      for ( int j = 0; j < 4; j++ )
        spark2Tex[ j ].setOffset( 150 , 150 );

      // The track theme decides which four frames fill ghostTex and smokeTex, and on the ghost
      // theme ghostTex also uses the larger offset.
      if ( LevelData.trackThemes[ GameScreen.trackIndex ].equals( "ghost" ) )
      {
        ghostTex[0] = TileTable.createSprite(57,spritePosition);
        ghostTex[1] = TileTable.createSprite(58,spritePosition);
        ghostTex[2] = TileTable.createSprite(59,spritePosition);
        ghostTex[3] = TileTable.createSprite(60,spritePosition);

        for ( int j = 0; j < 4; j++ )
          ghostTex[ j ].setOffset( 150, 150 );
        smokeTex[0] = TileTable.createSprite(41,spritePosition);
        smokeTex[1] = TileTable.createSprite(42,spritePosition);
        smokeTex[2] = TileTable.createSprite(43,spritePosition);
        smokeTex[3] = TileTable.createSprite(44,spritePosition);
        for ( int j = 0; j < 4; j++ )
          smokeTex[ j ].setOffset( 150, 150 );
      }
      else
      {
        ghostTex[0] = TileTable.createSprite(53,spritePosition);
        ghostTex[1] = TileTable.createSprite(54,spritePosition);
        ghostTex[2] = TileTable.createSprite(55,spritePosition);
        ghostTex[3] = TileTable.createSprite(56,spritePosition);

        for ( int j = 0; j < 4; j++ )
          ghostTex[ j ].setOffset( 80, 80 );

        smokeTex[0] = TileTable.createSprite(37,spritePosition);
        smokeTex[1] = TileTable.createSprite(38,spritePosition);
        smokeTex[2] = TileTable.createSprite(39,spritePosition);
        smokeTex[3] = TileTable.createSprite(40,spritePosition);

        for ( int j = 0; j < 4; j++ )
          smokeTex[ j ].setOffset( 150, 150 );
      }

      // The kat theme swaps in a different four-frame set for sparkTex; the offset is the same
      // either way.
      if ( LevelData.trackThemes[ GameScreen.trackIndex ].equals( "kat" ) )
      {
        sparkTex[0] = TileTable.createSprite(49,spritePosition);
        sparkTex[1] = TileTable.createSprite(50,spritePosition);
        sparkTex[2] = TileTable.createSprite(51,spritePosition);
        sparkTex[3] = TileTable.createSprite(52,spritePosition);

        for ( int j = 0; j < 4; j++ )
          sparkTex[ j ].setOffset( 150, 150 );
      }
      else
      {
        sparkTex[0] = TileTable.createSprite(45,spritePosition);
        sparkTex[1] = TileTable.createSprite(46,spritePosition);
        sparkTex[2] = TileTable.createSprite(47,spritePosition);
        sparkTex[3] = TileTable.createSprite(48,spritePosition);

        for ( int j = 0; j < 4; j++ )
          sparkTex[ j ].setOffset( 150, 150 );
      }

      // flameTex, flame2Tex and flame3Tex reuse three frame ids rotated by one slot each. Since
      // flameFrameA, B and C start at 0 and advance together in updateTransforms, at every index
      // the three flame quads show different frames, e.g. index 1 shows 62, 63 and 61.
      flameTex[0] = TileTable.createSprite(61,spritePosition);
      flameTex[1] = TileTable.createSprite(62,spritePosition);
      flameTex[2] = TileTable.createSprite(63,spritePosition);
      flameTex[3] = TileTable.createSprite(61,spritePosition);

      for ( int j = 0; j < 4; j++ )
        flameTex[ j ].setOffset( 150, 150 );
      drillTex = TileTable.createSprite(75,spritePosition);

      drillTex.setOffset( 85, 85 );

      flame2Tex[0] = TileTable.createSprite(62,spritePosition);
      flame2Tex[1] = TileTable.createSprite(63,spritePosition);
      flame2Tex[2] = TileTable.createSprite(61,spritePosition);
      flame2Tex[3] = TileTable.createSprite(62,spritePosition);

      for ( int j = 0; j < 4; j++ )
        flame2Tex[ j ].setOffset( 150, 150 );
      flame3Tex[0] = TileTable.createSprite(63,spritePosition);
      flame3Tex[1] = TileTable.createSprite(61,spritePosition);
      flame3Tex[2] = TileTable.createSprite(62,spritePosition);
      flame3Tex[3] = TileTable.createSprite(63,spritePosition);

      for ( int j = 0; j < 4; j++ )
        flame3Tex[ j ].setOffset( 150, 150 );

      spritesLoaded = true;
    }
    // The forward and reverse factors are kept for updateEffects, where they scale the body roll,
    // and for updateShadow, where their sign picks how the shadow reacts to that roll.
    this.fwdSpeed = forwardFactor;
    this.backSpeed = reverseFactor;
    this.finished = false;
    this.audible = audible;
    this.kartIndex = kartIndex;
    this.kartVariant = kartVariant;
    // Kart variant 0 has no add-on mesh; other variants read LevelData.versionSuffixes at variant - 1.
    hasAddOn = ( this.kartVariant != 0 );
    spawnPoint = new Vector3D( spawn );
    this.name = "Entity " + this.kartVariant + " with " + this.kartIndex;
    // Physics parameters come from LevelData ramps keyed by the stat levels and difficulty, then
    // go to PhysicsEntity.setup; the top speed is the difficulty limit times Scale.scale.
    float mass = LevelData.largeRamp( weightLevel , difficulty );
    float engineForce = LevelData.scaledRamp( accelLevel , difficulty );
    float brakeRatio = LevelData.comboRamp( weightLevel , handlingLevel , difficulty );
    float maxSpeed = LevelData.difficultyLimits[ difficulty ] * Scale.scale;
    float turnRate = LevelData.lowFactorRamp( handlingLevel , difficulty );
    super.setup( mass , origin , facing , engineForce , brakeRatio , maxSpeed , turnRate , LevelData.highFactorRamp( handlingLevel , difficulty ) , LevelData.fractionRamp( handlingLevel , difficulty ) );

    this.startPos = new Vector3D( origin );
    // Starting coins come from the static totalCoins, so every kart loaded after it is set starts
    // with the same count.
    this.coinCount = totalCoins;

    // A kart loaded in GameScreen.mode 2 starts with three uses of item state 1; in other modes it
    // starts empty with itemState -1, the only state in which setItem accepts a new item.
    if ( GameScreen.mode != 0x2 )
    {
      this.itemCount = 0x0;
      this.itemState = -0x1;
    }
    else
    {
      this.itemCount = 0x3;
      this.itemState = 0x1;
    }

    // effectMode -1 means no effect running; updateEffects does nothing in its switch for it and
    // setSpinMode will accept a new mode.
    this.effectMode = -0x1;
    // These magnitudes normalise the body roll in updateShadow; with turnRate 2, maxSpeed 10 and
    // forwardFactor -0.5, fwdSpeedMax is |2 * 10 * -0.5| = 10.
    this.fwdSpeedMax = Math.abs( turnRate * maxSpeed * forwardFactor );
    this.backSpeedMax = Math.abs( turnRate * maxSpeed * this.backSpeed );

    // Kart index 4 loads no wheel or driver figures; every later step that would touch them checks
    // the same index first, and the render paths draw only the body for it, or the ghost figure
    // while it is scared.
    if ( this.kartIndex != 0x4 )
    {
      String frontPath = "/Meshes/Kart/" + LevelData.characterNames[ this.kartIndex ] + "_fw" + ".mbac";

      // A failed figure load is only logged, so load carries on with that field left null.
      try
      {
        this.frontWheelFigure = new Figure( frontPath );
      }
      catch ( Exception e )
      {
        System.out.println( "Error: unable to load front wheel mesh: " + frontPath );
      }

      String rearPath = "/Meshes/Kart/" + LevelData.characterNames[ this.kartIndex ] + "_bw" + ".mbac";

      try
      {
        this.rearWheelFigure = new Figure( rearPath );
      }
      catch ( Exception e )
      {
        System.out.println( "Error: unable to load rear wheel mesh: " + rearPath );
      }
    }

    // loadKartMesh sets width, depth and height, so it has to run before the shadow sizing further
    // down, which reads getWidth and getDepth.
    this.loadKartMesh();

    // Kart indices 6 and above take their add-on from the Ghost meshes instead of a per-character
    // file.
    if ( hasAddOn )
    {
      String addOnPath;

      if ( this.kartIndex < 0x6 )
      {
        addOnPath = "/Meshes/Kart/" + LevelData.characterNames[ this.kartIndex ] + LevelData.versionSuffixes[ this.kartVariant - 0x1 ] + ".mbac";
      }
      else
      {
        addOnPath = "/Meshes/Kart/Ghost" + LevelData.versionSuffixes[ this.kartVariant - 0x1 ] + ".mbac";
      }

      try
      {
        this.addOnFigure = new Figure( addOnPath );
      }
      catch ( Exception e )
      {
        System.out.println( "Error: unable to load add-on mesh: " + addOnPath );
      }
    }

    if ( this.kartIndex != 0x4 )
    {
      String driverPath = "/Meshes/Character/" + LevelData.characterNames[ this.kartIndex ] + ".mbac";

      try
      {
        this.driverFigure = new Figure( driverPath );
      }
      catch ( Exception e )
      {
        System.out.println( "Error: unable to load driver mesh: " + driverPath );
      }
    }

    String ghostPath = "/Meshes/Character/Ghost.mbac";

    try
    {
      // ghostFigure is static and loaded by the first kart that gets here; later karts reuse it.
      if ( ghostFigure == null )
        ghostFigure = new Figure( ghostPath );
    }
    catch ( Exception e )
    {
      System.out.println( "Error: unable to load scared ghost mesh: " + ghostPath );
    }

    String kartTexPath = "/Meshes/Kart/txt_karts_set.bmp";

    try
    {
      // The kart texture is shared and loaded once, but it is assigned to this kart's figures on
      // every load, so new figures pick it up.
      if ( kartTexture == null )
        kartTexture = new Texture( kartTexPath , true );
      this.kartFigure.setTexture( kartTexture );
      if ( this.kartIndex != 0x4 )
      {
        this.frontWheelFigure.setTexture( kartTexture );
        this.rearWheelFigure.setTexture( kartTexture );
      }
      if ( hasAddOn )
        this.addOnFigure.setTexture( kartTexture );
    }
    catch ( Exception e )
    {
      System.out.println( "Error: unable to load kart texture: " + kartTexPath );
    }

    String driverTexPath = "/Meshes/Character/txt_drivers_set.bmp";

    try
    {
      // The driver texture is cached the same way and is also put on the shared ghost figure,
      // which is drawn in place of the driver while scared.
      if ( driverTexture == null )
        driverTexture = TextureCache.loadTexture( driverTexPath );
      if ( this.kartIndex != 0x4 )
        this.driverFigure.setTexture( driverTexture );
      ghostFigure.setTexture( driverTexture );
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      System.out.println( "Error: unable to load kart texture: " + driverTexPath );
    }

    // Sets up the four three-slot wheel trails and the flame and drill matrices that
    // updateTransforms fills and renderAll draws.
    this.initWheelTrails();
    this.initSmokeTrails();
    this.offset.setX( 0.0F );
    this.offset.setY( 0.0F );
    this.offset.setZ( 0.0F );
    // pendingItemEvent -1 means no event waiting; pendingDelay counts lost coins that
    // pollItemEvent must drain before it reports an event.
    this.placement = 0x1;
    this.pendingItemEvent = -0x1;
    this.pendingDelay = 0x0;
    this.liftHeight = 0.0F;

    // Fifteen spark meshes in five groups of three: 0-2 boost2, 3-5 star, 6-8 autopilot, 9-11 boost,
    // 12-14 held item.
    for ( int index = 0; index < 15; index++ )
    {
      this.sparkMeshes[ index ] = new MeshObject();
      this.particlePos[ index ] = new Vector3D();

      if ( index < 3 )
      {
        this.sparkMeshes[ index ].loadScaled( 64 , 8.0F , 8.0F , true , true );
      }
      else if ( index < 6 )
      {
        this.sparkMeshes[ index ].loadScaled( 73 , 6.0F , 6.0F , true , true );
      }
      else if ( index < 9 )
      {
        this.sparkMeshes[ index ].loadScaled( 74 , 6.0F , 6.0F , true , true );
      }
      else if ( index < 12 )
      {
        this.sparkMeshes[ index ].loadScaled( 69 , 6.0F , 6.0F , true , true );
      }
      else if ( index < 15 )
      {
        this.sparkMeshes[ index ].loadScaled( 66 , 10.0F , 10.0F , true , true );
      }
    }

    // The shadow mesh depends on kart index: 4 gets one mesh, 1 and 5 share another, the rest a
    // third. It is twice the kart width and 1.5 times its depth in mesh units, so a width of 40
    // with Scale.scale 2 gives a shadow width of 40.
    this.shadow = new MeshObject();
    float shadowWidth = this.getWidth() * 2.0F / Scale.scale;
    float shadowDepth = this.getDepth() * 1.5F / Scale.scale;

    if ( this.kartIndex == 0x4 )
    {
      this.shadow.loadScaled( 88 , shadowWidth , shadowDepth , false , false );
    }
    else if ( ( this.kartIndex == 0x1 ) || ( this.kartIndex == 0x5 ) )
    {
      this.shadow.loadScaled( 87 , shadowWidth , shadowDepth , false , false );
    }
    else
    {
      this.shadow.loadScaled( 86 , shadowWidth , shadowDepth , false , false );
    }

    // The base size is read after loading, so updateShadow can scale from it every frame.
    this.baseHeight = this.shadow.getHeight();
    this.baseWidth = this.shadow.getWidth();
    // coinRatio becomes the turn rate that simulate passes to setTurnRate each frame.
    this.updateCoinRatio();
    // Control mode 0 leaves the top speed untouched; simulate halves it in mode 1 and stops the
    // kart in mode 2.
    this.controlMode = 0x0;
    random.nextFloat();
  }


  /**
   * Each trail array holds three matrices, newest at index 0; updateTransforms shifts them along
   * each frame and renderAll draws every entry, so the array length sets the trail length.
   */
  private void initWheelTrails()
  {
    this.smokeA = new Matrix4[ 3 ];
    this.smokeB = new Matrix4[ 3 ];
    this.smokeC = new Matrix4[ 3 ];
    this.smokeD = new Matrix4[ 3 ];

    for ( int nIndex = 0; nIndex < 3; nIndex++ )
    {
      this.smokeA[ nIndex ] = new Matrix4();
      this.smokeB[ nIndex ] = new Matrix4();
      this.smokeC[ nIndex ] = new Matrix4();
      this.smokeD[ nIndex ] = new Matrix4();
    }

    this.smokeSpacing = 8.0F;
    this.textureIndex = 0;
  }


  /**
   * Allocates the three flame matrices and the three-slot drill trail; renderAll draws only the
   * newest drill entry.
   */
  private void initSmokeTrails()
  {
    this.flameTrailA = new Matrix4();
    this.drillerTrails = new Matrix4[3];

    for ( int nIndex = 0; nIndex < 3; nIndex++ )
    {
      this.drillerTrails[ nIndex ] = new Matrix4();
    }

    this.flameTrailB = new Matrix4();
    this.flameTrailC = new Matrix4();
  }

  /**
   * Loads the body figure and, only if that succeeds, derives the collision size, corner points
   * and part anchors from LevelData rows indexed by kartIndex; on failure none of the anchors are
   * set.
   */
  private void loadKartMesh()
  {
    float[] bounds = new float[ 6 ];
    String[] partNames = { "wheel1" , "wheel2" , "wheel3" , "wheel4" , "driver" , "flame" };
    Vector3D[] partOffsets = new Vector3D[ 6 ];
    boolean meshLoaded = false;
    String kartPath = "/Meshes/Kart/" + LevelData.characterNames[ this.kartIndex ] + "_ch" + ".mbac";

    try
    {
      this.kartFigure = new Figure(kartPath);
      meshLoaded = true;
    }
    catch ( Exception e )
    {
      System.out.println( "Error: unable to load kart mesh: " + kartPath );
    }

    if ( meshLoaded )
    {
      // The six bounds feed the corners below: slots 0 and 1 give X, 3 and 2 give the lower and
      // upper Y, and 4 and 5 give Z.
      for ( int i = 0; i < 6; i++ )
      {
        bounds[i] = LevelData.hitBoxes[ this.kartIndex ][i];
      }

      // The vertex row holds six x, y, z triples in the order of partNames, each scaled by
      // 0.091503, so a stored 100 becomes 9.1503.
      for ( int i = 0; i < 6; i++ )
      {
        float offsetX = LevelData.vertices[ this.kartIndex ][i * 3];
        float offsetY = LevelData.vertices[ this.kartIndex ][i * 3 + 1];
        float offsetZ = LevelData.vertices[ this.kartIndex ][i * 3 + 2];
        float partScale = 0.091503F;

        partOffsets[ i ] = new Vector3D( offsetX * partScale , offsetY * partScale , offsetZ * partScale );
      }

      // Each size is the absolute difference of the two bound slots named here; bounds[4] = -20
      // with bounds[5] = 30 gives a depth of 50.
      this.setWidth( Math.abs( bounds[ 1 ] - bounds[ 3 ] ) );
      this.setDepth( Math.abs( bounds[ 4 ] - bounds[ 5 ] ) );
      this.setHeight( Math.abs( bounds[ 0 ] - bounds[ 1 ] ) );
      Vector3D[] corners = new Vector3D[ 8 ];

      for ( int i = 0; i < 8; i++ )
      {
        corners[i] = new Vector3D();
      }

      // groundOffset is the lower Y bound; updateTransforms subtracts it from the render height so
      // the body sits with that bound at the physics position.
      this.groundOffset = bounds[ 3 ];
      // Corners 0 to 3 form the lower rectangle at bounds[3] and corners 4 to 7 repeat the same X
      // and Z order at bounds[2].
      corners[0].setX( bounds[0] );
      corners[0].setY( bounds[3] );
      corners[0].setZ( bounds[4] );
      corners[1].setX( bounds[1] );
      corners[1].setY( bounds[3] );
      corners[1].setZ( bounds[4] );
      corners[2].setX( bounds[1] );
      corners[2].setY( bounds[3] );
      corners[2].setZ( bounds[5] );
      corners[3].setX( bounds[0] );
      corners[3].setY( bounds[3] );
      corners[3].setZ( bounds[5] );
      corners[4].setX( bounds[0] );
      corners[4].setY( bounds[2] );
      corners[4].setZ( bounds[4] );
      corners[5].setX( bounds[1] );
      corners[5].setY( bounds[2] );
      corners[5].setZ( bounds[4] );
      corners[6].setX( bounds[1] );
      corners[6].setY( bounds[2] );
      corners[6].setZ( bounds[5] );
      corners[7].setX( bounds[0] );
      corners[7].setY( bounds[2] );
      corners[7].setZ( bounds[5] );
      this.setLimbs( corners );
      // Anchors keep the order of partNames; updateTransforms pairs wheelTrans1 with wheel2,
      // wheelTrans2 with wheel3, wheelTrans3 with wheel1 and wheelTrans4 with wheel4.
      this.wheel1 = partOffsets[ 0 ];
      this.wheel2 = partOffsets[ 1 ];
      this.wheel3 = partOffsets[ 2 ];
      this.wheel4 = partOffsets[ 3 ];
      this.driverPos = partOffsets[ 4 ];
      Vector3D drillOffset;

      // Kart 4 moves its driver anchor by a fixed offset that, unlike the drill offset below, is
      // not scaled by Scale.scale.
      if ( this.kartIndex == 0x4 )
      {
        this.driverPos.add( new Vector3D( 0.0F , -90.0F , 50.0F ) );
      }

      // drillPos starts as a copy so adding the scaled offset (0, 1, -20) does not move driverPos
      // itself.
      this.drillPos = new Vector3D();
      this.drillPos.copyFrom( this.driverPos );
      drillOffset = new Vector3D( 0.0F , 1.0F , -20.0F );
      drillOffset.scale( Scale.scale );
      this.drillPos.add( drillOffset );
      partOffsets[ 5 ] = null;

      if ( partOffsets[ 5 ] != null )
      {
        this.flamePosA = partOffsets[ 5 ];
        this.flamePosB = new Vector3D();
        this.flamePosB.copyFrom( partOffsets[ 5 ] );
        Vector3D flameOffsetB = new Vector3D( 0.0F , 10.0F , -6.0F );
        flameOffsetB.scale( Scale.scale );
        this.flamePosB.add( flameOffsetB );
        this.flamePosC = new Vector3D();
        this.flamePosC.copyFrom( partOffsets[ 5 ] );
        Vector3D flameOffsetC = new Vector3D( 0.0F , 10.0F , -9.0F );
        flameOffsetC.scale( Scale.scale );
        this.flamePosC.add( flameOffsetC );
      }
      else
      {
        // The flame anchors sit behind the driver anchor at Z offsets -110, -125 and -140,
        // unscaled, so the three flame quads form a row 15 units apart.
        this.flamePosA = new Vector3D();
        this.flamePosA.copyFrom( this.driverPos );
        Vector3D flameOffsetA = new Vector3D( 15.0F , 100.0F , -110.0F );
        this.flamePosA.add( flameOffsetA );
        this.flamePosB = new Vector3D();
        this.flamePosB.copyFrom( this.driverPos );
        Vector3D flameOffsetB = new Vector3D( 15.0F , 100.0F , -125.0F );
        this.flamePosB.add( flameOffsetB );
        this.flamePosC = new Vector3D();
        this.flamePosC.copyFrom( this.driverPos );
        Vector3D flameOffsetC = new Vector3D( 15.0F , 100.0F , -140.0F );
        this.flamePosC.add( flameOffsetC );
      }

      // The steer ratio is the Z distance between wheels 2 and 4.
      this.setSteerRatio( Math.abs( this.wheel2.getZ() - this.wheel4.getZ() ) );
    }
    else
    {
      System.out.println( "There was an error in kart." );
    }
  }


  /**
   * A static switch shared by every kart: while disabled, simulate calls only updateEffects and
   * skips item timers, drift boosts, top-speed updates and stall tracking.
   */
  public static void enableItemLogic()
  {
    itemLogicDisabled = false;
  }

  public static void disableItemLogic()
  {
    itemLogicDisabled = true;
  }


  public final int getLastGate()
  {
    return this.lastGate;
  }


  public final void setLastGate( int gate )
  {
    this.lastGate = gate;
  }


  // Item 6 changes only autopilotScale, which the caller resets itself; steering, grip and mass are
  // left as they were, so there is nothing to restore.
  private void restoreSteering()
  {
  }


  private void restoreGrip()
  {
  }


  private void restoreMass()
  {
  }


  /**
   * Puts the kart back at startPos, clears waypoints and starts a mode 3 drop of 30 ticks, which
   * setSpinMode accepts even over a running effect. Setting finished and zeroing introTimer
   * restarts the mode 3 intro countdown in simulate, and renderAll and updateTransforms skip their
   * work while active is true.
   */
  public final void respawn()
  {
    this.applyTransform( this.startPos );
    this.steerToward( this.direction );
    this.clearWaypoints();
    this.setSpinMode( 0x3 , 0x1E );
    if ( this.audible )
      SoundManager.vibrate( 1200 );
    this.stallTime = 0.0F;
    this.finished = true;
    this.introTimer = 0.0F;
    this.activate();
  }


  /**
   * The coins lost depend on current speed, capped at three per call: mode 3 uses 0.6 per speed
   * unit, other modes 0.25. Speed 4 in mode 3 gives int(2.4) = 2 coins; speed 20 elsewhere gives
   * 5, cut to 3. With no coins left, loseCoin changes nothing.
   */
  private void dropCoins()
  {
    int nMax;

    if ( GameScreen.mode == 0x3 )
    {
      nMax = ( int ) ( getVelocityCopy().length() * 0.6F );
    }
    else
    {
      nMax = ( int ) ( getVelocityCopy().length() * 0.25F );
    }

    for ( int nIndex = 0; nIndex < nMax; nIndex++ )
    {
      if ( nIndex >= 3 )
        break;
      this.loseCoin();
    }
  }


  /**
   * Also cancels any boost, so speedMultiplier returns to 1 when reversing.
   */
  public final void reverseThrottle()
  {
    super.reverseThrottle();
    this.clearBoost();
  }

  /**
   * The arguments reach resolveCollision in a different order from this method's list: push goes
   * third, ahead of bounce.
   */
  public final void handleKartCollision( Vector3D normal , Vector3D otherVelocity , float bounce , float friction , float impact , float damping , float push , boolean rammed , boolean otherHoldingItem , boolean otherScared , boolean otherBoosted , boolean otherOnAutopilot )
  {
    super.resolveCollision( normal , otherVelocity , push , bounce , friction , impact , damping );

    // Shake and push are set only when not already active, sized from the velocity after the
    // collision; speed 5 gives a shake of 20 and a push of 0.625.
    if ( this.audible )
    {
      if ( !( Board.shakeEnabled ) )
      {
        Board.shakeEnabled = true;
        Board.shakeAmount = ( getVelocityCopy().length() * 4.0F );
      }

      if ( !( Board.pushActive ) )
      {
        Board.pushActive = true;
        Board.pushAmount = ( getVelocityCopy().length() / 8.0F );
        Board.pushDirection.copyFrom( getVelocityCopy() );
      }

      SoundManager.playSound( 8 );
    }

    if ( GameScreen.mode == 0x3 )
    {
      if ( this.audible )
      {
        SoundManager.vibrate( 10 );

        // In mode 3 the audible kart is untouched while boosted2 or starActive. Otherwise, without
        // a held item it drops coins, and a zero impact also starts a 20-tick spin and sets
        // finished before returning.
        if ( !this.boosted2 && !this.starActive )
        {
          if ( !( this.holdingItem ) )
          {
            this.dropCoins();
            if ( impact == 0.0F )
            {
              this.setSpinMode( 0x0 , 0x14 );
              this.finished = true;
              SoundManager.vibrate( 700 );
              return;
            }
            SoundManager.vibrate( 100 );
            return;
          }

          // With a held item the hit costs one use instead of coins; holdingItem itself is cleared
          // later by simulate once itemCount reaches 0.
          this.itemCount -= 1;

          if ( this.itemCount == 0 ) {
            this.itemState = -1;
            return;
          }
        }
      }
      else if ( this.scared && !( otherHoldingItem ) )
      {
        // In this mode a scared computer kart loses 5 coins and is sent back to its start.
        for ( int nIndex = 0; nIndex < 5; nIndex++ ) {
          this.loseCoin();
        }

        this.respawn();
        return;
      }
    }
    else {
      // Outside mode 3 the checks run in order: a held item first loses one use, then the other
      // kart's flags are tested as autopilot, scared, boosted, holding, none, and only the first
      // match counts.
      if ( this.audible ) {
        SoundManager.vibrate( 10 );
      }

      if ( this.holdingItem ) {
        this.itemCount -= 1;

        if ( this.itemCount == 0 ) {
          this.itemState = -1;
        }
      }

      if ( otherOnAutopilot ) {
        if ( !( this.boosted2 ) ) {
          this.setSpinMode( 0x0 , 0x14 );

          if ( this.audible )
            SoundManager.vibrate( 600 );
        }
      }
      else if ( otherScared )
      {
        // Against a scared kart, boosted2 limits the reaction to rammed hits, which drop coins and
        // spin at zero impact; every other state spins out for 20 ticks.
        if ( this.boosted2 )
        {
          if ( rammed ) {
            this.dropCoins();

            if ( impact == 0.0F ) {
              this.setSpinMode( 0x0 , 0x14 );

              if ( this.audible )
                SoundManager.vibrate( 600 );
            }
          }
        }
        else if ( this.autopilot )
        {
          this.setSpinMode( 0x0 , 0x14 );

          if ( this.audible ) {
            SoundManager.vibrate( 600 );
          }
        }
        else if ( this.scared )
        {
          this.setSpinMode( 0x0 , 0x14 );

          if ( this.audible ) {
            SoundManager.vibrate( 600 );
          }
        }
        else {
          this.setSpinMode( 0x0 , 0x14 );

          if ( this.audible ) {
            SoundManager.vibrate( 600 );
          }
        }
      }
      else if ( otherBoosted )
      {
        // Against a boosted kart, boosted2 gives full protection, a scared kart spins at once, and
        // an autopilot or plain kart loses coins only when rammed, spinning only at zero impact.
        if ( !( this.boosted2 ) )
        {
          if ( this.autopilot ) {
            if ( rammed ) {
              this.dropCoins();

              if ( impact == 0.0F ) {
                this.setSpinMode( 0x0 , 0x14 );

                if ( this.audible )
                  SoundManager.vibrate( 600 );
              }
            }
          } else if ( this.scared ) {
            this.setSpinMode( 0x0 , 0x14 );

            if ( this.audible )
              SoundManager.vibrate( 600 );
          } else if ( rammed ) {
            this.dropCoins();

            if ( impact == 0.0F ) {
              this.setSpinMode( 0x0 , 0x14 );

              if ( this.audible )
                SoundManager.vibrate( 600 );
            }
          }
        }
      }
      else if ( otherHoldingItem )
      {
        // Against a kart holding an item, only a scared kart that is neither boosted2 nor on
        // autopilot and was rammed reacts.
        if ( !( this.boosted2 ) && !( this.autopilot ) && this.scared && rammed )
        {
          this.dropCoins();

          if ( impact == 0.0F )
          {
            this.setSpinMode( 0x0 , 0x14 );

            if ( this.audible )
              SoundManager.vibrate( 600 );
          }
        }
      }
      else if ( !( this.boosted2 ) && !( this.autopilot ) )
      {
        // With no special flag on either side, a scared kart loses five coins and spins for 30
        // ticks; any other kart only reacts when rammed.
        if ( this.scared ) {
          for ( int nIndex = 0; nIndex < 5; nIndex++ ) {
            this.loseCoin();
          }

          this.setSpinMode( 0x0 , 0x1E );

          if ( this.audible )
            SoundManager.vibrate( 700 );
        } else if ( rammed ) {
          this.dropCoins();

          if ( impact == 0.0F ) {
            this.setSpinMode( 0x0 , 0x14 );

            if ( this.audible )
              SoundManager.vibrate( 600 );
          }
        }
      }
    }
  }


  public final void simulate( float elapsed )
  {
    // In mode 3 a finished kart runs an intro timer: non-audible karts circle the star sparks 3 to
    // 5 inward over 30 ticks, and past 90 ticks the kart is deactivated and finished cleared.
    if ( GameScreen.mode == 0x3 && this.finished )
    {
      this.introTimer += elapsed;

      if ( !( this.audible ) && this.introTimer < 30.0F )
      {
        float timer = this.introTimer;

        // Shifting the index by one gives phases of 0, 2 and 4 radians, which spreads the three
        // sparks around the circle.
        for ( int nIndex = 0; nIndex < 3; ++nIndex )
        {
          try
          {
            // The radius shrinks linearly to zero at 30 ticks, so at introTimer 15 it is 6 units
            // times Scale.scale, while the height climbs 3 units per tick.
            float radius = 12.0F * ( 1.0F - timer / 30.0F );
            this.particlePos[ nIndex + 3 ].set( this.getTransform().getX() + ( float ) Math.sin( timer / 2.0F + ( nIndex << 1 ) ) * radius * Scale.scale , this.getGroundHeight() + timer * 3.0F * Scale.scale , this.getTransform().getZ() + ( float ) Math.cos( timer / 3.0F + ( nIndex << 1 ) ) * radius * Scale.scale );
          }
          catch ( Exception e )
          {
          }

          this.sparkMeshes[ nIndex + 3 ].setPosition( this.particlePos[ nIndex + 3 ] );
          this.sparkMeshes[ nIndex + 3 ].updateMatrices();
        }
      }

      if ( this.introTimer > 90.0F )
      {
        this.finished = false;
        this.deactivate();
      }
    }

    // The physics step runs first so the heading below uses this frame's speed and normal.
    super.simulate( elapsed );
    this.elapsedTime += elapsed;

    this.previousFollowDirection.copyFrom( this.followDirection );
    this.velocityDir.copyFrom( this.getSpeedVector() );

    // Velocity is flipped when gear is 0 or below, then divided by the top speed so its length is
    // a fraction of it.
    if ( this.getGear() <= 0 )
    {
      this.velocityDir.negate();
    }

    this.velocityDir.divide( this.getMaxSpeed() );
    // The heading follows velocity only in a forward gear with some motion; otherwise the body
    // direction is used, which keeps it defined at rest.
    if ( ( this.getGear() > 0 ) && ( this.velocityDir.length() > 0.0F ) )
    {
      this.headingDir.copyFrom( this.velocityDir );
    }
    else
    {
      this.headingDir.copyFrom( this.direction );
    }

    // The heading is normalised, scaled by Clock.ratio, then has the up axis added and is
    // normalised again, so Clock.ratio sets how far it leans from vertical.
    this.headingDir.normalize();
    this.headingDir.scale( Clock.ratio );
    this.upAxis.set( 0.0F , 1.0F , 0.0F );
    this.headingDir.add( this.upAxis );
    this.headingDir.normalize();
    this.groundNormal.copyFrom( this.getSmoothedNormal() );
    this.groundNormal.add( this.upAxis );
    this.tiltOffset.copyFrom( this.upAxis );

    // tiltOffset has three cases: moving against the slope in XZ gives +|n|, which lowers the
    // heading; on the ground it is -|n| minus vertical speed over 20 scale units; airborne it is
    // -|n| plus any downward Y speed over 30. On flat ground with |n| = 2 and no vertical speed
    // the offset is (0, -2, 0), and subtracting it raises the heading by 2.
    if ( !( this.velocityDir.isAcuteXZ( this.groundNormal ) ) )
    {
      this.tiltOffset.scale( this.groundNormal.length() );
    }
    else if ( !( this.isAirborne() ) )
    {
      this.tiltOffset.scale( -this.groundNormal.length() - this.getVerticalVelocity().length() / ( 20.0F * Scale.scale ) );
    }
    else
    {
      this.tiltOffset.scale( -this.groundNormal.length() + Math.min( 0.0F , this.getVerticalVelocity().getY() ) / ( 30.0F * Scale.scale ) );
    }

    this.headingDir.subtract( this.tiltOffset );
    this.headingDir.normalize();
    this.followDirection.copyFrom( this.previousFollowDirection );
    // followDirection eases halfway toward the new heading each frame instead of snapping to it.
    this.followDirection.subtract( Vector3D.half( 2.0F , this.headingDir ) );
    this.followDirection.normalize();

    if ( itemLogicDisabled )
    {
      this.updateEffects( elapsed );
    }
    else
    {
      // itemState -2 is the item roulette; when rouletteTimer runs out the stored item becomes the
      // live state.
      if ( this.itemState == -2 )
      {
        this.rouletteTimer -= elapsed;

        if ( this.rouletteTimer <= 0.0F )
        {
          // pendingItem has already been remapped by setItem, so items 7 and 8 arrive here as
          // states 1 and 2.
          this.itemState = this.pendingItem;
          this.pendingItem = -1;
        }
      }

      // Each timer counts down by elapsed and its clearing step runs on the frame it reaches zero
      // or below.
      if ( this.boostActive )
      {
        this.boostTimer -= elapsed;

        if ( this.boostTimer <= 0.0F )
        {
          this.clearBoost();
        }
      }

      if ( this.stunned )
      {
        this.stunTimer -= elapsed;

        if ( this.stunTimer <= 0.0F )
        {
          this.clearStun();
        }
      }

      if ( this.starActive )
      {
        this.starTimer -= elapsed;

        // The end of the star also clears scared, so both flags stop together.
        if ( this.starTimer <= 0.0F )
        {
          this.starActive = false;
          this.scared = false;
        }
      }

      if ( this.spinActive )
      {
        this.spinTimer -= elapsed;

        if ( this.spinTimer <= 0.0F )
        {
          this.spinActive = false;
        }
      }

      if ( this.boosted2 )
      {
        this.boost2Timer -= elapsed;

        if ( this.boost2Timer <= 0.0F )
        {
          // Ending boosted2 calls setBoost(false) without checking boostActive, and resets the
          // boost2 speed factor to 1.
          this.setBoost( false );
          this.boosted2 = false;
          this.boost2Scale = 1.0F;
        }
      }

      if ( this.autopilot )
      {
        this.autopilotTimer -= elapsed;

        if ( this.autopilotTimer <= 0.0F )
        {
          this.autopilot = false;
          this.autopilotScale = 1.0F;
          this.restoreSteering();
          this.restoreGrip();
          this.restoreMass();
        }
      }

      if ( this.holdingItem )
      {
        // holdTimer only drives the orbit phase in placeSparksD; the held item ends when itemCount
        // reaches 0, not when the timer runs out.
        this.holdTimer -= elapsed;

        if ( this.itemCount == 0 )
        {
          this.holdingItem = false;
        }
      }

      if ( ( this.driller ) && ( this.itemCount == 0 ) )
      {
        this.driller = false;
      }

      this.updateEffects( elapsed );

      // Holding the brake adds up brakeTime; on release after more than 17 ticks the excess times
      // 1.4 becomes both the slide time and the boost length, so 27 ticks gives 14, and a release
      // at 17 or less just resets it.
      if ( this.isBrakeActive() )
      {
        this.brakeTime += elapsed;
      }
      else if ( this.isBrakeReleased() )
      {
        if ( this.brakeTime > 17.0F )
        {
          this.slideTimer = ( ( this.brakeTime - 17.0F ) * 1.4F );
          this.driftCount += 1;
          this.startBoost( this.slideTimer );
          // Clearing wasBoosted lets renderAll play the drift sound again on the next long drift.
          this.wasBoosted = false;
        }

        this.brakeTime = 0.0F;
      }
      else {
        this.brakeTime = 0.0F;
      }

      // When slideTimer first drops below zero, the next frame zeroes it and ends the boost even
      // if boostTimer has time left; if it lands exactly on 0 this branch is skipped and
      // boostTimer ends the boost.
      if ( this.slideTimer > 0.0F ) {
        this.slideTimer -= elapsed;
      }
      else if ( this.slideTimer != 0.0F )
      {
        this.slideTimer = 0.0F;
        this.clearBoost();
      }

      // coinIndex caps at 10 so it stays inside LevelData.coinSpeedFactors, which is read with indices 0 to 10.
      this.coinIndex = this.coinCount;

      if ( this.coinIndex > 0x0A ) {
        this.coinIndex = 0xA;
      }

      // weightScale follows the coin count every frame, so picking up or losing coins changes top
      // speed at once.
      this.weightScale = LevelData.coinSpeedFactors[ this.coinIndex ];

      // The top speed is the product of every multiplier, then cut for turning, scared and raised
      // for non-audible karts in mode 3. Base 10 with a boost of 1.4 while turning gives 10 * 1.4
      // * 0.85 = 11.9.
      float topSpeed = this.getBaseMaxSpeed() * this.speedMultiplier * this.weightScale * this.speedScale * this.autopilotScale * this.boost2Scale;

      if ( this.getAngularVelocity().getY() != 0.0F )
      {
        topSpeed *= 0.85F;
      }

      if ( this.scared )
      {
        topSpeed *= 0.5F;
      }

      if ( ( GameScreen.mode == 0x3 ) && ( !( this.audible ) ) )
      {
        topSpeed *= 1.4F;
      }

      this.setMaxSpeed( topSpeed );

      // Control mode 1 or a stun halves the speed just set unless a boost is active, and marks the
      // kart attached and sparking; mode 2 stops it, and mode 0 only clears sparking.
      if ( ( this.controlMode != 0x1 ) && ( !( this.stunned ) ) )
      {
        if ( this.controlMode == 0x2 )
        {
          this.attached = false;
          this.sparking = false;
          this.stop( 0x2 );
        }
        else {
          this.sparking = false;
        }
      }
      else
      {
        if ( !( this.boostActive ) && !( this.boosted2 ) )
        {
          this.setMaxSpeed( topSpeed / 2.0F );
        }

        this.attached = true;
        this.sparking = true;
      }

      // While starPending stays set, starTimer is reset to full every frame; the star starts
      // counting only once scared is true.
      if ( starPending )
      {
        if ( GameScreen.mode != 0x3 )
        {
          starTimer = 120.0F;
        }
        else {
          starTimer = 180.0F;
        }

        if ( scared )
        {
          starActive = true;
          starPending = false;
        }
      }

      // More coins give a larger turn rate: five coins give 0.5.
      setTurnRate( coinRatio );

      // stallTime grows while the kart is in a control mode other than 0 and barely moving, and
      // resets otherwise.
      if ( ( this.controlMode != 0x0 ) && ( this.velocity.length() <= 0.5F ) )
      {
        this.stallTime += elapsed;
      }
      else
      {
        this.stallTime = 0.0F;
      }
    }

    // Picks the wheel trail from the ground state. Off the brake on the ground, or with any
    // vertical speed, a sparking kart with no trail yet starts smoking with cleared trails;
    // otherwise smokeVisible is turned off. Braking while airborne or grounded with zero vertical
    // speed switches to the drift trail.
    if ( ( !( this.isBrakeActive() ) && !( this.isAirborne() ) ) || ( this.getVerticalVelocity().length() != 0.0F ) )
    {
      if ( ( !( this.smokeVisible ) ) && ( !( this.spinOut ) ) && ( this.sparking ) && ( !( this.smoking ) ) && ( !( this.spinReverse ) ) )
      {
        for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
        {
          this.smokeA[ nIndex ].setIdentity();
          this.smokeB[ nIndex ].setIdentity();
        }

        this.smoking = true;
        return;
      }

      if ( !( this.sparking ) )
        this.smoking = false;
      this.smokeVisible = false;
      return;
    }

    // The drift trail matrices are reset only on the frame it turns on, so it does not start from
    // old smoke positions.
    if ( !( this.smokeVisible ) )
    {
      for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
      {
        this.smokeA[ nIndex ].setIdentity();
        this.smokeB[ nIndex ].setIdentity();
      }
    }

    // Turning on the drift trail clears smoking and both spin trails, so only one wheel trail is
    // drawn at a time.
    this.smoking = false;
    this.spinOut = false;
    this.spinReverse = false;
    this.smokeVisible = true;
  }

  public final void update( float elapsed )
  {
    super.update( elapsed );

    // Only the audible kart keeps anchor, the flat XZ vector from its previous position to its
    // start position with both Y values zeroed.
    if ( this.audible )
    {
      this.startPosCopy = new Vector3D( this.startPos );
      this.startPosCopy.setY( 0.0F );
      this.prevPosCopy = new Vector3D( this.previousPosition );
      this.prevPosCopy.setY( 0.0F );
      new Vector3D();
      this.anchor = Vector3D.subtract( this.startPosCopy , this.prevPosCopy );
    }
  }

  public final void updateShadow()
  {
    // The shadow grows with height above the ground: on the ground with no bob sizeScale is 1 +
    // sqrt(1) = 2, and 350 units clear of the width/3 margin it is 1 + sqrt(2), about 2.41.
    float sizeScale = 1.0F + ( float ) Math.sqrt( 1.0F + Math.max( 0.0F , this.getTransform().getY() - this.getGroundHeight() - this.getWidth() / 3.0F ) / 350.0F ) + this.bobOffset / 10.0F;
    float speed;
    float speedMax;

    if ( this.isBrakeActive() )
    {
      speed = this.backSpeed;
      speedMax = this.backSpeedMax;
    }
    else
    {
      speed = this.fwdSpeed;
      speedMax = this.fwdSpeedMax;
    }

    // A negative speed factor narrows the shadow as the body rolls: the divisor is 1 + |offset.z|
    // / speedMax * 0.33, so a roll equal to speedMax narrows it to about 75 percent.
    if ( speed < 0.0F )
    {
      this.shadow.setSize( this.baseWidth * sizeScale / ( 1.0F + Math.abs( this.offset.getZ() ) / speedMax * 0.33F ) , this.baseHeight * sizeScale );
    }
    else
    {
      this.shadow.setSize( this.baseWidth * sizeScale , this.baseHeight * sizeScale );
    }

    // shadowOffset is static, so the same offset applies to every kart's shadow.
    Vector3D center = Vector3D.add( shadowOffset , this.getTransform() );

    // A positive speed factor instead slides the shadow sideways along the body's right-angle
    // vector by 0.05 times the roll.
    if ( speed > 0.0F )
    {
      Vector3D shifted = new Vector3D( center );
      Vector3D side = Vector3D.cross( this.getBodyDirection() , new Vector3D( 0.0F , 1.0F , 0.0F ) );
      side.scale( -this.offset.getZ() * -0.05F );
      shifted.subtract( side );
      this.shadow.setPosition( shifted );
    }
    else
    {
      this.shadow.setPosition( center );
    }

    // The shadow is placed 10 units above the ground minus its own height, with the tilt kept and
    // the yaw turned 90 degrees from the body.
    this.shadow.setElevation( this.getGroundHeight() - this.shadow.getHeight() + 10.0F );
    this.shadow.setOrientation( new Vector3D( 0.0F , 1.0F , 0.0F ) );
    Vector3D rotation = new Vector3D( this.getTilt() );
    rotation.setY( this.getRotation().getY() - 90.0F );
    this.shadow.applyRotation( rotation );
    this.shadow.updateMatrices();
  }

  public final int getDriftCount()
  {
    return this.driftCount;
  }

  private void updateCoinRatio()
  {
    this.coinRatio = this.coinCount / 10.0F;
  }

  /**
   * Advances whichever timed effect is running, then updates the orbiting sparks and the body sway
   * values that updateTransforms reads.
   */
  private void updateEffects( float elapsed )
  {
    switch ( this.effectMode )
    {
      case 0x0:
      {
        // The spin speed per tick is four times liftHeight clamped to 15 to 45, so a lift of 5
        // spins 20 degrees per tick.
        float spinSpeed = Math.max( 15.0F , Math.min( 45.0F , this.liftHeight * 4.0F ) );

        // Falling within the braking distance of the ground, but still more than half a width
        // above it, the flip closes: the ratio is the next fall step over the height left, capped
        // at 1.
        if ( ( this.getTransform().getY() <= brakingDistance( this.liftHeight ) + this.getWidth() / 2.0F + this.getGroundHeight() ) && ( this.getVerticalVelocity().getY() < 0.0F ) && ( this.getTransform().getY() - this.getWidth() / 2.0F > this.getGroundHeight() ) )
        {
          float heightAbove = this.getTransform().getY() - this.getGroundHeight();
          float step = Vector3D.scale( elapsed , Vector3D.add( this.getVerticalVelocity() , new Vector3D( 0.0F , -LevelData.halfScale * elapsed , 0.0F ) ) ).length();
          float ratio;

          if ( heightAbove != 0.0F )
          {
            ratio = Math.min( 1.0F , step / heightAbove );
          }
          else
          {
            ratio = 1.0F;
          }

          float angle = this.spinAngles.getX();
          float target;

          if ( ( angle > 180.0F ) && ( !( this.spinClosing ) ) )
          {
            target = angle + ( angle + 360.0F ) * ratio;
          }
          else
          {
            // Closing moves the angle by that share of the gap to 360; at 90 degrees with ratio
            // 0.5 the target is 90 + 135 = 225. spinClosing then keeps later frames on this
            // formula.
            target = angle + ( 360.0F - angle ) * ratio;
            this.spinClosing = true;
          }

          this.spinAngles.setX( target % 360.0F );
        }
        else if ( this.getTransform().getY() - this.getWidth() / 2.0F > this.getGroundHeight() )
        {
          float angle = this.spinAngles.getX();
          float target = ( angle + spinSpeed * elapsed ) % 360.0F;
          this.spinAngles.setX( target );
        }

        this.effectTimer -= elapsed;

        // When the hop ends, spin angles, lift and closing state reset and the kart is attached
        // again.
        if ( this.effectTimer <= 0.0F )
        {
          this.effectMode = -1;
          this.spinAngles.set( 0.0F , 0.0F , 0.0F );
          this.liftHeight = 0.0F;
          this.spinClosing = false;
          this.attached = true;
        }
        break;
      }
      case 0x1:
      {
        // The sway amplitude fades over the last 30 ticks: with 15 ticks left it is 15 * 0.5 = 7.5
        // degrees.
        float wobble = ( float ) Math.sin( elapsedTime ) * 15.0F * ( Math.min( this.effectTimer , 30.0F ) / 30.0F );
        this.spinAngles.setY( wobble );
        this.effectTimer -= elapsed;

        if ( this.effectTimer <= 0.0F )
        {
          this.effectMode = -1;
          this.spinAngles.set( 0.0F , 0.0F , 0.0F );
          this.attached = true;
        }
        break;
      }
      case 0x2:
      {
        // This mode only counts down; no angles change while it runs.
        this.effectTimer -= elapsed;

        if ( this.effectTimer <= 0.0F )
        {
          this.effectMode = -1;
        }
        break;
      }
      case 0x3:
      {
        // Waypoints are cleared on every frame of the drop, and when it ends stop(0) halts the
        // kart.
        this.clearWaypoints();
        float yaw = this.spinAngles.getY();
        float target;

        if ( this.effectTimer > 5.0F )
        {
          // The modulo binds to 40 * elapsed only, not to the sum, so the yaw itself can grow past
          // 360 while more than 5 ticks remain.
          target = yaw + 40.0F * elapsed % 360.0F;
        }
        else
        {
          // In the last 5 ticks the yaw moves toward 360 by an elapsed share of the gap each frame.
          target = yaw + ( 360.0F - yaw ) * elapsed;
        }

        this.spinAngles.setY( target );
        this.effectTimer -= elapsed;

        if ( this.effectTimer <= 0.0F )
        {
          this.effectMode = -1;
          this.spinAngles.set( 0.0F , 0.0F , 0.0F );
          this.attached = true;
          this.stop( 0x0 );
        }
        break;
      }
      default:
        break;
    }

    float speed;

    if ( this.starActive )
    {
      float timer = this.starTimer;

      for ( int nIndex = 0; nIndex < 3; nIndex++ )
      {
        try
        {
          // starDuration is set from the mode on every frame, so the offset below uses the current
          // mode's length.
          if ( GameScreen.mode == 0x3 )
          {
            this.starDuration = 180;
          }
          else
          {
            this.starDuration = 120;
          }

          if ( this.scared )
          {
            // While scared the offset counts down from a quarter of the duration: 180 ticks with a
            // timer of 150 gives 150 - 135 = 15. Otherwise it counts up from the start.
            this.starOffset = timer - this.starDuration * 3 / 4;
          }
          else
          {
            this.starOffset = this.starDuration - timer;
          }

          // Negative offsets are clamped to zero, so while scared the sparks stay at ground level
          // until the timer drops to three quarters of the duration.
          if ( this.starOffset < 0.0F )
          {
            this.starOffset = 0.0F;
          }

          // The radius grows from 12 with the offset: an offset of half the duration gives 12 * 2
          // = 24 units before Scale.scale.
          float radius = 12.0F * ( 1.0F + 2.0F * this.starOffset / this.starDuration );

          this.particlePos[ nIndex + 3 ].set( this.getTransform().getX() + ( float ) Math.sin( timer / 5.0F + ( nIndex << 1 ) ) * radius * Scale.scale , this.getTransform().getY() + this.starOffset * Scale.scale , this.getTransform().getZ() + ( float ) Math.cos( timer / 7.0F + ( nIndex << 1 ) ) * radius * Scale.scale );
        }
        catch ( Exception e )
        {
          System.out.println( "2" + e );
        }

        this.sparkMeshes[ nIndex + 3 ].setPosition( this.particlePos[ nIndex + 3 ] );
        this.sparkMeshes[ nIndex + 3 ].updateMatrices();
      }
    }

    // Each active effect moves its own group of three orbiting sparks, using its timer as the
    // orbit phase.
    if ( this.boostActive )
    {
      this.placeSparksB( this.boostTimer );
    }

    if ( this.autopilot )
    {
      this.placeSparksC( this.autopilotTimer );
    }

    if ( this.boosted2 )
    {
      this.placeSparksA( this.boost2Timer );
    }

    if ( this.holdingItem )
    {
      this.placeSparksD( this.holdTimer );
    }

    // The bob is at most 7 / 45, about 0.16 units, reached at speed 7 or more; the body uses it
    // fully, the driver at 0.6 and the shadow in its size.
    bobOffset = ( float ) Math.sin( elapsedTime ) * Math.min( 7.0F , getSpeedVector().length() ) / 45.0F;

    // The pitch offset is halved each frame after subtracting twice the acceleration, so it
    // follows acceleration with a lag.
    offset.setX( ( offset.getX() - this.getAcceleration() * 2.0F ) / 2.0F );

    if ( isBrakeActive() )
    {
      speed = this.backSpeed;
    }
    else
    {
      speed = this.fwdSpeed;
    }

    if ( !( this.autopilot ) )
    {
      // The roll offset eases the same way from yaw rate times speed times the gear's speed
      // factor; on autopilot it is held at zero.
      offset.setZ( ( offset.getZ() - this.getAngularVelocity().getY() * this.velocity.length() * speed ) / 2.0F );
    }
    else
    {
      offset.setZ( 0.0F );
    }

    // The wheels roll 9 degrees per speed unit per tick, in the opposite direction in reverse
    // gear.
    if ( this.getGear() == -1 )
    {
      this.rollAngle += 9.0F * this.getSpeedVector().length() * elapsed;
    }
    else
    {
      this.rollAngle -= 9.0F * this.getSpeedVector().length() * elapsed;
    }

    // The front wheels steer by 12.5 times the yaw rate, with the sign flipped in reverse so they
    // point the way the kart turns.
    if ( this.getGear() == -1 )
    {
      this.steerAngle = ( -this.getAngularVelocity().getY() * 12.5F );
    }
    else
    {
      this.steerAngle = ( this.getAngularVelocity().getY() * 12.5F );
    }
  }


  public final void updateTransforms()
  {
    // Matrices are only rebuilt while active is false, matching the render methods, which skip
    // drawing while it is true; each part has its own try so one failure is logged without
    // stopping the others.
    if ( !( this.active ) )
    {
      try
      {
        this.renderPos.copyFrom( this.getTransform() );
        new Vector3D();
        new Vector3D();
        // midPos is halfway between the current and previous position and anchors the second pair
        // of smoke trails.
        this.midPos.copyFrom( Vector3D.scale( 0.5F , Vector3D.add( this.renderPos , this.previousPosition ) ) );
        this.kartTrans.setIdentity();
        // The body is translated, then rotated about X, Z and Y in that order; only the body gets
        // the pitch and roll offsets in its rotation.
        this.kartTrans.translate( this.renderPos.getX() , this.renderPos.getY() + this.bobOffset - this.groundOffset , this.renderPos.getZ() );
        this.kartTrans.rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() + this.offset.getX() , 1.0F , 0.0F , 0.0F );
        this.kartTrans.rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() + this.offset.getZ() , 0.0F , 0.0F , 1.0F );
        this.kartTrans.rotate( this.spinAngles.getY() + this.getRotation().getY() + this.offset.getY() , 0.0F , 1.0F , 0.0F );
      }
      catch ( Exception e0 )
      {
        System.out.println( e0 + " in Kart" );
      }
      try
      {
        this.driverTrans.setIdentity();
        this.driverTrans.translate( this.renderPos.getX() , this.renderPos.getY() + this.bobOffset * 0.6F - this.groundOffset , this.renderPos.getZ() );
        this.driverTrans.rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
        this.driverTrans.rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
        this.driverTrans.rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
        // The driver follows the body's rotation without the sway offsets, then moves to its
        // anchor and rolls there, so the roll pivots at the seat.
        this.driverTrans.translate( this.driverPos.getX() , this.driverPos.getY() , this.driverPos.getZ() );
        this.driverTrans.rotate( this.offset.getZ() , 0.0F , 0.0F , 1.0F );
      }
      catch ( Exception e0 )
      {
        System.out.println( e0 + " in Driver" );
      }

      try
      {
        // All wheels share the body's base matrix, then move to their anchors; wheels 1 and 3 also
        // steer before the roll and spin rotations.
        this.wheelTrans1.setIdentity();
        this.wheelTrans1.translate( this.renderPos.getX() , this.renderPos.getY() - this.groundOffset , this.renderPos.getZ() );
        this.wheelTrans1.rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
        this.wheelTrans1.rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
        this.wheelTrans1.rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
        this.wheelTrans2.copyFrom( this.wheelTrans1 );
        this.wheelTrans3.copyFrom( this.wheelTrans1 );
        this.wheelTrans4.copyFrom( this.wheelTrans1 );
        this.wheelTrans1.translate( this.wheel2.getX() , this.wheel2.getY() , this.wheel2.getZ() );
        this.wheelTrans2.translate( this.wheel3.getX() , this.wheel3.getY() , this.wheel3.getZ() );
        this.wheelTrans3.translate( this.wheel1.getX() , this.wheel1.getY() , this.wheel1.getZ() );
        this.wheelTrans4.translate( this.wheel4.getX() , this.wheel4.getY() , this.wheel4.getZ() );
        this.wheelTrans1.rotate( this.steerAngle , 0.0F , 1.0F , 0.0F );
        this.wheelTrans3.rotate( this.steerAngle , 0.0F , 1.0F , 0.0F );
        this.wheelTrans1.rotate( this.offset.getZ() , 0.0F , 0.0F , 1.0F );
        this.wheelTrans3.rotate( this.offset.getZ() , 0.0F , 0.0F , 1.0F );
        this.wheelTrans2.rotate( this.offset.getZ() , 0.0F , 0.0F , 1.0F );
        this.wheelTrans4.rotate( this.offset.getZ() , 0.0F , 0.0F , 1.0F );
        this.wheelTrans1.rotate( this.rollAngle , 1.0F , 0.0F , 0.0F );
        this.wheelTrans3.rotate( this.rollAngle , 1.0F , 0.0F , 0.0F );
        this.wheelTrans2.rotate( this.rollAngle , 1.0F , 0.0F , 0.0F );
        this.wheelTrans4.rotate( this.rollAngle , 1.0F , 0.0F , 0.0F );
      }
      catch ( Exception e0 )
      {
        System.out.println( e0 + " in Wheels" );
      }

      // Flames are placed only while either boost is active, and each advances its frame index
      // modulo 4.
      if ( ( this.boostActive ) || ( this.boosted2 ) )
      {
        try
        {
          this.flameTrailA.setIdentity();
          this.flameTrailA.translate( this.renderPos.getX() , this.renderPos.getY() , this.renderPos.getZ() );
          this.flameTrailA.rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
          this.flameTrailA.rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
          this.flameTrailA.rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
          this.flameTrailA.translate( this.flamePosA.getX() , this.flamePosA.getY() , this.flamePosA.getZ() );
          random.nextFloat();
          this.flameFrameA = ( this.flameFrameA + 1 ) % flameTex.length;
        }
        catch ( Exception e0 )
        {
          System.out.println( e0 + " in Flame" );
        }

        try
        {
          this.flameTrailB.setIdentity();
          this.flameTrailB.translate( this.renderPos.getX() , this.renderPos.getY() , this.renderPos.getZ() );
          this.flameTrailB.rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
          this.flameTrailB.rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
          this.flameTrailB.rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
          this.flameTrailB.translate( this.flamePosB.getX() , this.flamePosB.getY() , this.flamePosB.getZ() );
          random.nextFloat();
          this.flameFrameB = ( this.flameFrameB + 1 ) % flame2Tex.length;
        }
        catch ( Exception e0 )
        {
          System.out.println( e0 + " in Flame" );
        }

        try
        {
          this.flameTrailC.setIdentity();
          this.flameTrailC.translate( this.renderPos.getX() , this.renderPos.getY() , this.renderPos.getZ() );
          this.flameTrailC.rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
          this.flameTrailC.rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
          this.flameTrailC.rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
          this.flameTrailC.translate( this.flamePosC.getX() , this.flamePosC.getY() , this.flamePosC.getZ() );
          random.nextFloat();
          this.flameFrameC = ( this.flameFrameC + 1 ) % flame3Tex.length;
        }
        catch ( Exception e0 )
        {
          System.out.println( e0 + " in Flame" );
        }
      }

      if ( ( this.smokeVisible ) || ( this.spinOut ) || ( this.smoking ) || ( this.spinReverse ) )
      {
        try
        {
          // The shift runs from the oldest slot down, so each slot takes its neighbour's value
          // before that one is overwritten; running upward would copy one matrix into every slot.
          for ( int nIndex = this.smokeA.length - 1; nIndex > 0; --nIndex )
          {
            this.smokeA[ nIndex ].copyFrom( this.smokeA[ nIndex - 1 ] );
            this.smokeB[ nIndex ].copyFrom( this.smokeB[ nIndex - 1 ] );
            this.smokeC[ nIndex ].copyFrom( this.smokeA[ nIndex - 1 ] );
            this.smokeD[ nIndex ].copyFrom( this.smokeB[ nIndex - 1 ] );
          }

          this.smokeA[ 0 ].setIdentity();
          this.smokeA[ 0 ].translate( this.renderPos.getX() , this.renderPos.getY() - this.groundOffset , this.renderPos.getZ() );
          this.smokeA[ 0 ].rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
          this.smokeA[ 0 ].rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
          this.smokeA[ 0 ].rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
          this.smokeB[ 0 ].copyFrom( this.smokeA[ 0 ] );
          this.smokeA[ 0 ].translate( this.wheel3.getX() , this.wheel3.getY() , this.wheel3.getZ() );
          this.smokeB[ 0 ].translate( this.wheel4.getX() , this.wheel4.getY() , this.wheel4.getZ() );
          // Each new trail point is jittered by up to one unit in X and Y using the shared random
          // generator.
          this.smokeA[ 0 ].translate( random.nextFloat() , random.nextFloat() , 0.0F );
          this.smokeB[ 0 ].translate( random.nextFloat() , random.nextFloat() , 0.0F );
          random.nextFloat();
          random.nextFloat();
          this.smokeC[ 0 ].setIdentity();
          // The second pair of trails starts at midPos, stepped back by the direction vector in X
          // and Z.
          this.smokeC[ 0 ].translate( this.midPos.getX() - this.direction.getX() , this.midPos.getY() - this.groundOffset , this.midPos.getZ() - this.direction.getZ() );
          this.smokeC[ 0 ].rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
          this.smokeC[ 0 ].rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
          this.smokeC[ 0 ].rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
          this.smokeD[ 0 ].copyFrom( this.smokeC[ 0 ] );
          this.smokeC[ 0 ].translate( this.wheel3.getX() , this.wheel3.getY() , this.wheel3.getZ() );
          this.smokeD[ 0 ].translate( this.wheel4.getX() , this.wheel4.getY() , this.wheel4.getZ() );
          this.smokeC[ 0 ].translate( random.nextFloat() , random.nextFloat() , 0.0F );
          this.smokeD[ 0 ].translate( random.nextFloat() , random.nextFloat() , 0.0F );
          random.nextFloat();
          random.nextFloat();
        }
        catch ( Exception e )
        {
          System.out.println( e + " in Smoke" );
        }
      }

      if ( this.driller )
      {
        try
        {
          // The drill trail shifts the same way as the smoke, although renderAll draws only the
          // newest entry.
          for ( int nIndex = this.drillerTrails.length - 1; nIndex > 0; --nIndex )
          {
            this.drillerTrails[ nIndex ].copyFrom( this.drillerTrails[ nIndex - 1 ] );
          }

          this.drillerTrails[ 0 ].setIdentity();
          this.drillerTrails[ 0 ].translate( this.renderPos.getX() , this.renderPos.getY() , this.renderPos.getZ() );
          this.drillerTrails[ 0 ].rotate( this.getTilt().getX() + this.spinAngles.getX() + this.getRotation().getX() , 1.0F , 0.0F , 0.0F );
          this.drillerTrails[ 0 ].rotate( this.getTilt().getZ() + this.spinAngles.getZ() + this.getRotation().getZ() , 0.0F , 0.0F , 1.0F );
          this.drillerTrails[ 0 ].rotate( this.spinAngles.getY() + this.getRotation().getY() , 0.0F , 1.0F , 0.0F );
          this.drillerTrails[ 0 ].translate( this.drillPos.getX() , this.drillPos.getY() , this.drillPos.getZ() );
        }
        catch ( Exception e )
        {
          System.out.println( e + " in driller" );
        }
      }
    }
  }


  public final void renderShadow( Graphics3D g )
  {
    // A kart is not shadowed while active, and kart 4 also hides its shadow while scared.
    if ( !this.active )
    {
      if ( this.kartIndex != 0x4 )
      {
        this.shadow.render( g );
        return;
      }

      if ( !this.scared )
      {
        this.shadow.render( g );
      }
    }
  }

  public final void renderShadow( Graphics3D g , FigureLayout layout , AffineTrans trans )
  {
    // Same rules as the other overload, but draws through the caller's layout and transform.
    if ( !this.active )
    {
      if ( this.kartIndex != 0x4 )
      {
        this.shadow.renderWithLayout( g , layout , trans );
        return;
      }

      if ( !this.scared )
      {
        this.shadow.renderWithLayout( g , layout , trans );
      }
    }
  }

  // Converts a float matrix into the fixed-point (4096 = 1.0) affine transform used by the renderer.
  public static void toAffineTrans( Matrix4 matrix , AffineTrans trans )
  {
    // matrixBuffer is static, so all karts share it. The rotation entries are scaled by 4096 and
    // truncated, so 0.5 becomes 2048, while the translation in slots 3, 7 and 11 is copied without
    // scaling.
    matrix.toArray( matrixBuffer );
    trans.setIdentity();
    trans.m00 = ( int ) ( matrixBuffer[ 0 ] * 4096.0F );
    trans.m01 = ( int ) ( matrixBuffer[ 1 ] * 4096.0F );
    trans.m02 = ( int ) ( matrixBuffer[ 2 ] * 4096.0F );
    trans.m03 = ( int ) matrixBuffer[ 3 ];
    trans.m10 = ( int ) ( matrixBuffer[ 4 ] * 4096.0F );
    trans.m11 = ( int ) ( matrixBuffer[ 5 ] * 4096.0F );
    trans.m12 = ( int ) ( matrixBuffer[ 6 ] * 4096.0F );
    trans.m13 = ( int ) matrixBuffer[ 7 ];
    trans.m20 = ( int ) ( matrixBuffer[ 8 ] * 4096.0F );
    trans.m21 = ( int ) ( matrixBuffer[ 9 ] * 4096.0F );
    trans.m22 = ( int ) ( matrixBuffer[ 10 ] * 4096.0F );
    trans.m23 = ( int ) matrixBuffer[ 11 ];
  }


  public final void renderAll( Graphics3D g )
  {
    // Nothing is drawn while active; the orbiting sparks at the end are drawn even when the body
    // is hidden by the blink.
    if ( this.active )
      return;

    // Effect 2 hides the kart only while the screen's blinkOn is false, which gives a blink.
    if ( ( this.effectMode != 0x2 ) || !( Clock.game.screen.blinkOn ) )
    {
      // Reverse gear hides every particle trail; only the kart figures are drawn.
      if ( this.getGear() != -1 )
      {
        if ( this.velocity.length() > 0.0F )
        {
          if ( this.smokeVisible )
          {
            // A drift held past 17 ticks draws the second spark set and plays the drift sound once
            // per drift; shorter drifts use the first set. Each quad picks a random frame.
            if ( this.brakeTime > 17.0F )
            {
              if ( ( this.audible ) && ( !( this.wasBoosted ) ) )
              {
                SoundManager.playSound( 10 );
                this.wasBoosted = true;
              }

              // Every part is drawn by setting Board.affine to the view transform times the part's
              // transform, then rendering through Board.figureLayout.
              for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
              {
                this.textureIndex = random.nextInt( spark2Tex.length );
                toAffineTrans( this.smokeA[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark2Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
                this.textureIndex = random.nextInt( spark2Tex.length );
                toAffineTrans( this.smokeB[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark2Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
                this.textureIndex = random.nextInt( spark2Tex.length );
                toAffineTrans( this.smokeC[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark2Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
                this.textureIndex = random.nextInt( spark2Tex.length );
                toAffineTrans( this.smokeD[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark2Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              }
            }
            else
            {
              for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
              {
                this.textureIndex = random.nextInt( spark1Tex.length );
                toAffineTrans( this.smokeA[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark1Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
                this.textureIndex = random.nextInt( spark1Tex.length );
                toAffineTrans( this.smokeB[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark1Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
                this.textureIndex = random.nextInt( spark1Tex.length );
                toAffineTrans( this.smokeC[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark1Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
                this.textureIndex = random.nextInt( spark1Tex.length );
                toAffineTrans( this.smokeD[ nIndex ], tempTrans );
                Board.affine.set( Board.viewTrans );
                Board.affine.mul( tempTrans );
                spark1Tex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              }
            }
          }

          // The forward spin-out trail uses ghostTex and the reverse one sparkTex, both in the
          // theme chosen when the sprites were built.
          if ( this.spinOut )
          {
            for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
            {
              this.textureIndex = random.nextInt( ghostTex.length );
              toAffineTrans( this.smokeA[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              ghostTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              this.textureIndex = random.nextInt( ghostTex.length );
              toAffineTrans( this.smokeB[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              ghostTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              this.textureIndex = random.nextInt( ghostTex.length );
              toAffineTrans( this.smokeC[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              ghostTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              this.textureIndex = random.nextInt( ghostTex.length );
              toAffineTrans( this.smokeD[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              ghostTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
            }
          }

          if ( this.spinReverse )
          {
            for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
            {
              this.textureIndex = random.nextInt( sparkTex.length );
              toAffineTrans( this.smokeA[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              sparkTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              this.textureIndex = random.nextInt( sparkTex.length );
              toAffineTrans( this.smokeB[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              sparkTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              this.textureIndex = random.nextInt( sparkTex.length );
              toAffineTrans( this.smokeC[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              sparkTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
              this.textureIndex = random.nextInt( sparkTex.length );
              toAffineTrans( this.smokeD[ nIndex ], tempTrans );
              Board.affine.set( Board.viewTrans );
              Board.affine.mul( tempTrans );
              sparkTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
            }
          }
        }

        // Smoke is drawn only above speed 2, even though the smoking flag can be set at lower
        // speeds.
        if ( ( this.velocity.length() > 2.0F ) && ( this.smoking ) )
        {
          for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
          {
            this.textureIndex = random.nextInt( smokeTex.length );
            toAffineTrans( this.smokeA[ nIndex ], tempTrans );
            Board.affine.set( Board.viewTrans );
            Board.affine.mul( tempTrans );
            smokeTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
            this.textureIndex = random.nextInt( smokeTex.length );
            toAffineTrans( this.smokeB[ nIndex ], tempTrans );
            Board.affine.set( Board.viewTrans );
            Board.affine.mul( tempTrans );
            smokeTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
            this.textureIndex = random.nextInt( smokeTex.length );
            toAffineTrans( this.smokeC[ nIndex ], tempTrans );
            Board.affine.set( Board.viewTrans );
            Board.affine.mul( tempTrans );
            smokeTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
            this.textureIndex = random.nextInt( smokeTex.length );
            toAffineTrans( this.smokeD[ nIndex ], tempTrans );
            Board.affine.set( Board.viewTrans );
            Board.affine.mul( tempTrans );
            smokeTex[ this.textureIndex ].render( g, Board.figureLayout, Board.effect );
          }
        }

        if ( ( this.boostActive ) || ( this.boosted2 ) )
        {
          toAffineTrans( this.flameTrailA, tempTrans );
          Board.affine.set( Board.viewTrans );
          Board.affine.mul( tempTrans );
          flameTex[ this.flameFrameA ].render( g , Board.figureLayout , Board.effect );
          toAffineTrans( this.flameTrailB, tempTrans );
          Board.affine.set( Board.viewTrans );
          Board.affine.mul( tempTrans );
          flame2Tex[ this.flameFrameB ].render( g , Board.figureLayout , Board.effect );
          toAffineTrans( this.flameTrailC, tempTrans );
          Board.affine.set( Board.viewTrans );
          Board.affine.mul( tempTrans );
          flame3Tex[ this.flameFrameC ].render( g , Board.figureLayout , Board.effect );
        }

        if ( this.driller )
        {
          toAffineTrans( this.drillerTrails[ 0 ], tempTrans );
          Board.affine.set( Board.viewTrans );
          Board.affine.mul( tempTrans );
          drillTex.render( g , Board.figureLayout , Board.effect );
        }
      }

      // The add-on is drawn right after the body without changing Board.affine, so it shares the
      // body transform; the front figure goes on wheels 3 and 1, the rear figure on 2 and 4.
      if ( this.kartIndex != 0x4 )
      {
        toAffineTrans( this.kartTrans, this.kartAffine );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.kartAffine );
        g.renderFigure( this.kartFigure, 0 , 0 , Board.figureLayout , this.effect );

        if ( this.hasAddOn )
        {
          g.renderFigure( this.addOnFigure, 0 , 0 , Board.figureLayout , this.effect );
        }

        toAffineTrans( this.wheelTrans3, this.wheelAffineC );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.wheelAffineC );
        g.renderFigure( this.frontWheelFigure , 0, 0 , Board.figureLayout , this.effect );
        toAffineTrans( this.wheelTrans1, this.wheelAffineA );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.wheelAffineA );
        g.renderFigure( this.frontWheelFigure , 0, 0 , Board.figureLayout , this.effect );
        toAffineTrans( this.wheelTrans2, this.wheelAffineB );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.wheelAffineB );
        g.renderFigure( this.rearWheelFigure , 0, 0 , Board.figureLayout , this.effect );
        toAffineTrans( this.wheelTrans4, this.wheelAffineD );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.wheelAffineD );
        g.renderFigure( this.rearWheelFigure , 0, 0 , Board.figureLayout , this.effect );
        toAffineTrans( this.driverTrans, this.driverAffine );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.driverAffine );

        if ( this.scared )
        {
          g.renderFigure( ghostFigure, 0 , 0 , Board.figureLayout , this.effect );
        }
        else
        {
          g.renderFigure( this.driverFigure, 0 , 0 , Board.figureLayout , this.effect );
        }

        // Board.affine is reset to the view transform so later draws do not inherit the driver
        // transform.
        Board.affine.set( Board.viewTrans );
      }
      else if ( this.scared )
      {
        toAffineTrans( this.driverTrans, this.driverAffine );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.driverAffine );
        g.renderFigure( ghostFigure, 0 , 0 , Board.figureLayout , this.effect );
      }
      else
      {
        toAffineTrans( this.kartTrans, this.kartAffine );
        Board.affine.set( Board.viewTrans );
        Board.affine.mul( this.kartAffine );
        g.renderFigure( this.kartFigure, 0 , 0 , Board.figureLayout , this.effect );

        if ( this.hasAddOn )
        {
          g.renderFigure( this.addOnFigure, 0 , 0 , Board.figureLayout , this.effect );
        }
      }
    }

    // Orbiting sparks blink in the last 10 ticks: with boost2Timer at 8 they are drawn only on
    // frames where blinkOn is true.
    if ( ( this.boosted2 ) && ( ( this.boost2Timer > 10.0F ) || ( Clock.game.screen.blinkOn ) ) )
    {
      for ( int nIndex = 0; nIndex < 3; ++nIndex )
      {
        this.sparkMeshes[ nIndex + 0 ].render( g );
      }
    }

    if ( ( this.boostActive ) && ( ( this.boostTimer > 10.0F ) || ( Clock.game.screen.blinkOn ) ) )
    {
      for ( int nIndex = 0; nIndex < 3; ++nIndex )
      {
        this.sparkMeshes[ nIndex + 9 ].render( g );
      }
    }

    if ( ( this.autopilot ) && ( ( this.autopilotTimer > 10.0F ) || ( Clock.game.screen.blinkOn ) ) )
    {
      for ( int nIndex = 0; nIndex < 3; ++nIndex )
      {
        this.sparkMeshes[ nIndex + 6 ].render( g );
      }
    }

    if ( ( this.starActive ) && ( ( this.starTimer > 10.0F ) || ( Clock.game.screen.blinkOn ) ) )
    {
      for ( int nIndex = 0; nIndex < 3; ++nIndex )
      {
        this.sparkMeshes[ nIndex + 3 ].render( g );
      }
    }

    if ( this.holdingItem )
    {
      // One spark per remaining use is drawn from slot 12 up; only slots 12 to 14 exist, so
      // itemCount has to stay at 3 or below here.
      for ( int nIndex = 0; nIndex < this.itemCount; ++nIndex )
      {
        this.sparkMeshes[ nIndex + 12 ].render( g );
      }
    }
  }

  public final void renderToLayout( Graphics3D g , FigureLayout layout , AffineTrans trans )
  {
    // Reuses the caller's layout transform, setting it to trans times each part's transform; the
    // matrices come from the last updateTransforms call, and nothing here checks active or scared,
    // so the driver figure is drawn even while scared.
    this.layoutTrans = layout.getAffineTrans();
    toAffineTrans( this.kartTrans, this.kartAffine );
    this.layoutTrans.set( trans );
    this.layoutTrans.mul( this.kartAffine );
    g.renderFigure( this.kartFigure, 0 , 0 , layout , this.effect );

    if ( this.hasAddOn )
    {
      g.renderFigure( this.addOnFigure, 0 , 0 , layout , this.effect );
    }

    // Kart 4 stops after the body and add-on, since it has no wheel or driver figures.
    if ( this.kartIndex == 0x4 )
    {
      return;
    }

    toAffineTrans( this.wheelTrans3, this.wheelAffineC );
    this.layoutTrans.set( trans );
    this.layoutTrans.mul( this.wheelAffineC );
    g.renderFigure( this.frontWheelFigure, 0 , 0 , layout , this.effect );
    toAffineTrans( this.wheelTrans1, this.wheelAffineA );
    this.layoutTrans.set( trans );
    this.layoutTrans.mul( this.wheelAffineA );
    g.renderFigure( this.frontWheelFigure , 0 , 0 , layout , this.effect );
    toAffineTrans( this.wheelTrans2, this.wheelAffineB );
    this.layoutTrans.set( trans );
    this.layoutTrans.mul( this.wheelAffineB );
    g.renderFigure( this.rearWheelFigure , 0 , 0 , layout , this.effect );
    toAffineTrans( this.wheelTrans4, this.wheelAffineD );
    this.layoutTrans.set( trans );
    this.layoutTrans.mul( this.wheelAffineD );
    g.renderFigure( this.rearWheelFigure , 0 , 0 , layout , this.effect );
    toAffineTrans( this.driverTrans, this.driverAffine );
    this.layoutTrans.set( trans );
    this.layoutTrans.mul( this.driverAffine );
    g.renderFigure( this.driverFigure , 0 , 0 , layout , this.effect );
  }

  public final Vector3D getFollowDirection()
  {
    // Returns the kart's own vector, so a caller that changes it changes the kart's state.
    return this.followDirection;
  }

  public final void addCoin()
  {
    // No upper limit on coins; only the speed lookup caps the index at 10.
    this.coinCount++;
    this.updateCoinRatio();
  }

  private void loseCoin()
  {
    // At zero coins nothing is lost; each lost coin adds one to pendingDelay, delaying the next
    // item event by one poll.
    if ( this.coinCount > 0 )
    {
      this.coinCount--;
      this.pendingDelay++;
    }

    this.updateCoinRatio();
  }

  public final void setItem( int item, int count )
  {
    // New items are ignored unless no item is held; the item becomes live after a 30-tick roulette
    // in simulate, and applyItem refuses to act until then.
    if ( this.itemState == -1 )
    {
      this.rouletteTimer = 30.0F;
      this.itemState = -2;
      this.pendingItem = item;

      // A count of 0 means the default for that item from LevelData.itemAmounts, indexed by item - 1, so item
      // must be at least 1.
      if ( count == 0 )
      {
        count = LevelData.itemAmounts[ item - 1 ];
      }

      // The count is set at once, but from the original item number: setItem(7, 0) takes
      // itemAmounts[6] uses and then becomes state 1.
      this.itemCount = count;

      if ( this.pendingItem == 0x7 )
      {
        this.pendingItem = 0x1;
      }
      else if ( this.pendingItem == 0x8 )
      {
        this.pendingItem = 0x2;
      }
    }
  }

  public final void applyItem()
  {
    // Each accepted use ends by taking one from itemCount, and the state returns to -1 when it
    // reaches 0.
    if ( ( this.itemCount > 0 ) && ( this.itemState != -2 ) )
    {
      switch ( this.itemState )
      {
        case 0x1:
          this.startBoost( 50.0F );
          break;
        case 0x2:
          // The first use starts holding and adds one, so the count is unchanged; later uses post
          // event 2 and start a spin. With three uses: 3, then 2, 1 and 0, after which simulate
          // clears holdingItem.
          if ( !( this.holdingItem ) )
          {
            this.holdingItem = true;
            this.holdTimer = 90.0F;
            this.itemCount += 1;
          }
          else
          {
            this.pendingItemEvent = 0x2;
            this.applyStar( false );
          }
          break;
        case 0x3:
          // The drill works the same way: the first use starts it for free and later uses post
          // event 3 with the other spin variant.
          if ( !( this.driller ) )
          {
            this.driller = true;
            this.itemCount += 1;
          }
          else
          {
            this.pendingItemEvent = 0x3;
            this.applyStar( true );
          }
          break;
        case 0x4:
          // A star use while one is already active is consumed with no effect; the audible kart
          // plays a different sound from the others.
          if ( !( this.starActive ) )
          {
            this.starPending = true;
            this.starActive = true;
            if ( GameScreen.mode != 0x3 )
            {
              this.starTimer = 120.0F;
            }
            else
            {
              this.starTimer = 180.0F;
            }

            if ( this.audible )
              SoundManager.playSound( 0 );
            else
              SoundManager.playSound( 16 );
          }
          break;
        case 0x5:
          // Boost2 lasts 120 ticks and raises top speed by a factor of 1.2 through boost2Scale.
          this.setBoost( true );
          this.boosted2 = true;
          this.boost2Timer = 120.0F;
          this.boost2Scale = 1.2F;
          break;
        case 0x6:
          // Autopilot lasts 120 ticks and doubles the top speed; it also zeroes the body roll in
          // updateEffects and makes other karts spin out on contact.
          this.autopilot = true;
          this.autopilotTimer = 120.0F;
          this.autopilotScale = 2.0F;

          if ( this.audible )
          {
            SoundManager.playSound( 11 );
          }
          break;
        case 0x7:
          this.startBoost( 50.0F );
          break;
        case 0x8:
          this.pendingItemEvent = 0x2;
          this.applyStar( false );
          break;
        default:
          // An unrecognised state is reported as the event itself, but only when no event is
          // already waiting.
          if ( this.pendingItemEvent == -1 )
          {
            this.pendingItemEvent = this.itemState;
          }
          break;
      }

      this.itemCount -= 1;

      if ( this.itemCount == 0 )
      {
        this.itemState = -1;
      }
    }
  }

  public final int getItemState()
  {
    return this.itemState;
  }


  public final int getItemCount()
  {
    return this.itemCount;
  }


  public final boolean isHoldingItem()
  {
    return this.holdingItem;
  }

  public final int getCoinCount()
  {
    return this.coinCount;
  }


  public final int pollItemEvent()
  {
    // While coins are waiting in pendingDelay each poll returns 0; after losing two coins with
    // event 3 pending, polls return 0, 0, 3, then -1.
    if ( this.pendingDelay > 0 )
    {
      this.pendingDelay -= 1;
      return 0x0;
    }
    else
    {
      int event = this.pendingItemEvent;
      this.pendingItemEvent = -1;
      return event;
    }
  }


  public final void setSpinMode( int mode, int duration )
  {
    // A new mode starts only when idle, during mode 4, or when mode 3 is asked for; otherwise the
    // running effect continues, though effectDuration and the vibration below still apply.
    if ( ( this.effectMode == -1 ) || ( this.effectMode == 0x4 ) || ( mode == 0x3 ) )
    {
      this.effectMode = mode;
      // The timer never starts below 10 ticks, even when duration is smaller.
      this.effectTimer = Math.max( 10.0F , duration );

      switch ( mode )
      {
        case 0x0:
        {
          // The integer divisions duration / 2 truncate, so an odd duration behaves like the even value
          // below it; with duration = 20 the half-time is 10 and the divisor is 1 - 10 = -9. A duration of
          // 2 or 3 makes the divisor zero.
          float impulse = -( LevelData.halfScale * LevelData.halfScale * ( duration / 2 ) * ( duration / 2 ) ) / ( 1 - duration / 2 ) / Scale.scale;
          this.applyVerticalImpulse( impulse * 2.0F );
          // liftHeight sets the spin speed of the hop in updateEffects, and detaching and stopping
          // the kart hands motion to the vertical impulse.
          this.liftHeight = brakingDistance( impulse );
          this.attached = false;
          this.stop( 0x0 );
          break;
        }
        // Mode 1 only detaches and stops the kart; its sway is animated by updateEffects, and mode
        // 2 needs no setup beyond the timer.
        case 0x1:
          this.attached = false;
          this.stop( 0x0 );
          break;
        case 0x3:
        {
          System.out.println( "drop?" );
          // The kart is lifted above its current elevation before the impulse is applied; with
          // duration = 30 the lift is gravity squared times 900 / (8 * Scale.scale).
          float dropHeight = LevelData.halfScale * LevelData.halfScale * duration * duration / ( 8 * Scale.scale ) + this.getGroundHeight();
          // Same shape as the spin-out hop but with duration / 6 truncated; for duration = 30 the divisor
          // is 1 - 5 = -4, and duration from 6 to 11 makes it zero.
          this.applyVerticalImpulse( -( LevelData.halfScale * LevelData.halfScale * ( duration / 6 ) * ( duration / 6 ) ) / ( 1 - duration / 6 ) / Scale.scale );
          this.applyTransform( new Vector3D( this.getTransform().getX() , dropHeight , this.getTransform().getZ() ) );
          this.attached = false;
          this.stop( 0x0 );
          break;
        }
        default:
          break;
      }
    }

    // The audible kart vibrates for five times the duration, so a 20-tick spin gives 100.
    this.effectDuration = duration;

    if ( this.audible )
    {
      SoundManager.vibrate( duration * 5 );
    }
  }


  public static void resetTimeScale()
  {
    PhysicsEntity.resetTimeScale();
  }


  public final void startSpinOut( float duration, boolean reverse )
  {
    // Sound plays only on the first stun, and the trails are reset only when no spin trail is
    // already showing.
    this.speedMultiplier = 0.85F;

    if ( ( !( this.stunned ) ) && ( this.audible ) )
    {
      SoundManager.playSound( 9 );
    }

    this.stunned = true;
    this.stunTimer = duration;

    if ( ( !( this.spinOut ) ) && ( !( this.spinReverse ) ) )
    {
      for ( int nIndex = 0; nIndex < this.smokeA.length; nIndex++ )
      {
        this.smokeA[ nIndex ].setIdentity();
        this.smokeB[ nIndex ].setIdentity();
      }
    }

    this.setSlowed( true );
    this.clearBoost();

    // The reverse flag picks the sparkTex trail in renderAll, the other the ghostTex trail;
    // clearing smokeVisible stops the drift trail.
    if ( reverse )
    {
      this.spinReverse = true;
    }
    else
    {
      this.spinOut = true;
    }

    this.smokeVisible = false;
  }


  public final void startBoost( float duration )
  {
    // No boost starts in reverse gear; otherwise the stun is cleared first, the throttle is forced
    // forward and the speed multiplier becomes 1.4 until clearBoost.
    if ( this.gear == -1 )
    {
      return;
    }

    this.clearStun();
    this.setThrottleForward();
    this.speedMultiplier = 1.4F;
    this.boostActive = true;
    this.boostTimer = duration;

    if ( this.audible )
    {
      SoundManager.playSound( 6 );
    }

    this.setBoost( true );
    // Clearing both spin flags ends any spin trail as the boost starts.
    this.spinOut = false;
    this.spinReverse = false;
  }

  public final void clearBoost()
  {
    // Called by reverseThrottle, startSpinOut, the drift timer and the boost timer, so any of them
    // resets speedMultiplier to 1.
    this.speedMultiplier = 1.0F;
    this.boostActive = false;
    this.setBoost( false );
  }

  private void clearStun()
  {
    this.speedMultiplier = 1.0F;
    this.stunned = false;
    this.spinOut = false;
    this.spinReverse = false;
    this.setSlowed( false );
  }

  private void applyStar( boolean variant )
  {
    // Sets a 4-tick timed flag with its variant; simulate counts it down and clears spinActive.
    this.spinVariant = variant;
    this.spinActive = true;
    this.spinTimer = 4.0F;
  }

  protected final void applyHop()
  {
    // A hop needs almost no vertical motion, at most 0.2 scale units, and gear 1. The impulse is
    // 0.8 times jumpHeight at rest and 1.6 times at top speed; a moving kart is detached from the
    // ground.
    if ( ( this.getVerticalVelocity().length() <= 0.2F * Scale.scale ) && ( this.gear == 0x1 ) )
    {
      this.applyVerticalImpulse( this.jumpHeight * ( ( this.getSpeedVector().length() / this.getMaxSpeed() + 1.0F ) * 1.6F ) / 2.0F );

      if ( this.getSpeedVector().length() > 0.0F )
      {
        this.attached = false;
      }
      else
      {
        this.attached = true;
      }
    }
  }


  public final void setControlMode( int mode )
  {
    // Switching from mode 2 to mode 1 forces the throttle forward first; values outside 0 to 2 are
    // ignored.
    if ( ( this.controlMode == 0x2 ) && ( mode == 0x1 ) )
    {
      this.setThrottleForward();
    }

    if ( ( mode >= 0x0 ) && ( mode <= 0x2 ) )
    {
      this.controlMode = mode;
    }
  }

  public final int getControlMode()
  {
    return controlMode;
  }


  public final boolean isScared()
  {
    return scared;
  }

  public final boolean isBoosted()
  {
    return boosted2;
  }

  public final boolean isOnAutopilot()
  {
    return autopilot;
  }


  /**
   * Boost2 sparks orbit at 12 units times Scale.scale, 7 units above the ground, with the phase
   * advancing at timer / 2.
   */
  private void placeSparksA( float timer )
  {
    for ( int nIndex = 0; nIndex < 3; ++nIndex )
    {
      try
      {
        this.particlePos[ nIndex + 0 ].set( this.getTransform().getX() + ( float ) Math.sin( timer / 2.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale, this.getGroundHeight() + 7.0F ,
            this.getTransform().getZ() + ( float ) Math.cos( timer / 2.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale );
      }
      catch ( Exception e )
      {
        System.out.println( "1" + e );
      }

      this.sparkMeshes[ nIndex + 0 ].setPosition( this.particlePos[ nIndex + 0 ] );
      this.sparkMeshes[ nIndex + 0 ].updateMatrices();
    }
  }


  /**
   * Boost sparks use the same orbit but turn more slowly, at timer / 5.
   */
  private void placeSparksB( float timer )
  {
    for ( int nIndex = 0; nIndex < 3; ++nIndex )
    {
      try
      {
        this.particlePos[ nIndex + 9 ].set( this.getTransform().getX() + ( float ) Math.sin( timer / 5.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale, this.getGroundHeight() + 7.0F ,
            this.getTransform().getZ() + ( float ) Math.cos( timer / 5.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale );
      }
      catch ( Exception e )
      {
        System.out.println( "3" + e );
      }

      this.sparkMeshes[ nIndex + 9 ].setPosition( this.particlePos[ nIndex + 9 ] );
      this.sparkMeshes[ nIndex + 9 ].updateMatrices();
    }
  }

  /**
   * Autopilot sparks orbit at the kart's own height, at timer / 6, so they follow the kart into
   * the air.
   */
  private void placeSparksC( float timer )
  {
    for ( int nIndex = 0; nIndex < 3; ++nIndex )
    {
      try
      {
        this.particlePos[ nIndex + 6 ].set( this.getTransform().getX() + ( float ) Math.sin( timer / 6.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale, this.getTransform().getY(),
            this.getTransform().getZ() + ( float ) Math.cos( timer / 6.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale );
      }
      catch ( Exception e )
      {
        System.out.println( "4" + e );
      }

      this.sparkMeshes[ nIndex + 6 ].setPosition( this.particlePos[ nIndex + 6 ] );
      this.sparkMeshes[ nIndex + 6 ].updateMatrices();
    }
  }

  /**
   * Held-item sparks orbit at ground level + 7, at timer / 4.
   */
  private void placeSparksD( float timer )
  {
    for ( int nIndex = 0; nIndex < 3; ++nIndex )
    {
      try
      {
        this.particlePos[ nIndex + 12 ].set( this.getTransform().getX() + ( float ) Math.sin( timer / 4.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale, this.getGroundHeight() + 7.0F ,
            this.getTransform().getZ() + ( float ) Math.cos( timer / 4.0F + ( nIndex << 1 ) ) * 12.0F * Scale.scale );
      }
      catch ( Exception e )
      {
        System.out.println( "5" + e );
      }

      this.sparkMeshes[ nIndex + 12 ].setPosition( this.particlePos[ nIndex + 12 ] );
      this.sparkMeshes[ nIndex + 12 ].updateMatrices();
    }
  }


  /**
   * Shared by every kart; updateShadow adds it to each kart's position to centre its shadow.
   */
  public static Vector3D shadowOffset = new Vector3D();

  /**
   * Extra rotation added on top of the body rotation in degrees, X for the hop flip and Y for sway
   * and the drop spin; reset to zero when an effect ends.
   */
  private Vector3D spinAngles;
  /**
   * Eased body sway: X follows acceleration and Z follows yaw rate times speed; the body, wheels,
   * driver and shadow read it.
   */
  private Vector3D offset;
  private float steerAngle = 0.0F;
  private float rollAngle = 0.0F;
  private float bobOffset = 0.0F;
  private Figure kartFigure;
  private Figure driverFigure;
  private Figure frontWheelFigure;
  private Figure rearWheelFigure;
  private Figure addOnFigure;
  private static Figure ghostFigure;
  private static Texture kartTexture;
  private static Texture driverTexture;
  private Effect3D effect;
  private AffineTrans layoutTrans;
  private Matrix4 kartTrans;
  private Vector3D wheel1;
  private Vector3D wheel2;
  private Vector3D wheel3;
  private Vector3D wheel4;
  private Vector3D driverPos;
  private Matrix4 wheelTrans1;
  private Matrix4 wheelTrans2;
  private Matrix4 wheelTrans3;
  private Matrix4 wheelTrans4;
  private Matrix4 driverTrans;
  private float elapsedTime;
  private Vector3D followDirection;
  public int coinCount;
  public static int maxPlayers;
  public static int totalCoins;
  private int itemCount;
  /**
   * -1 means no item, -2 the roulette, and positive values the item applyItem will trigger.
   */
  private int itemState;
  /**
   * Number of polls that still return 0 before pollItemEvent reports the pending event.
   */
  private int pendingDelay;
  private int pendingItemEvent;
  /**
   * -1 when idle, otherwise the mode set by setSpinMode; updateEffects animates modes 0 to 3.
   */
  private int effectMode;
  private float effectTimer;
  private float effectDuration;
  public int placement;
  public int lap;
  public int totalLaps;
  public boolean finished;
  private float introTimer;
  private float rouletteTimer;
  private int pendingItem;
  private float weightScale;
  private float speedMultiplier;
  private float autopilotScale;
  private float boost2Scale;
  private int coinIndex;
  public boolean boostActive;
  public float boostTimer;
  public boolean stunned;
  private float stunTimer;
  public boolean starPending;
  public boolean starActive;
  public boolean scared;
  private float starTimer;
  public boolean boosted2;
  public float boost2Timer;
  public boolean autopilot;
  public float autopilotTimer;
  private float groundOffset;
  private int controlMode;
  private static boolean itemLogicDisabled = false;
  private MeshObject shadow;
  private float baseHeight;
  private float baseWidth;
  private MeshObject[] sparkMeshes;
  /**
   * Wheel trail matrices, newest first; smokeC and smokeD are placed from midPos.
   */
  private Matrix4[] smokeA;
  private Matrix4[] smokeB;
  private Matrix4[] drillerTrails;
  private Matrix4[] smokeC;
  private Matrix4[] smokeD;
  private float smokeSpacing;
  private int textureIndex;
  private boolean smokeVisible;
  public boolean spinOut;
  private Matrix4 flameTrailA;
  private int flameFrameA;
  /**
   * Static quad frame sets shared by every kart, built by the first load and cleared by
   * releaseSprites.
   */
  private static TexturedQuad[] spark1Tex = new TexturedQuad[ 4 ];
  private static TexturedQuad[] spark2Tex = new TexturedQuad[ 4 ];
  private static TexturedQuad[] ghostTex = new TexturedQuad[ 4 ];
  private static TexturedQuad[] smokeTex = new TexturedQuad[ 4 ];
  private static TexturedQuad[] sparkTex = new TexturedQuad[ 4 ];
  private static TexturedQuad drillTex;
  private static TexturedQuad[] flameTex = new TexturedQuad[ 4 ];
  private static TexturedQuad[] flame2Tex = new TexturedQuad[ 4 ];
  private Matrix4 flameTrailB;
  private int flameFrameB;
  private static TexturedQuad[] flame3Tex = new TexturedQuad[ 4 ];
  private Matrix4 flameTrailC;
  private int flameFrameC;
  private static float accelRate = 6.0F;
  private Vector3D[] particlePos;
  private float liftHeight;
  public int spinCount;
  private float coinRatio;
  /**
   * Ticks the brake has been held in the current drift; renderAll switches spark sets past 17.
   */
  private float brakeTime;
  private float slideTimer;
  private int driftCount;
  /**
   * One generator shared by every kart, seeded from the clock, used for trail jitter and random
   * sprite frames.
   */
  private static Random random = new Random( System.currentTimeMillis() );
  public boolean holdingItem;
  private float holdTimer;
  private Vector3D drillPos;
  private Vector3D flamePosA;
  private Vector3D flamePosB;
  private Vector3D flamePosC;
  private int starDuration;
  private float starOffset;
  public boolean spinActive;
  private float spinTimer;
  private float stallTime;
  public boolean driller;
  public boolean smoking;
  public boolean sparking;
  public float speedScale;
  public boolean spinVariant;
  private int kartIndex;
  private int kartVariant;
  private static int instanceCount = 0;
  private int lastGate;
  public Vector3D spawnPoint;
  private Vector3D startPos;
  private Vector3D startPosCopy;
  private Vector3D prevPosCopy;
  public boolean spinReverse;
  public boolean locked;
  // Read by Board's camera and set on drift tiles by Board's update.
  public boolean shortcut;
  public boolean driftFlag;
  private float fwdSpeed;
  private float fwdSpeedMax;
  private float backSpeed;
  private float backSpeedMax;
  /**
   * Set by load once the shared sprites are built and cleared by releaseSprites.
   */
  private static boolean spritesLoaded = false;
  private boolean hasAddOn;
  private Vector3D previousFollowDirection;
  private Vector3D headingDir;
  private Vector3D velocityDir;
  private Vector3D upAxis;
  private Vector3D groundNormal;
  private Vector3D tiltOffset;
  private boolean spinClosing;
  private Vector3D renderPos;
  private Vector3D midPos;
  private AffineTrans kartAffine;
  private AffineTrans driverAffine;
  private AffineTrans wheelAffineC;
  private AffineTrans wheelAffineA;
  private AffineTrans wheelAffineB;
  private AffineTrans wheelAffineD;
  /**
   * Scratch space for toAffineTrans, shared by every kart.
   */
  private static float[] matrixBuffer = new float[ 16 ];
  private AffineTrans tempTrans;
  /**
   * Marks that the long-drift sound has played, so it plays once per drift until simulate clears
   * it on release.
   */
  private boolean wasBoosted;
}
