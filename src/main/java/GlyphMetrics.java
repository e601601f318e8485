/*
 * Holds one glyph's placement and size values; the stream constructor forwards to a private one
 * that leaves every field at its default.
 */
import java.io.DataInputStream;

final class GlyphMetrics
{
  int index;
  short x;
  short y;
  short width;
  short height;
  short offsetX;
  short offsetY;
  short advance;
  byte flags;
  
  private GlyphMetrics(DataInputStream streamreader, byte unused) {
  }
  
  GlyphMetrics(DataInputStream streamreader) {
      this(streamreader, (byte) 0);
  }
}
