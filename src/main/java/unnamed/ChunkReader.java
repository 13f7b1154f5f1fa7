/*
 * Decodes one named, typed value from a byte stream per call. A chunk is a 2-byte name, a 1-byte
 * type and a 4-byte length, all little-endian, followed by that many data bytes, which readChunk
 * turns into a TypedValue of the matching kind.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ChunkReader {

    private ChunkReader() {
    }

    /**
     * Reads until b is full or the stream ends. It returns b.length on success and -1 if the
     * stream ended first, so callers treat a short read as end of stream.
     */
    private static int readFully(InputStream is, byte[] b) throws IOException {
        int bread = 0;
        int totalRead = 0;
        while ((((bread = is.read(b, totalRead, b.length - totalRead)) >= 0) && ((totalRead += bread) < b.length))
                && (bread >= 0)) {}
        if (bread < 0) {
            return -1;
        }
        return b.length;
    }

    public static TypedValue readChunk(InputStream in) throws IOException, EOFException {
        TypedValue value = null;
        byte[] buff_2 = new byte[2];
        if (readFully(in, buff_2) < 0) {
            throw new EOFException("EOF while chunk NAME reading");
        }
        // Little-endian: bytes 0x34 then 0x12 give name 0x1234.
        int name = buff_2[0] & 0xFF | (buff_2[1] & 0xFF) << 8;

        byte[] buff_1 = new byte[1];
        if (readFully(in, buff_1) < 0) {
            throw new EOFException("EOF while chunk TYPE reading");
        }
        int type = buff_1[0] & 0xFF;

        byte[] buff_4 = new byte[4];
        if (readFully(in, buff_4) < 0) {
            throw new EOFException("EOF while chunk LENGTH reading");
        }
        int chunkSize = buff_4[0] & 0xFF | (buff_4[1] & 0xFF) << 8 | (buff_4[2] & 0xFF) << 16 | (buff_4[3] & 0xFF) << 24;
        // The size is checked against the type before the data buffer is allocated, so only sizes
        // TypedValue accepts reach new byte[chunkSize].
        if (!TypedValue.isValidTypeSize(type, chunkSize)) {
            throw new IOException(new StringBuffer().append("Invalid chunk size; chunk name: ").append(name).append(", chunk type: ").append(TypedValue.typeName(type)).append(", chunk size: ").append(chunkSize).toString());
        }

        byte[] data = new byte[chunkSize];
        if (readFully(in, data) < 0) {
            throw new EOFException("EOF while chunk DATA reading");
        }
        // Type 1 is a boolean (true only when data[0] is 1), types 2 to 5 are byte, short, int and
        // long, 6 is a string built by Utils.fromUtfBytes, and 7 is raw bytes. Any other type is
        // rejected.
        switch (type) {
            case 2:
                value = new TypedValue(name, data[0]);
                break;
            case 3:
                short s = (short)(data[0] & 0xFF | (data[1] & 0xFF) << 8);
                value = new TypedValue(name, s);
                break;
            case 4:
                int intValue = data[0] & 0xFF | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;

                value = new TypedValue(name, intValue);
                break;
            case 5:
                long longValue = data[0] & 0xFF;
                for (int i = 1; i < 8; ++i) {
                    // Byte i lands at bit 8*i, so byte 7 fills the top eight bits.
                    longValue |= (data[i] & 0xFFL) << (i << 3);
                }
                value = new TypedValue(name, longValue);
                break;
            case 1:
                value = new TypedValue(name, data[0] == 1);
                break;
            case 6:
                value = new TypedValue(name, Utils.fromUtfBytes(data));
                break;
            case 7:
                value = new TypedValue(name, data);
                break;
            default:
                throw new IOException(new StringBuffer().append("Invalid chunk type: ").append(type).toString());
        }
        return value;
    }
}
