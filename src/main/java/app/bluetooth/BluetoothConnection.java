/*
 * Declares the connect, close and stream getters that a Bluetooth link offers, so callers can work
 * with any link type.
 */
package app.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BluetoothConnection {
	void connect() throws IOException;
	void close() throws IOException;
	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;
}
