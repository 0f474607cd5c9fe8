/*
 * Rolls profileId back to directory with a deployer built for this call, returning its Boolean
 * result.
 */
package com.example.ui

import com.example.mikrotik.RouterOsApi
import com.example.portallab.PortalLabDeployer

internal suspend fun KawarViewModel.rollbackPortalLab(api: RouterOsApi, profileId: String, directory: String): Boolean {
    val deployer = PortalLabDeployer(api, central.portalCloud)
    return deployer.rollbackTo(profileId, directory)
}
