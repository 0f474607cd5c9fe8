package com.example.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Ejecuta [work] y devuelve su resultado a [onDone] en el hilo principal.
 * La cancelación se propaga en lugar de entregarse como fallo.
 */
internal fun <T> portalLaunchLambda(
    work: suspend () -> T,
    onDone: (Result<T>) -> Unit
): suspend CoroutineScope.() -> Unit = {
    val r = runCatching { work() }
    val error = r.exceptionOrNull()
    if (error is CancellationException) throw error
    withContext(Dispatchers.Main, portalLaunchDoneLambda(onDone, r))
}
