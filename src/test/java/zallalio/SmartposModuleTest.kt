/*
 * Calls the ZallaLio module's functions by name, as JavaScript would, under Robolectric, and
 * checks each promise's value or error message. The device SDK stubs read power, init code, serial
 * and printer status from JVM system properties. The tests set these properties, and clearSettings
 * removes them after each test. The Printer stub's lastJob holds the lines of the last successful
 * print. Most calls go through call(), which waits while idling the main looper; the NFC tests
 * call the definition directly so they can dispatch a tag or advance the clock before the promise
 * settles.
 */
package zallalio

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import com.zcs.sdk.DriverManager
import example.loadModules
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class SmartposModuleTest {
  /**
   * Keeps the resolved value or the rejection message and drops the latch to zero; a count still
   * at 1 means the call has not settled.
   */
  private class Call : Promise {
    val done = CountDownLatch(1)
    var value: Any? = null
    var error: String? = null

    override fun resolve(value: Any?) {
      this.value = value
      done.countDown()
    }

    override fun reject(exception: CodedException) {
      error = exception.message
      done.countDown()
    }
  }

  private lateinit var activity: Activity
  private lateinit var zallaLio: ModuleDefinition

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    zallaLio = loadModules(activity).getValue("ZallaLio")
  }

  @After
  fun clearSettings() {
    // These properties are JVM-wide and the stubs read them on every call, so leaving one set
    // would change later tests.
    listOf("zcs.power", "zcs.sdkInit", "zcs.sn", "zcs.printerStatus").forEach { System.clearProperty(it) }
  }

  /** Calls [name] as JavaScript does and runs the main looper until the promise settles. */
  private fun call(name: String, vararg args: Any?): Call {
    val call = Call()
    zallaLio.call(name, args.toList(), call)
    // Up to 500 waits of 10 ms, idling the main looper between them so that work the module posts
    // there can run and settle the promise.
    for (i in 0 until 500) {
      if (call.done.await(10, TimeUnit.MILLISECONDS)) return call
      shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("$name did not settle")
  }

  /**
   * DriverManager is one shared instance, and a failed print leaves the earlier job here.
   */
  private fun printed() = DriverManager.getInstance().printer.lastJob

  @Test
  fun isAvailableAndInitSdkReportTheInit() {
    assertEquals(true, call("isAvailable").value)
    assertEquals(true, call("initSdk").value)
  }

  @Test
  fun initSdkPowersOnAndRetriesOnceAfterAFailedInit() {
    System.setProperty("zcs.power", "off")
    assertEquals(true, call("initSdk").value)
    assertEquals("on", System.getProperty("zcs.power"))

    System.setProperty("zcs.power", "off")
    // Power-on now works but init returns -3, so the retry fails too and initSdk resolves false;
    // isAvailable then reports false.
    System.setProperty("zcs.sdkInit", "-3")
    setUp()
    assertEquals(false, call("initSdk").value)
    assertEquals(false, call("isAvailable").value)
    assertNull(call("getSerialNumber").value)
  }

  @Test
  fun getSerialNumberGivesTheSerialOrNull() {
    assertNull(call("getSerialNumber").value)
    System.setProperty("zcs.sn", "ZC9100012345")
    assertEquals("ZC9100012345", call("getSerialNumber").value)
  }

  @Test
  fun getPrinterStatusNamesEachCode() {
    val names = mapOf(0 to "ready", -1403 to "paper_out", -1404 to "fault", -1405 to "too_hot",
      -1406 to "printing", -1402 to "param_error", -7 to "error:-7")
    for ((code, name) in names) {
      System.setProperty("zcs.printerStatus", code.toString())
      assertEquals(name, call("getPrinterStatus").value)
    }
  }

  @Test
  fun printReceiptPrintsTheReceipt() {
    val call = call("printReceipt", JSONObject("""{"amount":"10.00","reference":"INV-1"}"""))
    assertEquals(mapOf("status" to "ready"), call.value)
    val lines = printed()
    assertTrue(lines.all { it.length == 32 })
    // Labels go left and values right in 32 columns: the 6 letters of Amount, then 21 spaces, then
    // the 5 characters of 10.00.
    assertTrue(lines.contains("Amount                     10.00"))
    assertTrue(lines.contains("Merchant receives          10.00"))
    assertEquals(2, lines.count { it.trim() == "INV-1" })
    assertFalse(lines.any { it.startsWith("Paid by") || it.startsWith("Issued") })
  }

  @Test
  fun printReceiptPrintsEachFieldGivenAndPadsLabelledLines() {
    val receipt = JSONObject(mapOf("amount" to "25.50", "reference" to "INV-2", "dateTime" to "2026-12-16 09:30",
      "qrData" to "https://pay.example/r/2", "title" to "Corner Shop", "payer" to "A".repeat(24),
      "merchant" to "Corner Shop Ltd", "gross" to "26.01", "fee" to "0.51", "settlement" to "Next day",
      "footer" to "Thank you!"))
    assertEquals(mapOf("status" to "ready"), call("printReceipt", receipt).value)
    val lines = printed().map { it.trim() }
    for (line in listOf("Corner Shop", "Corner Shop Ltd", "Thank you!", "https://pay.example/r/2",
        "Paid by " + "A".repeat(24), "Customer fee (2%)           0.51", "Settlement              Next day")) {
      assertTrue(line, lines.contains(line))
    }
    // With 24 letters one space follows Paid by (8 + 24 = 32); with 23 the value is pushed right
    // to leave two spaces (9 + 23 = 32).
    receipt.put("payer", "A".repeat(23))
    call("printReceipt", receipt)
    assertTrue(printed().contains("Paid by  " + "A".repeat(23)))
  }

  @Test
  fun printReceiptRejectsOnPaperOutAndOnPrintErrors() {
    val receipt = JSONObject("""{"amount":"1.00","reference":"R"}""")
    // Code -1406, which getPrinterStatus names printing, is expected to give no error message; an
    // unknown code puts its number in the message.
    val errors = mapOf(-1403 to "Printer is out of paper", -1404 to "Printer fault",
      -1405 to "Printer overheated — let it cool down", -9 to "Printer error (code -9)", -1406 to null)
    for ((code, error) in errors) {
      System.setProperty("zcs.printerStatus", code.toString())
      assertEquals(error, call("printReceipt", receipt).error)
    }
  }

  @Test
  fun printBitmapPrintsADataUrlOrBareBase64AndRejectsWhatIsNoImage() {
    val png = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAC0lEQVR4nGNgwAUAABoAAbw84EEAAAAASUVORK5CYII="
    assertEquals(mapOf("status" to "ready"), call("printBitmap", "data:image/png;base64,$png").value)
    assertEquals(listOf("[image 4x2]"), printed().map { it.trim() })
    assertEquals(mapOf("status" to "ready"), call("printBitmap", png).value)
    // Base64 that decodes but is no image gives the decode error, while a one-character payload
    // fails with a Print failed message.
    assertEquals("Could not decode receipt image", call("printBitmap", "bm90IGFuIGltYWdl").error)
    assertTrue(call("printBitmap", "data:image/png;base64,A").error!!.startsWith("Print failed"))
  }

  private fun nfc(enabled: Boolean): NfcAdapter {
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    return NfcAdapter.getDefaultAdapter(activity).also { shadowOf(it).setEnabled(enabled) }
  }

  /**
   * The id bytes 04 A1 0F are expected back as the hex uid 04A10F; createMockTag takes one extras
   * Bundle per technology.
   */
  private fun tag(vararg techs: Int): Tag =
    Tag.createMockTag(byteArrayOf(0x04, 0xA1.toByte(), 0x0F), techs, Array(techs.size) { Bundle() }, 0L)

  @Test
  fun readNfcTagGivesTheTappedTagsUidAndType() {
    val adapter = nfc(true)
    // Called without the helper because the promise settles only after a tag is dispatched; the
    // idle below runs the module's posted work first.
    val call = Call()
    zallaLio.call("readNfcTag", listOf(5000), call)
    shadowOf(Looper.getMainLooper()).idle()
    shadowOf(adapter).dispatchTagDiscovered(tag(TagTechnology.ISO_DEP, TagTechnology.NFC_B, TagTechnology.NFC_A))
    assertEquals(mapOf("uid" to "04A10F", "type" to 1), call.value)
    assertFalse(shadowOf(adapter).isInReaderMode)
  }

  @Test
  fun readNfcTagTypesFollowTheTechnologyOrder() {
    // With the test above, the expected types are NFC-A 1, NFC-B 2, NFC-F 3, NFC-V 4, and 0 for
    // ISO-DEP alone. A with B gives 1 and V with B gives 2, so the technology earliest in that
    // order wins.
    val types = mapOf(intArrayOf(TagTechnology.NFC_V, TagTechnology.NFC_B) to 2,
      intArrayOf(TagTechnology.NFC_V, TagTechnology.NFC_F) to 3, intArrayOf(TagTechnology.NFC_V) to 4,
      intArrayOf(TagTechnology.ISO_DEP) to 0)
    val adapter = nfc(true)
    for ((techs, type) in types) {
      val call = Call()
      zallaLio.call("readNfcTag", listOf(5000), call)
      shadowOf(Looper.getMainLooper()).idle()
      shadowOf(adapter).dispatchTagDiscovered(tag(*techs))
      assertEquals(type, (call.value as Map<*, *>)["type"])
    }
  }

  @Test
  fun readNfcTagTimesOutAfterAtLeastOneSecond() {
    nfc(true)
    val call = Call()
    zallaLio.call("readNfcTag", listOf(200), call)
    // 200 ms is asked for, yet the call is still pending after 999 ms of looper time and rejects 1
    // ms later, so shorter timeouts become one second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
    assertEquals(1L, call.done.count)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals("No tag detected before timeout", call.error)
  }

  @Test
  fun readNfcTagRejectsWithoutActivityOrNfc() {
    nfc(false)
    assertEquals("NFC is turned off in system settings", call("readNfcTag", 1000).error)
    ShadowNfcAdapter.setNfcHardwareExists(false)
    assertEquals("NFC is not available on this device", call("readNfcTag", 1000).error)
    // A bare module's AppContext has no currentActivity, and NFC hardware is also absent here, so
    // getting the activity message shows that the activity check runs first.
    val module = SmartposModule()
    assertEquals("No foreground activity for the NFC scan",
      Call().also { module.definition().call("readNfcTag", listOf(1000), it) }.error)
  }
}
