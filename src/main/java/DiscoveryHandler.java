import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class DiscoveryHandler implements DiscoveryListener
{
	private final BluetoothScanner owner;

	/**
	 * Constructor
	 * 
	 * @param owner
	 */
	public DiscoveryHandler(BluetoothScanner owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Passes discovered device to owner
	 */
	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{
		this.owner.addDevice(remoteDevice);
	}
	
	/**
	 * Starts discovery thread once the inquiry completes
	 */
	public final void inquiryCompleted(int discType)
	{
		// Starts a new thread for every finished inquiry, whatever discType reports, including
		// errors and cancellations.
		DiscoveryThread discoveryThread = new DiscoveryThread(this.owner);
		discoveryThread.start();
	}
	
	/**
	 * Passes a single discovered service to owner
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		// Forwards a callback only when it carries exactly one record. Batches of several records
		// are dropped.
		if ((servRecord != null) && (servRecord.length == 1))
		{
			owner.addServiceRecord(servRecord[0]);
		}
	}
	
	/**
	 * Notifies owner that the service search completed
	 */
	public final void serviceSearchCompleted(int transID, int respCode)
	{
		// Called for every response code, not only success.
		owner.onServiceSearchComplete();
	}
}
