package unnamed;

/**
 * A game session: the phone (PacketHandler), Bluetooth (BluetoothServer) or the
 * game server (NetConnection). getSessionType() tells which: 0 local, 4 network, 7 Bluetooth.
 */
public interface Channel {
	public int getSessionType();

	public int request(byte[] data);

	public int write(byte[] data);

	/**
	 * GameMIDlet.destroyApp calls this for a network session before it releases the game's
	 * resources.
	 */
	public void close();
}
