/*
 * Wraps the view model as a three-argument callback; invoke forwards the string, the list of
 * string maps and the second string, in order, to printUsersByComment.
 */
package com.example

import com.example.ui.KawarViewModel

internal class PrintUsersByCommentRef(private val receiver: KawarViewModel) : Function3<String, List<Map<String, String>>, String, kotlin.Unit> {
    override fun invoke(p1: String, p2: List<Map<String, String>>, p3: String) {
        receiver.printUsersByComment(p1, p2, p3)
    }
}
