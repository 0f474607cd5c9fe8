package com.example.ui

// Pairs the device id with its deactivation flag.
internal class CredentialsCombiner {
    /**
     * Returns both values unchanged, paired as device id then deactivation flag.
     */
    suspend operator fun invoke(deviceId: String, deactivated: Boolean): Pair<String, Boolean> = deviceId to deactivated
}
