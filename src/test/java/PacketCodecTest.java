/*
 * Writes TypedValue packets one after another into an in-memory buffer with PacketCodec in UTF-8,
 * then reads the same count back. Strings, ints, byte arrays, nested arrays, the tag-4 length and
 * hashtable lookup are each checked.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PacketCodecTest {

    /**
     * Every packet shares one buffer, so a packet read short or long shifts the next and breaks
     * its comparison.
     */
    private static TypedValue[] roundTrip(TypedValue[] packets) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < packets.length; i++) {
            PacketCodec.writePacket(out, packets[i], "UTF-8");
        }
        return PacketCodec.readPackets(new ByteArrayInputStream(out.toByteArray()), packets.length, "UTF-8");
    }

    @Test
    public void packetsWithStringsIntsBytesAndArraysReadBackEqual() throws Exception {
        // The accented characters take several bytes in UTF-8, and the int is negative.
        TypedValue session = new TypedValue((byte) 0, new Object[] {"\u00e9t\u00e9-7", new Integer(-42)});
        TypedValue table = new TypedValue((byte) 2, new Object[] {
            new Object[] {"track_1_1", new Integer(3), new byte[] {1, -2, 3}}});
        TypedValue[] read = roundTrip(new TypedValue[] {session, table});
        // The session is compared whole; the table is checked field by field through its nested
        // row.
        assertEquals(session, read[0]);
        assertEquals(2, read[1].tag);
        Object[] rows = (Object[]) read[1].args[0];
        assertEquals("track_1_1", rows[0]);
        assertEquals(new Integer(3), rows[1]);
        // -2 shows that a signed byte comes back with its sign.
        assertEquals(-2, ((byte[]) rows[2])[1]);
    }

    @Test
    public void aTag4PacketEndsAtItsDeclaredLength() throws Exception {
        TypedValue all = new TypedValue((byte) 4, new Object[] {"TEST", new Integer(7), "x"});
        TypedValue session = new TypedValue((byte) 0, new Object[] {new Integer(2), "tok"});
        // The session after the tag-4 packet reads back equal only if reading of tag 4 stops at
        // its declared length.
        TypedValue[] read = roundTrip(new TypedValue[] {all, session});
        assertEquals(all, read[0]);
        assertEquals(session, read[1]);
    }

    @Test
    public void equalValuesFindEachOtherInAHashtable() {
        java.util.Hashtable seen = new java.util.Hashtable();
        // A separate but equal key must find the entry, so equal values need equal hash codes.
        seen.put(new TypedValue((byte) 0, new Object[] {new Integer(2), "tok"}), "session");
        assertEquals("session", seen.get(new TypedValue((byte) 0, new Object[] {new Integer(2), "tok"})));
    }
}
