/*
 * Wraps a named event and its optional payload map, addressed by surface and view tag, and hands
 * both back unchanged when React Native's event system asks.
 */
package interop

import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.annotations.internal.LegacyArchitectureLogger
import com.facebook.react.uimanager.events.Event

class InteropEvent(
    private val interopEventName: String,
    private val eventData: WritableMap?,
    surfaceId: Int,
    viewTag: Int,
) : Event<InteropEvent>(surfaceId, viewTag) {
    private companion object {
        /**
         * Runs once, when the class is first initialized, not once per event.
         */
        init {
            // Reports use of this legacy-architecture event type
            LegacyArchitectureLogger.assertLegacyArchitecture("InteropEvent")
        }
    }

    override fun getEventName(): String = interopEventName

    override fun getEventData(): WritableMap? {
        return eventData
    }
}
