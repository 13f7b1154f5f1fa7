/*
 * Stand-in for the phone's WMA (JSR-120) SMS service, not the real API and no real network.
 *
 * MicroEmulator 2.0.4 opens a URL "<scheme>:..." by loading the class
 * "org.microemu.cldc." + scheme + ".Connection" (ConnectorImpl.openSecure) with the emulator's own
 * class loader, so this class must be on the emulator's classpath, not in the MIDlet jar. Because it
 * implements ConnectionImplementation, the emulator calls openConnection(url, mode, timeouts).
 *
 * Every message sent is RECORDED, one line each, appended to the plain text file "sms-outbox.txt" in
 * the working directory (override the path with the system property sms.outbox, e.g.
 * -Dsms.outbox=/tmp/outbox.txt). A line reads (UTF-8, tab-separated):
 *     2024-05-01 12:34:56<TAB>+123456<TAB>message text
 * with backslash, tab, CR and LF in the text written as \\, \t, \r and \n.
 * Like a real phone network, send() refuses (IOException) a number that is empty or has characters
 * other than digits and one leading '+'.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static final String SCHEME = "sms://";

    private String url;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (name == null || !name.startsWith(SCHEME)) {
            throw new IllegalArgumentException("not an sms:// URL: " + name);
        }
        Connection conn = new Connection();
        conn.url = name;
        return conn;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        return new Text(url);
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("not a text message");
        }
        String address = msg.getAddress() != null ? msg.getAddress() : url;
        String number = address.startsWith(SCHEME) ? address.substring(SCHEME.length()) : address;
        if (!number.matches("\\+?[0-9]+")) {
            throw new IOException("SMS refused: invalid phone number \"" + number + "\"");
        }
        String text = ((TextMessage) msg).getPayloadText();
        record(number, text == null ? "" : text);
    }

    public void close() throws IOException {
        closed = true;
    }

    private static synchronized void record(String number, String text) throws IOException {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                + "\t" + number + "\t" + escape(text) + "\n";
        OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
        try {
            out.write(line.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
    }

    /** The TextMessage newMessage returns. */
    private static final class Text implements TextMessage {

        private final String address;
        private String payload;

        Text(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setPayloadText(String data) {
            payload = data;
        }

        public String getPayloadText() {
            return payload;
        }
    }
}
