/*
 * Restores tickets by fetching the router data again, passing true.
 */
package com.example.ui

suspend fun KawarViewModel.restoreTickets() { fetchRouterData(true) }
