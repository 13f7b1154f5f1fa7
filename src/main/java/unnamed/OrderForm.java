/*
 * Shows one of two SMS order screens and carries the order through sending. Mode 1 builds a
 * purchase text from the static price and friendName; mode 2 asks for a phone number. In both, the
 * send command appears only when SMS support is detected. commandAction routes Back to the main
 * menu, Buy to a warning form, and OK or Send to runOrder, which sends through SmsSender on a
 * background thread behind a one-minute progress gauge and then shows a sent or failed form. The
 * extra forms use this same listener, so their commands also land in commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class OrderForm
extends Form
implements CommandListener {

    private final String backLabel = Strings.get("back");
    private final String buyLabel = Strings.get("buy");
    private final String sendLabel = Strings.get("send");

    /**
     * Shared by the buy text and runOrder; the Send command overwrites price and friendName before
     * ordering.
     */
    public static String price = "xxx";
    public static String friendName = "yyy";
    public static String dots = "...";

    public GameLogic app;
    private int mode;

    /**
     * Together with the runtime class check, decides whether the Buy or Send command is offered.
     */
    public static boolean smsAvailable = true;

    private static TextField friendField;


    public OrderForm(GameLogic app, int mode, String title) {
        super(title);

        this.app = app;
        this.mode = mode;

        // For a mode other than 1 or 2 the form shows only its title.
        boolean smsAvail = smsAvailable && isSmsSupported();

        switch (this.mode) {
            case 1:
                buildBuyView(smsAvail);
                break;
            case 2:
                buildFriendView(smsAvail);
                break;
        }
        
        this.setCommandListener(this);
    }

    private void buildBuyView(boolean smsAvailable) {
        StringBuffer bb = new StringBuffer();
        bb.append(Strings.get("game_buy_1"));
        if (smsAvailable) {
            bb.append(' ');
            bb.append(Strings.get("game_buy_press"));
        }
        bb.append(' ');
        bb.append(Strings.get("game_buy_2"));
        bb.append(' ');
        bb.append(price);
        bb.append(' ');
        bb.append(Strings.get("game_buy_3"));
        bb.append(' ');
        bb.append(friendName);
        bb.append(".\n");
        this.append(bb.toString());

        this.append(dots);

        if (smsAvailable) {
            // Command type 4 is Command.OK and 2 is Command.BACK.
            Command smsCommand = new Command(buyLabel, 4, 1);
            this.addCommand(smsCommand);
        }

        Command backCmd = new Command(backLabel, 2, 1);
        this.addCommand(backCmd);
    }

    private void buildFriendView(boolean smsAvailable) {
        StringBuffer bb = new StringBuffer();
        bb.append(Strings.get("friend_text"));

        // Phone-number field of at most 12 characters. It is static so commandAction can read it
        // after the form is built.
        friendField = new TextField(Strings.get("friend_label"), "", 12, TextField.PHONENUMBER);

        this.append(bb.toString());
        this.append(friendField);

        if (smsAvailable) {
            Command sendCmd = new Command(sendLabel, Command.OK, 1);
            this.addCommand(sendCmd);
        }

        Command backCmd = new Command(backLabel, Command.BACK, 1);
        this.addCommand(backCmd);
    }

    private void showWarning() {
        Form form = new Form(Strings.get("order_warn_title"));
        form.append(Strings.get("order_warn"));
        // This command's literal label "OK" is what commandAction takes as confirmation to order.
        form.addCommand(new Command("OK", Command.OK, 1));
        form.addCommand(new Command(backLabel, Command.BACK, 2));
        form.setCommandListener(this);

        GameLogic.showScreen(form);
    }

    public final void showSent() {
        String msg = "";
        switch (this.mode) {
            case 1:
                msg = Strings.get("order_sended");
                break;
            case 2:
                // Looks up the key order_sended1 for the friend message.
                msg = Strings.get("order_sended" + 1);
                break;
        }

        Form form = new Form(Strings.get("order_sended_title"));
        form.append(msg);
        form.addCommand(new Command(backLabel, Command.BACK, 1));
        form.setCommandListener(this);

        GameLogic.showScreen(form);
    }

    public final void showFailed() {
        Form form = new Form(Strings.get("order_failed_title"));
        form.append(Strings.get("order_failed"));
        form.addCommand(new Command(backLabel, Command.BACK, 1));
        form.setCommandListener(this);

        GameLogic.showScreen(form);
    }

    /**
     * Runs off the UI thread: it starts the send, then wakes each second for up to 60 s to move
     * the gauge, and stops early once the sender is no longer alive and done is set. Example: a
     * send that finishes at 2.5 s ends the loop after the third wait, with the gauge at 3 of 60.
     */
    private void runOrder() {
        (new Thread() {
            private final OrderForm owner;
            {
                this.owner = OrderForm.this;
            }

            public final void run() {
                Form progressForm = new Form(Strings.get("order_progress"));
                int gaugeMaxVal = 60;

                Gauge gauge = new Gauge("", false, gaugeMaxVal, 0);
                progressForm.append(gauge);

                GameLogic.showScreen(progressForm);

                SmsSender smsla = new SmsSender(owner.friendName, owner.price);
                smsla.send();

                int i = 0;
                while (i++ < gaugeMaxVal) {
                    try {
                        synchronized (this) {
                            this.wait(1000L);
                        }
                    }
                    catch (InterruptedException ex) {
                        break;
                    }
                    gauge.setValue(i);
                    if ((smsla.isAlive()) ||
                            (!smsla.done)) {
                        continue;
                    }
                    break;
                }

                // The form shown depends only on success, whether the loop ended early, was
                // interrupted or ran the full 60 s.
                if (smsla.success)
                    owner.showSent();
                else
                    owner.showFailed();
            }
        }).start();
    }

    /**
     * Any exception while loading the messaging Message class counts as no SMS support.
     */
    private static boolean isSmsSupported() {
        try {
            Class.forName("javax.wireless.messaging.Message");
            return true;
        }
        catch (Exception ex) {
        }
        return false;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.getLabel() == this.backLabel) {
            GameLogic.showScreen(this.app.mainMenu);
            return;
        }

        if (c.getLabel() == this.buyLabel) {
            showWarning();
            return;
        }

        // Reached only for labels other than Back and Buy. "OK" orders at once with the current
        // price and friendName. Send first loads the Friend-Text app property into price, falling
        // back to sms_text, and the trimmed number into friendName. Any other label does nothing.
        if (c.getLabel() != "OK") {
            if (c.getLabel() != this.sendLabel) { return; }

            price = GameLogic.getInstance().midlet.getAppProperty("Friend-Text");

            if (price == null)
                price = Strings.get("sms_text");

            friendName = friendField.getString().trim();
        }

        runOrder();
    }
}
