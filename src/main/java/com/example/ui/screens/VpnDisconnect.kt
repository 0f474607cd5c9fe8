package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.CentralRepository
import com.example.data.KawarVpn

// يُعلِّم الراوتر بأنه مشغول طوال مدة قطع الاتصال، ثم يُفرِغ الحالة مهما كانت النتيجة.
private suspend fun disconnectVpn(
    id: String,
    repository: CentralRepository,
    busyRouter: MutableState<String?>
) {
    // The router stays marked busy for the whole suspended disconnect, including when it throws.
    busyRouter.value = id
    try {
        KawarVpn.disconnect(repository)
    } finally {
        // Resets to null even if another router id was written meanwhile; an exception from
        // disconnect still propagates afterwards.
        busyRouter.value = null
    }
}
