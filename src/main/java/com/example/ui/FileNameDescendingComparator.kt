/*
 * Sorts files by name in reverse order, so larger names come first.
 */
package com.example.ui

import java.io.File

class FileNameDescendingComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int = compareValues(second.name, first.name)
}
