/*
 * Runs four Bluetooth failure paths in one test, with BtPeer as the partner device. The first is a
 * game created and finished before anyone joins. The second is a search that finds no discoverable
 * phone, or a phone that offers no game service. The third is a connect to a service that closed
 * after it was listed. The last has two services under one name; the first is closed, so the phone
 * must connect through the second URL. search and searchBackToMenu hold the menu steps the test
 * repeats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The error paths of a Bluetooth game: a game finished before anyone joined (not autosaved), no phone found, no game service on it, a failed connect and the next URL of the phone. */
public class BluetoothErrorTest {
	@Test(timeout = 90000)
	public void noPhoneNoServiceAFailedConnectAndTheFallbackToTheNextUrl() throws Exception {
		// The emulated devices must exist before createAs starts the phone.
		BtPeer.setUp();
		// a game created and finished before anyone joins: no longer offered, and no error shown
		BluetoothPlayTest.createAs("alice");
		BluetoothPlayTest.pressKey(GameScreen.rightSoftKey);
		Phone.await("the in-game menu", () -> GameLogic.gameCanvas.screen == GameLogic.instance.mainMenu);
		Phone.choose("finish");
		Phone.leftSoft();
		BluetoothSaveTest.toMenu();
		assertFalse("a game nobody joined is not autosaved", SaveSlotScreen.hasStore("sg_bt.db"));
		// join only queues the search on the peer's thread. The discoverable call below goes into
		// the same queue, so it runs after the search has finished.
		BtPeer joining = BtPeer.join();
		BtPeer.discoverable(DiscoveryAgent.GIAC, () -> null); // after the peer's search
		// No service record was found, so servicesDiscovered never set a name.
		assertNull(joining.serviceName);
		assertFalse(GameLogic.getDisplay().getCurrent() instanceof Alert);

		// The peer hidden finds nothing, and the peer visible but offering no service finds
		// nothing either. Both searches end back on the Bluetooth menu.
		BtPeer.discoverable(DiscoveryAgent.NOT_DISCOVERABLE, () -> null);
		searchBackToMenu();
		BtPeer.discoverable(DiscoveryAgent.GIAC, () -> null);
		searchBackToMenu();

		// The service is listed first and is closed only before the connect, so the connect
		// attempt fails.
		StreamConnectionNotifier gone = BtPeer.offer("bob");
		DeviceSelectScreen list = search();
		// Element 0 of urlLists holds the URLs of the first listed phone; one service gives one
		// URL.
		assertEquals(1, urls(list).size());
		DeviceSelectScreen failed = list;
		BtPeer.discoverable(DiscoveryAgent.GIAC, () -> { gone.close(); return null; });
		Phone.action(Canvas.FIRE);
		String error = Strings.get("err_conn") + "\n";
		// The alert text is the err_conn string plus a trailing newline.
		Phone.await("the connect error", () -> GameLogic.getDisplay().getCurrent() instanceof Alert && ((Alert) GameLogic.getDisplay().getCurrent()).getString().equals(error));
		// After the alert, the phone shows the same list instance again.
		Phone.await("the list again", () -> GameLogic.gameCanvas.screen == failed);
		Phone.rightSoft();

		// Two services under one name on one device give one row with two URLs.
		StreamConnectionNotifier one = BtPeer.offer("bob"), two = BtPeer.offer("bob");
		list = search();
		assertEquals(2, urls(list).size());
		String first = (String) urls(list).elementAt(0);
		StreamConnectionNotifier[] firstAndNext = new StreamConnectionNotifier[2];
		BtPeer.discoverable(DiscoveryAgent.GIAC, () -> {
			// The part of a connection URL up to its first ";" picks out a service. The first URL
			// is matched against that part of one's record to learn which notifier the phone will
			// try first.
			boolean oneFirst = first.startsWith(LocalDevice.getLocalDevice().getRecord(one).getConnectionURL(0, false).split(";")[0] + ";");
			firstAndNext[0] = oneFirst ? one : two;
			firstAndNext[1] = oneFirst ? two : one;
			// Closing the first URL's service makes the phone's first attempt fail.
			firstAndNext[0].close();
			return null;
		});
		// discoverable waited for its step, so both array slots are filled before accept queues
		// its own step.
		BtPeer partner = new BtPeer().accept(firstAndNext[1]);
		Phone.action(Canvas.FIRE);
		Phone.await("the connection through the next URL", partner::connected);
		assertEquals("ALICE", partner.expect(16).value);
	}

	static Vector<?> urls(DeviceSelectScreen list) {
		return (Vector<?>) list.urlLists.elementAt(0);
	}

	/**
	 * Starts a search from the Bluetooth menu. It expects the list's first row to be the offered
	 * name in capitals.
	 */
	static DeviceSelectScreen search() {
		Phone.choose("join_game");
		Phone.await("the phone list", () -> GameLogic.gameCanvas.screen instanceof DeviceSelectScreen);
		DeviceSelectScreen list = (DeviceSelectScreen) GameLogic.gameCanvas.screen;
		assertEquals("BOB", list.getItemText(0));
		return list;
	}

	/**
	 * A search that finds no game: the progress screen, then the Bluetooth menu again, with no
	 * list.
	 */
	static void searchBackToMenu() {
		Phone.choose("join_game");
		Phone.await("the search", () -> GameLogic.gameCanvas.screen instanceof ProgressScreen);
		Phone.await("the Bluetooth menu", () -> BluetoothPlayTest.onBluetoothMenu());
	}
}
