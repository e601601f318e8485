/*
 * Caches textures by resource key in two parallel vectors so each key loads once; evictUnused
 * drops entries matching none of six TileTable paths, then sleeps and requests garbage collection.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Vector;

public final class TextureCache
{
	/**
	 * Parallel to m_oTextureIDs: index i of one matches index i of the other.
	 */
	private static Vector m_oTextures = new Vector();
	private static Vector m_oTextureIDs = new Vector();
	
	public static Texture loadTexture(String key)
	{
		if(!m_oTextureIDs.contains(key))
		{
			try
			{
				m_oTextures.addElement(new Texture(key, true));
			}
			catch (Exception e)
			{
				System.out.println("Unable to load sprite: " + key);
				e.printStackTrace();
				
				return null;
			}
			// The key is recorded only after a successful load, so a failed key is retried on the
			// next call.
			m_oTextureIDs.addElement(key);
		}
		
		return (Texture)m_oTextures.elementAt(m_oTextureIDs.indexOf(key));
	}
	
	public static void evictUnused()
	{
		boolean done = false;
		
		while(done == false)
		{
			done = true;
			for(int i = 0; i < m_oTextures.size(); i++)
			{
				String key = (String)m_oTextureIDs.elementAt(i);
				
				if(!(key.compareTo(TileTable.texturePaths[10]) == 0) &&
				   !(key.compareTo(TileTable.texturePaths[9]) == 0) &&
				   !(key.compareTo(TileTable.texturePaths[7]) == 0) &&
				   !(key.compareTo(TileTable.texturePaths[8]) == 0) &&
				   !(key.compareTo(TileTable.texturePaths[0]) == 0) &&
				   !(key.compareTo(TileTable.texturePaths[2]) == 0))
				{
					m_oTextures.removeElementAt(i);
					m_oTextureIDs.removeElementAt(i);
					done = false;
					// Removal shifts later entries down, so the scan restarts from zero after each
					// one.
					break;
				}
			}
		}
		
		// Give the finalization method and garbage collector time to execute
		try
		{
			Thread.sleep(250);
		}
		catch (Exception e)
		{
			
		}
		System.gc();
	}
}
