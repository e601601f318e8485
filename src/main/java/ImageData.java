import javax.microedition.lcdui.Image;

/**
 * The image as three float planes Y, Cb and Cr (0 to 255, JFIF conversion), each padded to whole
 * 8x8 blocks by repeating the last column and row, with the component layout JpegEncoder writes
 * to the frame and scan headers. No subsampling: every component is one block per MCU.
 */
final class ImageData
{
	public String comment = "Screenshot";

	public int width;

	public int height;

	public int componentCount = 3;

	public int bitsPerSample = 8;

	public int[] componentIds = {1, 2, 3};

	public int[] hSampling = {1, 1, 1};

	public int[] vSampling = {1, 1, 1};

	// 0 = luminance, 1 = chrominance, for the quantization and Huffman tables alike
	public int[] quantTableIds = {0, 1, 1};

	public int[] dcTableIds = {0, 1, 1};

	public int[] acTableIds = {0, 1, 1};

	/**
	 * 63 is the last coefficient in zigzag order, so each scan covers the whole block.
	 */
	public int spectralEnd = 63;

	// Size of each plane in 8x8 blocks
	public int[] blockWidths = new int[3];

	public int[] blockHeights = new int[3];

	// float[rows][cols] each: [0] = Y, [1] = Cb, [2] = Cr
	public Object[] planes = new Object[3];

	public ImageData(JpegEncoder encoder, Image image)
	{
		width = image.getWidth();
		height = image.getHeight();

		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);

		// Rounds up to whole blocks: a width of 240 gives 30 blocks, and 241 gives 31.
		int blocksX = (width + 7) / 8;
		int blocksY = (height + 7) / 8;

		float[][] lum = new float[blocksY * 8][blocksX * 8];
		float[][] cb = new float[blocksY * 8][blocksX * 8];
		float[][] cr = new float[blocksY * 8][blocksX * 8];

		for(int y = 0; y < blocksY * 8; y++)
		for(int x = 0; x < blocksX * 8; x++)
		{
			// Clamping repeats the last column and row across the padding.
			int pixel = rgb[Math.min(y, height - 1) * width + Math.min(x, width - 1)];
			// The top byte, alpha, is ignored.
			int r = pixel >> 16 & 0xFF;
			int g = pixel >> 8 & 0xFF;
			int b = pixel & 0xFF;

			lum[y][x] = (float) (0.299 * r + 0.587 * g + 0.114 * b);
			cb[y][x] = (float) (128.0 - 0.16874 * r - 0.33126 * g + 0.5 * b);
			cr[y][x] = (float) (128.0 + 0.5 * r - 0.41869 * g - 0.08131 * b);
		}

		planes[0] = lum;
		planes[1] = cb;
		planes[2] = cr;

		for(int c = 0; c < componentCount; c++)
		{
			// Every plane has the same block size, since there is no subsampling.
			blockWidths[c] = blocksX;
			blockHeights[c] = blocksY;
		}
	}
}
