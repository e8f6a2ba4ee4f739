/*
 * Dispatches two InteropEvents to a recording RCTEventEmitter and checks that receiveEvent gets
 * each one's view tag, name and payload, a null payload included, in dispatch order.
 */
package interop

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InteropEventTest {
    @Test
    fun eventsReachTheEmitterWithTheirNameViewAndData() {
        val received = mutableListOf<String>()
        val emitter = object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
                received.add("$targetTag $eventName $event")
            }

            override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) = Unit
        }
        // The fourth constructor argument is the tag the emitter receives (7 and 8 here); the
        // third, 1, does not appear in what is recorded.
        InteropEvent("topChange", JavaOnlyMap.of("value", "on"), 1, 7).dispatch(emitter)
        InteropEvent("topBlur", null, 1, 8).dispatch(emitter)

        assertEquals(listOf("7 topChange {value=on}", "8 topBlur null"), received)
    }
}
