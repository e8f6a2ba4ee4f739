/*
 * Checks the Bluetooth reader link piece by piece under Robolectric. The first three tests drive a
 * freshly registered BluetoothReceiver with broadcasts and read from heard which listener calls it
 * made, and in what order. The rest test three parts: BluetoothSocketConnection on a shadowed
 * socket, SppWriter's packet size, and SppReader's framing and ending against hand-made streams.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.zcs.sdk.bluetooth.BluetoothListener;
import com.zcs.sdk.bluetooth.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderLinkTest {

	private final List<String> heard = new ArrayList<>();
	private Application context;
	private BluetoothAdapter adapter;
	private BluetoothReceiver receiver;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		context.getApplicationInfo().targetSdkVersion = 33;
		adapter = BluetoothAdapter.getDefaultAdapter();
		receiver = new BluetoothReceiver(context, new BluetoothListener() {
			public boolean isReader(BluetoothDevice device) {
				return device.getName() != null && device.getName().startsWith("Reader");
			}
			public void startedConnect(BluetoothDevice device) {
				heard.add("connect " + device.getName());
			}
			public void startedDiscovery() {
				heard.add("started");
			}
			public void finishedDiscovery() {
				heard.add("finished");
			}
			public void disConnect() {
				heard.add("disconnect");
			}
		});
		receiver.register();
	}

	/**
	 * bondCreated is what createBond returns for this device, which decides whether an unbonded
	 * reader can be bonded and handed on.
	 */
	private BluetoothDevice device(String address, String name, int bondState, boolean bondCreated) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(bondState);
		shadowOf(device).setCreatedBond(bondCreated);
		return device;
	}

	/**
	 * Every broadcast carries RSSI -42 and the given bond state, and device is null for the
	 * discovery broadcasts; idling the main looper delivers it before the asserts that follow.
	 */
	private void broadcast(String action, BluetoothDevice device, int bondState) {
		context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -42)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aFoundReaderIsBondedAndHandedOn() {
		receiver.startScan();
		// startScan starts discovery; finding the reader then cancels it, bonds the reader and
		// leaves its RSSI, -42, in BluetoothManager.Rssi.
		assertTrue(adapter.isDiscovering());
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, 0);
		BluetoothDevice reader = device("00:11:22:33:44:55", "Reader-1", BluetoothDevice.BOND_NONE, true);
		broadcast(BluetoothDevice.ACTION_FOUND, reader, 0);
		assertEquals(BluetoothDevice.BOND_BONDED, reader.getBondState());
		assertFalse(adapter.isDiscovering());
		assertEquals(-42, BluetoothManager.Rssi);
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
		assertEquals(List.of("started", "connect Reader-1", "finished"), heard);

		// After unregister the started broadcast reaches no one, so heard keeps its three entries.
		receiver.unregister();
		broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, 0);
		assertEquals(3, heard.size());
	}

	@Test
	public void onlyReadersThatBondOrAreBondedAreHandedOn() {
		// A non-reader is ignored even when it could bond, and an unbonded reader whose createBond
		// fails is ignored too; an already bonded reader is handed on without bonding.
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:01", "Headset", BluetoothDevice.BOND_NONE, true), 0);
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:02", "Reader-2", BluetoothDevice.BOND_NONE, false), 0);
		assertEquals(List.of(), heard);
		broadcast(BluetoothDevice.ACTION_FOUND, device("00:11:22:33:44:03", "Reader-3", BluetoothDevice.BOND_BONDED, false), 0);
		assertEquals(List.of("connect Reader-3"), heard);
	}

	@Test
	public void bondChangesReachTheListenerAndAPairingRequestStopsTheScan() {
		BluetoothDevice reader = device("00:11:22:33:44:04", "Reader-4", BluetoothDevice.BOND_NONE, true);
		receiver.connecting = true;
		broadcast(BluetoothDevice.ACTION_FOUND, reader, 0);
		receiver.startScan();
		// A pairing request cancels the discovery that startScan just began.
		broadcast(BluetoothDevice.ACTION_PAIRING_REQUEST, reader, 0);
		assertFalse(adapter.isDiscovering());
		// Bonding and bonded changes add nothing to heard; only the drop to BOND_NONE gives
		// disconnect.
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, reader, BluetoothDevice.BOND_BONDING);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, reader, BluetoothDevice.BOND_BONDED);
		broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, reader, BluetoothDevice.BOND_NONE);
		assertEquals(List.of("connect Reader-4", "disconnect"), heard);
	}

	@Test
	public void theSocketConnectionConnectsCarriesBytesAndCloses() throws Exception {
		BluetoothDevice reader = device("00:11:22:33:44:05", "Reader-5", BluetoothDevice.BOND_BONDED, false);
		BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.randomUUID());
		BluetoothSocketConnection connection = new BluetoothSocketConnection(socket);
		connection.connect();
		assertTrue(socket.isConnected());
		// "0a0b" goes out as the two bytes 0x0a and 0x0b, in that order.
		new SppWriter(connection.getOutputStream()).sendHex("0a0b");
		ShadowBluetoothSocket shadow = shadowOf(socket);
		assertEquals(0x0a, shadow.getOutputStreamSink().read());
		assertEquals(0x0b, shadow.getOutputStreamSink().read());
		shadow.getInputStreamFeeder().write(7);
		assertEquals(7, connection.getInputStream().read());
		connection.close();
		assertFalse(socket.isConnected());
	}

	@Test
	public void sppWriterSendsPacketsOfAtMost128Bytes() {
		List<Integer> packets = new ArrayList<>();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Only the array write records a packet, so the list shows how SppWriter splits its
		// writes.
		OutputStream out = new OutputStream() {
			public void write(int b) {
				all.write(b);
			}
			public void write(byte[] b, int off, int len) {
				packets.add(len);
				all.write(b, off, len);
			}
		};
		StringBuilder hex = new StringBuilder();
		// 300 bytes, 00 to ff and then 00 to 2b, written as 600 lowercase hex digits; they go out
		// as 128 + 128 + 44 and join back to the input.
		for (int i = 0; i < 300; i++) {
			hex.append(String.format("%02x", i & 0xff));
		}
		new SppWriter(out).sendHex(hex.toString());
		assertEquals(List.of(128, 128, 44), packets);
		assertEquals(hex.toString(), com.zcs.sdk.util.StringUtils.convertBytesToHex(all.toByteArray()));
		packets.clear();
		// 256 hex digits are exactly 128 bytes, so one packet goes out, with no empty one after
		// it.
		new SppWriter(out).sendHex(hex.substring(0, 256));
		assertEquals(List.of(128), packets);
	}

	/** Gives one chunk a read, then fails as a dropped link does. */
	private static InputStream dropsAfter(byte[]... chunks) {
		// Each chunk is copied to the start of the caller's buffer, so that buffer must be large
		// enough to hold it; read() throws, so the reader must read into arrays.
		return new InputStream() {
			int next = 0;

			@Override
			public int read() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] b) throws IOException {
				if (next == chunks.length) {
					throw new IOException("link lost");
				}
				byte[] chunk = chunks[next++];
				System.arraycopy(chunk, 0, b, 0, chunk.length);
				return chunk.length;
			}
		};
	}

	@Test
	public void sppReaderHandsEachFramedPayloadOnAndDisconnectsOnAReadFailure() {
		BluetoothManager manager = new BluetoothManager();
		manager.a(true);
		// A read may end one frame and start the next, or end one frame and hold a whole one.
		SppReader reader = new SppReader(manager, dropsAfter(new byte[]{2, 0, 10, 1, 2, 3, 4, 5},
				new byte[]{6, 7, 8, 9, (byte) 0xfa, 3, 2, 0}, new byte[]{1, (byte) 0x80, 3, 2, 0, 1, 0x55, 3}));
		// running is set by hand and run() is called on the test thread, so the whole read loop
		// finishes before the asserts.
		reader.running = true;
		reader.run();
		// The first frame, 02 00 0a, takes ten payload bytes over two reads, 01 to 05 and 06 to
		// fa, then its closing 03. The trailing 02 00 of that read begins the next frame, which 01
		// 80 03 finishes, and 02 00 01 55 03 is a whole frame. The fourth read throws, which
		// disconnects the manager and clears running.
		assertEquals(List.of("010203040506070809fa", "80", "55"), manager.payloads);
		assertFalse(manager.isConnected());
		assertFalse(reader.running);
	}

	@Test
	public void sppReaderStoppedFromAnotherThreadEndsWithoutAFault() throws Exception {
		// reading holds the stop until the reader is inside read, and stopped holds the read until
		// stop has run, so the stop always lands mid-read.
		CountDownLatch reading = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		InputStream in = new InputStream() {
			boolean sent;

			@Override
			public int read() {
				throw new UnsupportedOperationException();
			}

			@Override
			public int read(byte[] b) throws IOException {
				if (sent) {
					return -1;
				}
				sent = true;
				reading.countDown();
				try {
					stopped.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				System.arraycopy(new byte[]{2, 0, 1, 7, 3}, 0, b, 0, 5);
				return 5;
			}
		};
		SppReader reader = new SppReader(new BluetoothManager(), in);
		// Anything thrown on the reader thread is kept here, since it wouldn't otherwise reach the
		// test.
		Throwable[] fault = new Throwable[1];
		reader.running = true;
		Thread thread = new Thread(() -> {
			try {
				reader.run();
			} catch (Throwable t) {
				fault[0] = t;
			}
		});
		thread.start();
		reading.await();
		reader.stop();
		stopped.countDown();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertNull(fault[0]);
	}
}
