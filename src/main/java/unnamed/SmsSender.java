package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one SMS ("recommend to a friend") with the WMA API (JSR-120) in its own thread.
 * OrderForm calls send(), then polls isAlive(), done and success.
 */
public final class SmsSender
extends Thread {

    private final String number;
    private final String text;

    /** True once the thread has finished, whether the SMS went out or not. */
    public volatile boolean done = false;
    /** True when the SMS was handed to the network (MessageConnection.send returned). */
    public volatile boolean success = false;

    public SmsSender(String number, String text) {
        this.number = number;
        this.text = text;
    }

    /** Starts sending in the background; poll done and success. */
    public final void send() {
        this.start();
    }

    public final void run() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + this.number);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(this.text);
            conn.send(msg);
            this.success = true;
        }
        catch (Throwable ex) {
            this.success = false;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Throwable ex) {
                }
            }
            this.done = true;
        }
    }
}
