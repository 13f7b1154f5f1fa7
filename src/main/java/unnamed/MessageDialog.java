/*
 * Shows a message with a back command, and optionally an ok command that opens the WAP page; any
 * other command returns to the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class MessageDialog extends ListScreen implements GameListener {

	private GameLogic app = null;
	private Command okCommand = null;

	public MessageDialog(final GameLogic a, final String name, final String msg, final String back) {
		super(name);

		this.app = a;
		this.setBounds(10, 15, 10);
		this.setMessage(msg);

		// only back command
		this.addCommand(new Command(back, Command.BACK, 1), 1);
	}

	public MessageDialog(final GameLogic a, final String name, final String msg, final String ok, final String back) {
		super(name);

		this.app = a;
		this.setBounds(10, 15, 10);
		this.setMessage(msg);

		this.okCommand = new Command(ok, Command.SCREEN, 2);
		this.addCommand(new Command(back, Command.BACK, 1), 1);
		this.addCommand(this.okCommand, 5);
	}

	public final void onCommand(final Command command) {
		// okCommand is null after the single-command constructor, so in that case every command
		// takes the main menu branch.
		if ((command == this.okCommand) && (this.okCommand != null)) {
			this.app.openWapPage();
		} else {
			
			this.app.showScreen(this.app.mainMenu);
		}
	}
}
