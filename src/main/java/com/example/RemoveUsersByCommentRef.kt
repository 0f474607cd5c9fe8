/*
 * Wraps the view model as a three-argument callback; invoke forwards the string, the list of
 * string maps and the second string, in order, to removeUsersByComment.
 */
package com.example

import com.example.ui.KawarViewModel

internal class RemoveUsersByCommentRef(private val receiver: KawarViewModel) : Function3<String, List<Map<String, String>>, String, kotlin.Unit> {
    override fun invoke(p1: String, p2: List<Map<String, String>>, p3: String) {
        receiver.removeUsersByComment(p1, p2, p3)
    }
}
