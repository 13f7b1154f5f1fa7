/*
 * Static helpers for centring, integer powers, bounded random numbers, string and int
 * serialization over Java data streams, date formatting, input checks, random code generation and
 * a 16-bit checksum. randomInt creates one shared Random lazily and draws from it under its lock
 * via nextBounded; randomCode relies on randomInt and isWeak. writeString and readString frame a
 * string as an int length followed by its modified UTF-8 bytes, which themselves begin with a
 * two-byte length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public final class Utils {

    /**
     * Half the absolute difference, used as a centring offset: 208 and 100 give 54.
     */
    public static int halfDifference(int minuend, int subtrahend) {
        return (Math.abs(minuend - subtrahend) >> 1);
    }

    /**
     * Repeated multiplication; power 0 or below returns 1, power(2, 3) is 8, and overflow wraps.
     */
    public static int power(int value, int power) {
        int count = power;
        int toReturn = 1;

        while (count > 0) {
            toReturn *= value;
            count--;
        }
        return toReturn;
    }
    /**
     * Created on the first randomInt call and shared by all callers.
     */
    private static java.util.Random m_rng = null;

    // returns a non-negative number below max
    private static int nextBounded(int max) {

        if (max <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        if ((max & -max) == max) {  // i.e., n is a power of 2
            // Scales the 31-bit value by max and keeps the top bits, so max 8 yields 0..7 from the
            // high three bits.
            return (int) ((max * (long) (m_rng.nextInt() & 0x7fffffff)) >> 31);
        }

        int bits, val;
        // The loop test goes negative only when bits falls in the last incomplete run of max
        // values; rejecting those keeps every result equally likely.
        do {
            bits = m_rng.nextInt() & 0x7fffffff;
            val = bits % max;
        } while (bits - val + (max - 1) < 0);

        return val;
    }

    public static int randomInt(int max) {
        if (m_rng == null) {
            // create Random instance
            m_rng = new Random();
        }

        int randomNumber = 0;
        // get random number between 0 and max inclusive
        synchronized (m_rng) {
            // Passing max + 1 makes the upper bound inclusive, so max must be at least 0.
            randomNumber = Math.abs(nextBounded(max + 1));
        }
        return randomNumber;
    }

    /** Serializes a string in modified UTF-8 form
     */
    public static byte[] toUtfBytes(String str) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeUTF(str);
        return bos.toByteArray();

    }

    /** Reads back a string written by toUtfBytes
     */
    public static String fromUtfBytes(byte[] utfString) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(utfString);
        DataInputStream dis = new DataInputStream(bis);
        return dis.readUTF();
    }

    /** Serializes an int variable as four bytes
     */
    public static byte[] toIntBytes(int value) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream dos = new DataOutputStream(bos);
        dos.writeInt(value);
        return bos.toByteArray();

    }

    /** Reads back an int variable written by toIntBytes
     */
    public static int fromIntBytes(byte[] utfString) throws IOException {
        int toReturn = 0;
        ByteArrayInputStream bis = new ByteArrayInputStream(utfString);
        DataInputStream dis = new DataInputStream(bis);
        // Reads only the first four bytes as a big-endian int; fewer bytes throw EOFException.
        toReturn = dis.readInt();
        return toReturn;
    }

    public static final void writeString(OutputStream os, String str)
            throws IOException {
        byte[] buf = toUtfBytes(str);

        DataOutputStream dos = new DataOutputStream(os);
        // The prefix counts every byte of buf, including the two-byte length writeUTF already put
        // in front.
        dos.writeInt(buf.length);
        os.write(buf);
    }

    public static final String readString(DataInputStream is) throws IOException {

        // First we read in how long the string is
        int len = is.readInt();

        // Allocate a buffer of exactly that length
        byte[] buf = new byte[ len ];

        // Read the bytes into the buffer
        is.readFully(buf, 0, len);

        // Decode the buffer as a string
        return fromUtfBytes(buf);
    }

    public static String formatDate(long when) {

        String finalOutput = "";
        String paddedMonth = "";
        String paddedMinute = "";

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(when));

        // Calendar months start at 0, hence the + 1.
        int month = c.get(Calendar.MONTH) - 0 + 1;
        if (month < 10) {
            paddedMonth = "0" + month;
        } else {
            paddedMonth = "" + month;
        }

        int minutes = c.get(Calendar.MINUTE);
        if (minutes < 10) {
            paddedMinute = "0" + minutes;
        } else {
            paddedMinute = "" + minutes;
        }

        // Produces day.MM H:mm, for example 5.03 9:07; day and hour are not padded.
        finalOutput = "" + c.get(Calendar.DATE) + "." + paddedMonth + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + paddedMinute;

        return finalOutput;
    }

    public static boolean isAlphanumeric(String str) {
        if (str == null) {
            return false;
        }
        if (str.length() == 0) {
            return false;
        }
        boolean isAlphanumeric = true;
        for (int i = 0; (i < str.length());) {
            // Besides ASCII letters and digits, a hyphen also passes; null or empty input is
            // rejected above.
            isAlphanumeric =
                    (str.charAt(i) == '-')
                    || ((str.charAt(i) >= '0') && (str.charAt(i) <= '9'))
                    || ((str.charAt(i) >= 'A') && (str.charAt(i) <= 'Z'))
                    || ((str.charAt(i) >= 'a') && (str.charAt(i) <= 'z'));
            i++;
            if (!isAlphanumeric) {
                break;
            }
        }
        return isAlphanumeric;
    }

    public static String randomCode() {
        StringBuffer str = new StringBuffer();
        int value;
        // Retries until the ten characters include at least one digit and one letter.
        do {
            str = new StringBuffer(10);
            for (int i = 0; (i < 10);) {
                // Draws 0..61 inclusive: 0-9 map to digits, 10-35 to A-Z, 36-61 to a-z.
                value = randomInt(9 + 26 + 26);
                if (value <= 9) {
                    str.append((char) ('0' + value));
                } else if (value <= 9 + 26) {
                    str.append((char) ('A' + value - 10));
                } else {
                    str.append((char) ('a' + value - 10 - 26));
                }
                i++;
            }
        } while (Utils.isWeak(str.toString(), ""));

        return str.toString();
    }

    /**
     * login must not be null since it is upper-cased.
     */
    public static boolean isWeak(String password, String login) {
        int passLength = password.length();
        boolean hasNumber = false;
        boolean hasLetters = false;
        int i = 0;
        if (passLength < 6) {
            return true;
        }
        if (password.toUpperCase().equals(login.toUpperCase())) {
            return true;
        }
        // Stops scanning as soon as both a digit and a letter have been seen.
        while ((i < passLength) && (!hasNumber || !hasLetters)) {
            if ((password.charAt(i) >= '0') && (password.charAt(i) <= '9')) {
                hasNumber = true;
            } else if ((((password.charAt(i) >= 'A') && (password.charAt(i) <= 'Z'))
                    || ((password.charAt(i) >= 'a') && (password.charAt(i) <= 'z')))) {
                hasLetters = true;
            }
            i++;
        }
        boolean result = (!hasNumber || !hasLetters);
        return result;
    }

    public static final int crc16(byte[] source) {
        // CRC-16 using the reflected polynomial 0xA001 from an initial 0xFFFF, processing each
        // byte low bit first.
        int crc = 0xFFFF;

        for (int i = 0; i < source.length; i++) {
            crc ^= source[i] & 0xFF;

            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) == 0x01) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc = crc >>> 1;
                }
            }
        }
        return crc & 0xFFFF;
    }
}
