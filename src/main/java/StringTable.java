import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's text in the current language, read once from "/Text/" + language + ".txt": UTF-8,
 * one entry per line, and the line number (from 0) is the entry's index.
 */
public final class StringTable {
    /** One text per group; GameLevel shows it after every third qualifying Grand Prix race. */
    public static final int[] tipIndices = { 46, 47, 48, 49 };
    /** The group names, by group index. */
    public static final int[] cupNameIndices = { 50, 51, 52, 53, 54 };
    /** The kart names as [character][kart variant]. */
    public static final int[][] kartNameIndices = { { 100, 101, 102 }, { 103, 104, 105 }, { 106, 107, 108 }, { 109, 110, 111 }, { 112, 113, 114 }, { 115, 116, 117 }, { 118, 119, 120 }, { 121, 122, 123 }, { 124, 125, 126 }, { 127, 128, 129 } };
    /** The mission names by mission index. */
    public static final int[] missionIndices = { 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161 };
    private static String[] lines;

    /**
     * An index past the last line of the file gives an empty string.
     */
    public static String getString(int index) {
        // Read on the first call only, so changing the language afterwards has no effect.
        if (lines == null) {
            Vector read = new Vector();
            StringBuffer line = new StringBuffer();
            try {
                InputStreamReader in = new InputStreamReader(StringTable.class.getResourceAsStream("/Text/" + Format.languages[Format.currentLanguage] + ".txt"), "UTF-8");
                for (int c = in.read(); c >= 0; c = in.read()) {
                    // Only '\n' ends a line; '\r' is dropped, so CRLF files read the same.
                    if (c == '\n') {
                        read.addElement(line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
                in.close();
            } catch (Exception ex) {
                System.out.println("Text load FAILED.");
            }
            // The text after the last '\n' is an entry too. A file ending in '\n' gets an empty
            // last entry, and an unreadable file gets one empty entry.
            read.addElement(line.toString());
            lines = new String[read.size()];
            read.copyInto(lines);
        }
        return index < lines.length ? lines[index] : "";
    }
}
