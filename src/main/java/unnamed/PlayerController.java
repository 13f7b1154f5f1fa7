/*
 * Plays one audio Player at a time on its own thread, which the constructor starts with the first
 * player. setPlayer stores the next player under lock and wakes the thread, which stops the
 * current player, starts the new one and waits again; close sets the closed flag and wakes the
 * thread, which leaves its loop and stops the last player.
 */
package unnamed;

import javax.microedition.media.Player;

public final class PlayerController implements Runnable {

	private boolean closed = false;
	private Player current = null;
	private Player next = null;
	private Object lock = new Object();

	public PlayerController(Player aPlayer) {
		next = aPlayer;
		try {
			new Thread(this).start();
		} catch (Exception exception) {
		}
	}

	public final void setPlayer(Player aPlayer) {
		synchronized (lock) {
			next = aPlayer;
			lock.notify();
		}
	}

	public final synchronized void stopPlayer() {
		if (isPlaying()) {
			try {
				current.stop();
				wait(50L);
			} catch (Exception exception) {
			}
		}
	}

	public final void close() {
		closed = true;
		setPlayer(null);
	}

	public final boolean isPlaying() {
		return current != null && (current.getState() == Player.STARTED);
	}

	public final void run() {
		while (!closed) {
			synchronized (lock) {
				if (next != null) {
					stopPlayer();
					current = next;
					next = null;
					try {
						current.start();
					} catch (Exception exception) {
					}
				}
				try {
					lock.wait();
				} catch (InterruptedException i) {
				}
			}
		}
		stopPlayer();
		current = null;
		next = null;
	}
}
