/*
 * Runs showOperationMessage with a real SnackbarHostState. It checks that a message set while the
 * previous snackbar is being dismissed is not cleared when that snackbar ends.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.ui.KawarViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The snackbar of operation messages, as KawarApp runs it. */
@RunWith(RobolectricTestRunner::class)
class OperationMessageTest {
    @Test
    fun aMessageSetAsThePreviousSnackbarClosesStaysForItsOwn() = runBlocking {
        val model = KawarViewModel(ApplicationProvider.getApplicationContext())
        val host = SnackbarHostState()
        model._operationMessage.value = "Routeur « Bureau » enregistré."
        val shown = launch { showOperationMessage(mutableStateOf(model.operationMessage.value), host, { it }, model) }
        // Yields until the launched coroutine has put up the first snackbar.
        while (host.currentSnackbarData == null) yield()
        // A task's result lands just as the first snackbar ends, before the page has recomposed.
        model._operationMessage.value = "✓ Automatisation installée (1 élément(s))."
        // Dismissing ends the first snackbar, after which showOperationMessage returns; join waits
        // for that.
        host.currentSnackbarData!!.dismiss()
        shown.join()
        assertEquals("✓ Automatisation installée (1 élément(s)).", model.operationMessage.value)
    }
}
