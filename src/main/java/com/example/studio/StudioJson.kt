/*
 * Serializes a tree of maps, lists, strings, numbers, booleans and nulls to JSON text by recursive
 * descent into one StringBuilder. The indent argument carries the mode. A value of -1 means
 * compact output with no newlines. A value of 0 or more is the current depth in pretty mode, where
 * nl starts a new line indented two spaces per level. quote escapes every string and map key.
 */
package com.example.studio

/**
 * Dependency-free JSON writer. Map keys keep the maps' iteration order.
 * Integral numbers below 1e15 print without a decimal point (1.0 -> 1).
 * Compact or indented.
 */
object StudioJson {

    fun write(v: Any?, pretty: Boolean = false): String {
        val sb = StringBuilder()
        write(v, sb, if (pretty) 0 else -1)
        return sb.toString()
    }

    private fun nl(sb: StringBuilder, indent: Int) {
        if (indent >= 0) {
            sb.append('\n')
            repeat(indent) { sb.append("  ") }
        }
    }

    private fun write(v: Any?, sb: StringBuilder, indent: Int) {
        when (v) {
            null -> sb.append("null")
            is String -> quote(v, sb)
            is Boolean -> sb.append(v)
            is Number -> {
                val d = v.toDouble()
                // Whole values below 1e15 print as Long: 1.0 -> 1 and -3.0 -> -3. Other values,
                // such as 2.5 or 1e15 and above, use Double's own text, so 1e15 prints as 1.0E15.
                if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e15) sb.append(d.toLong())
                else sb.append(d)
            }
            is Map<*, *> -> {
                sb.append('{')
                var first = true
                for ((k, child) in v) {
                    if (!first) sb.append(',')
                    nl(sb, if (indent >= 0) indent + 1 else -1)
                    // Keys go through toString, so a non-String key is written as its text.
                    quote(k.toString(), sb)
                    sb.append(':')
                    if (indent >= 0) sb.append(' ')
                    write(child, sb, if (indent >= 0) indent + 1 else -1)
                    first = false
                }
                // An empty container closes on the same line, so an empty map is {} even in pretty
                // mode. Otherwise the closing brace goes on a new line at the parent's depth.
                if (!first) nl(sb, indent)
                sb.append('}')
            }
            is List<*> -> {
                sb.append('[')
                var first = true
                for (child in v) {
                    if (!first) sb.append(',')
                    nl(sb, if (indent >= 0) indent + 1 else -1)
                    write(child, sb, if (indent >= 0) indent + 1 else -1)
                    first = false
                }
                if (!first) nl(sb, indent)
                sb.append(']')
            }
            else -> quote(v.toString(), sb) // defensive: unknown runtime types are exported as text
        }
    }

    private fun quote(s: String, sb: StringBuilder) {
        sb.append('"')
        for (ch in s) {
            when {
                ch == '"' -> sb.append("\\\"")
                ch == '\\' -> sb.append("\\\\")
                ch == '\n' -> sb.append("\\n")
                ch == '\r' -> sb.append("\\r")
                ch == '\t' -> sb.append("\\t")
                ch.code < 0x20 -> sb.append("\\u%04x".format(ch.code))
                else -> sb.append(ch)
            }
        }
        sb.append('"')
    }
}
