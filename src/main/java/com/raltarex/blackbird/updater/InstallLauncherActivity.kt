package com.raltarex.blackbird.updater

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

/**
 * Invisible, one-shot activity whose only job is to host the system installer UI,
 * including the "install unknown apps" permission round trip.
 */
class InstallLauncherActivity : AppCompatActivity() {

    companion object {
        fun intent(ctx: Context): Intent =
            Intent(ctx, InstallLauncherActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private val unknownSources = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        // Back from the settings screen: continue if the permission was granted.
        if (PackageInstallerHelper.canInstall(this)) launchInstaller()
        else {
            UpdateService.fail(this,
                "Blackbird can't install the update without permission to install apps from this source. " +
                    "You can grant it later in Settings › Apps › Blackbird › Install unknown apps.")
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ready = UpdateState.ready.value
        if (ready == null || !ready.file.exists()) {
            UpdateService.fail(this,
                "The downloaded update is no longer on this device. Tap Install update to download it again.")
            finish(); return
        }
        if (PackageInstallerHelper.canInstall(this)) { launchInstaller(); return }

        // Explain before sending the user to the system settings screen.
        AlertDialog.Builder(this)
            .setTitle("One-time permission")
            .setMessage(
                "Android needs your permission to install Blackbird updates. " +
                    "Tap Allow on the next screen and the install will continue.")
            .setPositiveButton("Continue") { _, _ ->
                unknownSources.launch(PackageInstallerHelper.unknownSourcesIntent(this))
            }
            .setNegativeButton("Not now") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun launchInstaller() {
        val r = UpdateState.ready.value
        if (r == null) { finish(); return }
        // Mark the update as handed off before starting the installer.
        UpdateState.markHandedOff()
        Log.d(Updater.TAG, "installer: launching for ${r.version}")
        PackageInstallerHelper.install(this, r.file)?.let {
            Log.w(Updater.TAG, "installer: $it")
            UpdateService.fail(this, it)
        }
        finish()
    }
}
