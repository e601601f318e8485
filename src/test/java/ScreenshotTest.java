/*
 * Saves images with JpegEncoder and BmpWriter through JSR-75 file connections and reads the files
 * back with ImageIO to check their size, colours and pixels. startPhone runs once before every
 * test: it installs a J2SE device so lcdui images can be made without a screen, roots the emulated
 * file system at target/phone, and empties the target/phone/c folder. That emptying matters
 * because each save calls create on a fixed name, and a file left from an earlier run would make
 * it fail. The last test starts the whole game through Phone and drives SaveImageForm itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Saves images the way SaveImageForm does, into a phone file system under target/phone. */
public class ScreenshotTest {

    private static final File DIR = new File("target/phone/c");

    /** The emulator host in-process: lcdui images on a J2SE device, JSR-75 files rooted in target/. */
    @BeforeClass
    public static void startPhone() throws Exception {
        // Only the device display and the font manager are real here; the display component, input
        // method and resources are null and platform requests are refused.
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return null; }
            public boolean platformRequest(String url) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", "target/phone");
        new FileSystem().registerImplementation(config);
        // Clears files left by an earlier run, because create on a name that already exists throws
        // and failedWritesReachTheCaller counts on only its own first save making twice.bmp.
        DIR.mkdirs();
        for (File old : DIR.listFiles()) {
            old.delete();
        }
    }

    /** 36x20 (not whole 8x8 blocks): red, green, blue and white quarters. */
    private static final int[] COLOURS = {0xFFE01010, 0xFF10C020, 0xFF2020D0, 0xFFF0F0F0};

    private static Image quarters() {
        int[] argb = new int[36 * 20];
        for (int i = 0; i < argb.length; i++) {
            // The left or right half (column below 18) picks 0 or 1, and the bottom half (row 10
            // on) adds 2: i = 567 is column 27, row 15, so index 3, white.
            argb[i] = COLOURS[(i % 36 < 18 ? 0 : 1) + (i / 36 < 10 ? 0 : 2)];
        }
        return Image.createRGBImage(argb, 36, 20, false);
    }

    /**
     * The encoder writes the whole file from its constructor. The host File returned is the one
     * the URL maps to under DIR.
     */
    private static File saveJpeg(Image image, int quality) throws Exception {
        FileConnection file = (FileConnection) Connector.open("file:///c/q" + quality + ".jpg");
        file.create();
        OutputStream out = file.openDataOutputStream();
        new JpegEncoder(image, quality, out);
        out.close();
        file.close();
        return new File(DIR, "q" + quality + ".jpg");
    }

    @Test
    public void jpegDecodesWithTheColoursAndShrinksAtLowerQuality() throws Exception {
        File good = saveJpeg(quarters(), 85);
        File poor = saveJpeg(quarters(), 20);
        for (File file : new File[] {good, poor}) {
            BufferedImage read = ImageIO.read(file);
            assertEquals(36, read.getWidth());
            assertEquals(20, read.getHeight());
        }
        BufferedImage read = ImageIO.read(good);
        for (int q = 0; q < 4; q++) {
            // Samples (8,4), (27,4), (8,15) and (27,15), well inside each quarter and away from
            // the colour edges at x = 18 and y = 10, where JPEG blurs; q = 1 gives (27,4), top
            // right, green.
            int got = read.getRGB(q % 2 == 0 ? 8 : 27, q < 2 ? 4 : 15);
            // Shifts 0, 8 and 16 compare blue, green and red in turn, each within 12 of the colour
            // that went in.
            for (int shift = 0; shift <= 16; shift += 8) {
                int diff = (got >> shift & 0xFF) - (COLOURS[q] >> shift & 0xFF);
                assertTrue("quarter " + q + " got " + Integer.toHexString(got), Math.abs(diff) <= 12);
            }
        }
        assertTrue(poor.length() < good.length());
    }

    @Test
    public void bmpDecodesPixelExact() throws Exception {
        int[] argb = new int[5 * 3];
        for (int i = 0; i < argb.length; i++) {
            // Each pixel is distinct and no channel overflows into the next: the largest, i = 14,
            // gives 0xEED262.
            argb[i] = 0xFF000000 | i * 0x110F07;
        }
        new BmpWriter().saveImage(Image.createRGBImage(argb, 5, 3, false), "file:///c/shot.bmp");
        BufferedImage read = ImageIO.read(new File(DIR, "shot.bmp"));
        assertEquals(5, read.getWidth());
        assertEquals(3, read.getHeight());
        for (int i = 0; i < argb.length; i++) {
            // BMP is lossless, so every pixel must come back exactly, not just near.
            assertEquals(argb[i], read.getRGB(i % 5, i / 5));
        }
    }

    /** Storage that fills up after 100 bytes, or a file that is there already: the caller hears of it. */
    @Test
    public void failedWritesReachTheCaller() throws Exception {
        // OutputStream sends array writes through write(int) by default, so every byte counts
        // against room and the 101st throws, however the encoder writes.
        OutputStream full = new OutputStream() {
            int room = 100;
            public void write(int b) throws IOException {
                if (room-- == 0) throw new IOException("full");
            }
        };
        try {
            new JpegEncoder(quarters(), 85, full);
            fail("JPEG written to full storage");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof IOException);
        }
        new BmpWriter().saveImage(quarters(), "file:///c/twice.bmp");
        try {
            new BmpWriter().saveImage(quarters(), "file:///c/twice.bmp");
            fail("BMP written over a file that is there");
        } catch (Exception expected) {
            assertTrue(expected.toString(), expected instanceof IOException);
        }
        // The refused second save must leave the first file whole, still 36 pixels wide.
        assertEquals(36, ImageIO.read(new File(DIR, "twice.bmp")).getWidth());
    }

    /** Key 0 in the game, then BMP chosen with the quality field left empty: saved, back to the game. */
    @Test(timeout = 60000)
    public void formSavesBmpWithNoQuality() throws Exception {
        Phone.start();
        Phone.waitForMenu();
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", "target/phone");
        // Registers the file system again, with the same root, now that the game is running.
        new FileSystem().registerImplementation(config);
        // Key code 48 is the character '0'.
        Phone.press(48);
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Phone.waitFor("save form", 10000, () -> display.getCurrent() instanceof SaveImageForm);
        SaveImageForm form = (SaveImageForm) display.getCurrent();
        ((TextField) form.get(0)).setString("c/form");
        ((TextField) form.get(1)).setString("");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        // okCommand is private, so it is read by reflection to fire the form's OK action directly.
        Field ok = SaveImageForm.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        form.commandAction((Command) ok.get(form), form);
        // The screenshot is written under the name typed in the form, with .bmp added, in DIR.
        assertEquals(240, ImageIO.read(new File(DIR, "form.bmp")).getWidth());
        assertTrue(display.getCurrent() == Clock.game.canvas);
    }
}
