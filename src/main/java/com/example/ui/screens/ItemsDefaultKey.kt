/*
 * Key function that ignores its item and always yields null.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

object ItemsDefaultKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
