/*
 * Keeps the default adapter, and whether a bond was asked for, in static fields shared by every
 * caller. prepare() must run first: until then, and after release(), startDiscovery and
 * cancelDiscovery return false. startDiscovery cancels a discovery already running and starts
 * anew. isPairingRequest reports the last createBond result until resetState or release clears it.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Discovery and bonding over the default Bluetooth adapter, for BluetoothReceiver. A bond that this
 * side asked for is the pairing request that the receiver expects.
 */
public class BluetoothHelper {

	private static BluetoothAdapter adapter;
	private static boolean bondRequested = false;

	public static void prepare() {
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static void resetState() {
		bondRequested = false;
	}

	public static boolean startDiscovery() {
		if(adapter == null) {
			return false;
		}
		if(adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		return adapter.startDiscovery();
	}

	public static boolean cancelDiscovery() {
		return adapter != null && adapter.cancelDiscovery();
	}

	public static void release() {
		cancelDiscovery();
		resetState();
		adapter = null;
	}

	public static boolean createBond(BluetoothDevice device) {
		bondRequested = device.createBond();
		return bondRequested;
	}

	public static boolean isPairingRequest() {
		return bondRequested;
	}
}
