/*
 * Adapts revokeVpnShare into a one-argument function value taking the share as a JSON object.
 */
package com.example

import com.example.ui.KawarViewModel
import org.json.JSONObject

internal class RevokeVpnShareRef(private val receiver: KawarViewModel) : Function1<JSONObject, Unit> {
    override fun invoke(share: JSONObject) {
        receiver.revokeVpnShare(share)
    }
}
