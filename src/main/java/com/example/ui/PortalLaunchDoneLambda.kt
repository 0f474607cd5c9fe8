package com.example.ui

import com.example.data.NetworkSafety
import kotlinx.coroutines.CoroutineScope

/**
 * Entrega el resultado a [onDone]; un fallo se reemplaza por un mensaje
 * legible de [NetworkSafety].
 */
internal fun <T> portalLaunchDoneLambda(
    onDone: (Result<T>) -> Unit,
    r: Result<T>
): suspend CoroutineScope.() -> Unit = {
    val error = r.exceptionOrNull()
    onDone(if (error == null) r else Result.failure(Exception(NetworkSafety.message(error))))
}
