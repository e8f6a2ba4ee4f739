// The start: does the Expo host's part under Robolectric and no more. It reads
// expo-module.config.json, creates the module classes that it names, finds the module by its Name
// and calls a function by name with JSON arguments as JavaScript would, then prints what the
// promise resolved or rejected.
//
//   mvn -q test-compile exec:java -Dexec.args="ZallaLio.printReceipt '{\"amount\":\"10.00\",\"reference\":\"INV-1\"}'"
//
// Settings: zcs.* choose what the device reports (see stubs/com/zcs/sdk); nfc=off or nfc=none turn
// NFC off or leave it out; nfc.tag=ID:TECH,TECH (hex id, e.g. 04A1B2C3:NfcA,IsoDep) is the tag tapped.
package example

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

fun main(args: Array<String>) = runExample(ExpoHost::class.java, args)

/** Runs [example] under Robolectric with [args], which cross into the sandbox as a system property. */
fun runExample(example: Class<*>, args: Array<String>) {
  // The unit separator joins the arguments so that one containing spaces or quotes stays whole; an
  // argument that itself contains that character would be split.
  System.setProperty("example.args", args.joinToString("\u001f"))
  val result = JUnitCore.runClasses(example)
  result.failures.forEach { println("failed: ${it.trace}") }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Empty pieces are dropped, so no arguments, or an empty one, give no entry, and
 * exampleArgs().firstOrNull() then falls back to a default.
 */
fun exampleArgs(): List<String> = System.getProperty("example.args", "").split('\u001f').filter { it.isNotEmpty() }

/** The host's JavaScript side: prints how the call settled. */
class PrintingPromise : Promise {
  val settled = CountDownLatch(1)

  override fun resolve(value: Any?) {
    // A String is printed JSON-quoted; other values go through JSONObject.wrap, so maps and
    // collections print as JSON.
    println("resolved: " + if (value is String) JSONObject.quote(value) else JSONObject.wrap(value))
    settled.countDown()
  }

  override fun reject(exception: CodedException) {
    println("rejected: ${exception.message}")
    settled.countDown()
  }
}

/** Creates each module that expo-module.config.json names for Android, keyed by its Name. */
fun loadModules(activity: Activity): Map<String, ModuleDefinition> {
  // Read relative to the working directory, so the host must be started where
  // expo-module.config.json lies.
  val config = JSONObject(File("expo-module.config.json").readText())
  val classes = config.getJSONObject("android").getJSONArray("modules")
  // Each class needs a no-argument constructor and must be a Module; two modules with the same
  // Name keep only the later one.
  return (0 until classes.length()).associate { i ->
    val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
    module.appContext.currentActivity = activity
    module.definition().let { it.name to it }
  }
}

private val TECHNOLOGIES = mapOf(
  "NfcA" to TagTechnology.NFC_A,
  "NfcB" to TagTechnology.NFC_B,
  "NfcF" to TagTechnology.NFC_F,
  "NfcV" to TagTechnology.NFC_V,
  "IsoDep" to TagTechnology.ISO_DEP,
)

/** The tag that the setting nfc.tag describes, or null. */
fun settingTag(): Tag? {
  val setting = System.getProperty("nfc.tag") ?: return null
  // "04A1B2C3" becomes the four bytes 04 A1 B2 C3; an odd last digit stands alone as one byte.
  val id = setting.substringBefore(':').chunked(2).map { it.toInt(16).toByte() }.toByteArray()
  // Technology names not in TECHNOLOGIES are skipped, and without a colon the list is empty, so
  // the tag carries no technology.
  val techs = setting.substringAfter(':', "").split(',').mapNotNull { TECHNOLOGIES[it] }.toIntArray()
  return Tag.createMockTag(id, techs, Array(techs.size) { Bundle() }, 0L)
}

@RunWith(RobolectricTestRunner::class)
class ExpoHost {
  @Test
  fun run() {
    val args = exampleArgs()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // "on", the default, gives an enabled adapter, "off" an adapter that is off, and "none" no NFC
    // hardware or feature; any other value acts as "off".
    val nfc = System.getProperty("nfc", "on")
    ShadowNfcAdapter.setNfcHardwareExists(nfc != "none")
    shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, nfc != "none")
    val adapter = NfcAdapter.getDefaultAdapter(activity)
    // With no NFC hardware the adapter can be null, hence the safe call here and the null check
    // below.
    adapter?.let { shadowOf(it).setEnabled(nfc == "on") }
    var tag = settingTag()

    // Splits at the first dot only, so "A.b.c" gives module "A" and function "b.c"; an argument
    // without a dot fails here.
    val (moduleName, functionName) = args[0].split('.', limit = 2)
    val module = loadModules(activity)[moduleName] ?: error("No module $moduleName")
    val promise = PrintingPromise()
    // Each later argument is parsed as one JSON value: an object, array, number, true, false or
    // quoted string, while unquoted text becomes a plain String.
    module.call(functionName, args.drop(1).map { JSONTokener(it).nextValue() }, promise)

    // The main looper runs what the module posts to it; the tag is tapped once reader mode is on.
    while (!promise.settled.await(10, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      if (tag != null && adapter != null && shadowOf(adapter).isInReaderMode) {
        shadowOf(adapter).dispatchTagDiscovered(tag)
        // Cleared so the tag is tapped only once; the loop itself has no time limit and ends only
        // when the promise settles.
        tag = null
      }
    }
  }
}
