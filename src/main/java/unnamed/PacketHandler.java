/*
 * Serves as the channel for local play: it reports session type 0 and turns one-byte codes into
 * replies passed straight to the target's handleMessage, or into further requests through
 * GameLogic.session. write ignores its data, asks BackgammonSolver to rate the board and either
 * sends code 29 or resets the dice and requests code 28. request answers codes 27, 28, 29, 30, 31,
 * 7 and 8 and ignores any other. Both methods always return 0.
 */
package unnamed;

public final class PacketHandler implements GameListener, Channel {

	private GameLogic	owner	= null;

	public GameLogic target	= null;

	public PacketHandler(final GameLogic owner) {
		this.owner = owner;
		this.target = this.owner;
	}

	public final int getSessionType() {
		return 0;
	}

	public final void close() {
	}

	public final int write(final byte[] data) {
		try {
			BackgammonSolver.setup(Backgammon.points, Backgammon.dice);
			// Code 29 goes out only when cubeOwner is non-zero, the board scores above 110 and
			// cubeLevel is below 5; otherwise the dice are reset and a roll is requested.
			if (GameLogic.cubeOwner != 0 && BackgammonSolver.scoreBoard(Backgammon.points) > 110
			    && GameLogic.cubeLevel < 5) {
				final byte[] arr = new byte[1];
				arr[0] = 29;
				this.target.handleMessage(arr);
			} else {
				Backgammon.setDice(-1, (byte) 3);				
				final byte[] arr = new byte[1];
				arr[0] = 28;
				GameLogic.session.request(arr);
			}			
		} catch (final Exception exception) {
			DebugLog.append(new StringBuffer().append("Error move sending!\n").append(exception.toString()).toString());
			exception.printStackTrace();
		}
		
		return 0;
	}

	public final int request(final byte[] data) {
		switch (data[0]) {
		case 28: {
			
			byte[] arr = new byte[3];
			arr[0] = 28;
			arr[1] = (byte) (Utils.randomInt(5) + 1);
			arr[2] = (byte) (Utils.randomInt(5) + 1);
			this.target.handleMessage(arr);
			break;
		}
		case 27: {
			
			final byte[] roll = new byte[3];
			roll[0] = 27;
			
			// the two dice must differ
			do {
				roll[1] = (byte) (Utils.randomInt(5) + 1);
				roll[2] = (byte) (Utils.randomInt(5) + 1);
			} while (roll[1] == roll[2]);
			
			this.target.handleMessage(roll);
			break;
		}
		case 30: {
		
			this.target.handleMessage(data);
			break;
		}

		case 29: {
			switch (GameLogic.gameType) {
			case 0: {
				// For game type 0 the reply is worked out on a new thread: code 31, or 30 when the
				// board scores below -50.
				final Thread thread = new Thread() {
					public final void run() {
						final byte[] arr = new byte[1];
						arr[0] = 31;

						if (BackgammonSolver.scoreBoard(Backgammon.points) < -50) {
							arr[0] = 30;
						}
						
						PacketHandler.this.target.handleMessage(arr);
					}
				};
				thread.start();
				break;
			}
			default: {
				this.target.handleMessage(data);
				break;
			}
			}
			break;
		}
		case 31: {
			switch (GameLogic.gameType) {
			case 0: {
				// For game type 0 the dice are reset and a new roll is requested through the
				// session, which comes back into case 28.
				Backgammon.setDice(-1, (byte) 3);
			
				final byte[] arr = new byte[1];
				arr[0] = 28;
				GameLogic.session.request(arr);
				break;
			}
			default: {
				this.target.handleMessage(data);
				break;
			}
			}
			break;
		}
		case 8: {
			
			// Reads the record at index -1 and resumes the game from it.
			final byte[] arr = SaveSlotScreen.readRecord(-1);
			this.owner.resumeGame(arr, data[0]);
			break;
		}
		case 7: {

			SaveSlotScreen.saveGame();
			Dialogs.show(Strings.get("saved"), true);
			this.owner.returnToGame();
			
			break;
		}
		}
		return 0;

	}

}
