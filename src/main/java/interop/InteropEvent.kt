package interop

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import legacy.LegacyUsageLogger

class InteropEvent(
    private val eventName: String,
    private val eventData: WritableMap?,
    surfaceId: Int,
    viewTag: Int,
) : Event<InteropEvent>(surfaceId, viewTag) {
    /**
     * Runs once when this class is first initialized, so usage is logged once rather than per
     * dispatched event.
     */
    private companion object {
        init {
            // Reports use of this legacy-architecture event type
            LegacyUsageLogger.logUsage("InteropEvent")
        }
    }

    override fun getEventName(): String = eventName

    override fun getEventData(): WritableMap? {
        return eventData
    }
}
