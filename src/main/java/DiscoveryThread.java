/**
 * Calls the blocking resolveServices off the caller's thread.
 */
public final class DiscoveryThread extends Thread {
	public BluetoothScanner sc;
    public DiscoveryThread(final BluetoothScanner sc) {
      this.sc = sc;
    }
    public final void run() {
      sc.resolveServices();
    }
}
