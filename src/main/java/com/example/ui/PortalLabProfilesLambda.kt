package com.example.ui

import com.example.mikrotik.RouterOsApi
import com.example.mikrotik.RouterTransport
import com.example.portallab.PortalLabDeployer

/** Lee los perfiles hotspot del router mediante el desplegador del portal. */
internal fun portalLabProfilesLambda(
    model: KawarViewModel
): suspend (RouterOsApi, String) -> List<PortalLabDeployer.HotspotProfile> = { api, _ ->
    PortalLabDeployer(api as RouterTransport, model.central.portalCloud).profiles()
}
