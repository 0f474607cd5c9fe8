/*
 * Hosts the Compose app screen and keeps one floating text-selection toolbar under control.
 * onCreate loads the stored theme into a shared holder before setContent draws KawarApp with the
 * view model. onResume registers a language callback, refreshes central data and acts on a
 * notifications extra in the intent that onNewIntent stores. The window action-mode hooks, the
 * wrapped callback and onDestroy all set or clear currentFloatingActionMode, so the field names at
 * most one floating toolbar. onDestroy undoes the onResume registration only while it still holds
 * this activity's lambda.
 */
package com.example

import android.graphics.Rect
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.service.RouterKeepAliveService
import com.example.ui.KawarNavDestination
import com.example.ui.KawarViewModel
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    private val viewModel: KawarViewModel by viewModels()
    /**
     * Tracks the floating toolbar now shown, so a new one can finish the old one and onDestroy can
     * close it.
     */
    private var currentFloatingActionMode: ActionMode? = null
    /**
     * Keeps the exact lambda set in onResume, so onDestroy can compare by identity and leave a
     * callback set by another activity in place.
     */
    private var languageCallback: ((com.example.ui.i18n.AppLanguage) -> Unit)? = null

    override fun onResume() {
        super.onResume()
        // Set again on every resume, so the activity that resumed last owns the global callback; a
        // chosen language is saved to the account by its code.
        com.example.ui.i18n.LanguageSync.onUserChoice = { viewModel.saveAccountLanguage(it.code) }
        languageCallback = com.example.ui.i18n.LanguageSync.onUserChoice
        viewModel.refreshCentral()
        // The extra is removed after navigating so later resumes with the same intent do not jump
        // to notifications again; while logged out it stays for a later resume.
        if (intent.getBooleanExtra("open_notifications", false) && viewModel.isLoggedIn.value) {
            viewModel.navigateTo(KawarNavDestination.NOTIFICATIONS)
            intent.removeExtra("open_notifications")
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets the next onResume see the extra of the newest launch.
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loaded before setContent so the first composition already uses the stored theme.
        com.example.ui.theme.KawarThemes.current =
            com.example.ui.theme.KawarThemeStore.load(this)
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                KawarApp(viewModel)
            }
        }
    }

    // Wraps the floating text toolbar callback so that failures inside it never crash the activity.
    override fun onWindowStartingActionMode(
        callback: ActionMode.Callback?,
        type: Int
    ): ActionMode? {
        // Only floating modes with a callback are wrapped; all others go straight to the
        // framework.
        if (type == ActionMode.TYPE_FLOATING && callback != null) {
            try {
                // Any older floating toolbar is finished first, so only the new one is tracked.
                currentFloatingActionMode?.finish()
            } catch (_: Throwable) {
            }
            currentFloatingActionMode = null

            val safeCallback = object : ActionMode.Callback2() {
                // Makes the destroy work below run at most once for this wrapper.
                private var isDestroyed = false

                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return try {
                        currentFloatingActionMode = mode
                        callback.onCreateActionMode(mode, menu)
                    } catch (_: Throwable) {
                        // Returning false from create tells the framework not to start the mode.
                        false
                    }
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    return try {
                        callback.onPrepareActionMode(mode, menu)
                    } catch (_: Throwable) {
                        false
                    }
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    return try {
                        callback.onActionItemClicked(mode, item)
                    } catch (_: Throwable) {
                        false
                    }
                }

                override fun onDestroyActionMode(mode: ActionMode) {
                    if (isDestroyed) return
                    isDestroyed = true
                    // Identity check, so a newer mode already in the field is not cleared by an
                    // older mode's destroy.
                    if (currentFloatingActionMode === mode) {
                        currentFloatingActionMode = null
                    }
                    try {
                        callback.onDestroyActionMode(mode)
                    } catch (_: Throwable) {
                    }
                }

                override fun onGetContentRect(mode: ActionMode?, view: View?, outRect: Rect?) {
                    try {
                        // Only a Callback2 can supply the content rect; otherwise the default from
                        // Callback2 is used.
                        if (callback is ActionMode.Callback2) {
                            callback.onGetContentRect(mode, view, outRect)
                        } else {
                            super.onGetContentRect(mode, view, outRect)
                        }
                    } catch (_: Throwable) {
                    }
                }
            }

            return try {
                val actionMode = super.onWindowStartingActionMode(safeCallback, type)
                // The returned mode replaces whatever onCreateActionMode stored; a null result
                // clears the field.
                currentFloatingActionMode = actionMode
                actionMode
            } catch (_: Throwable) {
                null
            }
        }

        return try {
            super.onWindowStartingActionMode(callback, type)
        } catch (_: Throwable) {
            null
        }
    }

    override fun onActionModeStarted(mode: ActionMode?) {
        // Floating modes started by other paths are tracked here as well.
        if (mode != null && mode.type == ActionMode.TYPE_FLOATING) {
            currentFloatingActionMode = mode
        }
        try {
            super.onActionModeStarted(mode)
        } catch (_: Throwable) {
        }
    }

    override fun onActionModeFinished(mode: ActionMode?) {
        if (currentFloatingActionMode === mode) {
            currentFloatingActionMode = null
        }
        try {
            super.onActionModeFinished(mode)
        } catch (_: Throwable) {
        }
    }

    override fun onDestroy() {
        // The keep-alive service is stopped only when the activity is really finishing, not when
        // it is recreated after a configuration change.
        if (isFinishing) {
            RouterKeepAliveService.stop(this)
        }

        try {
            currentFloatingActionMode?.finish()
        } catch (_: Throwable) {
        }
        currentFloatingActionMode = null

        // The global language callback is cleared only if it still belongs to this activity.
        if (com.example.ui.i18n.LanguageSync.onUserChoice === languageCallback) {
            com.example.ui.i18n.LanguageSync.onUserChoice = null
        }
        languageCallback = null

        super.onDestroy()
    }
}
