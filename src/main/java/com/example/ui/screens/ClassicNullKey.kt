/*
 * Supplies a null key for any item, regardless of its value.
 */
package com.example.ui.screens

internal object ClassicNullKey : Function1<Any?, Nothing?> {
  override fun invoke(p1: Any?): Nothing? = null
}
