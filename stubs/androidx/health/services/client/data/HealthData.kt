/*
 * Stand-in for the watch's Health Services data types (androidx.health.services.client.data):
 * only what DeviceFall and FallEventService use.
 */
package androidx.health.services.client.data

class HealthEvent(val type: Type) {
    enum class Type { FALL_DETECTED }
}

class PassiveListenerConfig(val healthEventTypes: Set<HealthEvent.Type>) {
    class Builder {
        private var healthEventTypes: Set<HealthEvent.Type> = emptySet()

        fun setHealthEventTypes(types: Set<HealthEvent.Type>) = apply { healthEventTypes = types }

        fun build() = PassiveListenerConfig(healthEventTypes)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
