/*
 * Wraps a Bluetooth L2CAP link for the game, using ServerAcceptor to accept incoming links and
 * BluetoothScanner to find peers. startServer records the local name and address and starts the
 * acceptor. startDiscovery creates the scanner, which must exist before connectDevice or any
 * device getter is called. openChannel connects to serviceUrl, and send and receive then move
 * MTU-sized packets over that channel. close stops everything and resets the shared flags.
 */
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothClient {
    public final UUID serviceUuid;
    /**
     * Stays null until openChannel succeeds; send and receive check for null before using it.
     */
    public L2CAPConnection channel = null;
    public String localName;
    public String localAddress;
    public String serviceUrl;
    /**
     * Set by openChannel and cleared whenever a send or receive throws, or on close.
     */
    public boolean connected;
    public boolean started;
    public boolean searching;
    private ServerAcceptor server;
    private BluetoothScanner scanner;

    public BluetoothClient(String uuidStr) {
        // The false flag asks for the long form of the UUID, so uuidStr must hold the full hex
        // string.
        serviceUuid = new UUID(uuidStr, false);
    }

    public final void startServer() {
        // If the name or address lookup fails, the fields keep their previous values, which are
        // null at first, and the server still starts.
        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localName = localDevice.getFriendlyName();
            localAddress = localDevice.getBluetoothAddress();
        } catch (Exception e) {
            // ignore
        }
        server = new ServerAcceptor(this);
        server.start();
        started = true;
    }

    public final boolean startDiscovery() {
        // Replaces any earlier scanner. searching is set before the result of the start is known.
        scanner = new BluetoothScanner(this);
        searching = true;
        return scanner.startDiscovery();
    }

    public final boolean connectDevice(int index) {
        // Fails with an exception if startDiscovery has not run, because scanner is assigned only
        // there.
        return scanner.connectToDevice(index);
    }

    public final boolean openChannel() {
        try {
            // serviceUrl must already be set through setServiceUrl; the cast expects an L2CAP
            // connection string.
            channel = (L2CAPConnection) Connector.open(serviceUrl);
            connected = true;
            return true;
        } catch (Exception e) {
            connected = false;
            return false;
        }
    }

    public final void setServiceUrl(String url) { serviceUrl = url; }
    public final String[] getDeviceNames() { return scanner.deviceNames; }
    public final boolean isDiscoveryDone() { return scanner.checkSearchComplete(); }
    public final int getDeviceCount() { return scanner.deviceCount; }
    public final int getSearchedCount() { return scanner.searchProgress; }

    public final boolean send(byte[] data) {
        try {
            // A payload larger than the transmit MTU is rejected as a whole rather than split.
            if (channel == null || channel.getTransmitMTU() <= 0 || data.length > channel.getTransmitMTU()) return false;
            channel.send(data);
            return true;
        } catch (Exception e) { connected = false; return false; }
    }

    public final byte[] receive() {
        try {
            // ready() makes this a non-blocking poll: null means no packet is waiting, not that
            // the link failed.
            if (channel == null || channel.getReceiveMTU() <= 0 || !channel.ready()) return null;
            byte[] rawBuf = new byte[channel.getReceiveMTU()];
            int received = channel.receive(rawBuf);
            // Trims the MTU-sized buffer to the bytes actually read, so with an MTU of 672 a
            // 10-byte packet comes back as a 10-element array.
            byte[] buf = new byte[received];
            System.arraycopy(rawBuf, 0, buf, 0, received);
            return buf;
        } catch (Exception e) { e.printStackTrace();
            connected = false; return null;
        }
    }

    public final void close() {
        // The flags are cleared before the stop calls, so the state reads as closed even when one
        // of those calls throws.
        searching = false;
        connected = false;
        started = false;
        localName = null;
        localAddress = null;
        try {
            if (server != null) server.stop();
            if (scanner != null) scanner.stopDiscovery();
            if (channel != null) channel.close();
        } catch (Exception e) {
        }
        server = null;
        scanner = null;
        channel = null;
        System.gc();
    }
}
