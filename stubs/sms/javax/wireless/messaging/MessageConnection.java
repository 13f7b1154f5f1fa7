/*
 * Stand-in for the phone's WMA (JSR-120) SMS service, not the real API: only the members the
 * game's SmsSender calls. MicroEmulator opens "sms://..." URLs with
 * org.microemu.cldc.sms.Connection (also in stubs/sms), which implements this interface.
 * It lives on the emulator's classpath, never in the MIDlet jar.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** A connection that creates and sends messages. */
public interface MessageConnection extends Connection {

    /** Message type of a TextMessage, for newMessage. */
    String TEXT_MESSAGE = "text";

    /** A new message of the given type, addressed to this connection's address. */
    Message newMessage(String type);

    /** Sends the message; throws IOException when the network refuses it. */
    void send(Message msg) throws IOException;
}
