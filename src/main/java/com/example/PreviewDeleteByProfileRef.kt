/*
 * Wraps the view model as a string-and-Boolean callback; invoke forwards both arguments, in order,
 * to previewDeleteByProfile.
 */
package com.example

import com.example.ui.KawarViewModel

internal class PreviewDeleteByProfileRef(private val receiver: KawarViewModel) : Function2<String, Boolean, kotlin.Unit> {
    override fun invoke(p1: String, p2: Boolean) {
        receiver.previewDeleteByProfile(p1, p2)
    }
}
