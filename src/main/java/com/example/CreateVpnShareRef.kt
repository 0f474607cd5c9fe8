package com.example

import com.example.ui.KawarViewModel

/**
 * The limit is nullable; a null limit reaches createVpnShare unchanged, this wrapper applies no default.
 */
internal class CreateVpnShareRef(private val receiver: KawarViewModel) : Function3<String, String, Int?, Unit> {
    override fun invoke(name: String, code: String, limit: Int?) {
        receiver.createVpnShare(name, code, limit)
    }
}
