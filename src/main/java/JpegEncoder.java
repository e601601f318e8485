/*
 * Encodes an LCDUI Image as a baseline JPEG on the given stream, entirely inside the constructor.
 * ImageData supplies the component planes, sampling factors and table ids, and QuantTables the
 * quantization and scaling tables for the quality level. HuffmanWriter holds the code tables and
 * the pending bit buffer. The constructor writes the start marker and header segments, then the
 * entropy-coded data of every block, then the end marker, and flushes. Each failed write prints
 * the message and rethrows the IOException.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class JpegEncoder
{
	private DataOutputStream out;

	private ImageData imageData;

	private HuffmanWriter huffmanWriter;

	private QuantTables quantTables;

	private int height;

	private int width;

	private int quality;

	// Zigzag scan order of the 8x8 coefficients
	public static int[] zigzag = {
		0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
		12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
		35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
		58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
	};

	/**
	 * ImageData must exist first, because width, height and the HuffmanWriter are built from it,
	 * and the headers must be written before the block data.
	 */
	public JpegEncoder(Image image, int level, OutputStream outStream) throws IOException
	{
		quality = level;
		imageData = new ImageData(this, image);

		height = imageData.height;
		width = imageData.width;

		out = new DataOutputStream(outStream);

		quantTables = new QuantTables(this, quality);
		huffmanWriter = new HuffmanWriter(this, width, height);

		writeHeaders(out);
		encodeBlocks(out);

		// The closing two-byte end-of-image marker has no length field, so it goes through
		// writeMarker rather than writeSegment.
		byte data[] = {(byte) 0xFF, (byte) 0xD9};
		writeMarker(data, out);
		
		try 
		{
			out.flush();
		}
		catch (IOException e)
		{
			System.out.println("IO Error: " + e.getMessage());
			throw e;
		}
	}
	
	private void encodeBlocks(DataOutputStream out) throws IOException
	{
		float[][] block = new float[8][8];
		// One DC predictor per component, starting at 0, so the first block of each component
		// codes its DC value in full.
		int[] encDCPredictor = new int[imageData.componentCount];

		// Pads the pixel size up to the next multiple of 8 (100 becomes (12 + 1) << 3 = 104, while
		// 240 stays 240). The loop below lowers it to the smallest blockWidths and blockHeights
		// entry, and that result is the number of block columns and rows visited, each at pixel
		// offset x << 3.
		int numDataBlocksX = width % 8 != 0 ? (int) (Math.floor(width / 8.0) + 1) << 3 : width;
		int numDataBlocksY = height % 8 != 0 ? (int) (Math.floor(height / 8.0) + 1) << 3 : height;

		for(int c = 0; c < imageData.componentCount; c++)
		{
			numDataBlocksX = Math.min(numDataBlocksX, imageData.blockWidths[c]);
			numDataBlocksY = Math.min(numDataBlocksY, imageData.blockHeights[c]);
		}

		for(int y = 0; y < numDataBlocksY; y++)
		for(int x = 0; x < numDataBlocksX; x++)
		{
			int xpos = x << 3;
			int ypos = y << 3;

			for(int c = 0; c < imageData.componentCount; c++)
			{
				float[][] imagePlane = (float[][])imageData.planes[c];

				for(int j = 0; j < imageData.vSampling[c]; j++)
				for(int i = 0; i < imageData.hSampling[c]; i++)
				{
					int xblockoffset = i << 3;
					int yblockoffset = j << 3;

					for(int k = 0; k < 8; k++)
					for(int l = 0; l < 8; l++)
						block[k][l] = imagePlane[ypos+yblockoffset+k][xpos+xblockoffset+l];

					// Forward DCT on the level-shifted block
					double[][] dct = new double[quantTables.blockSize][quantTables.blockSize];

					// The level shift centres 0..255 samples on zero, so a sample of 128 becomes
					// 0.
					for(int k = 0; k < 8; k++)
					for(int l = 0; l < 8; l++)
						dct[k][l] = block[k][l] - 128.0;

					// Rows
					for(int k = 0; k < 8; k++)
					{
						double tmp0 = dct[k][0] + dct[k][7];
						double tmp7 = dct[k][0] - dct[k][7];
						double tmp1 = dct[k][1] + dct[k][6];
						double tmp6 = dct[k][1] - dct[k][6];
						double tmp2 = dct[k][2] + dct[k][5];
						double tmp5 = dct[k][2] - dct[k][5];
						double tmp3 = dct[k][3] + dct[k][4];
						double tmp4 = dct[k][3] - dct[k][4];

						double tmp10 = tmp0 + tmp3;
						double tmp13 = tmp0 - tmp3;
						double tmp11 = tmp1 + tmp2;
						double tmp12 = tmp1 - tmp2;

						// The transform is left unnormalised: a flat block of 200 shifts to 72,
						// gives 8 x 72 = 576 in each row's first slot and 8 x 576 = 4608 at
						// dct[0][0]. The per-coefficient scaling is applied by the scale tables
						// during quantization.
						dct[k][0] = tmp10 + tmp11;
						dct[k][4] = tmp10 - tmp11;

						double z1 = (tmp12 + tmp13) * 0.707106781;
						dct[k][2] = tmp13 + z1;
						dct[k][6] = tmp13 - z1;

						double odd10 = tmp4 + tmp5;
						double odd11 = tmp5 + tmp6;
						double odd12 = tmp6 + tmp7;

						double z5 = (odd10 - odd12) * 0.382683433;
						double z2 = odd10 * 0.5411961 + z5;
						double z4 = odd12 * 1.306562965 + z5;
						double z3 = odd11 * 0.707106781;

						double z11 = tmp7 + z3;
						double z13 = tmp7 - z3;

						dct[k][5] = z13 + z2;
						dct[k][3] = z13 - z2;
						dct[k][1] = z11 + z4;
						dct[k][7] = z11 - z4;
					}

					// Columns
					for(int l = 0; l < 8; l++)
					{
						double tmp0 = dct[0][l] + dct[7][l];
						double tmp7 = dct[0][l] - dct[7][l];
						double tmp1 = dct[1][l] + dct[6][l];
						double tmp6 = dct[1][l] - dct[6][l];
						double tmp2 = dct[2][l] + dct[5][l];
						double tmp5 = dct[2][l] - dct[5][l];
						double tmp3 = dct[3][l] + dct[4][l];
						double tmp4 = dct[3][l] - dct[4][l];

						double tmp10 = tmp0 + tmp3;
						double tmp13 = tmp0 - tmp3;
						double tmp11 = tmp1 + tmp2;
						double tmp12 = tmp1 - tmp2;

						dct[0][l] = tmp10 + tmp11;
						dct[4][l] = tmp10 - tmp11;

						double z1 = (tmp12 + tmp13) * 0.707106781;
						dct[2][l] = tmp13 + z1;
						dct[6][l] = tmp13 - z1;

						double odd10 = tmp4 + tmp5;
						double odd11 = tmp5 + tmp6;
						double odd12 = tmp6 + tmp7;

						double z5 = (odd10 - odd12) * 0.382683433;
						double z2 = odd10 * 0.5411961 + z5;
						double z4 = odd12 * 1.306562965 + z5;
						double z3 = odd11 * 0.707106781;

						double z11 = tmp7 + z3;
						double z13 = tmp7 - z3;

						dct[5][l] = z13 + z2;
						dct[3][l] = z13 - z2;
						dct[1][l] = z11 + z4;
						dct[7][l] = z11 - z4;
					}

					// Quantization
					int qti = imageData.quantTableIds[c];
					int[] quantized = new int[quantTables.blockSize * quantTables.blockSize];
					int index = 0;

					for(int k = 0; k < 8; k++)
					for(int l = 0; l < 8; l++)
					{
						// quantized is filled in row-major order, matching the scale table index.
						// The int cast truncates toward zero, and zigzag order is applied only
						// when the values are read below.
						quantized[index] = (int) (dct[k][l] * ((double[])quantTables.scaleTables[qti])[index]);
						index++;
					}

					int dcTable = imageData.dcTableIds[c];
					int acTable = imageData.acTableIds[c];

					// DC coefficient, coded as difference to the previous block
					int diff = quantized[0] - encDCPredictor[c];
					// Negative values send diff - 1 in the low bits, with the bit count taken from
					// |diff|. diff = -5 has length 3 and sends the low three bits of -6, 010,
					// while diff = 0 has length 0 and sends no extra bits.
					int dcBits = diff;
					int magnitude = diff;
					if (magnitude < 0)
					{
						magnitude = -magnitude;
						dcBits--;
					}
					int dcLength = 0;
					for (; magnitude != 0; magnitude >>= 1)
						dcLength++;

					// Each dcCodes and acCodes entry is used as a pair, with element 0 passed as
					// the code and element 1 as its bit count.
					huffmanWriter.writeBits(out, ((int[][])huffmanWriter.dcCodes[dcTable])[dcLength][0], ((int[][])huffmanWriter.dcCodes[dcTable])[dcLength][1]);
					if (dcLength != 0)
						huffmanWriter.writeBits(out, dcBits, dcLength);

					// AC coefficients in zigzag order, runs of zeros coded together
					int run = 0;
					// A run of zeros is written only when a nonzero value ends it. If coefficient
					// 63 is nonzero, run ends at 0 and no end-of-block code follows.
					for(int k = 1; k < 64; k++)
					{
						int value = quantized[zigzag[k]];
						if (value == 0)
						{
							run++;
						}
						else
						{
							// Runs longer than 15 emit symbol 240 once per 16 zeros, so a run of
							// 20 writes one 240 code and leaves 4.
							for (; run > 15; run -= 16)
								huffmanWriter.writeBits(out, ((int[][])huffmanWriter.acCodes[acTable])[240][0], ((int[][])huffmanWriter.acCodes[acTable])[240][1]);

							int acBits = value;
							if (value < 0)
							{
								value = -value;
								acBits--;
							}
							int acLength = 1;
							while ((value >>= 1) != 0)
								acLength++;

							// The run goes in the high four bits and the size in the low four: run
							// 2 before value -3 (size 2) gives symbol 34, followed by the low two
							// bits of -4.
							int symbol = (run << 4) + acLength;
							huffmanWriter.writeBits(out, ((int[][])huffmanWriter.acCodes[acTable])[symbol][0], ((int[][])huffmanWriter.acCodes[acTable])[symbol][1]);
							huffmanWriter.writeBits(out, acBits, acLength);
							run = 0;
						}
					}

					// End of block
					if (run > 0)
						huffmanWriter.writeBits(out, ((int[][])huffmanWriter.acCodes[acTable])[0][0], ((int[][])huffmanWriter.acCodes[acTable])[0][1]);

					encDCPredictor[c] = quantized[0];
				}
			}
		}

		// Flush the remaining buffered bits
		int buffer = huffmanWriter.bitBuffer;
		int count;
		// The next byte sits in bits 16..23 of the buffer. Each whole byte is written and the
		// buffer shifted left by 8, and a 0xFF byte is followed by a 0 so a decoder does not read
		// it as a marker. A final partial byte is written after the loop.
		for (count = huffmanWriter.bitCount; count >= 8; count -= 8)
		{
			int value = buffer >> 16 & 0xFF;
			try
			{
				out.write(value);
			}
			catch (IOException e)
			{
				System.out.println("IO Error: " + e.getMessage());
				throw e;
			}
			if (value == 0xFF)
			{
				try
				{
					out.write(0);
				}
				catch (IOException e)
				{
					System.out.println("IO Error: " + e.getMessage());
					throw e;
				}
			}
			buffer <<= 8;
		}
		if (count > 0)
		{
			int value = buffer >> 16 & 0xFF;
			try
			{
				out.write(value);
			}
			catch (IOException e)
			{
				System.out.println("IO Error: " + e.getMessage());
				throw e;
			}
		}
	}

	private void writeHeaders(DataOutputStream out) throws IOException
	{
		byte[] data = {(byte) 0xFF, (byte) 0xD8};
		writeMarker(data, out);

		// JFIF identifier APP0
		byte[] jfif = new byte[18];

		jfif[0] = (byte) 0xFF;
		jfif[1] = (byte) 0xE0;
		jfif[2] = (byte) 0x00;
		jfif[3] = (byte) 0x10;
		jfif[4] = (byte) 0x4A;
		jfif[5] = (byte) 0x46;
		jfif[6] = (byte) 0x49;
		jfif[7] = (byte) 0x46;
		jfif[8] = (byte) 0x00;
		jfif[9] = (byte) 0x01;
		jfif[10] = (byte) 0x00;
		jfif[11] = (byte) 0x00;
		jfif[12] = (byte) 0x00;
		jfif[13] = (byte) 0x01;
		jfif[14] = (byte) 0x00;
		jfif[15] = (byte) 0x01;
		jfif[16] = (byte) 0x00;
		jfif[17] = (byte) 0x00;

		writeSegment(jfif, out);

		// Comment COM
		String comment = imageData.comment;

		int length = comment.length();
		byte comEntry[] = new byte[length + 4];

		comEntry[0] = (byte) 0xFF;
		comEntry[1] = (byte) 0xFE;
		// The length field counts itself but not the marker, so a 10-character comment stores 12
		// as 0x00, 0x0C.
		comEntry[2] = (byte) ((length + 2) >> 8);
		comEntry[3] = (byte) (length + 2);

		System.arraycopy(this.imageData.comment.getBytes(), 0, comEntry, 4, this.imageData.comment.length());

		writeSegment(comEntry, out);

		// Quantization DQT
		int count = 2;
		int quantCount = count * 64;

		byte[] quant = new byte[count + quantCount + 4];

		quant[0] = (byte) 0xFF;
		quant[1] = (byte) 0xDB;
		quant[2] = (byte) 0;
		// Two tables of one info byte and 64 entries each make the length 2 + 128 + 2 = 132. That
		// fits in the low byte, so the high byte stays 0.
		quant[3] = (byte) (count + quantCount + 2);

		int qtInfo;
		int offset = 4;

		for(int index = 0; index < count; index++)
		{
			// The info byte holds the table id in the low four bits and 0 above it, the 8-bit
			// precision form, so each entry is written as one byte.
			qtInfo = index + 0;

			quant[offset++] = (byte) qtInfo;

			int[] qtable = (int[])quantTables.quantTables[index];

			// Entries go out in zigzag order, where zigzag[z] gives the row-major position, e.g.
			// zigzag[2] = 8 is row 1, column 0.
			for(int z = 0; z < 64; z++) quant[offset++] = (byte) qtable[zigzag[z]];
		}

		writeSegment(quant, out);

		// SOF
		byte[] frame = new byte[19];

		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xC0;
		frame[2] = (byte) 0x00;
		// 17 = 8 fixed bytes + 3 per component, so the 19-byte array holds exactly three
		// components; the scan header's 12 = 6 + 2 per component follows the same sizing.
		frame[3] = (byte) 17;
		frame[4] = (byte) (imageData.bitsPerSample);
		frame[5] = (byte) (imageData.height >> 8);
		frame[6] = (byte) (imageData.height);
		frame[7] = (byte) (imageData.width >> 8);
		frame[8] = (byte) (imageData.width);
		frame[9] = (byte) (imageData.componentCount);

		count = frame[9];
		int pos = 10;

		for(int x = 0; x < count; x++)
		{
			frame[pos++] = (byte) imageData.componentIds[x];
			frame[pos++] = (byte) ((imageData.hSampling[x] << 4) + imageData.vSampling[x]);
			frame[pos++] = (byte) imageData.quantTableIds[x];
		}

		writeSegment(frame, out);

		// Huffman table definition
		count = 4;

		int dhtSize = 4;
		pos = 4;
		int counts = 17;

		byte[] lengthCounts = new byte[counts];
		byte[] dht = new byte[dhtSize];

		dht[0] = (byte) 0xFF;
		dht[1] = (byte) 0xC4;

		for(int index = 0; index < count; index++)
		{
			int lengthTotal = 0;

			// Each of the four tables appends 17 bytes: element 0 of its bitLengthCounts entry as
			// the table's leading byte, and elements 1..16 as code counts per bit length. Then
			// come as many symbol bytes as those counts add up to.
			lengthCounts[pos++ - dhtSize] = (byte) ((int[])huffmanWriter.bitLengthCounts.elementAt(index))[0];

			for(int z = 1; z < counts; z++)
			{
				int codeCount = ((int[])huffmanWriter.bitLengthCounts.elementAt(index))[z];
				lengthCounts[pos++ - dhtSize] = (byte) codeCount;
				lengthTotal += codeCount;
			}

			int codesStart = pos;
			byte[] codes = new byte[lengthTotal];

			for(int z = 0; z < lengthTotal; z++)
				codes[pos++ - codesStart] = (byte) ((int[])huffmanWriter.symbolValues.elementAt(index))[z];

			// pos is the total size so far and dhtSize the size before this table, so pos -
			// dhtSize and pos - codesStart index the scratch arrays from 0. The segment is copied
			// into a larger array on each pass, e.g. 4 + 17 + 12 = 33 bytes after a first table
			// with 12 symbols.
			byte[] combined = new byte[pos];

			System.arraycopy(dht, 0, combined, 0, dhtSize);
			System.arraycopy(lengthCounts, 0, combined, dhtSize, counts);
			System.arraycopy(codes, 0, combined, dhtSize+counts, lengthTotal);

			dht = combined;

			dhtSize = pos;
		}

		int segmentLength = pos - 2;

		dht[2] = (byte) (segmentLength >> 8);
		dht[3] = (byte) (segmentLength);

		writeSegment(dht, out);

		// SOS
		byte[] scan = new byte[14];

		scan[0] = (byte) 0xFF;
		scan[1] = (byte) 0xDA;
		scan[2] = (byte) 0;
		scan[3] = (byte) 12;
		scan[4] = (byte) imageData.componentCount;
		
		count = scan[4];
		pos = 5;

		for(int x = 0; x < count; x++)
		{
			scan[pos++] = (byte) imageData.componentIds[x];
			scan[pos++] = (byte) ((imageData.dcTableIds[x] << 4) + imageData.acTableIds[x]);
		}

		// Spectral selection runs from 0 to spectralEnd, with successive approximation 0.
		scan[pos++] = (byte) 0;
		scan[pos++] = (byte) imageData.spectralEnd;
		scan[pos] = (byte) 0;

		writeSegment(scan, out);
	}

	private static void writeMarker(byte data[], DataOutputStream out) throws IOException
	{
		try
		{
			out.write(data, 0, 2);
		}
		catch (IOException e)
		{
			System.out.println("IO Error: " + e.getMessage());
			throw e;
		}
	}

	private static void writeSegment(byte data[], DataOutputStream out) throws IOException
	{
		try
		{
			// Writes the big-endian length plus 2 for the marker bytes. The & 0xFF stops bytes
			// above 127 from sign-extending, and the frame header's 0x00, 0x11 gives 17 + 2 = 19
			// bytes.
			out.write(data, 0, ((data[2] & 0xFF) << 8) + (data[3] & 0xFF) + 2);
		}
		catch (IOException e)
		{
			System.out.println("IO Error: " + e.getMessage());
			throw e;
		}
	}
}
