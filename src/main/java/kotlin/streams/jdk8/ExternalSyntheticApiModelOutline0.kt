/*
 * Static helpers that each forward one call to the passed object: starting a foreground service,
 * reading a per-class cache, or relaying a PHY update to a GATT callback.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "EXPOSED_PARAMETER_TYPE")
package kotlin.streams.jdk8

import android.bluetooth.BluetoothGatt
import android.content.ComponentName
import android.content.Intent
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuCallback

object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(service: DfuBaseService, intent: Intent): ComponentName? {
        // May return null when the service cannot be found.
        return service.startForegroundService(intent)
    }

    // The cache is an anonymous ClassValue subclass, so it is typed by its base class here
    @JvmStatic
    fun m(cache: ClassValue<*>, clazz: Class<*>): Any? {
        // ClassValue computes the value once per class, so later calls with the same class return
        // the stored one.
        return cache.get(clazz)
    }

    @JvmStatic
    fun m(callback: DfuCallback.DfuGattCallback, gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
        // Arguments pass through unchanged and in order.
        callback.onPhyUpdate(gatt, txPhy, rxPhy, status)
    }
}
