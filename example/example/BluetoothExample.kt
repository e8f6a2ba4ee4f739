// Example: the Bluetooth reader link as the SDK's manager drives it, under Robolectric's Bluetooth.
// The receiver scans, the adapter finds a reader, which is bonded and handed to startedConnect; the
// listener connects an RFCOMM socket, SppWriter sends the hex command given, the reader's framed
// reply (its payload echoes the command) is read by SppReader and handed to the manager.
//
//   mvn -q test-compile exec:java -Dexec.mainClass=example.BluetoothExampleKt -Dexec.args=a0b1c2
package example

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import app.bluetooth.BluetoothReceiver
import app.bluetooth.BluetoothSocketConnection
import app.bluetooth.SppReader
import app.bluetooth.SppWriter
import com.zcs.sdk.bluetooth.BluetoothListener
import com.zcs.sdk.bluetooth.BluetoothManager
import com.zcs.sdk.util.StringUtils
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main(args: Array<String>) = runExample(BluetoothExample::class.java, args)

/**
 * The well-known Serial Port Profile UUID; the RFCOMM socket opened in startedConnect asks the
 * device for this service.
 */
val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** A reader's reply frame: 02, the payload's length in two bytes, the payload, 03. */
fun readerFrame(payload: ByteArray): ByteArray =
  byteArrayOf(2, (payload.size shr 8).toByte(), payload.size.toByte()) + payload + byteArrayOf(3)

/** The SDK manager's side: it connects to a reader that the receiver hands on. */
class ReaderLink(private val manager: BluetoothManager) : BluetoothListener {
  // Null until a connect has succeeded: it is assigned only after link.connect() returns, so a
  // connect that throws leaves it null and a later startedConnect tries again.
  var connection: BluetoothSocketConnection? = null
  var reader: SppReader? = null
  var writer: SppWriter? = null

  // A device with no name is never a reader; "Reader-01" is one, "reader-01" is not, since the
  // match is case-sensitive.
  override fun isReader(device: BluetoothDevice) = device.name?.startsWith("Reader") == true

  override fun startedConnect(device: BluetoothDevice) {
    // Once a link exists, any further hand-on of this or another device is ignored.
    if (connection != null) return
    val link = BluetoothSocketConnection(device.createRfcommSocketToServiceRecord(SPP_UUID))
    link.connect()
    manager.a(true)
    connection = link
    writer = SppWriter(link.outputStream).apply { enable() }
    reader = SppReader(manager, link.inputStream).apply { start2() }
    println("connected to ${device.name} (${device.address})")
  }

  override fun startedDiscovery() = println("discovery started")

  override fun finishedDiscovery() = println("discovery finished")

  override fun disConnect() = println("disconnected")
}

@RunWith(RobolectricTestRunner::class)
class BluetoothExample {
  @Test
  fun run() {
    val command = exampleArgs().firstOrNull() ?: "a0b1c2"
    val context = RuntimeEnvironment.getApplication()
    // The app's own target SDK: Robolectric refuses a receiver without an exported flag from 34 on.
    context.applicationInfo.targetSdkVersion = 33
    val manager = BluetoothManager()
    val link = ReaderLink(manager)
    val receiver = BluetoothReceiver(context, link)
    receiver.register()
    receiver.startScan()

    // Robolectric's adapter reports the scan and a reader that it finds.
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
    shadowOf(device).setName("Reader-01")
    // Makes createBond succeed for this unbonded device; without it the receiver doesn't hand the
    // reader on, and link.connection below stays null.
    shadowOf(device).setCreatedBond(true)
    context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
    context.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
      .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
      .putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()))
    // The broadcasts are delivered on the main looper; idling it runs the receiver, and so
    // startedConnect, before the socket is read below.
    shadowOf(Looper.getMainLooper()).idle()

    val socket = shadowOf(link.connection!!.socket)
    link.writer!!.sendHex(command)
    // available() counts every byte the writer put on the socket, so "a0b1c2" gives a 3-byte
    // array.
    val sent = ByteArray(socket.outputStreamSink.available()).also { socket.outputStreamSink.read(it) }
    println("sent: ${StringUtils.convertBytesToHex(sent)}")

    // The sent bytes go back framed; for those 3 bytes the frame is 02 00 03 a0 b1 c2 03.
    socket.inputStreamFeeder.write(readerFrame(sent))
    val deadline = System.currentTimeMillis() + 5000
    // Polls every 10 ms for up to 5 s for the payload; when none comes in time it prints the empty
    // list instead of failing.
    while (manager.payloads.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    println("manager got: ${manager.payloads} (RSSI ${BluetoothManager.Rssi})")

    link.reader!!.stop()
    link.connection!!.close()
    receiver.unregister()
  }
}
