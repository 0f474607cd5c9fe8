/*
 * Reads remote-VPN access from central JSON. The features.remoteVpn flag decides, and a missing
 * features object or key counts as included. included also requires a non-null, active snapshot.
 */
package com.example.ui.screens

import com.example.data.CentralSnapshot

import org.json.JSONObject

object VpnEntitlement {
    fun included(snapshot: CentralSnapshot?): Boolean {
        if (snapshot == null || !snapshot.active) return false
        val features = snapshot.rights.optJSONObject("features") ?: return true
        return features.optBoolean("remoteVpn", true)
    }

    fun planIncludes(plan: JSONObject): Boolean {
        val features = plan.optJSONObject("features") ?: return true
        return features.optBoolean("remoteVpn", true)
    }

    /**
     * For example, plan A with remoteVpn false and plan B with no features give [B]. Blank names
     * are dropped, and a null snapshot gives an empty list.
     */
    fun plansWithVpn(snapshot: CentralSnapshot?): List<String> = snapshot
        ?.items("plans")
        ?.filter(VpnEntitlement::planIncludes)
        ?.map { it.optString("name") }
        ?.filter { it.isNotBlank() }
        .orEmpty()
}
