/*
 * Stand-in for the watch's Health Services (androidx.health.services.client), which no registry
 * here serves: only what DeviceFall and FallEventService call. It keeps the passive listener that
 * was registered, so a run can see it, and delivers nothing by itself; a host hands a HealthEvent
 * to the service's onHealthEventReceived.
 */
package androidx.health.services.client

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.health.services.client.data.HealthEvent
import androidx.health.services.client.data.PassiveListenerConfig

object HealthServices {
    private val client = HealthServicesClient()

    @JvmStatic
    fun getClient(context: Context): HealthServicesClient = client
}

class HealthServicesClient {
    val passiveMonitoringClient = PassiveMonitoringClient()
}

class PassiveMonitoringClient {
    var service: Class<out PassiveListenerService>? = null
        private set
    var config: PassiveListenerConfig? = null
        private set

    fun setPassiveListenerServiceAsync(
        service: Class<out PassiveListenerService>,
        config: PassiveListenerConfig,
    ) {
        this.service = service
        this.config = config
    }

    fun clearPassiveListenerServiceAsync() {
        service = null
        config = null
    }
}

abstract class PassiveListenerService : Service() {
    open fun onHealthEventReceived(event: HealthEvent) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
