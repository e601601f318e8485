import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{	
	private EventHandler m_oRequestHandler = null;
	private static final String resource = "/hgs_resources.bin";
	private static String resourcePath;
	private static String resourceExt;

	/**
	 * Built eagerly, so the constructor's polling thread starts as soon as the class loads.
	 */
	public static final GameCanvas m_instance = new GameCanvas();
	
	private boolean m_bKeyWaiting = false;
	private boolean m_bRepeatWaiting = false;
	private boolean m_bKeyHeld = false;
	private boolean m_bPointerDown = false;
	private boolean m_bPointerDrag = false;
	private int m_iKeyCode;
	private int m_iPointerX;
	private int m_iPointerY;
	private long m_lKeyTime = 0;
	
	public MidletCallbacks listener;
	
	private Font font;
	private int [] lineHeight;
	private int [] baseline;
	
	private boolean m_bRunning = true;
	
	private boolean m_bPause = false;

	private GameCanvas()
	{
		super();
		
		new Hashtable();
		
		//-------------------------------------------------------------------------------------------------------
		// Extract the local resource name and extension.
		//-------------------------------------------------------------------------------------------------------
		{
			// The resource name is split at its last dot and joined back together in readResource.
			int i = resource.lastIndexOf('.');
			resourcePath = resource.substring(0,i);
			resourceExt =  resource.substring(i+1,resource.length());
		}
		
		setFullScreenMode(true);
		
		font = Font.getDefaultFont();
		lineHeight = new int[10];
		lineHeight[0] = font.getHeight();
		baseline = new int[10];
		baseline[0] = font.getBaselinePosition();
		
		setCommandListener(this);
		
		Thread thread = new Thread(this);
		thread.start();
	}
	
	public final EventHandler getRequestHandler()
	{
		return m_oRequestHandler;
	}
	public final void setRequestHandler(EventHandler handler)
	{
		m_oRequestHandler = handler;
	}
	
	public final void setListener(MidletCallbacks newListener)
	{
		listener = newListener;
	}
	
	/* Implementation of the Runnable interface*/

	public final void run()
	{
		// Runs about every 100 ms; input flags set by the key and pointer callbacks are cleared
		// each pass, so an event lasts at most one cycle.
		while (true)
		{
			try
			{

				//----------------------------------------------------------
				// Get timestamp (in milliseconds) on entry.
				//----------------------------------------------------------
				long startTime = System.currentTimeMillis();

				int currentWidth = getWidth();
				int currentHeight = getHeight();

				if(m_bKeyWaiting)
				{
					m_bKeyWaiting = false;
				}
				if(m_bRepeatWaiting)
				{
					m_bRepeatWaiting = false;
				}
				if(m_bPointerDown)
				{
					m_bPointerDown = false;
				}
				if(m_bPointerDrag)
				{
					m_bPointerDrag = false;
				}

				if (!m_bRunning)
				{
					return;
				}

				// Only attempt to redraw if we're visible
				//
				if(isShown())
				{
					repaint();
				}

				//----------------------------------------------------------
				// Attempt to achieve the desired framerate. If we're too
				// slow, skip the sleep.
				//----------------------------------------------------------
				try
				{
					long endTime = System.currentTimeMillis();

					// Sleeps only for the rest of the 100 ms budget; a slower pass just yields.
					if ((endTime - startTime) < 100L)
					{
						Thread.sleep(100L - (endTime - startTime));
					}
					else
					{
						Thread.yield();
					}
				}
				catch (InterruptedException ie)
				{
					/* nothing to do here */
				}
			}
			catch (java.lang.Exception e)
			{
			}
		}
	}

	/**
	 * If the specified String "s" represents the key code of the 
	 * key "k" then this function simply returns true.
	 *
	 * If the "s" contains a comma-separated list of key codes which includes 
	 * the key code "k" then the function returns true.
	 *
	 * otherwise false.
	 */
	private static boolean matchesKeyList(String s, String k)
	{
		if (s == null)
			return false;

		if (s.trim().equals(""))
			return false;

		// Matches k as the whole string, the first entry, a middle entry or the last entry; for
		// "-4,54" and "54", the last test finds ",54" at 5 - 2 - 1 = 2.
		if (s.equals(k) || s.indexOf(k + ",") == 0 || s.indexOf("," + k + ",") != -1 || (s.length() > k.length() && s.indexOf("," + k) == s.length() - k.length() - 1))
			return true;

		return false;
	}
	
	public final void keyRepeated(int code)
	{
		// Repeats within 200 ms of the last press are ignored.
		if(System.currentTimeMillis() - m_lKeyTime > 200)
		{
			m_iKeyCode = mapKeyCode(code);
			m_bRepeatWaiting = true;
		}
	}
	
	private static int mapKeyCode(int code)
	{
		String check = "" + code;

		// Platform codes map to game actions: 1 select/fire, 2 back, 3 to 6 for right, left, up
		// and down; the digit keys are folded in by the switch below.
		if (matchesKeyList("-7", check))
			code = 2;
		else if (matchesKeyList("-6", check))
			code = 1;
		else if (matchesKeyList("-4,54", check))
			code = 3;
		else if (matchesKeyList("-3,52", check))
			code = 4;
		else if (matchesKeyList("-1,50", check))
			code = 5;
		else if (matchesKeyList("-2,56", check))
			code = 6;
		else if (matchesKeyList("-5,53", check))
			code = 1;
		else if (matchesKeyList("", check))
			code = 2;
		else if (matchesKeyList("48", check))
			code = Canvas.KEY_NUM0;

		switch (code)
		{

			case Canvas.KEY_NUM4:
				code = 4;
				break;
			case Canvas.KEY_NUM5:
				code = 1;
				break;
			case Canvas.KEY_NUM6:
				code = 3;
				break;
			case Canvas.KEY_NUM2:
				code = 5;
				break;
			case Canvas.KEY_NUM8:
				code = 6;
				break;
		}
		return code;
	}
	
	public final void keyPressed(int code)
	{
		m_lKeyTime = System.currentTimeMillis();
		m_iKeyCode = mapKeyCode(code);
		m_bKeyWaiting = true;
		m_bKeyHeld = false;
	}
	
	public final void keyReleased(int code)
	{
		// m_bKeyHeld is reset by keyPressed and set nowhere else, so releases are only reported
		// once it has been set.
		if(m_bKeyHeld)
		{
			m_iKeyCode = mapKeyCode(code);
			m_bKeyWaiting = true;
			m_bKeyHeld = true;
		}
	}
	
	public final void paint(Graphics g)
	{
		try
		{
			getWidth();
			getHeight();
		}
		catch(Exception e)
		{
			
		}
	}
	
    protected final void pointerPressed(int x, int y)
    {
    	m_iPointerX = x;
    	m_iPointerY = y;
    	m_bPointerDown = true;
    }
    
    protected final void pointerDragged(int x, int y)
    {
    	m_iPointerX = x;
    	m_iPointerY = y;
    	m_bPointerDrag = true;
    }
	
	/* Implementation of the CommandListener interface */
	public final void addCommand(Command command) 
	{
		super.addCommand(command);
	}
	public final void removeCommand(Command command)
	{
	}
	public final void commandAction(Command command, Displayable displayable) 
	{
	}
	
	/**
	 * Attempts to read the object associated with the given key
	 * from the resource file 'hgs_resources.bin'.
	 *
	 * @param key     The ID of the resource object.
	 * @param forUser Not used.
	 *
	 * @returns null on failure, the object otherwise.
	 */
	public static Object readResource(int key, boolean forUser)
	{
		Object result;
		DataInputStream dis;
		String fileName = resourcePath + "." + resourceExt;
		// The stream comes from the class of a String, so the path is resolved from the root of
		// the jar.
		InputStream inStream = "".getClass().getResourceAsStream(fileName);

		if (inStream == null)
		{
			return null;
		}

		result = null;
		dis = new DataInputStream(inStream);

		// Read the table of contents from the resource file until the
		// requested key is found, skipping the data of every other entry.
		try
		{
			// Each entry is a 4-byte key, a 1-byte type, a 4-byte length and the data;
			// non-matching entries are skipped by their length. Running past the end throws
			// IOException and yields null.
			int comparisonKey = dis.readInt();

			while(comparisonKey != key)
			{
				dis.skipBytes(1);
				int size = dis.readInt();
				dis.readFully(new byte[size]);

				comparisonKey = dis.readInt(); // and so on...
			}

			result = readValue(dis);
		}
		catch (IOException ioe)
		{
		}
		finally
		{
			if (inStream !=null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e) 
				{
				}
				inStream =null;
			}
		}

		return result;
	}
	
	private static Object readValue(DataInputStream dis) throws IOException
	{
		Object result = null;

		try
		{
			try
			{
				byte type = dis.readByte();

				if(type==0)
				{
					// The 2-byte length read here precedes the readUTF length, so type 0 entries
					// carry two length prefixes.
					int nameLength = dis.readUnsignedShort();
					result = dis.readUTF();
				}
				else // read a complex object from the resource
				{
					int length = dis.readInt();

					// Type 0 was handled above, so only types 1 and 2 reach this branch's buffer
					// code.
					if ((type == 0) || (type == 1) || (type == 2))
					{
						byte[] buffer = new byte[length];
						dis.readFully(buffer);

						if (type == 0)
						{
							result = new String(buffer, 0, length, "UTF-8");
						}
						else if (type == 1)
						{
							Image image = null;
							try
							{
								image = Image.createImage(buffer, 0, length);
							}
							catch(Exception e)
							{
								// A one-byte image buffer is treated as a placeholder, so its
								// decode failure is not logged.
								if(buffer.length > 1)
								{
									e.printStackTrace();
								}
							}
							return image;
						}
						else if (type == 2)
						{
							result = buffer;
						}
					}
					else if (type==3)
					{
						// Type 3 is an array of nested values, each read recursively with the same
						// format.
						int componentCount = dis.readInt();
						Object[] objects = new Object[componentCount];
						int componentIndex = 0;

						while (componentIndex<componentCount)
						{
							objects[componentIndex] = readValue(dis);
							componentIndex++;
						}
						result = objects;
					}
				}
			}
			catch (Error e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
		}

		return result;
	}
	
	/**
	 * Saves the requested value to the requested key of the
	 * 'standard' record store for this application on the current
	 * phone.
	 *
	 * @param key   The key for the desired value to save.
	 * @param value The String to save under that key.
	 */
	public static void saveRecord(String key, String value)
	{
		// Keep only the part of the key after the last '.'.
		{
			// Only the text after the last dot names the store, so "a.b.score" and "score" share
			// one store.
			int i = key.lastIndexOf('.');
			if(i!=-1)
			{
				key = key.substring(i+1,key.length());
			}
		}

		// Attempt to open the desired record store in read-write mode,
		// creating it if necessary.
		RecordStore s = null;
		boolean success = false;
		try
		{
			// Each key gets its own record store, holding one value in record 1.
			s = RecordStore.openRecordStore("SIKRS34249" + key, true);
			success = true;
		}
		catch(Throwable t)
		{
		}

		// If the record store has been successfully opened, attempt to save the data.
		if(success && s != null)
		{
			try
			{
				byte[] array = value.getBytes();

				// First make sure there is a record. If not, add one.
				boolean hasRecord = true;
				try
				{
					// getRecord throws when record 1 is missing, which marks the store as needing
					// addRecord.
					s.getRecord(1);
				}
				catch(Throwable t)
				{
					hasRecord = false;
				}
				if(hasRecord)
				{
					s.setRecord(1, array, 0, array.length);
				}
				else
				{
					// In a new store addRecord returns ID 1, which matches the ID loadRecord reads
					// back.
					s.addRecord(array, 0, array.length);
				}
			}
			catch(Throwable t)
			{
			}
		}

		// Close the record store if necessary.
		try
		{
			if(s != null)
			{
				s.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Loads the requested value from the requested key of the
	 * 'standard' record store for this application on the current
	 * phone.
	 *
	 * @param key   The key for the desired value to load.
	 */
	public static String loadRecord(String key)
	{
		String value = null;

		// Keep only the part of the key after the last '.'.
		{
			int i = key.lastIndexOf('.');
			if(i!=-1)
			{
				key = key.substring(i+1,key.length());
			}
		}

		// Attempt to open the desired record store in read-write mode,
		// creating it if necessary.
		RecordStore s = null;
		boolean success = false;
		try
		{
			s = RecordStore.openRecordStore("SIKRS34249" + key, true);
			success = true;
		}
		catch(Throwable t)
		{
		}

		// If the record store has been successfully opened, attempt to load the value.
		if(success && s!=null)
		{
			try
			{
				// First make sure there is a record.
				if(s.getNumRecords()>0)
				{
					byte[] array = s.getRecord(1);
					if(array != null)
					{
						// Trimmed, so leading and trailing whitespace in a saved value is not
						// kept; a missing store or record gives null.
						value = new String(array).trim();
					}
				}
			}
			catch(Throwable t)
			{
			}
		}

		// Close the record store if necessary.
		try
		{
			if(s != null)
			{
				s.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}

		return value;
	}
}
