final class ShortTriple {
	short first;
	short second;
	short third;

	/**
	 * data and type are not read, so all three fields stay 0.
	 */
	private ShortTriple(StreamReader data, byte type) {

	}

	ShortTriple(StreamReader data) {
		this(data, (byte) 0);
	}
}
