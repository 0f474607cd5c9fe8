/*
 * Batch transport that can also report an acknowledged ID by name.
 */
package com.example.mikrotik

interface RouterAcknowledgedBatchTransport : RouterBatchTransport {
    fun acknowledgedId(name: String): String?
}
