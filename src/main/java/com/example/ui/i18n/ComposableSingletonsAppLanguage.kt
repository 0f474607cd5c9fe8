/*
 * A composable lambda that draws a 16 dp check icon with no content description.
 */
package com.example.ui.i18n

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val checkIconLambda: @Composable () -> Unit = {
	Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(16.dp))
}
