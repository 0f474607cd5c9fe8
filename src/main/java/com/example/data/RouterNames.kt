package com.example.data

object RouterNames {
    /** A saved router's name as shown and sent: control characters dropped, blanks collapsed. */
    fun display(name: String): String = name.filterNot(Char::isISOControl).trim().replace(Regex("\\s+"), " ")
}
