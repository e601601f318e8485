/**
 * Builds the luminance and chrominance quantization tables of a JPEG encoder for a quality clamped
 * to 1..100, along with matching tables of reciprocal divisors. The constructor does all the work
 * through buildQuantTables, so quantTables and scaleTables are filled as soon as an instance
 * exists. Slot 0 holds the luminance int[] and double[], and slot 1 holds the chrominance ones;
 * both are typed as Object, so readers must cast. Every table has 64 entries in row-major order,
 * with index = row * 8 + col.
 */
final class QuantTables {

	/**
	 * Must stay declared above the four array fields, because field initializers run in textual
	 * order and the arrays take their size of 64 from it. The loops below use the literal values 8
	 * and 64.
	 */
	public int blockSize = 8;
	public Object[] quantTables = new Object[2];
	public Object[] scaleTables = new Object[2];
	private int[] luminanceQuant = new int[blockSize * blockSize];
	private double[] luminanceScale = new double[blockSize * blockSize];
	private int[] chromaQuant = new int[blockSize * blockSize];
	private double[] chromaScale = new double[blockSize * blockSize];

	/**
	 * Tables are complete when construction returns; buildQuantTables is private and is called
	 * only here.
	 */
	public QuantTables(JpegEncoder encoder, int quality) {
		buildQuantTables(quality);
	}

	// Scales the standard luminance/chrominance tables by quality and derives the per-coefficient divisors
	private void buildQuantTables(int quality) {
		// Factors applied per row and per column to each divisor below. Entries 0 and 4 are 1.0,
		// so those rows and columns are divided only by quant * 8.
		double[] dctScales = {
				1.0, 1.387039845, 1.306562965, 1.175875602,
			    1.0, 0.785694958, 0.541196100, 0.275899379
		};

		int clampedQuality = quality;

		// Quality 0 or below becomes 1, which also keeps 5000 / clampedQuality from dividing by
		// zero.
		if (quality <= 0) {
			clampedQuality = 1;
		}
		if (clampedQuality > 100) {
			clampedQuality = 100;
		}

		int scale;

		// Quality 25 gives 200, quality 50 gives 100 (tables unchanged), quality 75 gives 50 and
		// quality 100 gives 0.
		if (clampedQuality < 50) {
			scale = 5000 / clampedQuality;
		}else {
			scale = 200 - (clampedQuality << 1);
		}
		
		// The base values are written again on every call because the loop below overwrites this
		// same array with the scaled values.
		luminanceQuant[0] = 16;
		luminanceQuant[1] = 11;
		luminanceQuant[2] = 10;
		luminanceQuant[3] = 16;
		luminanceQuant[4] = 24;
		luminanceQuant[5] = 40;
		luminanceQuant[6] = 51;
		luminanceQuant[7] = 61;
		
		luminanceQuant[8] = 12;
		luminanceQuant[9] = 12;
		luminanceQuant[10] = 14;
		luminanceQuant[11] = 19;
		luminanceQuant[12] = 26;
		luminanceQuant[13] = 58;
		luminanceQuant[14] = 60;
		luminanceQuant[15] = 55;
		
		luminanceQuant[16] = 14;
		luminanceQuant[17] = 13;
		luminanceQuant[18] = 16;
		luminanceQuant[19] = 24;
		luminanceQuant[20] = 40;
		luminanceQuant[21] = 57;
		luminanceQuant[22] = 69;
		luminanceQuant[23] = 56;
		
		luminanceQuant[24] = 14;
		luminanceQuant[25] = 17;
		luminanceQuant[26] = 22;
		luminanceQuant[27] = 29;
		luminanceQuant[28] = 51;
		luminanceQuant[29] = 87;
		luminanceQuant[30] = 80;
		luminanceQuant[31] = 62;
		
		luminanceQuant[32] = 18;
		luminanceQuant[33] = 22;
		luminanceQuant[34] = 37;
		luminanceQuant[35] = 56;
		luminanceQuant[36] = 68;
		luminanceQuant[37] = 109;
		luminanceQuant[38] = 103;
		luminanceQuant[39] = 77;
		
		luminanceQuant[40] = 24;
		luminanceQuant[41] = 35;
		luminanceQuant[42] = 55;
		luminanceQuant[43] = 64;
		luminanceQuant[44] = 81;
		luminanceQuant[45] = 104;
		luminanceQuant[46] = 113;
		luminanceQuant[47] = 92;
		
		luminanceQuant[48] = 49;
		luminanceQuant[49] = 64;
		luminanceQuant[50] = 78;
		luminanceQuant[51] = 87;
		luminanceQuant[52] = 103;
		luminanceQuant[53] = 121;
		luminanceQuant[54] = 120;
		luminanceQuant[55] = 101;
		
		luminanceQuant[56] = 72;
		luminanceQuant[57] = 92;
		luminanceQuant[58] = 95;
		luminanceQuant[59] = 98;
		luminanceQuant[60] = 112;
		luminanceQuant[61] = 100;
		luminanceQuant[62] = 103;
		luminanceQuant[63] = 99;

		for (int index = 0; index < 64; ++index) {
			int scaledValue;

			// Adding 50 before dividing by 100 rounds to the nearest integer. At quality 75, 16
			// becomes (800 + 50) / 100 = 8. At quality 100 every entry falls to 0 and is lifted to
			// 1. At quality 1, 121 * 5000 + 50 gives 6050, which is capped at 255.
			if ((scaledValue = (luminanceQuant[index] * scale + 50) / 100) <= 0) {
				scaledValue = 1;
			}
			if (scaledValue > 255) {
				scaledValue = 255;
			}

			luminanceQuant[index] = scaledValue;
		}

		int index = 0;
		for (int row = 0; row < 8; ++row) {
			for (int col = 0; col < 8; ++col) {
				// At quality 50, entry 0 keeps 16 and both factors are 1.0, so luminanceScale[0] =
				// 1 / (16 * 8) = 0.0078125. Multiplying a coefficient by it replaces a division.
				luminanceScale[index] = 1.0 / (luminanceQuant[index] * dctScales[row] * dctScales[col] * 8.0);
				index++;
			}
		}

		// Rewritten on every call for the same reason as the luminance values, since the chroma
		// loop also scales in place.
		chromaQuant[0] = 17;
		chromaQuant[1] = 18;
		chromaQuant[2] = 24;
		chromaQuant[3] = 47;
		chromaQuant[4] = 99;
		chromaQuant[5] = 99;
		chromaQuant[6] = 99;
		chromaQuant[7] = 99;
		
		chromaQuant[8] = 18;
		chromaQuant[9] = 21;
		chromaQuant[10] = 26;
		chromaQuant[11] = 66;
		chromaQuant[12] = 99;
		chromaQuant[13] = 99;
		chromaQuant[14] = 99;
		chromaQuant[15] = 99;
		
		chromaQuant[16] = 24;
		chromaQuant[17] = 26;
		chromaQuant[18] = 56;
		chromaQuant[19] = 99;
		chromaQuant[20] = 99;
		chromaQuant[21] = 99;
		chromaQuant[22] = 99;
		chromaQuant[23] = 99;
		
		chromaQuant[24] = 47;
		chromaQuant[25] = 66;
		chromaQuant[26] = 99;
		chromaQuant[27] = 99;
		chromaQuant[28] = 99;
		chromaQuant[29] = 99;
		chromaQuant[30] = 99;
		chromaQuant[31] = 99;
		
		chromaQuant[32] = 99;
		chromaQuant[33] = 99;
		chromaQuant[34] = 99;
		chromaQuant[35] = 99;
		chromaQuant[36] = 99;
		chromaQuant[37] = 99;
		chromaQuant[38] = 99;
		chromaQuant[39] = 99;
		
		chromaQuant[40] = 99;
		chromaQuant[41] = 99;
		chromaQuant[42] = 99;
		chromaQuant[43] = 99;
		chromaQuant[44] = 99;
		chromaQuant[45] = 99;
		chromaQuant[46] = 99;
		chromaQuant[47] = 99;
		
		chromaQuant[48] = 99;
		chromaQuant[49] = 99;
		chromaQuant[50] = 99;
		chromaQuant[51] = 99;
		chromaQuant[52] = 99;
		chromaQuant[53] = 99;
		chromaQuant[54] = 99;
		chromaQuant[55] = 99;
		
		chromaQuant[56] = 99;
		chromaQuant[57] = 99;
		chromaQuant[58] = 99;
		chromaQuant[59] = 99;
		chromaQuant[60] = 99;
		chromaQuant[61] = 99;
		chromaQuant[62] = 99;
		chromaQuant[63] = 99;

		for (index = 0; index < 64; ++index) {
			int scaledValue ;

			if ((scaledValue = (chromaQuant[index] * scale + 50) / 100) <= 0) {
				scaledValue = 1;
			}

			// Gives the same cap as the luminance loop: at quality 1, 99 becomes (495000 + 50) /
			// 100 = 4950, which is cut to 255.
			if (scaledValue >= 255) {
				scaledValue = 255;
			}

			chromaQuant[index] = scaledValue;
		}

		index = 0;
		for (int row = 0; row < 8; ++row) {
			for (int col = 0; col < 8; ++col) {
				chromaScale[index] = 1.0 / (chromaQuant[index] * dctScales[row] * dctScales[col] * 8.0);
				index++;
			}
		}

		// The arrays are stored by reference, so a caller that writes into quantTables or
		// scaleTables changes this instance's own tables.
		quantTables[0] = luminanceQuant;
		scaleTables[0] = luminanceScale;
		quantTables[1] = chromaQuant;
		scaleTables[1] = chromaScale;
	}
}
