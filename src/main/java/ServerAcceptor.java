/*
 * Waits on its own thread for one incoming Bluetooth L2CAP connection and hands it to the owning
 * BluetoothClient. run makes the device discoverable, opens a server notifier named after the
 * owner's local address under the owner's service UUID, and blocks in acceptAndOpen. It then
 * stores the connection in owner.channel, sets owner.connected and closes the notifier. Any
 * exception instead sets both owner.connected and owner.started to false.
 */
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class ServerAcceptor implements Runnable
{
	private final BluetoothClient owner;
	private volatile Thread runner;
	private L2CAPConnection connection = null;
	private L2CAPConnectionNotifier server = null;
	
	/**
	 * Constructor
	 * 
	 * @param owner
	 */
	public ServerAcceptor(BluetoothClient owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Starts server
	 */
	public final void run()
	{
		try
		{
			// Sets discoverable
			LocalDevice local = LocalDevice.getLocalDevice();
			local.setDiscoverable(DiscoveryAgent.GIAC);
			
			StringBuffer connectionString = new StringBuffer();
			
			// Creates connection string for server
			connectionString.append("btl2cap://localhost:");
			connectionString.append(this.owner.serviceUuid.toString());
			connectionString.append(";name=");
			connectionString.append(this.owner.localAddress);
			connectionString.append(";authenticate=false;encrypt=false;authorize=false");
			
			this.server = (L2CAPConnectionNotifier) Connector.open(connectionString.toString());
			// Blocks until a client connects, and only one connection is accepted per run.
			this.connection = this.server.acceptAndOpen();
			
			this.owner.channel = connection;
			this.owner.connected = true;
			
			// Closes server and invalidates variable
			this.server.close();
			// Set to null so that a later stop does not close it a second time.
			this.server = null;
		}
		catch (Exception e)
		{
			this.owner.connected = false;
			this.owner.started = false;
		}
	}
	
	/**
	 * Starts thread
	 */
	public final void start()
	{
		this.runner = new Thread(this);
		this.runner.start();
	}
	
	/**
	 * Stops server
	 */
	public final void stop()
	{
		try
		{
			if (this.server != null)
			{
				this.server.close();
			}
			
			this.server = null;
			this.runner = null;
		}
		catch (Exception e)
		{
		}
	}
}
