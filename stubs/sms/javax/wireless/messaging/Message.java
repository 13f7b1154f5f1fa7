/*
 * Stand-in for the phone's WMA (JSR-120) SMS service, not the real API: only the members the
 * game's SmsSender (and the stand-in connection org.microemu.cldc.sms.Connection) call.
 * It lives on the emulator's classpath, never in the MIDlet jar.
 */
package javax.wireless.messaging;

/** A message sent through a MessageConnection. */
public interface Message {

    /** The destination, e.g. "sms://+123456". */
    String getAddress();
}
