// Host glue, not part of the game: joins BlueCove's emulated Bluetooth stack to MicroEmulator.
// MicroEmulator's javax.microedition.io.Connector only opens the schemes registered with it, so
// this --impl class registers "btl2cap" and hands those URLs to BlueCove's own connector. It also
// gives an L2CAP server URL without a TransmitMTU the default MTU, which a real stack negotiates
// and BlueCove's emulator leaves at -1.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.bluetooth.L2CAPConnection;
import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

import com.intel.bluetooth.MicroeditionConnector;

public class BlueCoveGlue implements ImplementationInitialization, ConnectorDelegate {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("btl2cap", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static String withServerMtu(String name) {
        if (name.startsWith("btl2cap://localhost:") && name.indexOf("TransmitMTU=") < 0) {
            return name + ";TransmitMTU=" + L2CAPConnection.DEFAULT_MTU;
        }
        return name;
    }

    public Connection open(String name) throws IOException {
        return MicroeditionConnector.open(withServerMtu(name));
    }

    public Connection open(String name, int mode) throws IOException {
        return MicroeditionConnector.open(withServerMtu(name), mode);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(withServerMtu(name), mode, timeouts);
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        return MicroeditionConnector.openDataInputStream(name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        return MicroeditionConnector.openDataOutputStream(name);
    }

    public InputStream openInputStream(String name) throws IOException {
        return MicroeditionConnector.openInputStream(name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        return MicroeditionConnector.openOutputStream(name);
    }
}
