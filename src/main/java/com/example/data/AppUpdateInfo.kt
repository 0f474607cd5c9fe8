/*
 * Immutable holder for update details; the data class generates equality and copy.
 */
package com.example.data

data class AppUpdateInfo(
    val latestVersionName: String,
    val latestVersionCode: Int,
    val minRequiredVersionCode: Int,
    val isForceUpdate: Boolean,
    val apkUrl: String,
    val releaseNotes: List<String>
)
