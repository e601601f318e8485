/*
 * Application entry point. It creates the game canvas, shows it on start, and passes ranking and
 * network results on to the high score handler in Format.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements MidletCallbacks
{
	public Display m_Display;
	public Clock m_Canvas;
	private boolean	firstStart = true;
	
	public MainMIDlet()
	{
		this.m_Canvas = new Clock(this);
		this.m_Display = Display.getDisplay(this);
		SoundManager.setMidlet(this);
		// The MIDlet takes the ranking callbacks, and the KeyHandler sends the ranking requests.
		GameCanvas.m_instance.setListener(this);
		GameCanvas.m_instance.setRequestHandler(new KeyHandler());
	}
	
	public void startApp()
	{
		// startGame gets true only on the first start, so a restart after a pause is told apart
		// from a launch.
		m_Canvas.startGame(firstStart);
		m_Display.setCurrent(m_Canvas);
		firstStart = false;
	}
	
	public void pauseApp()	{}

	public void destroyApp(boolean arg)
	{
		this.notifyDestroyed();
	}

	public void drawMessage(Graphics arg0, String arg1, boolean arg2, boolean arg3) {
	}

	/**
	 * The URI is handed to the platform and any exception is ignored. The application then exits
	 * either way.
	 */
	public void connectBuyURI(String arg0) {
		try {
			this.platformRequest(arg0);
		} catch (Exception e) {}
		this.notifyDestroyed();
	}

	public void terminateApp() {
		try {
			this.destroyApp(true);
		} catch (Exception e) {
		}
	}

	public String getLanguage() {return Format.languages[ Format.currentLanguage ];}

	public String getJadAttribute(String p_key) { return this.getAppProperty(p_key); }

	public Display getDisplay() { return Display.getDisplay(this); }

	public void returnResultTable(String name, int score, RankEntry[] entries, int userRank)
	{
		// Ranking results reach the game only while Format.highscores exists. Otherwise they are
		// only logged.
		if (Format.highscores != null)
			Format.highscores.setResults(userRank, entries);
		else
			System.out.println("HighScores are not active!");
	}

	public void notifyNetworkOperation(int op, int result, String info)
	{
		// Only operation 1 is forwarded, as a submit result. Every other operation is ignored.
		if (op == 1) {
			if (Format.highscores != null)
				Format.highscores.onSubmitResult(result);
			else
				System.out.println("HighScores are not active!");
		}
	}

	public void parentNotify(int arg0, int arg1, String arg2, String arg3,
			String arg4) {
	}
}
