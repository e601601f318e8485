/*
 * Tests Format's key handling and time text on their own, with no canvas and no race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FormatTest {

    @Test
    public void aKeyIsHeldWhileDownAndPressedOnceUpUntilCleared() {
        // With mode 3, onKeyDown skips the menu handling, and key 1 is no soft key, so nothing
        // pauses the null race.
        Format.mode = 3;
        Format input = new Format(null);
        input.onKeyDown(1);
        assertTrue(input.isHeld(1));
        assertFalse(input.isPressed(1));
        assertFalse(input.isPressed(999));
        input.onKeyUp(1);
        assertFalse(input.isHeld(1));
        assertTrue(input.isPressed(1));
        assertTrue(input.wasPressed(999));
        assertFalse(input.isPressed(8));

        input.onKeyDown(5);
        input.clear();
        assertTrue(input.isHeld(5));
        assertFalse(input.isPressed(1));
        assertFalse(input.isPressed(999));
        // a key that went down before resetInput is no press when it comes up
        input.resetInput();
        // resetInput cleared held[5], so this release returns early and sets no press.
        input.onKeyUp(5);
        assertFalse(input.isHeld(5));
        assertFalse(input.isPressed(999));
    }

    @Test
    public void timesReadAsMinutesSecondsAndMilliseconds() {
        assertEquals("0:00:000", Format.formatTime(0));
        // 65007 ms is 1 minute, 65007 / 1000 % 60 = 5 seconds and 7 ms, padded to 05 and 007.
        assertEquals("1:05:007", Format.formatTime(65007));
        assertEquals("9:59:999", Format.formatTime(599999));
        assertEquals("0:00:000", Format.formatTime(-1500));
        // format drops formatTime's last digit.
        assertEquals("1:05:00", Format.format(65007));
    }
}
