/*
 * Wraps the view model as a Uri-and-string callback; invoke forwards both arguments, in order, to
 * restoreBackup.
 */
package com.example

import android.net.Uri
import com.example.ui.KawarViewModel

internal class RestoreBackupRef(private val receiver: KawarViewModel) : Function2<Uri, String, Unit> {
    override fun invoke(p1: Uri, p2: String) {
        receiver.restoreBackup(p1, p2)
    }
}
