/*
 * Holds one constant array of three integer codes, inherited by implementing classes such as
 * BluetoothServer.
 */
package unnamed;

public interface ServiceIds {
    public static final int[] SERVICE_CODES = new int[] { 2, 130, 190 };
}
