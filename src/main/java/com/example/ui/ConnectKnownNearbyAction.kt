/*
 * Activates a nearby router session, first inserting it when it is a different object from the
 * saved one.
 */
package com.example.ui

internal class ConnectKnownNearbyAction(private val session: com.example.data.local.RouterSession, private val saved: com.example.data.local.RouterSession, private val model: KawarViewModel) {
    suspend fun run() {
        if (session !== saved) model.sessionRepository.insertSession(session)
        model.setActiveSession(session)
    }
}
