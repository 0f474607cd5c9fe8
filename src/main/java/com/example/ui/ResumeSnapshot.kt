/*
 * Returns the CentralSnapshot produced by resuming central; suspends while it runs.
 */
package com.example.ui

import com.example.data.CentralSnapshot

internal suspend fun KawarViewModel.resumeSnapshot(): CentralSnapshot = central.resume()
