/*
 * Finds nearby Bluetooth devices that offer the host's service, and connects to one of them.
 * startDiscovery starts an inquiry, and devices arrive through addDevice. resolveServices then
 * searches each device for host.serviceUuid, and matching records arrive through addServiceRecord.
 * buildDeviceNames reduces those records to one entry per device. searchProgress, guarded by lock,
 * counts finished searches and is what checkSearchComplete compares with the device count;
 * connectToDevice opens an L2CAP link to an entry chosen by its list position, and stopDiscovery
 * cancels the inquiry and searches and empties the lists.
 */
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class BluetoothScanner {
  private final BluetoothClient host;
  private L2CAPConnection connection = null;
  private DiscoveryAgent discoveryAgent;
  private DiscoveryHandler inquiryListener;
  private Vector devices;
  private Vector records;
  private int[] searchIds;
  /**
   * Records with duplicate devices removed; positions here match deviceNames, so
   * connectToDevice(i) opens the device shown as name i.
   */
  private Vector uniqueRecords;

  /**
   * Set to -1 until resolveServices starts, then counts finished service searches; -1 keeps
   * checkSearchComplete false even when no devices were found.
   */
  public int searchProgress;
  public int deviceCount;

  private Object lock;
  public String[] deviceNames;
  private int uniqueCount;
  private boolean searchDone;
  private boolean searching;

  public BluetoothScanner(final BluetoothClient theServer) {
    lock = new Object();
    host = theServer;
    inquiryListener = new DiscoveryHandler(this);
    uniqueCount = 0;
  }

  
  public final boolean startDiscovery() {
    searching = true;

    devices = new Vector();
    records = new Vector();

    boolean ok = true;
    devices.removeAllElements();
    records.removeAllElements();
    searchProgress = -1;
    deviceCount = 0;
    searchDone = false;
    try {

      final LocalDevice localDevice = LocalDevice.getLocalDevice();
      localDevice.setDiscoverable(DiscoveryAgent.GIAC);
      discoveryAgent = localDevice.getDiscoveryAgent();
      discoveryAgent.startInquiry(DiscoveryAgent.GIAC, inquiryListener);
      
    } catch (final Exception e) {
      // Any failure to get the local device or start the inquiry clears host.searching and returns
      // false.
      host.searching = false;
      ok = false;
    }
    return ok;
  }

  /**
   * Blocks once per device, so DiscoveryThread runs it on its own thread. Devices are searched one
   * at a time from last to first, and each search waits on lock until onServiceSearchComplete
   * has counted it, even when that came before the wait. A search that cannot start counts as
   * complete.
   */
  public final void resolveServices() {
    searchProgress = 0;
    if (!devices.isEmpty()) {
      searchIds = new int[devices.size()];
      for (int i = searchIds.length - 1 ; i >= 0 ; --i) {
        // stopDiscovery clears searching, so no new search starts after it has been called.
        if (!searching) return;
        final RemoteDevice rd = (RemoteDevice)devices.elementAt(i);
        try {
          final int done = searchProgress;
          // Each device gets its own handler, and the returned transaction id is kept so
          // stopDiscovery can cancel the search.
          searchIds[i] = discoveryAgent.searchServices(null, new UUID[]{host.serviceUuid}, rd, new DiscoveryHandler(this));
          synchronized (lock) {
            try {
              while (searchProgress == done) lock.wait(); // wait until this service search has completed
            } catch (final InterruptedException e) {}
          }
        } catch (final Exception e) {
          onServiceSearchComplete();
        }
      }
    }
  }
  
  public final boolean checkSearchComplete() {
    if (!searchDone) {
      // Example: with three devices this turns true only after all three searches have counted;
      // names are then built once, and later calls return true without rebuilding.
      if (searchProgress == devices.size()) {
        buildDeviceNames();
        searchDone = true;
        return true;
      } else 
        return false;
    }
    return true;
  }

  public final boolean connectToDevice(final int itemIndex) {
    String url = null;
    try {
      // The URL requests authentication without encryption and does not require this side to be
      // master; a bad index or a failed open returns false before any host field is set.
      final ServiceRecord chosenRecord = (ServiceRecord)uniqueRecords.elementAt(itemIndex);
      // get url and open connection
      url = chosenRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT, false);
      connection = (L2CAPConnection)Connector.open(url);
      // set class object variables for writing and reading
      host.channel = connection;
      host.setServiceUrl(url);
      host.connected = true;
    } catch (final Exception e) {
      return false;
    }
    return true;
  }
    
  public final void buildDeviceNames() {
    try {
      // With no records nothing is rebuilt, so uniqueRecords and deviceNames keep whatever they
      // held before.
      if (!records.isEmpty()) {
        // create uniqueRecords vector
        uniqueRecords = new Vector();
        uniqueCount = records.size();
        uniqueRecords.addElement(records.elementAt(0));
        boolean found = false;
        ServiceRecord r1, r2;
        int i, j;
          // see if each subsequent element is a duplicate
        for (i = 1; i < uniqueCount; i++) {
          found = false;
          r1 = (ServiceRecord)records.elementAt(i);
          for (j = 0; j < uniqueRecords.size(); j++) {
            r2 = (ServiceRecord)uniqueRecords.elementAt(j);
            // Two records are the same device when both the friendly name, asked of the device
            // each time, and the Bluetooth address match; an exception here ends the whole build
            // at the outer catch.
            if (
                 r1.getHostDevice().getFriendlyName(true).equals(r2.getHostDevice().getFriendlyName(true))
                  &&
                     r1.getHostDevice().getBluetoothAddress().equals(r2.getHostDevice().getBluetoothAddress())
               )
              found = true;
          }
          if (!found) uniqueRecords.addElement(records.elementAt(i));
        }
        uniqueCount = uniqueRecords.size();
    
        ServiceRecord r;
        deviceNames = new String[uniqueCount];
        for (i = 0; i < uniqueCount; i++) {
          r = (ServiceRecord)uniqueRecords.elementAt(i);
          try {
            deviceNames[i] = r.getHostDevice().getFriendlyName(true);
          } catch (final Exception e) {
          } finally {
            // Blank or unreadable names get a 1-based placeholder; for example, the third entry
            // becomes BLUETOOTH3.
            if (deviceNames[i] == null || deviceNames[i].trim().length() <= 0)
              deviceNames[i] = new StringBuffer("BLUETOOTH").append(i + 1).toString();
          }
        } //for I
      }
    } catch (final Exception e) {
    }
  }

  public final void addDevice(final RemoteDevice rd) {
    devices.addElement(rd);
    deviceCount++;
  }

  public final void addServiceRecord(final ServiceRecord rec) {
    synchronized (records) {
      records.addElement(rec);
    }  
  }

  public final void onServiceSearchComplete() {
    synchronized (lock) {
      lock.notifyAll(); // wake the thread waiting in resolveServices()
      // The count changes inside the same lock the waiting loop holds, so that loop sees the new
      // value when it wakes.
      searchProgress++;
    }
  }
    
  public final void stopDiscovery() {
    searching = false;
    if (discoveryAgent != null) {
      if (searchIds != null) {
        for (int i = searchIds.length - 1; i >= 0 ; --i) {
          discoveryAgent.cancelServiceSearch(searchIds[i]);
        }
      }
      discoveryAgent.cancelInquiry(inquiryListener);
    }
    if (devices != null) devices.removeAllElements();
    if (records != null) records.removeAllElements();
    if (uniqueRecords != null) uniqueRecords.removeAllElements();
  }
}
