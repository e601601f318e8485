/*
 * Writes an LCDUI Image to a new file as an uncompressed 24-bit BMP. saveImage opens the file
 * through a FileConnection and copies the image's ARGB pixels into the pixels field. It then
 * writes the 54-byte header in little-endian order using intToBytes and shortToBytes, and
 * writePixelRows streams the padded rows through body, which wraps the same output stream. w, h,
 * pixels and scanWidth must be set before the header and rows are written, because both read them.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class BmpWriter {
	private OutputStream out;
	private DataOutputStream body;
	private byte[] header = new byte[]{'B','M'};
	private int w = 0;
	private int scanWidth = 0;
	private int h = 0;
	private int[] pixels;
	private Image image;
	
	public final void saveImage(Image image, String filename) throws Exception{
		this.image = image;
		FileConnection fconn = null;
		try{
			fconn = (FileConnection)Connector.open(filename, Connector.READ_WRITE);
			fconn.create();
			
			this.out = fconn.openOutputStream();
			this.body = new DataOutputStream(this.out);
			
			int w = this.image.getWidth();
			int h = this.image.getHeight();
			
			// One int per pixel, row-major with a scan length equal to the width, so pixel (x, y)
			// sits at y*w+x; writePixelRows indexes the array this way.
			this.pixels = new int[this.image.getWidth()
			                      * this.image.getHeight()];
			
			this.image.getRGB(this.pixels, 0, this.image.getWidth(), 
			                  0, 0, this.image.getWidth(), this.image.getHeight());
			this.w = w;
			this.h = h;
			// each 24-bit row is padded to a multiple of 4 bytes
			int pad = 4 - this.w * 3 % 4;
			// Example: w=5 gives 15%4=3 and pad 1, so scanWidth is 16; w=4 gives 12%4=0, so pad
			// starts at 4 and is reset to 0.
			if (pad == 4)
			  pad = 0;
			this.scanWidth = this.w * 3 + pad;

			this.out.write(this.header);

			// File size is the 14-byte file header plus the 40-byte info header plus all rows; a
			// 5x2 image gives 54+16*2=86.
			int total = 54 + this.scanWidth * this.h;
			this.out.write(intToBytes(total));
			this.out.write(shortToBytes(0));

			this.out.write(shortToBytes(0));

			// Pixel data starts at byte 54, right after both headers.
			this.out.write(intToBytes(54));

			this.out.write(intToBytes(40));

			this.out.write(intToBytes(this.w));

			// A positive height marks the rows as stored bottom-up, the order writePixelRows uses.
			this.out.write(intToBytes(this.h));

			this.out.write(shortToBytes(1));

			this.out.write(shortToBytes(24));

			// Compression 0 means uncompressed; it is followed by image size, two resolutions and
			// two palette counts, all zero.
			this.out.write(intToBytes(0));

			this.out.write(intToBytes(0));

			this.out.write(intToBytes(0));

			this.out.write(intToBytes(0));

			this.out.write(intToBytes(0));

			this.out.write(intToBytes(0));

			writePixelRows();

			this.body.close();
			this.out.close();
			
			fconn.close();
		}
		catch(Exception exc){
			// e.g. create fails on a file that exists: close what is open and tell the caller
			if (this.out != null)
				this.out.close();
			if (fconn != null)
				fconn.close();
			throw exc;
		}
	}

	// rows are written bottom-up, each pixel as blue, green, red
	private void writePixelRows()
			  throws IOException
			{
			  byte[] buf = new byte[3];
			  int pad = 4 - this.w * 3 % 4;
			  if (pad == 4)
			    pad = 0;
			  for (int i = this.h; i > 0; i--)
			  {
			    for (int k = 0; k < this.w; k++)
			    {
			      int pixel = this.pixels[((i - 1) * this.w + k)];
			      // getRGB packs pixels as 0xAARRGGBB, so the low byte is blue and the alpha byte
			      // is dropped.
			      buf[0] = ((byte)pixel);
			      buf[1] = ((byte)(pixel >> 8));
			      buf[2] = ((byte)(pixel >> 16));
			      this.body.write(buf);
			    }
			    for (int j = 1; j <= pad; j++) {
			      this.body.write(0);
			    }
			  }
			}

			private static byte[] shortToBytes(int val){
			    byte[] bytes = new byte[2];
			    bytes[0]=(byte) (val);
			    bytes[1]=(byte) (val>>8 );
			    return bytes;
			}

			/**
			 * Least significant byte first; for 86 this gives {0x56, 0, 0, 0}.
			 */
			private static byte[] intToBytes(int val){
			    byte[] bytes = new byte[4];
			    bytes[0]=(byte) (val);
			    bytes[1]=(byte) (val>>8 );
			    bytes[2]=(byte) (val>>16);
			    bytes[3]=(byte) (val>>>24);
			    return bytes;
			}
}
