/*
 * Plays game sound effects and music through static state. loadPlayers builds one realized,
 * prefetched Player for each SoundEvents.eventNames entry, and playSound restarts one of them from
 * zero. A separate currentPlayer carries the music that pauseMusic, resumeMusic, playMusic and
 * stopMusic act on. The paused flag set by pauseMusic makes playMusic return at once until
 * resumeMusic clears it. vibrate needs setMidlet to have been called first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class SoundManager {

	//Формат и имеемые файлы звуков
	private static final String[] fileExtensions = { ".mid", ".wav", ".amr" };
	private static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr" };
	public static Player[] players;
	private static Player currentPlayer;
	private static boolean soundEnabled = false;
	private static boolean musicEnabled = false;
	private static boolean initialized = false;
	private static int playerCount;
	private static MIDlet midlet;
	private static boolean paused = false;
	private static int currentTrack = -1;
	private static VolumeControl volumeControl;
	private static int volume = 80;
	private static int maxVolume = 100;
	private static long fadeStartTime;
	private static boolean fading = false;
	private static long mediaTime = 0L;
	  

	
	public static boolean isSoundOn(){
		return soundEnabled;
	}

	// The sound option: switching sound on loads the players the first time.
	public static void setSoundOn(boolean on) {
		soundEnabled = on;
		if (on && players == null) {
			loadPlayers();
		}
	}


	public static void setMidlet(MIDlet gameMIDlet) {
		midlet = gameMIDlet;
	}


	// Загрузка всех звуков
	public static void loadPlayers() {

		try {
			// The array size and playerCount are set in one step. Entry 2 loads
			// "/Audio/<name>.mid" as audio/midi; every other entry loads "/Audio/<name>.amr" as
			// audio/amr. An exception from any entry ends the loop and leaves the later slots
			// null.
			players = new Player[playerCount = SoundEvents.eventNames.length];
			for (int i = 0; i < playerCount; i++) {
				players[i] = Manager.createPlayer(new Object().getClass().getResourceAsStream(new StringBuffer().append("/Audio/").
						               append(SoundEvents.eventNames[i]).append((i != 2)? fileExtensions[2]: fileExtensions[0]).toString()), (i != 2)? mimeTypes[2]: mimeTypes[0]);
				// Realizing and prefetching up front means that start in playSound only has to
				// begin playback. The yield and the 10 ms sleep after each player space out the
				// loading.
				players[i].realize();
				players[i].prefetch(); 
				Thread.yield();
				 try {
					Thread.sleep(10L);
				} catch (Exception e) {
					System.out.println("sound1"+e);
				} 
			}
		} catch (Exception exception) {
			System.out.println("sound2"+exception);
		} 
	}

	public static void stopMusic(int index) {	
		if (currentPlayer != null)
		{
			try {
				currentPlayer.stop();
				// Deallocating releases the player's resources, and the reference is cleared so
				// that the other music methods skip it.
				currentPlayer.deallocate();
				currentPlayer = null;
			    Thread.sleep(50);
			} 
			catch (Exception e) { 
				System.out.println("PlayMusic exception while removing current playe.!");
			}
		}
	}

	public static void pauseMusic() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			paused = true;
		}
	}

	public static void resumeMusic() {
		if (currentPlayer != null) {
			try {
				// The player is started only if it is not already running. The media time is read
				// just after the start.
				if (currentPlayer.getState() != Player.STARTED) {
					currentPlayer.start();
					mediaTime = currentPlayer.getMediaTime();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			paused = false;
		}
	}

	// Plays the sound event (an index of SoundEvents.eventNames) from its start while sound
	// is on, unless it is playing already: races ask for the same event on every frame.
	public static void playSound(int event) {
		if (!soundEnabled) {
			return;
		}
		try {
			if (players[event].getState() != Player.STARTED) {
				players[event].setMediaTime(0L);
				players[event].start();
			}
		} catch (Exception e) {
		}
	}
	public static void reset() { }

	// Vibrates the phone for duration ms.
	public static void vibrate(int duration) {
		Display.getDisplay(midlet).vibrate(duration);
	}

	public static void playMusic() {

		if (paused) {
			return;
		}
		if (currentPlayer != null && 
				currentPlayer.getState() != Player.STARTED) {
			try {
				// The volume control is fetched again on each start and set to volume, 80 on a 0
				// to 100 scale.
				volumeControl = (VolumeControl) currentPlayer.getControl("VolumeControl");
				volumeControl.setLevel(volume);
				currentPlayer.start();

			} catch (Exception e) {
			}
		}
	}

	// Остановка музыки; повторная остановка через секунду в updateFade
	public static void startFade() {

		// The guard keeps repeated calls from restarting the one-second timer.
		if (fading) {
			return;
		}
		stopMusic(-1);
		stopMusic(1);
		fadeStartTime = 
				System.currentTimeMillis();
		fading = true;
	}

	public static void updateFade() {

		if (!fading) {
			return;
		} else if (System.currentTimeMillis() - fadeStartTime >= 1000L) {
			stopMusic(-1);
			fading = false;
		}
	}

	public static void cancelFade() {

		// Clearing the flag stops updateFade from doing its delayed stop.
		if (fading) {
			fading = false;
		}
	}

	public static void dispose() { }
}
