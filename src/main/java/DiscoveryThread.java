/**
 * Runs the scanner's blocking service searches off the caller's thread.
 */
public final class DiscoveryThread extends Thread {
	public BluetoothScanner scanner;
    public DiscoveryThread(final BluetoothScanner scanner) {
      this.scanner = scanner;
    }
    public final void run() {
      scanner.resolveServices();
    }
}
