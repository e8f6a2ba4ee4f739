/*
 * Adapts a BluetoothSocket to BluetoothConnection by passing connect, close and both stream
 * getters straight to the socket. The remote address and name are read from the socket's remote
 * device on each call.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocketConnection implements BluetoothConnection {

	public BluetoothSocket socket;

	public BluetoothSocketConnection( BluetoothSocket socket) {
		this.socket = socket;
	}

	public String getRemoteAddress() {
		return socket.getRemoteDevice().getAddress();
	}

	public String getRemoteName() {
		return socket.getRemoteDevice().getName();
	}

	public BluetoothSocket getSocket() {
		return this.socket;
	}

	@Override
	public void connect() throws IOException {
		socket.connect();
	}
	@Override
	public void close() throws IOException {
		socket.close();
	}
	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}
	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
