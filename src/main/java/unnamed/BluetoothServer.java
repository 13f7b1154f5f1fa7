/*
 * Runs the Bluetooth side of a two-player session, either as host or as joiner. Hosting goes
 * through createGame, which advertises a service under serviceUuid and waits for one client.
 * Joining goes through connect: its inquiry feeds the shared listener, which walks the found
 * devices one at a time through searchNextDevice and collects names and URLs for the app's list,
 * and openConnection then dials the URL the player picked. Discovery progress lives in the static
 * deviceIndex and serviceFound, which the listener callbacks and searchNextDevice share. Both
 * paths end in state 2 with a game thread and a worker thread that flushes ChatConnection.queue to
 * the stream, and close resets state to 1.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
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

public final class BluetoothServer
extends ChatConnection
implements Channel, ServiceIds
{
    /**
     * Set in the constructor, and cleared to null when connect's discovery thread fails with
     * something other than a refused inquiry.
     */
    public LocalDevice localDevice = null;

    /**
     * Used to advertise the hosted service and, parsed as a long-form UUID, to filter the service
     * searches.
     */
    public String serviceUuid = null;

    public DiscoveryAgent discoveryAgent;

    /**
     * Remote devices from the inquiry, each kept once. A device with no matching service is
     * removed, so the index of each remaining device matches its entry in serviceNames and
     * serviceUrls.
     */
    public Vector devices;

    /**
     * One Vector of connection URL strings per device that offered the service, in the same order
     * as serviceNames.
     */
    public Vector serviceUrls;

    public Vector serviceNames;

    public DiscoveryListener listener;

    public StreamConnectionNotifier notifier;

    /**
     * Set once the current device's first batch of records has been stored; tells
     * servicesDiscovered whether to append a new entry or extend the current one.
     */
    public static boolean serviceFound;

    /**
     * Index in devices of the device being searched. It advances only after a device yields a
     * service, because removing a device shifts the next one into the same slot.
     */
    public static int deviceIndex;

    /**
     * Returns 0 at once and does the hosting work on a new thread, since acceptAndOpen blocks
     * until a client connects; bytes is sent to the client as the first raw command once the link
     * is up.
     */
    public final int createGame(final byte[] bytes) {
        (new Thread() {
            private final byte[] payload;
            private final BluetoothServer server;
            {
                this.server = BluetoothServer.this;
                
                this.payload = bytes;
            }

            public final void run() {
                try {
                    // GIAC discoverability lets a general inquiry from the joining phone find this
                    // device.
                    this.server.localDevice.setDiscoverable(DiscoveryAgent.GIAC);

                    this.server.notifier = (StreamConnectionNotifier)Connector.open(new StringBuffer().append("btspp://").append("localhost:").append(this.server.serviceUuid).append(";name=").append(ChatConnection.playerName.trim()).append(";authorize=false;authenticate=false;encrypt=false").toString());

                    // Blocks until one client connects; the notifier is closed right after, so no
                    // second client is accepted.
                    this.server.connection = this.server.notifier.acceptAndOpen();

                    this.server.openStreams();

                    try
                    {
                        if (this.server.notifier != null)
                            this.server.notifier.close();
                    }
                    catch (IOException ex) {
                        DebugLog.append(new StringBuffer().append("Close notifier error!").append(ex.toString()).toString());
                    }

                    // State 2 marks an open link, and the worker loop below keeps running only
                    // while it stays 2.
                    this.server.state = 2;

                    (new Thread(GameLogic.currentGame)).start();

                    // Polls every 200 ms. After more than 20 s without a flush it sends a refresh,
                    // but only once serverTime is set. Whenever the queue holds bytes it writes
                    // them out and resets the timer. Example: after a flush at t=0 and an idle
                    // queue, a refresh goes out on the first poll after 20000 ms and on each later
                    // poll until a flush resets l. The loop ends when state leaves 2, when
                    // disconnecting is set, or on the first exception.
                    ChatConnection.worker = new Thread() {
                        private final ChatConnection connection;
                        {
                            this.connection = (ChatConnection)server;
                        }

                        public final void run() {
                            long l = System.currentTimeMillis();
                            try {
                                do {
                                    if (this.connection.state != 2) {
                                        return;
                                    }
                                    synchronized (this) {
                                        wait(200L);
                                    }
                                    if ((System.currentTimeMillis() - l > 20000L) && 
                                            (ChatConnection.serverTime != 0L)) {
                                        ChatConnection.sendRefresh();
                                    }
                                    if ((ChatConnection.queue.pendingBytes > 0) && 
                                            (this.connection.output != null)) {
                                        if (this.connection.getSessionType() == 4) {
                                            ChatConnection.sessionBytes += ChatConnection.queue.pendingBytes;
                                            ChatConnection.bytesTotal += ChatConnection.queue.pendingBytes;
                                        }
                                        ChatConnection.queue.flushTo(this.connection.output);
                                        this.connection.output.flush();
                                        l = System.currentTimeMillis();
                                    }
                                }while (!this.connection.disconnecting);
                            }
                            catch (Exception ex) {
                                // On an error, only a type-4 session still in state 2 calls
                                // stopWorker; otherwise the thread just ends.
                                if ((this.connection.getSessionType() == 4) && 
                                        (this.connection.state == 2))
                                    this.connection.stopWorker();
                            }
                        }
                    };
                    ChatConnection.worker.start();

                    // The setup payload is sent before the player name.
                    ChatConnection.sendRawCommand(this.payload);

                    ChatConnection.sendPlayerName();
                }
                catch (Exception ex) {
                    if (this.server.disconnecting) return; // close closed the notifier: the game was left before anyone joined
                    // Any other failure releases the notifier, logs the error, shows the bt_err2
                    // dialog and returns to the main screen.
                    try {
                        if (this.server.notifier != null)
                            this.server.notifier.close();
                    }
                    catch (IOException ex2) {
                    }
                    this.server.notifier = null;
                    DebugLog.append(new StringBuffer().append("Bluetooth connection open error!").append(ex.toString()).toString());

                    new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("bt_err2"));

                    this.server.app.showMainScreen();
                }
            }
        }).start();
        return 0;
    }

    /**
     * Sets gameMode 2, shows a progress screen and starts a device inquiry on a background thread,
     * returning 0 at once. Results arrive through the listener callbacks, which lead on to
     * searchNextDevice.
     */
    public final int connect() {
        GameLogic.gameMode = 2;

        session = new ProgressScreen(Strings.get("bt_search"));
        GameLogic.showScreen(session);

        (new Thread() {
            private final BluetoothServer server;
            {
                this.server = BluetoothServer.this;
            }

            public final void run() {
                try {
                    this.server.discoveryAgent = this.server.localDevice.getDiscoveryAgent();

                    // Fresh vectors on every connect, so results from an earlier search never mix
                    // in.
                    this.server.devices = new Vector();
                    this.server.serviceUrls = new Vector();
                    this.server.serviceNames = new Vector();
                    try {
                        this.server.session.tick();

                        this.server.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this.server.listener);
                    }
                    catch (BluetoothStateException ex) {
                        // A refused inquiry returns to the main menu but keeps localDevice; any
                        // other failure below also clears it.
                        this.server.app.showScreen(this.server.app.mainMenu);
                    }
                }
                catch (Exception ex) {
                    this.server.localDevice = null;
                    this.server.app.showScreen(this.server.app.mainMenu);
                }
            }
        }).start();
        return 0;
    }

    /**
     * Handles one device per call: once deviceIndex reaches the end of devices it hands the
     * collected names and URLs to the app's list, otherwise it searches the device at deviceIndex
     * for the service UUID, asking only for attribute 256, the service name. Example: with three
     * devices and the second lacking the service, searches run at index 0, 1, and 1 again after
     * the removal, then index 2 equals size 2 and the list opens.
     */
    public final void searchNextDevice() {
        this.session.tick();
        if (deviceIndex == this.devices.size()) {
            this.app.showList(this.serviceNames, this.serviceUrls);
        } else {
            final UUID[] uuids = new UUID[1];
            uuids[0] = new UUID(this.serviceUuid, false);
            final RemoteDevice device = (RemoteDevice)this.devices.elementAt(deviceIndex);
            final int[] attrIds = { 256 };
            // Reset before each device, so the next servicesDiscovered call opens a new entry.
            serviceFound = false;
            (new Thread() {
                private final int[] attributes;

                private final UUID[] uuidSet;

                private final RemoteDevice target;

                private final BluetoothServer server;

                {
                    this.server = BluetoothServer.this;
                    
                    attributes = attrIds;
                    uuidSet = uuids;
                    target = device;
                }

                public final void run() {
                    try {
                        this.server.discoveryAgent.searchServices(this.attributes, this.uuidSet, this.target, this.server.listener);
                    }
                    catch (BluetoothStateException ex) {
                        // If the stack refuses the search, the device is dropped and the same
                        // index, which now holds the next device, is tried.
                        this.server.devices.removeElementAt(BluetoothServer.deviceIndex);
                        this.server.searchNextDevice();
                    }
                }
            }).start();
        }
    }

    /**
     * LocalDevice.getLocalDevice throws when Bluetooth is unavailable, so construction fails then.
     * The one listener built here serves the inquiry and every service search.
     */
    public BluetoothServer(GameLogic app) throws Exception {
        super(app);

        firstRun = true;

        this.localDevice = LocalDevice.getLocalDevice();

        this.serviceUuid = "7775550000010008000006057028C19";

        this.listener = new DiscoveryListener() {
            private final BluetoothServer server;
            {
                this.server = BluetoothServer.this;
            }

            public final void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
                this.server.session.tick();
                // The contains check keeps a single entry per device even if it is reported again.
                if (!this.server.devices.contains(device))
                    this.server.devices.addElement(device);
            }

            public final void inquiryCompleted(int discType) {
                // An empty inquiry ends here; hasNoDevices logs the error and shows the main
                // screen.
                if (this.server.hasNoDevices()) {
                    return;
                }
                BluetoothServer.deviceIndex = 0;
                this.server.searchNextDevice();
            }

            // Only the first record's name attribute is read; if it is missing or not a string,
            // the whole batch is ignored. Each record's URL comes from the stack when it gives
            // one, otherwise from buildUrl.
            public final void servicesDiscovered(int transID, ServiceRecord[] records) {
                Object serviceName = null;
                DataElement serviceNameElement;
                if ((serviceNameElement = records[0].getAttributeValue(256)) != null)
                    if (serviceNameElement.getDataType() == DataElement.STRING) {
                        serviceName = serviceNameElement.getValue();
                        String[] urls = new String[records.length];
                        for (int i = 0; i < records.length; ++i) {
                            String url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                            if (url == null)
                                url = BluetoothServer.buildUrl(records[i]);
                            urls[i] = url;
                        }
                        // A device's first batch appends a new name and URL vector. Later batches
                        // for the same device add their URLs to the vector at deviceIndex and
                        // replace its name, so each device keeps one entry.
                        if (!BluetoothServer.serviceFound) {
                            this.server.serviceNames.addElement(serviceName);
                            Vector urlsVector = new Vector();
                            for (int i = 0; i < urls.length; ++i)
                                urlsVector.addElement(urls[i]);
                            this.server.serviceUrls.addElement(urlsVector);
                            BluetoothServer.serviceFound = true;
                        } else {
                            Vector serviceUrlsTmp = (Vector)this.server.serviceUrls.elementAt(BluetoothServer.deviceIndex);
                            for (int i = 0; i < urls.length; ++i)
                                serviceUrlsTmp.addElement(urls[i]);
                            this.server.serviceNames.setElementAt(serviceName, BluetoothServer.deviceIndex);
                        }
                    }
            }

            public final void serviceSearchCompleted(int transID, int respCode) {
                // A device with no service is removed without advancing deviceIndex, and discovery
                // stops if none remain; otherwise the index moves on to the next device.
                if (!BluetoothServer.serviceFound) {
                    this.server.devices.removeElementAt(BluetoothServer.deviceIndex);
                    if (this.server.hasNoDevices())
                        return;
                }
                else
                    BluetoothServer.deviceIndex += 1;
                this.server.searchNextDevice();
            }
        };
    }

    /**
     * Joining side: dials the chosen URL, then sets up the same state, game thread and flush
     * worker as the host, but sends only the player name.
     */
    public final void openConnection(String url) throws IOException {
        this.connection = (StreamConnection)Connector.open(url);
        this.openStreams();

        this.state = 2;

        (new Thread(GameLogic.currentGame)).start();

        ChatConnection.worker = new Thread() {
            private final ChatConnection connection;
            {
                this.connection = (ChatConnection)BluetoothServer.this;
            }

            public final void run() {
                long l = System.currentTimeMillis();
                try {
                    do {
                        if (this.connection.state != 2) {
                            return;
                        }
                        synchronized (this) {
                            this.wait(200L);
                        }
                        if ((System.currentTimeMillis() - l > 20000L) && 
                                (serverTime != 0L)) {
                            sendRefresh();
                        }
                        if ((queue.pendingBytes > 0) && (this.connection.output != null)) {
                            if (this.connection.getSessionType() == 4) {
                                sessionBytes += queue.pendingBytes;
                                bytesTotal += queue.pendingBytes;
                            }
                            queue.flushTo(this.connection.output);
                            this.connection.output.flush();
                            l = System.currentTimeMillis();
                        }
                    }while (!this.connection.disconnecting);
                }
                catch (Exception ex) {
                    if ((this.connection.getSessionType() == 4) && 
                            (this.connection.state == 2))
                        this.connection.stopWorker();
                }
            }
        };
        worker.start();

        ChatConnection.sendPlayerName();
    }

    /**
     * Calls disconnect first, then closes the notifier, streams and connection, ignoring any close
     * error. It clears the discovery results so the next connect starts empty, and returns state
     * to 1.
     */
    public final void close() {
        disconnect();

        try
        {
            if (this.notifier != null) {
                this.notifier.close();
                this.notifier = null;
            }
            if (this.input != null) {
                this.input.close();
            }
            if (this.output != null) {
                this.output.close();
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        catch (Exception ex) {
        }
        this.discoveryAgent = null;
        this.serviceNames = null;
        this.devices = null;
        this.serviceUrls = null;
        MessageScreens.contactsForm = null;
        this.state = 1;
    }

    public static String buildUrl(ServiceRecord record) {
        String attrs = new String(";authenticate=false;encrypt=false;master=false");
        // The capacity is only an initial size; StringBuffer grows if the content is longer.
        StringBuffer url = new StringBuffer(23 + attrs.length());

        url.append("btspp://");
        url.append(record.getHostDevice().getBluetoothAddress());
        url.append(":");
        DataElement protocolDescriptorList = record.getAttributeValue(4);

        Enumeration protocolDescriptors = (Enumeration)protocolDescriptorList.getValue();
        // the port is the second value of the second protocol descriptor
        protocolDescriptors.nextElement();
        DataElement protocolDescriptor = (DataElement)protocolDescriptors.nextElement();
        Enumeration protocolAttributes = (Enumeration)protocolDescriptor.getValue();
        protocolAttributes.nextElement();
        DataElement portElement = (DataElement)protocolAttributes.nextElement();
        long port = portElement.getLong();
        url.append(port);
        url.append(attrs);
        return url.toString();
    }

    /**
     * When no devices remain it logs err_no_dev, shows the main screen and returns true, and
     * callers then stop discovery.
     */
    public final boolean hasNoDevices() {
        if (this.devices.size() == 0) {
            DebugLog.append(Strings.get("err_no_dev"));
            this.app.showMainScreen();
            return true;
        }
        return false;
    }

    /**
     * Code that checks getSessionType, such as the worker's type-4 branches, identifies this
     * connection by the value 7.
     */
    public final int getSessionType() {
        return 7;
    }
}
