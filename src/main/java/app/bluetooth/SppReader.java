/*
 * Reads bytes from an SPP input stream on its own thread, turns each byte into two hex characters,
 * and cuts that hex list into frames whose payload goes to btManager.b. start2 sets running and
 * starts the thread. stop clears running, closes the stream and empties the pending data. A read
 * failure disconnects if connected, calls btManager.a(false) and ends the loop.
 */
package app.bluetooth;

import android.util.Log;

import com.zcs.sdk.bluetooth.BluetoothManager;
import com.zcs.sdk.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SppReader implements Runnable {

	public BluetoothManager btManager;
	public InputStream input;
	public volatile boolean running;
	public StringBuffer buff;
	/**
	 * Pending bytes are held as two-character lowercase hex strings; the list is synchronized so
	 * stop can clear it while run is adding to it.
	 */
	public List<String> received;

	public SppReader( BluetoothManager btManager , InputStream is) {
		running = false;
		this.btManager = btManager;
		this.input = is;
		this.buff = new StringBuffer();
		this.received = Collections.synchronizedList(new LinkedList<String>());
	}

	public void start2() {
		running = true;
		Thread t = new Thread(this);
		t.start();
	}
	public void stop() {
		running = false;

		try {
			input.close();
		}
		catch (IOException e) {
		}
		input = null;
		buff.setLength(0);
		received.clear();
		received = null;
	}
	@Override
	public void run() {
		// stop() may null the fields from another thread: the loop keeps the stream and list it began with.
		InputStream input = this.input;
		List<String> received = this.received;
		int packetSize;

		byte[] b = new byte[8];
		while(running) {
			try {
				// Each read takes up to 8 bytes. At end of stream read returns -1, which leaves
				// this loop; the outer loop then sleeps 20 ms and reads again while running stays
				// true.
				while ((packetSize = input.read(b)) > 0) {
					String val = "";
					for(int i=0; i<packetSize; i++) {
						// Negative bytes sign-extend, so (byte)0x9A gives ffffff9a and only the
						// last two characters are kept; a single digit such as 5 is padded to 05.
						val = Integer.toHexString(b[i]);
						if(val.length() == 1) {
							val = "0" + val;
							received.add(val);
						}
						else if(val.length() == 2) {
							received.add(val);
						}
						else {
							received.add(val.substring(val.length() - 2));
						}
					}


					//小于5肯定不是有效数据
					while (received.size() >= 5) {
						// bytes 1 and 2 carry the payload length
						int len = Integer.parseInt(received.get(1), 16) * 256 + Integer.parseInt(received.get(2), 16);

						// A frame is one header byte, two length bytes, len payload bytes and one
						// more byte. For example, length bytes 00 03 give len 3 and a 7-byte
						// frame, so fewer than 7 pending bytes waits for the next read.
						if (received.size() < (len + 4))
							break;
						
						for(int i=0; i<len + 4; i++) {
							buff.append(received.get(i));
						}
						
						LogUtils.d("SPP read <==", buff.toString());
						// Skipping 6 hex characters drops the three header bytes, and the next
						// len*2 characters are the payload, so the frame's last byte is not passed
						// on.
						btManager.b(buff.substring(6, len *  2 + 6));
						
						// A read may end inside the next frame: only this frame's bytes are dropped.
						received.subList(0, len + 4).clear();
						buff.setLength(0);
					}
				}
			} catch (IOException e) {
				Log.e("Spp reader fail", e.getMessage());
				
				//关闭连接
				if (btManager.isConnected()) {
					btManager.disconnect();
				}
				btManager.a(false);
				
				running = false;

			}

			try {
				Thread.sleep(20);
			}
			catch (Exception e) {

			}
		}
	}
}
