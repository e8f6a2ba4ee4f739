/*
 * Sends a hex string as raw bytes, splitting anything longer than maxPacketSize into chunks with a
 * 10 ms pause after each full chunk. Any failure, including an interrupted sleep, is printed and
 * dropped, so sendHex never throws to its caller.
 */
package app.bluetooth;

import com.zcs.sdk.util.LogUtils;
import com.zcs.sdk.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SppWriter {
	public OutputStream os;
	public boolean open;
	public int maxPacketSize = 128;

	public SppWriter(OutputStream os) {
		this.os = os;
		this.open = false;
	}

	public void sendHex(String hex) {

		LogUtils.d("SPP send ==>", hex);

		try {
			byte[] bythex = StringUtils.convertHexToBytes(hex);

			int total = bythex.length;
			byte[] buffer = new byte[maxPacketSize];
			byte[] remain;

			// With the default 128, 300 bytes become two full 128-byte writes at offsets 0 and
			// 128, each followed by a pause, then a 44-byte write from offset 256. Exactly 256
			// bytes send no remainder.
			if (total <= maxPacketSize) {
				os.write(bythex);
			} else {
				//deal part
				int i = 0;
				int partNum = total / maxPacketSize;
				for (i = 0; i < partNum; i++) {
					System.arraycopy(bythex, i * maxPacketSize, buffer, 0, maxPacketSize);
					os.write(buffer);//output
					Thread.sleep(10);
				}
				//deal remain
				if (total % maxPacketSize != 0) {
					remain = new byte[total % maxPacketSize];
					System.arraycopy(bythex, i * maxPacketSize, remain, 0, total % maxPacketSize);
					os.write(remain);//output
				}
			}
		} catch (Exception ex) {
			System.out.println("Write data fail! " + ex.getMessage());
		}
	}

	public void enable() {
		open = true;
	}

	public void disable() {
		this.open = false;
		try {
			// Errors from close are ignored, and the stream reference is dropped either way.
			os.close();
		}
		catch (IOException e) {
		}

		os = null;
	}
}
