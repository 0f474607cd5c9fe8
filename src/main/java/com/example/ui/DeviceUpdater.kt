/*
 * Pushes each emitted device id and deactivation flag to the central service only while the model
 * reports a login; emissions while logged out are dropped.
 */
package com.example.ui

internal class DeviceUpdater(private val model: KawarViewModel, private val scope: kotlinx.coroutines.CoroutineScope) : kotlinx.coroutines.flow.FlowCollector<Pair<String, Boolean>> {
    override suspend fun emit(value: Pair<String, Boolean>) {
        val (deviceId, deactivated) = value
        if (model._isLoggedIn.value == true) {
            // A failing update does not end the collection.
            runCatching { model.central.updateDevice(deviceId, deactivated) }
        }
    }
}
