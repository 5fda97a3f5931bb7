import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Test helper: a second Bluetooth device on its own emulated stack in this JVM, speaking the
 * game's 11-byte records (int frame or slot, int keys, three booleans).
 */
final class Peer {
    static final String UUID = "532131415161718191A1B1C1D1E1F119";
    volatile L2CAPConnection link;
    volatile Exception failure;
    volatile String address;
    private volatile L2CAPConnectionNotifier server;
    private volatile Object stack;
    /** What the lockstep echo sends back: keys, the two pause flags and auto-fire. */
    volatile int keys;
    volatile boolean paused;
    volatile boolean silent;
    volatile int lastFrame = -1;

    private interface Job { void run() throws Exception; }

    private Thread onOwnStack(Job job) throws Exception {
        return EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                stack = BlueCoveImpl.getThreadBluetoothStackID();
                address = LocalDevice.getLocalDevice().getBluetoothAddress();
                job.run();
            } catch (Exception e) {
                failure = e;
            }
        });
    }

    /** Finds the game's service among the devices around and connects to it. */
    Thread join() throws Exception {
        return onOwnStack(() -> {
            String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            link = (L2CAPConnection) MicroeditionConnector.open(url);
        });
    }

    /** Offers the game's service, accepting clients one after another. */
    Thread host() throws Exception {
        return onOwnStack(() -> {
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            server = (L2CAPConnectionNotifier) MicroeditionConnector.open("btl2cap://localhost:" + UUID + ";name=Peer;TransmitMTU=672");
            while (true) link = server.acceptAndOpen();
        });
    }

    boolean await(long millis) throws Exception {
        Emulator.waitFor(millis, () -> link != null || failure != null);
        if (failure != null) failure.printStackTrace();
        return link != null;
    }

    void send(int first, int second, boolean a, boolean b, boolean c) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(first);
        out.writeInt(second);
        out.writeBoolean(a);
        out.writeBoolean(b);
        out.writeBoolean(c);
        link.send(bytes.toByteArray());
    }

    /** The first int of the next record. */
    int receive() throws Exception {
        byte[] buf = new byte[link.getReceiveMTU()];
        link.receive(buf);
        return new DataInputStream(new ByteArrayInputStream(buf)).readInt();
    }

    /** The slot exchange, then the lockstep: each frame the game sends is answered in kind. */
    Thread play(int slot) {
        Thread t = new Thread(() -> {
            try {
                send(slot, 0, false, false, false);
                receive();
                while (true) {
                    int frame = receive();
                    lastFrame = frame;
                    if (!silent) send(frame, keys, paused, false, true);
                }
            } catch (Exception e) {
                failure = e;
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Drops the link. Unless the server should take the next client, the device then leaves the
     * air, so later searches find only the game.
     */
    void close(boolean keepServer) throws Exception {
        if (link != null) link.close();
        if (keepServer) return;
        if (server != null) server.close();
        Object mine = BlueCoveImpl.getCurrentThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(stack);
        BlueCoveImpl.shutdownThreadBluetoothStack();
        BlueCoveImpl.setThreadBluetoothStackID(mine);
    }
}
