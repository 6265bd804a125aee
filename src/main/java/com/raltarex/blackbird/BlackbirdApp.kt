package com.raltarex.blackbird

import android.app.Application
import com.raltarex.blackbird.core.DiscoveryClient
import com.raltarex.blackbird.core.Prefs
import com.raltarex.blackbird.core.WsClient
import com.raltarex.blackbird.notifications.MessageNotifier
import com.raltarex.blackbird.security.AppSwitcherMask
import com.raltarex.blackbird.security.IdleLocker
import com.raltarex.blackbird.settings.PreferencesRepo
import com.raltarex.blackbird.themes.ThemeManager
import com.raltarex.blackbird.updater.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App singleton. Starts the shared WS client on launch when a token is stored.
 */
class BlackbirdApp : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope or the sibling refresh.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Assigned before the init calls, so code they run can already read instance.
        instance = this
        // Prefs, theme, updater and security are set up first.
        Prefs.init(this)
        ThemeManager.init(this)
        Updater.seedInstalledVersion()
        IdleLocker.attach(this)
        AppSwitcherMask.attach(this)
        // MessageNotifier is installed before the WS starts.
        MessageNotifier.install(this)
        // With an empty token the socket is not started here.
        if (Prefs.get("auth_token").isNotEmpty()) {
            WsClient.start()
        }
        // Best-effort background refreshes; failures are ignored.
        appScope.launch { runCatching { DiscoveryClient.refresh() } }
        appScope.launch { runCatching { PreferencesRepo.refreshFromServer() } }
    }

    companion object {
        /**
         * Reading this before onCreate runs throws UninitializedPropertyAccessException.
         */
        lateinit var instance: BlackbirdApp
            private set
    }
}
