// Example: the fingerprint reader used as an app uses it, against the sensor's stand-in. It opens
// the reader, enrols a finger into the slot given (image upload, then store), counts, searches,
// downloads the template, deletes it, searches again and closes, printing each result and callback.
//
//   mvn -q test-compile exec:java -Dexec.mainClass=example.FingerprintExampleKt -Dexec.args=2
package example

import com.zcs.base.SmartPosJni
import com.zcs.sdk.fingerprint.FingerprintListener
import com.zcs.sdk.util.StringUtils
import fingerprint.FingerprintDevice
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun main(args: Array<String>) = runExample(FingerprintExample::class.java, args)

@RunWith(RobolectricTestRunner::class)
class FingerprintExample {
  // Each callback releases one permit and each awaitCallback takes one, so every asynchronous call
  // is paired with the next callback in order; a callback that comes early is kept for the wait
  // that follows.
  private val callbacks = Semaphore(0)

  private fun callback(text: String) {
    println(text)
    callbacks.release()
  }

  /** Waits for the callback of an asynchronous call. */
  private fun awaitCallback() = check(callbacks.tryAcquire(10, TimeUnit.SECONDS)) { "no callback" }

  @Test
  fun run() {
    // Slot 1 when no argument is given; a non-numeric argument fails in toInt.
    val slot = exampleArgs().firstOrNull()?.toInt() ?: 1
    // getInstance keeps a single device, and the jni it was first given, for the whole run.
    val device = FingerprintDevice.getInstance(SmartPosJni())
    device.setListener(object : FingerprintListener {
      override fun onAuthenticationSucceeded(fingerId: Int, score: Int) =
        callback("onAuthenticationSucceeded($fingerId, $score)")
      override fun onAuthenticationFailed(error: Int) = callback("onAuthenticationFailed($error)")
      override fun onEnrollmentProgress(fingerId: Int, remaining: Int, error: Int) =
        callback("onEnrollmentProgress($fingerId, $remaining, $error)")
      override fun onGetImageFeature(error: Int, feature: ByteArray?) =
        callback("onGetImageFeature($error, ${feature?.let { StringUtils.convertBytesToHex(it) }})")
      override fun onGetImageComplete(error: Int, image: ByteArray?) =
        callback("onGetImageComplete($error, ${image?.size} bytes)")
      override fun onGetImageISOFeature(error: Int, feature: ByteArray?) =
        callback("onGetImageISOFeature($error, ${feature?.let { StringUtils.convertBytesToHex(it) }})")
    })

    // openDevice, queryTemplateCount, captureImage and closeDevice return their result directly
    // and need no wait.
    println("openDevice: ${device.openDevice()}")
    // clearTemplate starts the image upload, answered by onGetImageComplete, and storeTemplate
    // then stores it, answered by onEnrollmentProgress.
    device.clearTemplate(slot)
    awaitCallback()
    device.storeTemplate(slot, 1, slot)
    awaitCallback()
    println("queryTemplateCount: ${device.queryTemplateCount()}")
    println("captureImage: ${device.captureImage()}")
    // The first argument comes back as the callback's fingerId and the second is the slot
    // searched; after deleteTemplate the same search reports onAuthenticationFailed.
    device.searchTemplate(slot, slot)
    awaitCallback()
    device.downloadTemplate(slot)
    awaitCallback()
    device.deleteTemplate(slot)
    awaitCallback()
    println("queryTemplateCount: ${device.queryTemplateCount()}")
    device.searchTemplate(slot, slot)
    awaitCallback()
    println("closeDevice: ${device.closeDevice()}")
  }
}
