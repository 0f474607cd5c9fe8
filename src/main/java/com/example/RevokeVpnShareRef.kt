package com.example

import com.example.ui.KawarViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

/**
 * The descriptor names org/json/JSONObject; the share is forwarded as a JSON object.
 */
private class RevokeVpnShareRef(viewModel: KawarViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    KawarViewModel::class.java,
    "revokeVpnShare",
    "revokeVpnShare(Lorg/json/JSONObject;)V",
    0
), Function1<JSONObject, Unit> {
    /**
     * The same JSONObject instance reaches revokeVpnShare.
     */
    override fun invoke(share: JSONObject) {
        (receiver as KawarViewModel).revokeVpnShare(share)
    }
}
