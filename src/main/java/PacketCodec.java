/*
 * Encodes and decodes tagged binary messages. writePacket frames a tag and a payload of typed
 * values, and readPackets/readPacket parse them back from a stream. The private helpers handle
 * little-endian 32-bit integers, length-prefixed byte runs and nested arrays. Every packet is a
 * header byte, a tag byte, a 32-bit payload length and then the payload. The class also carries a
 * block of public settings fields filled by its long constructor; the static codec methods never
 * read or write them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class PacketCodec
{
	/**
	 * Plain public settings; nothing in the codec touches them, and only the long constructor
	 * assigns them.
	 */
	public boolean checkpointGoal;
	public boolean coinGoal;
	public boolean driftGoal;
	public boolean rivalRace;
	public boolean finishRequired;
	public boolean winOnCoins;
	public boolean winOnDrifts;
	public int minDrifts;
	public int minCoins;
	public int coinLimit;
	public boolean timeLimited;
	public boolean lapGoal;
	public int timeLimit;
	public int lapCount;
	public boolean failOnControlMode;
	public int item1Chance;
	public int item2Chance;
	public int item3Chance;
	public int item4Chance;
	public int item5Chance;
	public int item6Chance;
	public float aiSteerThreshold;
	public float aiLookAhead;
	public float aiPickupThreshold;
	public float aiReactionRange;
	public float aiTurnThreshold;
	public int rivalCharacter;
	public int rivalKart;

	public PacketCodec()
	{
	}

	/**
	 * Reads exactly count packets in order. A packet that fails to parse leaves its slot null
	 * instead of stopping the loop, so callers must check each element; a count of zero returns an
	 * empty array.
	 */
	public static TypedValue[] readPackets(InputStream in, int count, String encoding)
	{
		TypedValue[] packets = new TypedValue[count];
		int i = 0;
		while (i < count)
		{
			TypedValue value;
			if ((value = readPacket(in, encoding)) != null)
			{
				packets[i] = value;
			}
			i++;
		}
		return packets;
	}

	/**
	 * Returns a TypedValue whose args layout depends on the tag, or null if the framing could not
	 * be read.
	 */
	private static TypedValue readPacket(InputStream in, String encoding)
	{
		TypedValue value = new TypedValue();
		byte[] buf = new byte[1];

		try
		{
			// The first byte is the header that writePacket always writes as 2; it is discarded,
			// and the second read overwrites buf with the tag.
			in.read(buf, 0, 1);
			in.read(buf, 0, 1);
			value.tag = buf[0];
			// The values are read from the declared payload only, so a packet never runs into the next
			in = new ByteArrayInputStream(readBytes(in, readInt(in)));

			// Tag 4 carries a variable number of values, each a type byte plus data, read until
			// the payload stream is exhausted.
			if (value.tag == 4)
			{
				Vector items = new Vector();
				while (0 < in.read(buf, 0, 1))
				{
					items.addElement(readValue(in, encoding, buf[0]));
				}
				value.args = new Object[items.size()];
				items.copyInto(value.args);
			}
			else
			{
				int expectedCount = 0;

				// Other tags have a fixed value count: tag 0 holds two values and tags 1 to 3 one
				// each. Any other tag leaves args null.
				switch (value.tag)
				{
				case 0:
					expectedCount = 2;
					break;
				case 1:
				case 2:
				case 3:
					expectedCount = 1;
				}

				if (expectedCount > 0)
				{
					value.args = new Object[expectedCount];
					for (int i = 0; i < expectedCount; i += 1)
					{
						// readValueSafe turns a failed value into null, so one bad value does not
						// discard the packet.
						value.args[i] = readValueSafe(in, encoding);
					}
				}
			}
		}
		catch (Throwable t)
		{
			// A short header or a negative or truncated payload length drops the whole packet.
			t.printStackTrace();
			return null;
		}

		return value;
	}

	// Each value is a type byte (0 string, 2 bytes, 3 array, 4 int) followed by its data
	private static void writeValue(OutputStream out, String encoding, Object value) throws IOException
	{
		if (value instanceof String)
		{
			byte[] strBytes = ((String) value).getBytes(encoding);
			out.write(0);
			writeInt(out, strBytes.length);
			out.write(strBytes);
		}
		else if (value instanceof byte[])
		{
			byte[] raw = (byte[]) value;
			out.write(2);
			writeInt(out, raw.length);
			out.write(raw);
		}
		else if (value instanceof Object[])
		{
			// An array is written into its own buffer first because its byte size must precede it.
			// The box holds the element count and then each element with its own type byte, so
			// arrays can nest.
			Object[] arr = (Object[]) value;
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			writeInt(buf, arr.length);
			for (int i = 0; i < arr.length; i++)
			{
				writeValue(buf, encoding, arr[i]);
			}
			byte[] boxed = buf.toByteArray();
			out.write(3);
			writeInt(out, boxed.length);
			out.write(boxed);
		}
		else if (value instanceof Integer)
		{
			// Integers have no length field; the four bytes follow the type byte directly.
			out.write(4);
			writeInt(out, ((Integer) value).intValue());
		}
	}

	/**
	 * The payload is buffered first to learn its length, and args must be non-null. Example: tag 1
	 * with the single argument "ab" in a one-byte-per-character encoding gives the payload
	 * 0,2,0,0,0 plus the two characters (7 bytes), sent as 2,1,7,0,0,0 followed by those 7 bytes.
	 */
	public static void writePacket(OutputStream out, TypedValue msg, String encoding) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int i = 0; i < msg.args.length; i++)
		{
			writeValue(buf, encoding, msg.args[i]);
		}
		byte[] payload = buf.toByteArray();
		out.write(2);
		out.write(msg.tag);
		writeInt(out, payload.length);
		out.write(payload);
	}

	// Little-endian 32-bit integer
	private static void writeInt(OutputStream out, int val) throws IOException
	{
		out.write(val & 255);
		out.write((val >> 8) & 255);
		out.write((val >> 16) & 255);
		// The unsigned shift keeps the top byte in 0..255 for negative values. For example, 300 is
		// written as 44,1,0,0 and -1 as 255,255,255,255.
		out.write(val >>> 24);
	}

	/**
	 * Reads one byte at a time and throws EOFException if the stream ends before four bytes.
	 * Masking each byte with 255 undoes sign extension, so 44,1,0,0 becomes 300 again.
	 */
	private static int readInt(InputStream in) throws IOException
	{
		byte[] buf = new byte[1];
		byte[] raw = new byte[4];

		for (int i = 0; i < 4; i += 1)
		{
			if (in.read(buf, 0, 1) < 0)
			{
				throw new EOFException();
			}
			raw[i] = buf[0];
		}

		return ((raw[3] & 255) << 24) | ((raw[2] & 255) << 16) | ((raw[1] & 255) << 8) | (raw[0] & 255);
	}

	/**
	 * The caller has already consumed the type byte. Every type except 4 starts with a 32-bit
	 * size: for strings and byte arrays it is the data length, and for arrays it is the box size,
	 * followed by the element count. An unknown type returns null after its size has been
	 * consumed.
	 */
	private static Object readValue(InputStream in, String encoding, byte tag) throws IOException
	{
		int size = 0;

		if (tag != 4)
		{
			size = readInt(in);
		}

		if (tag == 0 || tag == 2)
		{
			byte[] data = readBytes(in, size);
			return tag == 0 ? (Object) new String(data, 0, size, encoding) : (Object) data;
		}
		else if (tag == 3)
		{
			int length = readInt(in);
			if (length < 0)
			{
				throw new IOException("Negative array length");
			}
			Vector items = new Vector();
			for (int i = 0; i < length; i++)
			{
				// in.read() returns -1 at end of stream, which is checked before the cast to byte.
				int elementTag = in.read();
				if (elementTag < 0)
				{
					throw new EOFException();
				}
				Object element;
				try
				{
					element = readValue(in, encoding, (byte) elementTag);
				}
				catch (Throwable t)
				{
					throw t;
				}
				items.addElement(element);
			}
			Object[] arr = new Object[items.size()];
			items.copyInto(arr);
			return arr;
		}
		else if (tag == 4)
		{
			return new Integer(readInt(in));
		}
		return null;
	}

	/**
	 * Copies in chunks of at most 1024 bytes, so a large declared size does not allocate a
	 * matching buffer before data arrives. For example, size 3000 reads 1024, 1024 and 952 (or
	 * smaller pieces if read returns less). Size 0 returns an empty array, and early end of stream
	 * throws EOFException.
	 */
	private static byte[] readBytes(InputStream in, int size) throws IOException
	{
		if (size < 0)
		{
			throw new IOException("Negative data length");
		}
		byte[] chunk = new byte[Math.min(size, 1024)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = size;
		while (remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
			{
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads one type byte and then the value. Any exception, including a truncated stream, yields
	 * null instead of propagating.
	 */
	private static Object readValueSafe(InputStream in, String encoding)
	{
		byte[] buf = new byte[1];
		try
		{
			in.read(buf, 0, 1);
			return readValue(in, encoding, buf[0]);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Copies every argument into the field of the same name, with no validation or derived values.
	 */
	public PacketCodec(boolean checkpointGoal, boolean coinGoal, boolean driftGoal, boolean rivalRace, boolean finishRequired,
			boolean winOnCoins, boolean winOnDrifts, int minDrifts, int minCoins, int coinLimit, boolean timeLimited,
			boolean lapGoal, int timeLimit, int lapCount, boolean failOnControlMode, int item1Chance, int item2Chance,
			int item3Chance, int item4Chance, int item5Chance, int item6Chance, float aiSteerThreshold, float aiLookAhead, float aiPickupThreshold,
			float aiReactionRange, float aiTurnThreshold, int rivalCharacter, int rivalKart)
	{
		this.checkpointGoal = checkpointGoal;
		this.coinGoal = coinGoal;
		this.driftGoal = driftGoal;
		this.rivalRace = rivalRace;
		this.finishRequired = finishRequired;
		this.winOnCoins = winOnCoins;
		this.winOnDrifts = winOnDrifts;
		this.minDrifts = minDrifts;
		this.minCoins = minCoins;
		this.coinLimit = coinLimit;
		this.timeLimited = timeLimited;
		this.lapGoal = lapGoal;
		this.timeLimit = timeLimit;
		this.lapCount = lapCount;
		this.failOnControlMode = failOnControlMode;
		this.item1Chance = item1Chance;
		this.item2Chance = item2Chance;
		this.item3Chance = item3Chance;
		this.item4Chance = item4Chance;
		this.item5Chance = item5Chance;
		this.item6Chance = item6Chance;
		this.aiSteerThreshold = aiSteerThreshold;
		this.aiLookAhead = aiLookAhead;
		this.aiPickupThreshold = aiPickupThreshold;
		this.aiReactionRange = aiReactionRange;
		this.aiTurnThreshold = aiTurnThreshold;
		this.rivalCharacter = rivalCharacter;
		this.rivalKart = rivalKart;
	}
}
