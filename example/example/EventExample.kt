// Example: an InteropEvent with the name and JSON data given, dispatched as React Native's event
// dispatcher does, to an emitter that prints what it received.
//
//   mvn -q test-compile exec:java -Dexec.mainClass=example.EventExampleKt -Dexec.args="topChange '{\"value\":42}'"
package example

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import interop.InteropEvent
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

fun main(args: Array<String>) = runExample(EventExample::class.java, args)

/**
 * Prints each event and ignores touches, so only receiveEvent shows what dispatch delivered.
 */
class PrintingEmitter : RCTEventEmitter {
  override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) =
    println("received $eventName for view $targetTag: $event")

  override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
}

@RunWith(RobolectricTestRunner::class)
class EventExample {
  @Test
  fun run() {
    val args = exampleArgs()
    // The JSON is optional and defaults to an empty object, while the event name in args[0] is
    // required.
    val json = JSONObject(args.getOrElse(1) { "{}" })
    // JavaOnlyMap.of takes keys and values alternately, so {"value":42} becomes of("value", 42); a
    // nested object or array is passed as the JSONObject or JSONArray that json.get gives.
    val data = JavaOnlyMap.of(*json.keys().asSequence().flatMap { sequenceOf(it, json.get(it)) }.toList().toTypedArray())
    InteropEvent(args[0], data, 1, 42).dispatch(PrintingEmitter())
  }
}
