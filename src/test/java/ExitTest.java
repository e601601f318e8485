/*
 * Runs the game on the emulated phone and checks that the tap on the main menu ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test(timeout = 30000)
    public void exitOnTheMainMenuEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        // Kept so its end shows as another current MIDlet.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Phone.tap(8);
        Phone.waitFor("end of the MIDlet", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
