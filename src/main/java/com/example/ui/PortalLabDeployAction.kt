/*
 * Deploys a portal project's files to a router through a PortalLabDeployer built on each call, and
 * pushes its step updates into the view model.
 */
package com.example.ui

import com.example.data.CentralRepository
import com.example.mikrotik.RouterOsApi
import com.example.portallab.PortalLabDeployer
import com.example.portallab.PortalProject

class PortalLabDeployAction(
    private val model: KawarViewModel,
    private val project: PortalProject,
    private val files: Map<String, ByteArray>,
    private val profileId: String,
    private val premium: Boolean,
) {
    /**
     * The device id goes through CentralRepository.routerId before deployment, and each progress
     * callback overwrites the steps shown.
     */
    suspend operator fun invoke(api: RouterOsApi, routerDeviceId: String): PortalLabDeployer.Result =
        PortalLabDeployer(api, model.central.portalCloud).deploy(
            project,
            files,
            CentralRepository.routerId(routerDeviceId),
            profileId,
            premium,
            { steps -> model._portalSteps.value = steps },
        )
}
