package com.raltarex.blackbird.security

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricHelper {

    /** True when a biometric of weak class or better can be used. */
    fun available(ctx: Context): Boolean {
        val mgr = BiometricManager.from(ctx)
        // Checks the same BIOMETRIC_WEAK class that prompt() requests, so both agree on what
        // counts as usable.
        return mgr.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Show system BiometricPrompt. On success, `onSuccess` runs on the main
     * thread. On an error (including cancel or the "Use PIN" button), `onFallback` runs.
     */
    fun prompt(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onFallback: () -> Unit,
    ) {
        // The main executor delivers every callback below on the main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val cb = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onSuccess()
            }
            // Every error code, including user cancel and the negative "Use PIN" button, ends up
            // in onFallback.
            override fun onAuthenticationError(code: Int, msg: CharSequence) {
                onFallback()
            }
            override fun onAuthenticationFailed() { /* user can retry, prompt stays open */ }
        }
        val prompt = BiometricPrompt(activity, executor, cb)
        // A negative button text is required here because device credential is not among the
        // allowed authenticators; build() throws without it.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("Use PIN")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            )
            .build()
        prompt.authenticate(info)
    }
}
