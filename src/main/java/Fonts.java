import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The HUD's three text sizes, drawn in white with the phone's system fonts.
 */
public final class Fonts {
    public static final Fonts font = new Fonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    public static final Fonts smallFont = new Fonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    public static final Fonts bigFont = new Fonts(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
    private final Font face;

    private Fonts(Font face) {
        this.face = face;
    }

    /**
     * The anchor is an lcdui anchor. lcdui refuses VCENTER for text, so a VCENTER string is placed
     * by its top, half a line higher. The graphics colour is left as it was.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // Replaces the VCENTER bit with TOP. Anchor 3 (HCENTER | VCENTER) becomes 1 - 2 + 16 =
            // 17 (HCENTER | TOP).
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
            // Moves the top up by half a line, so a 16-pixel font starts 8 pixels above y.
            y -= face.getHeight() >> 1;
        }
        // Saved so that the caller's colour comes back after the white text.
        int color = graphics.getColor();
        graphics.setColor(0xFFFFFF);
        graphics.setFont(face);
        graphics.drawString(text, x, y, anchor);
        graphics.setColor(color);
    }

    public final int stringWidth(String text) {
        return face.stringWidth(text);
    }

    public final int getHeight() {
        return face.getHeight();
    }
}
