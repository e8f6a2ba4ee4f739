/*
 * Exposes a device's built-in printer, serial number and NFC reader to JavaScript as an Expo
 * module named ZallaLio. The SDK entry points first run a lazy, synchronized initialisation, which
 * caches the driver manager, system device, printer and executor in fields once init succeeds.
 * Print jobs and the serial lookup are queued on that executor. Receipts are built by appending
 * formatted strings and a QR code, then started with setPrintStart, whose status code becomes
 * either a resolve or an exception. NFC reads enable reader mode on the main thread and race a tag
 * callback against a delayed timeout, and a shared AtomicBoolean lets only the first of them
 * settle the promise.
 */
package zallalio

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.util.Base64
import com.zcs.sdk.DriverManager
import com.zcs.sdk.Printer
import com.zcs.sdk.Sys
import com.zcs.sdk.print.PrnStrFormat
import com.zcs.sdk.print.PrnTextFont
import com.zcs.sdk.print.PrnTextStyle
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.zallalio.ReceiptPayload
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class SmartposModule : Module() {
  private var driverManager: DriverManager? = null
  private var sysDevice: Sys? = null
  private var printer: Printer? = null
  private var executor: ExecutorService? = null
  /**
   * Set to true only after all four fields above are assigned. It stays false after a failed init,
   * so the next call retries.
   */
  @Volatile private var initialized = false

  @Synchronized
  private fun initSdkLocked() {
    // Synchronized on the module instance, so concurrent first calls run the init once; every
    // later call returns here at once.
    if (initialized) return

    val dm = DriverManager.getInstance()
    val sys = dm.baseSysDevice

    // If the first init fails, power the device on and try once more.
    var result = sys.sdkInit()

    // A non-zero sdkInit result counts as failure. The one-second sleep runs while the lock is
    // held, so other callers wait that long too.
    if (result != 0) {
      sys.sysPowerOn()
      try { Thread.sleep(1000) } catch (_: InterruptedException) {}
      result = sys.sdkInit()
    }

    // On failure every field stays null and initialized stays false, so callers see the SDK as
    // unavailable rather than getting an exception.
    if (result != 0) return

    // Keep the SDK's detailed logging off.
    sys.showDetailLog(false)

    driverManager = dm
    sysDevice = sys
    printer = dm.printer
    executor = dm.singleThreadExecutor
    initialized = true
  }

  override fun definition() = ModuleDefinition {
    Name("ZallaLio")

    // Runs synchronously on the caller's thread and can block during the init retry; any thrown
    // error reports false.
    Function("isAvailable") {
      var available = false
      try {
        initSdkLocked()
        available = initialized
      } catch (_: Throwable) {}
      return@Function available
    }

    AsyncFunction("initSdk") { promise: Promise ->
      try {
        initSdkLocked()
        promise.resolve(initialized)
      } catch (e: Throwable) {
        promise.resolve(false)
      }
    }

    AsyncFunction("getSerialNumber") { promise: Promise ->
      try {
        initSdkLocked()
        val sys = sysDevice
        val exec = executor
        if (!initialized || sys == null || exec == null) {
          // SDK not ready: resolve with null.
          promise.resolve(null)
          return@AsyncFunction
        }
        exec.execute {
          try {
            // getSN fills slot 0 of this one-element array. A 0 return means the slot holds the
            // serial; any other code resolves null.
            val sn = arrayOf<String?>(null)
            val result = sys.getSN(sn)
            promise.resolve(if (result == 0) sn[0] else null)
          } catch (e: Throwable) {
            promise.resolve(null)
          }
        }
      } catch (e: Throwable) {
        promise.resolve(null)
      }
    }

    AsyncFunction("getPrinterStatus") { promise: Promise ->
      try {
        val p = getPrinter()
        // Reads the status on the calling thread, not on the executor. For example, -1403 maps to
        // "paper_out" and an unknown -7 maps to "error:-7".
        promise.resolve(statusToString(p.printerStatus))
      } catch (e: CodedException) {
        promise.reject(e)
      } catch (e: Throwable) {
        promise.reject(SmartposException("getPrinterStatus failed", e))
      }
    }

    AsyncFunction("printReceipt") { payload: ReceiptPayload, promise: Promise ->
      runWithPrinter(promise) { p ->
        if (p.printerStatus == -1403) {
          throw SmartposException("Printer is out of paper")
        }

        printReceiptContent(p, payload)
        // The append calls only buffer content; setPrintStart prints it, and its return code
        // decides between resolve and reject.
        throwForPrintStatus(p.setPrintStart())
      }
    }

    AsyncFunction("printBitmap") { data: String, promise: Promise ->
      runWithPrinter(promise) { p ->
        if (p.printerStatus == -1403) {
          throw SmartposException("Printer is out of paper")
        }

        // A null bitmap means the bytes were not an image. Invalid base64 makes Base64.decode
        // throw, which runWithPrinter reports as "Print failed".
        val bitmap = decodeBase64Bitmap(data)
          ?: throw SmartposException("Could not decode receipt image")
        p.setPrintAppendBitmap(bitmap, Layout.Alignment.ALIGN_CENTER)
        throwForPrintStatus(p.setPrintStart())
      }
    }

    AsyncFunction("readNfcTag") { timeoutMs: Int, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject(SmartposException("No foreground activity for the NFC scan"))
        return@AsyncFunction
      }

      val adapter = NfcAdapter.getDefaultAdapter(activity)
      if (adapter == null) {
        promise.reject(SmartposException("NFC is not available on this device"))
        return@AsyncFunction
      }
      if (!adapter.isEnabled) {
        promise.reject(SmartposException("NFC is turned off in system settings"))
        return@AsyncFunction
      }

      // Shared by the starter, the tag callback and the timeout. Whichever flips it first settles
      // the promise, and the others return without touching it.
      val settled = AtomicBoolean(false)
      val handler = Handler(Looper.getMainLooper())
      val timeout = ReaderTimeoutTask(settled, adapter, activity, promise)
      val callback = NfcTagCallback(settled, handler, timeout, adapter, activity, promise, this@SmartposModule)
      val start = ReaderModeStarter(
        adapter,
        activity,
        callback,
        NfcAdapter.FLAG_READER_NFC_A or
          NfcAdapter.FLAG_READER_NFC_B or
          NfcAdapter.FLAG_READER_NFC_F or
          NfcAdapter.FLAG_READER_NFC_V or
          NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
        handler,
        timeout,
        timeoutMs,
        settled,
        promise
      )

      // Start reader mode on the main thread.
      handler.post(start)
    }
  }

  private fun statusToString(status: Int): String = when (status) {
    0 -> "ready"
    -1403 -> "paper_out"
    -1404 -> "fault"
    -1405 -> "too_hot"
    -1406 -> "printing"
    -1402 -> "param_error"
    else -> "error:$status"
  }

  companion object {
    /** Characters per printed line. */
    private const val CHARS_PER_LINE = 32

    /**
     * Numeric codes returned as "type" by readNfcTag, chosen by findTechType.
     */
    private const val NFC_TYPE_UNKNOWN = 0
    private const val NFC_TYPE_TYPE_A = 1
    private const val NFC_TYPE_TYPE_B = 2
    private const val NFC_TYPE_FELICA = 3
    private const val NFC_TYPE_TYPE_V = 4

    /**
     * Handles the setPrintStart code: 0 and -1406 return Unit and every other code throws. For
     * example, -1405 throws the overheating message and -9 throws "Printer error (code -9)".
     */
    private fun throwForPrintStatus(status: Int) = when (status) {
      0,
      -1406 -> Unit // ready or already printing — not a failure
      -1403 -> throw SmartposException("Printer ran out of paper")
      -1404 -> throw SmartposException("Printer fault")
      -1405 -> throw SmartposException("Printer overheated — let it cool down")
      else -> throw SmartposException("Printer error (code $status)")
    }

    /**
     * All receipt text uses the monospace font, which matches the character-count padding in
     * formatLabeledLine.
     */
    private fun createFormat(size: Int, ali: Layout.Alignment, style: PrnTextStyle): PrnStrFormat =
      PrnStrFormat().apply {
        setTextSize(size)
        setAli(ali)
        setStyle(style)
        setFont(PrnTextFont.MONOSPACE)
      }

    private fun formatLabeledLine(label: String, value: String): String {
      // When the label, one space and the value need 32 or more characters, they are joined by a
      // single space. For example, a 17-character label with a 14-character value totals 32 and
      // takes this path.
      if (label.length + value.length + 1 >= CHARS_PER_LINE) return "$label $value"
      // Otherwise the value is right-aligned: "Amount" (6) and "12.00" (5) get 21 spaces and fill
      // exactly 32 characters.
      val padding = CHARS_PER_LINE - label.length - value.length
      return label + " ".repeat(padding) + value
    }
  }

  private fun printLabeledLine(printer: Printer, label: String, value: String, fmt: PrnStrFormat) {
    printer.setPrintAppendString(formatLabeledLine(label, value), fmt)
  }

  /**
   * Appends in print order. Each nullable payload field, label included, is skipped when null,
   * while title, amount and reference are always printed. The amount appears twice, under "Amount"
   * and "Merchant receives".
   */
  private fun printReceiptContent(printer: Printer, payload: ReceiptPayload) {
    val centerFmt = createFormat(30, Layout.Alignment.ALIGN_CENTER, PrnTextStyle.BOLD)
    val centerFmtNormal = createFormat(24, Layout.Alignment.ALIGN_CENTER, PrnTextStyle.NORMAL)
    val leftFmt = createFormat(24, Layout.Alignment.ALIGN_NORMAL, PrnTextStyle.NORMAL)
    val labelFmt = createFormat(24, Layout.Alignment.ALIGN_NORMAL, PrnTextStyle.BOLD)
    val smallCenterFmt = createFormat(22, Layout.Alignment.ALIGN_CENTER, PrnTextStyle.NORMAL)
    // Thirty-two dashes, one full line at CHARS_PER_LINE.
    val dash = "--------------------------------"

    printer.setPrintAppendString(payload.title, centerFmt)
    payload.merchant?.let { printer.setPrintAppendString(it, centerFmtNormal) }
    printer.setPrintAppendString("PROOF OF PAYMENT", centerFmtNormal)
    printer.setPrintAppendString(dash, leftFmt)

    payload.dateTime?.let { printLabeledLine(printer, "Issued", it, leftFmt) }
    payload.payer?.let { printLabeledLine(printer, "Paid by", it, leftFmt) }
    printLabeledLine(printer, "Amount", payload.amount, labelFmt)
    printer.setPrintAppendString(dash, leftFmt)

    payload.fee?.let { printLabeledLine(printer, "Customer fee (2%)", it, leftFmt) }
    payload.gross?.let { printLabeledLine(printer, "Customer paid", it, leftFmt) }
    printLabeledLine(printer, "Merchant receives", payload.amount, labelFmt)
    payload.settlement?.let { printLabeledLine(printer, "Settlement", it, leftFmt) }
    printer.setPrintAppendString(dash, leftFmt)

    printer.setPrintAppendString("REFERENCE", smallCenterFmt)
    printer.setPrintAppendString(payload.reference, smallCenterFmt)

    // QR code falls back to the reference when no QR data is given.
    val qrUrl = payload.qrData ?: payload.reference
    // Skipped when qrData is an empty string, or when qrData is null and reference is empty.
    if (qrUrl.isNotEmpty()) {
      printer.setPrintAppendQRCode(qrUrl, 240, 240, Layout.Alignment.ALIGN_CENTER)
    }

    payload.footer?.let {
      // A blank line separates the footer from the QR code or reference above it.
      printer.setPrintAppendString("", leftFmt)
      printer.setPrintAppendString(it, smallCenterFmt)
    }

    // Three blank lines as a tail feed.
    printer.setPrintAppendString("", leftFmt)
    printer.setPrintAppendString("", leftFmt)
    printer.setPrintAppendString("", leftFmt)
  }

  private fun decodeBase64Bitmap(data: String): Bitmap? {
    // Strips a data-URI prefix, so "data:image/png;base64,AAAA" becomes "AAAA"; plain base64
    // passes through unchanged.
    val base64 = if (data.contains("base64,")) data.substringAfter("base64,") else data
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
  }

  private fun getPrinter(): Printer {
    initSdkLocked()
    // Init has already run, so a null printer here means init failed or the SDK returned no
    // printer.
    return printer ?: throw SmartposException("SmartPos printer not available on this device")
  }

  private fun getExecutorOrThrow(): ExecutorService {
    initSdkLocked()
    return executor ?: throw SmartposException("SmartPos executor not available on this device")
  }

  /**
   * Run a print routine on the SDK's single-threaded executor, reject when
   * [task] throws, and resolve with `{ status: "ready" }` otherwise.
   */
  private fun runWithPrinter(promise: Promise, task: (Printer) -> Unit) {
    val exec: ExecutorService
    try {
      initSdkLocked()
      // Setup errors reject at once on the caller's thread. getExecutorOrThrow repeats init, which
      // returns early after a success.
      exec = getExecutorOrThrow()
    } catch (e: Throwable) {
      promise.reject(SmartposException("SmartPos SDK not available", e))
      return
    }
    // The task and its resolve or reject run later on the SDK executor, so this call returns
    // before printing finishes.
    exec.execute {
      try {
        task(getPrinter())
        promise.resolve(mapOf("status" to "ready"))
      } catch (e: SmartposException) {
        promise.reject(e)
      } catch (e: Throwable) {
        // A SmartposException from the task is passed through unchanged; any other throwable is
        // wrapped, with its toString in the message.
        promise.reject(SmartposException("Print failed: $e", e))
      }
    }
  }

  /**
   * Map an NFC technology list to a numeric type code, 0 when no known
   * technology matches.
   */
  private fun findTechType(tag: Tag): Int {
    // A null techList yields 0. Names are matched by substring, so "android.nfc.tech.NfcA" counts
    // as NfcA.
    val techList = tag.techList ?: return NFC_TYPE_UNKNOWN
    // Order matters: NfcA wins over NfcB, then NfcF, then NfcV.
    if (techList.any { it.contains("NfcA") }) return NFC_TYPE_TYPE_A
    if (techList.any { it.contains("NfcB") }) return NFC_TYPE_TYPE_B
    if (techList.any { it.contains("NfcF") }) return NFC_TYPE_FELICA
    if (techList.any { it.contains("NfcV") }) return NFC_TYPE_TYPE_V
    return NFC_TYPE_UNKNOWN
  }

  // ── NFC reader mode helpers ──

  private object ByteHexFormatter {
    /**
     * Two uppercase hex digits per byte; a negative byte such as -95 gives "A1".
     */
    private fun byteToHex(b: Byte): CharSequence = "%02X".format(b)
    fun formatByte(b: Byte) = byteToHex(b)
  }

  private class ReaderModeStarter(
    private val adapter: NfcAdapter,
    private val activity: Activity,
    private val callback: NfcAdapter.ReaderCallback,
    private val flags: Int,
    private val handler: Handler,
    private val timeoutTask: ReaderTimeoutTask,
    private val timeoutMs: Int,
    private val settled: AtomicBoolean,
    private val promise: Promise,
  ) : Runnable {
    override fun run() {
      try {
        // Runs on the main looper because it was posted through handler; no extras bundle is
        // passed.
        adapter.enableReaderMode(activity, callback, flags, null)
        // The timeout is armed only after reader mode starts, with a floor of 1000 ms, so a
        // timeoutMs of 0 or 300 waits 1000 ms.
        handler.postDelayed(timeoutTask, timeoutMs.coerceAtLeast(1000).toLong())
      } catch (e: Throwable) {
        // Rejects only if neither the callback nor the timeout has already settled the promise.
        if (settled.compareAndSet(false, true)) {
          promise.reject(SmartposException("readNfcTag failed: $e", e))
        }
      }
    }
  }

  private class NfcTagCallback(
    private val settled: AtomicBoolean,
    private val handler: Handler,
    private val timeoutTask: ReaderTimeoutTask,
    private val adapter: NfcAdapter,
    private val activity: Activity,
    private val promise: Promise,
    private val module: SmartposModule,
  ) : NfcAdapter.ReaderCallback {
    override fun onTagDiscovered(tag: Tag) {
      // Any later tag, or a tag that arrives after the timeout fired, is ignored here.
      if (!settled.compareAndSet(false, true)) return
      // Cancels the pending timeout on the same main handler it was posted to.
      handler.removeCallbacks(timeoutTask)
      try {
        adapter.disableReaderMode(activity)
      } catch (ignored: Throwable) {}
      // A null tag id gives an empty uid; the bytes 04 and A1 give "04A1".
      val uid = tag.id?.joinToString(separator = "") { ByteHexFormatter.formatByte(it) }.orEmpty()
      promise.resolve(mapOf("uid" to uid, "type" to module.findTechType(tag)))
    }
  }

  private class ReaderTimeoutTask(
    private val settled: AtomicBoolean,
    private val adapter: NfcAdapter,
    private val activity: Activity,
    private val promise: Promise,
  ) : Runnable {
    override fun run() {
      // Returns early when a tag was already read or the start failed; otherwise it stops reader
      // mode and rejects.
      if (!settled.compareAndSet(false, true)) return
      try {
        adapter.disableReaderMode(activity)
      } catch (ignored: Throwable) {}
      promise.reject(SmartposException("No tag detected before timeout"))
    }
  }
}
