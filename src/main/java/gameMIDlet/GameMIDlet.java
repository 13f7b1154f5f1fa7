package gameMIDlet;

import javax.microedition.midlet.MIDlet;

import unnamed.NetConnection;
import unnamed.GameLogic;

/** The MIDlet the phone starts: it creates the game once and shows it again after a minimize. */
public final class GameMIDlet extends MIDlet {
	private GameLogic game = null;

	protected void startApp() {
		// startApp runs again after a pause, so the game is built only on the first call; later
		// calls only lift the minimized state.
		if (game == null) game = new GameLogic(this);
		else GameLogic.setMinimized(false);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// the network session says goodbye and keeps the traffic total in user.db (NetConnection.close)
		if (GameLogic.currentGame instanceof NetConnection) GameLogic.currentGame.close();
		GameLogic.releaseResources();
	}

	public final void exit() {
		// notifyDestroyed does not call destroyApp, so the cleanup has to run here first.
		destroyApp(true);
		notifyDestroyed();
	}
}
