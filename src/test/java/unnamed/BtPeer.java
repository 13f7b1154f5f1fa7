package unnamed;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The partner phone of a Bluetooth test: a plain btspp peer with an emulated device of its own
 * (BlueCove's emulator, its device manager in the test JVM) that sends and reads the game's chunks.
 * The MIDlet's BlueCove uses the JVM's own emulated device: call setUp() before the phone starts.
 */
final class BtPeer implements DiscoveryListener {
	static final String UUID = "7775550000010008000006057028C19";

	/**
	 * All peer work runs here on a single thread, so BlueCove uses the peer's device for it and
	 * the steps keep their order.
	 */
	private static final LinkedBlockingQueue<Runnable> steps = new LinkedBlockingQueue<>();

	/** The in-process device manager; a device for the peer's thread, then the phone's, the default of every other thread. */
	static void setUp() throws Exception {
		// The properties file is written before the in-process server starts so that the emulator
		// reads it.
		try (FileWriter w = new FileWriter("target/bluecove.emulator.properties")) { w.write("deviceInquiryDuration=2\n"); }
		System.setProperty("bluecove.emulator.properties", "target/bluecove.emulator.properties");
		EmulatorTestsHelper.startInProcessServer();
		final Object ready = new Object();
		Thread peer = new Thread(() -> {
			try {
				EmulatorTestsHelper.useThreadLocalEmulator();
				LocalDevice.getLocalDevice();
				// The peer's device exists before the phone's is made.
				synchronized (ready) { ready.notify(); }
				while (true) steps.take().run();
			} catch (Exception e) { e.printStackTrace(); }
		});
		peer.setDaemon(true);
		// The thread is started while the lock is held, so its notify cannot come before this
		// wait.
		synchronized (ready) { peer.start(); ready.wait(); }
		EmulatorTestsHelper.useThreadLocalEmulator();
		LocalDevice.getLocalDevice();
		// The test thread's stack becomes the default of every other thread, so the MIDlet's
		// threads use the phone's device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	private StreamConnection connection;
	private InputStream in;
	private OutputStream out;
	private final Vector<Object> found = new Vector<>();
	volatile String serviceName;
	private volatile String url;

	private interface Step { void run(BtPeer peer) throws Exception; }

	/** Runs the step on the peer's thread, with the peer's own emulated device. */
	private BtPeer start(final Step step) {
		steps.add(() -> {
			// A failing step is only printed; the test then fails on its own await or timeout.
			try { step.run(this); } catch (Exception e) { e.printStackTrace(); }
		});
		return this;
	}

	/** Offers the game's service under the name and lets the phone connect. */
	static BtPeer host(final String name) throws Exception {
		return new BtPeer().accept(offer(name));
	}

	/** Opens a service of the game's UUID under the name (the peer's device made discoverable). */
	static StreamConnectionNotifier offer(String name) throws Exception {
		final StreamConnectionNotifier[] n = new StreamConnectionNotifier[1];
		// The notifier is opened on the peer's thread, so it belongs to the peer's device.
		discoverable(DiscoveryAgent.GIAC, () -> n[0] = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + UUID + ";name=" + name));
		return n[0];
	}

	/** Sets the peer's device discoverable or not (DiscoveryAgent's modes), then runs the step there; waits for both. */
	static void discoverable(int mode, Callable<Object> then) throws Exception {
		FutureTask<Object> task = new FutureTask<>(() -> { LocalDevice.getLocalDevice().setDiscoverable(mode); return then.call(); });
		steps.add(task);
		// Blocks until the step has run; a failure comes back as an ExecutionException.
		task.get();
	}

	/** Lets the phone connect to the service. */
	BtPeer accept(StreamConnectionNotifier n) {
		return start(p -> {
			// Takes one connection, then closes the notifier so the service is no longer offered.
			p.open(n.acceptAndOpen());
			n.close();
		});
	}

	/** Searches the phones near by for the game's service (its name in serviceName) and connects to it. */
	static BtPeer join() throws Exception {
		return new BtPeer().start(p -> {
			DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			// Holding the peer's lock makes the synchronized callbacks wait until wait() releases
			// it, so no notify is lost.
			synchronized (p) {
				agent.startInquiry(DiscoveryAgent.GIAC, p);
				p.wait();
				for (Object d : p.found) {
					// Attribute 256 is the service name; the last record found supplies
					// serviceName and url.
					agent.searchServices(new int[] { 256 }, new UUID[] { new UUID(UUID, false) }, (RemoteDevice) d, p);
					p.wait();
				}
			}
			// With no service found, nothing is opened and connected() stays false.
			if (p.url != null) p.open((StreamConnection) Connector.open(p.url));
		});
	}

	private synchronized void open(StreamConnection c) throws IOException {
		connection = c;
		in = c.openInputStream();
		out = c.openOutputStream();
		notifyAll();
	}

	/**
	 * out is set last in open(), so a true result means both streams are ready.
	 */
	synchronized boolean connected() { return out != null; }

	/** Sends a command chunk (id 4) and its values, as ChatConnection's senders do. */
	void send(int command, TypedValue... values) throws IOException {
		out.write(new TypedValue(4, command).toBytes());
		for (TypedValue v : values) out.write(v.toBytes());
		out.flush();
	}

	/** Reads chunks up to the command given and returns the chunk after it. */
	TypedValue expect(int command) throws IOException {
		TypedValue tv;
		// Skips every chunk up to the command chunk (id 4) with the given command.
		do tv = ChunkReader.readChunk(in); while (!(tv.id == 4 && ((Integer) tv.value).intValue() == command));
		return ChunkReader.readChunk(in);
	}

	TypedValue read() throws IOException { return ChunkReader.readChunk(in); }

	void close() throws IOException { in.close(); out.close(); connection.close(); }

	public void deviceDiscovered(RemoteDevice d, DeviceClass c) { found.addElement(d); }
	public synchronized void inquiryCompleted(int type) { notifyAll(); }
	public void servicesDiscovered(int id, ServiceRecord[] records) {
		DataElement name = records[0].getAttributeValue(256);
		serviceName = name == null ? null : (String) name.getValue();
		url = records[0].getConnectionURL(0, false);
	}
	public synchronized void serviceSearchCompleted(int id, int code) { notifyAll(); }
}
