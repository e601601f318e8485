/**
 * Maps sprite ids to image regions. An id is the entry's position in spriteRegions, so inserting
 * an entry shifts every later id, and an id out of range throws ArrayIndexOutOfBoundsException.
 * getRegion returns the stored entry itself. createSprite loads the entry's texture path through
 * TextureCache.loadTexture and sets the quad's bounds to the entry's x, y, width and height.
 * Example: ids 0 to 3 are the four entries with first argument 0, and id 8 is the first entry
 * under the common_2.bmp comment, with 256 and 64 as its last two arguments.
 */
public final class TileTable {

	public static final String[] texturePaths = {
			"/tiles/common_0.bmp", "/tiles/common_1.bmp" , "/tiles/common_2.bmp",
			"/Track/digdug.bmp", "/Track/ghost.bmp", "/Track/katamari.bmp", "/Track/pacman.bmp", 
			"/tiles/effects_0.bmp", "/tiles/effects_1.bmp" , "/Sprites/Hud/items.bmp",
			"/Meshes/Character/txt_drivers_set.bmp", "/karts/txt_karts_set.png" , "/tiles/mission.bmp"
	};
	private static ResourceEntry[] spriteRegions = {

	 new ResourceEntry(0,     0,   0, 127, 127),
     new ResourceEntry(0,   128,   0, 127, 127),
     new ResourceEntry(0,   128, 128, 128, 128),
     new ResourceEntry(0,     0, 128, 128, 128),

     new ResourceEntry(1,     0,   0, 127, 127),
     new ResourceEntry(1,   128,   0, 127, 127),
     new ResourceEntry(1,     0, 128, 127, 127),
     new ResourceEntry(1,   128, 128, 127, 127),
     
     // common_2.bmp
     new ResourceEntry(2,     0,   0, 256, 64),
     new ResourceEntry(2,     0, 128, 256, 64),
     new ResourceEntry(2,     0,  64, 256, 42),
     new ResourceEntry(2,     0,  229, 256, 27),
     
     new ResourceEntry(3,     0,   0, 128, 128),
     new ResourceEntry(3,     0, 128, 128, 128),
     new ResourceEntry(3,   128,   0,  64,  64),
     new ResourceEntry(3,   128,  64,  64,  32),
     new ResourceEntry(3,   128,  96,  64,  32),

     new ResourceEntry(4,     0,   0, 128, 128),
     new ResourceEntry(4,    64, 128,  64, 128),
     new ResourceEntry(4,     0, 128,  64,  64),
     new ResourceEntry(4,     0, 192,  32,  32),

     new ResourceEntry(5,     0,   0, 128, 128),
     new ResourceEntry(5,   128,   0, 128, 128),
     new ResourceEntry(5,     0, 128,  64,  64),
     new ResourceEntry(5,    64, 128, 128,  64),

     new ResourceEntry(6,     0,   0, 103, 128),
     new ResourceEntry(6,   112,   0, 101,  83),
     new ResourceEntry(6,   112,  83,  80,  58),
     new ResourceEntry(6,   112, 141,  64,  32),

     new ResourceEntry(7,   0, 64,  64, 64),
     new ResourceEntry(7,   64, 64,  64, 64),
     new ResourceEntry(7,   128, 64,  64, 64),
     new ResourceEntry(7,   192, 64,  64, 64),
     
     new ResourceEntry(7,   0, 0,  64, 64),
     new ResourceEntry(7,   64, 0,  64, 64),
     new ResourceEntry(7,   128, 0,  64, 64),
     new ResourceEntry(7,   192, 0,  64, 64),
     
     new ResourceEntry(7,   0, 192,  64, 64),
     new ResourceEntry(7,   64, 192,  64, 64),
     new ResourceEntry(7,   128, 192,  64, 64),
     new ResourceEntry(7,   192, 192,  64, 64),
     
     new ResourceEntry(7,   0, 128,  64, 64),
     new ResourceEntry(7,   64, 128,  64, 64),
     new ResourceEntry(7,   128, 128,  64, 64),
     new ResourceEntry(7,   192, 128,  64, 64),

     new ResourceEntry(8,   0, 0,   64, 64),
     new ResourceEntry(8,   64, 0,  64, 64),
     new ResourceEntry(8,   128, 0, 64, 64),
     new ResourceEntry(8,   192, 0, 64, 64),  
     
     new ResourceEntry(8,   0, 64,   32, 32),
     new ResourceEntry(8,   32, 64,  32, 32),
     new ResourceEntry(8,   64, 64, 32, 32),
     new ResourceEntry(8,   96, 64, 32, 32),
     
     new ResourceEntry(8,   0, 96,   16, 16),
     new ResourceEntry(8,   16, 96,  16, 16),
     new ResourceEntry(8,   32, 96, 16, 16),
     new ResourceEntry(8,   48, 96, 16, 16),
     
     new ResourceEntry(8,   64, 96,   16, 16),
     new ResourceEntry(8,   80, 96,  16, 16),
     new ResourceEntry(8,   96, 96, 16, 16),
     new ResourceEntry(8,   112, 96, 16, 16),
     
     new ResourceEntry(8,   128, 64,   32, 41),
     new ResourceEntry(8,   160, 64,  33, 41),
     new ResourceEntry(8,   193, 64, 28, 41),
     new ResourceEntry(8,   220, 65, 35, 35),
     
     
     new ResourceEntry(8,   0, 112,   128, 16),


     // items
     
     new ResourceEntry(9,   0, 0,   32, 32),
     new ResourceEntry(9,   32, 0,  32, 32),
     new ResourceEntry(9,   64, 0, 32, 32),
     new ResourceEntry(9,   96, 0, 32, 32),  
     new ResourceEntry(9,   128, 0,   32, 32),
     new ResourceEntry(9,   160, 0,  32, 32),
     
     new ResourceEntry(9,   0, 32, 32, 32),
     new ResourceEntry(9,   32, 32, 32, 32),
     new ResourceEntry(9,   64, 32, 32, 32),
     new ResourceEntry(9,   96, 32, 32, 32),
     
      new ResourceEntry(10,   0, 0,   64, 64),
      new ResourceEntry(10,   64, 0,  64, 64),
      new ResourceEntry(10,  192, 0, 64, 64),
      new ResourceEntry(10,  128, 0, 64, 64),
      
      new ResourceEntry(10,   0, 64,   64, 64),
      new ResourceEntry(10,  128, 64,  64, 64),
      new ResourceEntry(10,   64, 64, 64, 64),
      new ResourceEntry(10,   0, 128, 64, 64),
      
      new ResourceEntry(10,  192, 128,   64, 64),
      new ResourceEntry(10,  128, 64,  64, 64),
      new ResourceEntry(10,   0, 192, 63, 63),
      new ResourceEntry(10,  128, 128, 63, 63),
      
      new ResourceEntry(10,  192, 128, 63, 63),
      
      new ResourceEntry(11,   0, 0,   64, 64),
      new ResourceEntry(11,  0, 128,  64, 64),
      new ResourceEntry(11,  0, 64, 64, 64),
      new ResourceEntry(11,  128, 64, 64, 64),
      
      new ResourceEntry(11,   128, 128,   64, 64),
      new ResourceEntry(11,  0, 128,  64, 64),
      new ResourceEntry(11,   0, 192, 64, 64),
      new ResourceEntry(11,  192, 192, 64, 64),
      
      new ResourceEntry(11,  128, 192,   64, 64),
      new ResourceEntry(11,  64, 192,  64, 64),
      new ResourceEntry(11,   64, 0, 64, 64),
      new ResourceEntry(11,  64, 128, 64, 64),
      
      new ResourceEntry(11,   64, 64,   64, 64),
      new ResourceEntry(11,  64, 64,  64, 64),
      new ResourceEntry(11,  192, 128, 64, 64),
      new ResourceEntry(11,  192, 0, 64, 64),
      
      new ResourceEntry(11,   192, 64,   64, 64),
      new ResourceEntry(11,  192, 64,  64, 64),
      new ResourceEntry(11,   192, 64, 64, 64),
      new ResourceEntry(11,  192, 64, 64, 64),
      
      new ResourceEntry(12,   0, 64,   128, 128),
      new ResourceEntry(12,  0, 0,  32, 32),
      new ResourceEntry(12,  32, 0, 32, 32),
      new ResourceEntry(12,  64, 0, 32, 32),
      
      new ResourceEntry(12,   96, 0,   32, 32),
      new ResourceEntry(12,  0, 32,  32, 32),
      new ResourceEntry(12,   32, 32, 32, 32),
      new ResourceEntry(12,  64, 32, 32, 32),
      
      new ResourceEntry(12,  96, 32,   32, 32),
     
};
	
	public static ResourceEntry getRegion(int id){
		return spriteRegions[id];
	}

	public static TexturedQuad createSprite(int id, Vector3D p){
		
		ResourceEntry res = spriteRegions[id];
		TexturedQuad sprite = new TexturedQuad(TextureCache.loadTexture(res.getTexturePath()));
		sprite.setBounds(res.getX(), res.getY(), res.getWidth(), res.getHeight());
		return sprite;
	}

}
