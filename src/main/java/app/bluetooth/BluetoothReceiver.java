/*
 * Listens for system Bluetooth broadcasts and turns them into calls on a BluetoothListener, so
 * discovery, bonding and connection are driven by these events. A caller registers the receiver
 * and then starts a scan. Each found device that the listener accepts as a reader is bonded if
 * needed, discovery is cancelled, and startedConnect is called. Bond-state changes also drive the
 * listener. unregister removes the receiver and releases BluetoothHelper. The registered flag
 * keeps registerReceiver and unregisterReceiver to one call each per cycle.
 */
package app.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zcs.sdk.bluetooth.BluetoothListener;
import com.zcs.sdk.bluetooth.BluetoothManager;
import com.zcs.sdk.util.LogUtils;

public class BluetoothReceiver extends BroadcastReceiver {

	public Context context;
	public String lastAddress;
	public BluetoothListener listener;//连接监听类
	/**
	 * Set only by register and cleared only by unregister in this class; it stops a second
	 * registerReceiver and an unregister of a receiver that was never registered.
	 */
	public boolean registered = false;
	public boolean connecting = false;

	public BluetoothReceiver(Context context, BluetoothListener _listener) {
		this.context = context;
		lastAddress = null;
		this.connecting = false;
		this.listener = _listener;
	}

	/**
	 * BluetoothHelper is prepared and reset on every call, even when the receiver is already
	 * registered; in that case only the registerReceiver step is skipped.
	 */
	public void register() {
		BluetoothHelper.prepare();
		BluetoothHelper.resetState();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//监听配对状态，配对成功后开始连接过程

		if(!registered ) {
			context.registerReceiver( this, intentFilter);
			registered = true;
		}
	}

	public void startScan() {
		BluetoothHelper.startDiscovery();
	}

	public void stopScan() {
		BluetoothHelper.cancelDiscovery();
	}

	public void unregister() {
		try {
			if(registered) {
				// The flag is cleared before unregisterReceiver, so if that call throws, the flag
				// is still false and a later register can register again; the exception is only
				// logged.
				registered = false;

				context.unregisterReceiver(this);
				BluetoothHelper.release();
			}
		}
		catch (Exception e) {
			Log.e("BTReceiver", e.getMessage(), e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The ACL-disconnect action and the two connection-state actions added in register reach
		// only the log line below, because no branch handles them.
		String action = intent.getAction();

		LogUtils.d("BTReceiver", "onReceive action:  " + action);


		if(BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(action))
		{
			//rssi
			BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE);
			// The RSSI goes into a static field on BluetoothManager that every found device
			// overwrites, whether it is a reader or not.
			BluetoothManager.Rssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);
			LogUtils.d("BTReceiver", "Bluetooth device: " + device.getName() + " state: " + device.getBondState()+"rssi:"+BluetoothManager.Rssi);

			if(listener != null && listener.isReader( device)) {
				// A device that is still bonding passes neither bond-state test and gets no call
				// here.
				if(device.getBondState() == BluetoothDevice.BOND_NONE) {
					boolean result = BluetoothHelper.createBond( device);
					if(!result) {
						LogUtils.d("BTReceiver", "CreateBond failed!");
					}
					else {
						LogUtils.d("BTReceiver", "CreateBond: " + device.getName() + " " + result);

						// This runs only while connecting is false. A device bonded through
						// createBond above also reaches startedConnect from the BOND_BONDED case
						// once pairing finishes.
						if(!connecting) {
							BluetoothHelper.cancelDiscovery();
							listener.startedConnect( device);
						}
					}
				}
				else if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
					// Discovery is cancelled before the bonded reader is handed over, so the scan
					// ends once a connection starts.
					BluetoothHelper.cancelDiscovery();
					listener.startedConnect( device);
				}
			}
		}
		else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equalsIgnoreCase(action)) {
			if(BluetoothHelper.isPairingRequest()) {
				BluetoothHelper.cancelDiscovery();
			}
		}
		else if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equalsIgnoreCase(action)){
			LogUtils.d("BTReceiver", "Started Discovery");

			if(listener != null) {
				listener.startedDiscovery();
			}
		}
		else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equalsIgnoreCase(action)){
			LogUtils.d("BTReceiver", "Finished Discovery");

			if(listener != null) {
				listener.finishedDiscovery();
			}
		}
		//监听配对状态，配对成功后开始连接过程
		else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equalsIgnoreCase(action)){
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			LogUtils.d("BTReceiver", device.getName() + "  " + device.getAddress());
			// A missing extra logs as 0 here, but the switch below reads it as -1, which falls to
			// the default case and does nothing.
			LogUtils.d("BTReceiver", intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) + "");
			LogUtils.d("BTReceiver", intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0) + "");

			switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
				case BluetoothDevice.BOND_BONDING:
					Log.d("BTReceiver", "BOND_BONDING 正在配对");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.d("BTReceiver", "BOND_BONDED 配对成功");

					if(listener != null) {
						listener.startedConnect(device);
					}
					break;
				case BluetoothDevice.BOND_NONE:
					// Losing a bond calls disConnect for any device, with no isReader check.
					Log.d("BTReceiver", "BOND_NONE 删除配对");
					if(listener != null) {
						listener.disConnect();
					}
					break;
				default:
					break;
			}
		}
	}

}
