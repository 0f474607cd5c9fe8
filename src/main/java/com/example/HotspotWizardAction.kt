/*
 * Adapts the view model's runHotspotWizard to a five-argument function type, forwarding each
 * argument by name. The logo data, logo extension and options arguments may be null and pass
 * through unchanged.
 */
package com.example

import com.example.mikrotik.HotspotFullSetup
import com.example.ui.KawarViewModel

class HotspotWizardAction(
    private val viewModel: KawarViewModel
) : (String, String, String?, String?, HotspotFullSetup.Options?) -> Unit {
    override fun invoke(ssid: String, passphrase: String, logoBase64: String?, logoExt: String?, options: HotspotFullSetup.Options?) =
        viewModel.runHotspotWizard(
            ssid = ssid,
            passphrase = passphrase,
            logoBase64 = logoBase64,
            logoExt = logoExt,
            options = options
        )
}
