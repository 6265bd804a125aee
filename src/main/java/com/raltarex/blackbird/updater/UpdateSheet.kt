/*
 * Shows the update offer as a bottom sheet whose layout depends on the release tier. show()
 * inflates one of three view bindings and copies the shared views into Views, so the rest of the
 * method works the same for every tier. The buttons snooze the offer, open the full notes, start a
 * download through Updater, or send an APK that is already downloaded to the installer. While the
 * sheet is open, a coroutine follows UpdateState's download, progress and failure flows to relabel
 * the install button and show errors; dismissing the sheet cancels it.
 */
package com.raltarex.blackbird.updater

import android.graphics.drawable.GradientDrawable
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.raltarex.blackbird.R
import com.raltarex.blackbird.databinding.SheetUpdateMajorBinding
import com.raltarex.blackbird.databinding.SheetUpdatePatchBinding
import com.raltarex.blackbird.databinding.SheetUpdateReleaseBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The update prompt: a bottom sheet in the layout of the release's tier (major, release, patch),
 * coloured by [UpdatePalette], with the notes cut to a few bullets.
 */
object UpdateSheet {

    /**
     * At most this many changelog bullets are rendered on the sheet; the full notes are one tap
     * away.
     */
    private const val BULLETS = 4

    /** The views the three sheet layouts share. */
    private class Views(
        val root: View, val tier: TextView, val version: TextView, val headline: TextView, val meta: TextView,
        val notes: LinearLayout, val install: MaterialButton, val later: MaterialButton,
        val changelog: MaterialButton, val error: TextView,
    )

    fun show(activity: AppCompatActivity, m: Updater.Manifest) {
        /**
         * The tier is worked out by UpdateTier from the installed version string, the manifest's
         * kind and its version, and it picks both the layout and the palette below.
         */
        val tier = UpdateTier.effective("3.1.1", m.kind, m.version)
        val palette = UpdatePalette.of(activity, tier)
        val inflater = LayoutInflater.from(activity)
        val hero = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(palette.heroTop, palette.heroBottom))
        /**
         * Each branch inflates its own layout and fills in that tier's decoration: the hero
         * gradient for major and release, plus the tier icon for release, and an accent rule for
         * patch.
         */
        val v = when (tier) {
            UpdateTier.MAJOR -> SheetUpdateMajorBinding.inflate(inflater).run {
                heroFrame.background = hero
                Views(root, tvTier, tvVersion, tvHeadline, tvMeta, notesContainer, btnInstall, btnLater, btnChangelog, tvError)
            }
            UpdateTier.RELEASE -> SheetUpdateReleaseBinding.inflate(inflater).run {
                this.hero.background = hero
                ivTierIcon.setImageResource(tier.iconRes)
                Views(root, tvTier, tvVersion, tvHeadline, tvMeta, notesContainer, btnInstall, btnLater, btnChangelog, tvError)
            }
            UpdateTier.PATCH -> SheetUpdatePatchBinding.inflate(inflater).run {
                accentRule.setBackgroundColor(palette.accent)
                Views(root, tvTier, tvVersion, tvHeadline, tvMeta, notesContainer, btnInstall, btnLater, btnChangelog, tvError)
            }
        }
        // Text on the hero takes the hero's ink; the patch tier has no hero, so its text sits on the surface.
        val onHero = tier != UpdateTier.PATCH
        v.tier.setTextColor(if (onHero) palette.onHeroDim else palette.accent)
        v.version.setTextColor(if (onHero) palette.onHero else palette.onSurface)
        v.headline.setTextColor(if (onHero) palette.onHeroDim else palette.onSurfaceDim)
        v.tier.text = tier.label
        v.version.text = "Version ${m.version}"
        v.headline.text = m.title.ifBlank { tier.fallbackHeadline }
        v.meta.text = buildString {
            append("3.1.1 → ${m.version}")
            // Size and the "required" tag are appended only when they apply; for example, a forced
            // update of 0 bytes shows just the version arrow and the tag.
            if (m.sizeBytes > 0) append(" · ").append(Formatter.formatShortFileSize(activity, m.sizeBytes))
            if (m.force) append(" · ").append(activity.getString(R.string.update_required))
        }

        val dialog = BottomSheetDialog(activity, R.style.BottomSheetRounded)
        dialog.setContentView(v.root)
        /**
         * Shared by the bullets and the changelog button; passes versionCode so the notes screen
         * can open at this release.
         */
        val openNotes = {
            activity.startActivity(ChangelogActivity.intent(activity, m.versionCode))
        }
        ChangelogRenderer.render(v.notes, m.changelog, palette, BULLETS) { openNotes() }
        v.changelog.setOnClickListener { openNotes() }

        // A forced update can't be put off until two forced installs have failed.
        val canLater = !m.force || Updater.forceGaveUp()
        /**
         * When Later is hidden, the sheet is also made non-cancelable, so Back and an outside tap
         * can't dismiss it either.
         */
        v.later.visibility = if (canLater) View.VISIBLE else View.GONE
        dialog.setCancelable(canLater)
        v.later.setOnClickListener {
            Updater.snooze(tier, m.versionCode)
            dialog.dismiss()
        }

        var started = false
        v.install.setOnClickListener {
            v.error.visibility = View.GONE
            // If the APK for this manifest is already downloaded, the handoff flag is reset so the
            // installer may be launched again, and no new download starts.
            if (Updater.readyFor(m) != null) {
                UpdateState.allowHandoffAgain()
                activity.startActivity(InstallLauncherActivity.intent(activity))
                dialog.dismiss()
                return@setOnClickListener
            }
            val reason = Updater.startDownload(activity, m)
            // startDownload returns a reason string when it declines and null when the download
            // began; only the second case sets started.
            if (reason != null) { v.error.text = reason; v.error.visibility = View.VISIBLE } else started = true
        }

        // Download progress, and the failure of a download started here, while the sheet is up.
        val watch = activity.lifecycleScope.launch {
            // combine emits again whenever any of the three flows changes, so the button follows
            // each progress step.
            combine(UpdateState.downloading, UpdateState.progress, UpdateState.failure) { d, p, f -> Triple(d, p, f) }
                .collect { (downloading, pct, failure) ->
                    v.install.isEnabled = !downloading
                    v.install.text = when {
                        // A negative progress value is shown as 0%.
                        downloading -> activity.getString(R.string.update_downloading_pct, pct.coerceAtLeast(0))
                        Updater.readyFor(m) != null -> activity.getString(R.string.update_install_ready)
                        else -> activity.getString(R.string.update_install)
                    }
                    // The started flag keeps a failure left over from a download begun elsewhere
                    // from showing on this sheet.
                    if (started && failure != null && !downloading) { v.error.text = failure; v.error.visibility = View.VISIBLE }
                }
        }
        /**
         * Cancelling on dismiss stops the collector from updating views of a closed sheet;
         * lifecycleScope would otherwise keep it running until the activity is destroyed.
         */
        dialog.setOnDismissListener { watch.cancel() }
        dialog.show()
    }
}
