/*
 * Holds three shorts that package code reads and writes directly.
 */
import java.io.DataInputStream;

final class ShortTriple {
	short first;
	short second;
	short third;

	private ShortTriple(DataInputStream data, byte type) {

	}

	ShortTriple(DataInputStream data) {
		this(data, (byte) 0);
	}
}
