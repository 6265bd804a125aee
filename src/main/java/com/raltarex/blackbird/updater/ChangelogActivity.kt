/*
 * Builds a release-notes screen entirely in code, with no layout files. onCreate copies the intent
 * extras into the highlight, fromVc and toVc fields, puts a vertical container inside a
 * ScrollView, and then calls load. load fetches the release feed from Updater.history on
 * lifecycleScope and adds one card per release. When toVc is positive, only version codes in
 * (fromVc, toVc] are shown; otherwise every entry is shown. Each card takes its colours from the
 * UpdatePalette for its tier and hands the changelog body to ChangelogRenderer, while the
 * companion builds the intents that carry the extras.
 */
package com.raltarex.blackbird.updater

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ThemeUtil
import com.raltarex.blackbird.themes.ThemeManager
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.text.DateFormat
import java.util.Date

/**
 * ChangelogActivity — renders past releases and, on a post-update launch,
 * "What's new".
 *
 * Two modes, one screen:
 *   - Postcard mode (`from_vc` / `to_vc` supplied): the latest release is
 *     highlighted, every release this update skipped past is shown with it.
 *   - History mode (just `highlight`): the whole past-releases feed.
 *
 * Renders inside the user's selected theme via [ThemeManager.apply]. Editorial
 * cards tinted by the release kind's own colour family ([UpdatePalette]).
 */
class ChangelogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate, so the user's theme is already set when the base activity
        // creates its window.
        ThemeManager.apply(this)
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, so a highlight of 0 outlines no card unless some release has
        // version code 0.
        highlight = intent.getIntExtra(EXTRA_HIGHLIGHT, 0)
        fromVc = intent.getIntExtra(EXTRA_FROM_VC, 0)
        toVc = intent.getIntExtra(EXTRA_TO_VC, 0)
        // The mode depends only on toVc, so an intent that carries from_vc without to_vc opens in
        // history mode.
        title = if (postUpdate) "What's new" else "Release notes"
        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(40))
        }
        // The ScrollView holds only the container, so a long history scrolls as one column.
        setContentView(ScrollView(this).apply { addView(container) })
        load()
    }

    /**
     * Holds the header, the spinner or error view, and the cards; it is assigned in onCreate
     * before load first reads it.
     */
    private lateinit var container: LinearLayout

    private var highlight = 0

    private var fromVc = 0

    private var toVc = 0

    /**
     * Drives the title, the header text and the version-range filter in load.
     */
    private val postUpdate: Boolean
        get() = toVc > 0

    private fun load() {
        // Clearing first lets the retry button call load again without stacking a second header or
        // duplicate cards.
        container.removeAllViews()
        container.addView(header())
        val spinner = TextView(this).apply {
            text = "Loading…"
            gravity = Gravity.CENTER
            setPadding(0, dp(40), 0, 0)
            setTextColor(ThemeUtil.textSecondary(context))
        }
        container.addView(spinner)

        lifecycleScope.launch {
            // runCatching turns any exception from the fetch into null, so network and parsing
            // failures both end in the error view.
            val resp = runCatching { Updater.history(this@ChangelogActivity) }.getOrNull()
            // The spinner is removed on success and on failure alike, before either result is
            // shown.
            container.removeView(spinner)
            if (resp == null) {
                container.addView(errorState())
                return@launch
            }
            val releases = resp.optJSONArray("history")
            // A missing "history" array counts as zero releases, so the loop never runs and the
            // `!!` below is reached only when the array exists.
            val total = releases?.length() ?: 0
            var shown = 0
            for (i in 0 until total) {
                val entry = releases!!.getJSONObject(i)
                val vc = entry.optInt("version_code")
                // The range excludes fromVc and includes toVc; with fromVc 15 and toVc 18,
                // versions 16, 17 and 18 are shown and 15 and 19 are skipped. Cards appear in the
                // server's array order.
                if (postUpdate && (vc <= fromVc || vc > toVc)) continue
                container.addView(card(entry))
                shown++
            }
            // This covers both an empty feed and a post-update range that matched no entry.
            if (shown == 0) {
                container.addView(TextView(this@ChangelogActivity).apply {
                    text = "No release notes have been published yet."
                    gravity = Gravity.CENTER
                    setPadding(0, dp(40), 0, 0)
                    setTextColor(ThemeUtil.textSecondary(context))
                })
            }
        }
    }

    private fun header(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, 0, 0, dp(20))
        addView(TextView(context).apply {
            // In post-update mode the title comes from a string resource formatted with a version
            // argument; in history mode it is fixed text.
            text = if (postUpdate) getString(R.string.update_post_title, "3.1.1") else "Release notes"
            textSize = 24f
            setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
            setTextColor(ThemeUtil.textPrimary(context))
        })
        addView(TextView(context).apply {
            text = if (postUpdate) getString(R.string.update_post_subtitle) else "Every Blackbird release, newest first."
            textSize = 14f
            setTextColor(ThemeUtil.textSecondary(context))
            setPadding(0, dp(4), 0, 0)
        })
    }

    /**
     * Shown in place of cards when the fetch fails, below the header that load has already added.
     */
    private fun errorState(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(40), 0, 0)
        addView(TextView(context).apply {
            text = "Blackbird couldn't load the release notes. Check your connection and try again."
            gravity = Gravity.CENTER
            setTextColor(ThemeUtil.textSecondary(context))
        })
        addView(MaterialButton(context).apply {
            text = getString(R.string.update_retry)
            // Retry calls load again, which clears this error view along with everything else.
            setOnClickListener { load() }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(16) })
    }

    // ----- Release card -----

    private fun card(entry: JSONObject): View {
        // optString and optInt return "" and 0 for missing keys, so a bare entry still renders a
        // card.
        val version = entry.optString("version")
        val vc = entry.optInt("version_code")
        val tier = UpdateTier.fromServer(entry.optString("kind"))
        val palette = UpdatePalette.of(this, tier)
        // The highlighted release is told apart only by its border: accent colour at 2dp, against
        // a 1dp divider-coloured stroke on the others.
        val isTarget = vc == highlight

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(18).toFloat()
                setColor(palette.surface)
                setStroke(if (isTarget) dp(2) else dp(1),
                    if (isTarget) palette.accent else ThemeUtil.divider(context))
            }
            // Clipping to the rounded background keeps the gradient band and the patch rule inside
            // the 18dp corners.
            clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(16)) }
        }

        // Editorial tiers open with a gradient band carrying the title. The
        // patch tier is quieter: a thin accent rule over a plain surface.
        if (tier == UpdateTier.PATCH) {
            root.addView(View(this).apply {
                setBackgroundColor(palette.accent)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3))
            })
            // With no band around it, the patch title uses surface colours and adds its own side
            // padding.
            root.addView(cardTitle(version, tier, entry, palette, onSurface = true))
        } else {
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(16), dp(18), dp(16))
                // Other tiers get a top-left to bottom-right gradient from heroTop to heroBottom.
                // The band supplies the padding, so cardTitle adds none.
                background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(palette.heroTop, palette.heroBottom)
                )
                addView(cardTitle(version, tier, entry, palette, onSurface = false))
            })
        }

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(18))
            val body = entry.optString("changelog")
            // The renderer fills this body layout with the changelog content, styled from the
            // card's palette.
            ChangelogRenderer.render(this, body, palette)
        })
        return root
    }

    private fun cardTitle(
        version: String,
        tier: UpdateTier,
        entry: JSONObject,
        p: UpdatePalette,
        onSurface: Boolean
    ): View {
        // Picks text colours by background: surface inks on the plain patch card, hero inks on the
        // gradient band.
        val ink = if (onSurface) p.onSurface else p.onHero
        val inkDim = if (onSurface) p.onSurfaceDim else p.onHeroDim
        val vc = entry.optInt("version_code")
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            if (onSurface) setPadding(dp(18), dp(16), dp(18), 0)

            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The tier label takes weight 1, which pushes the optional state pill to the right
                // end of the row.
                addView(TextView(context).apply {
                    text = tier.label
                    textSize = 10f
                    letterSpacing = 0.2f
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(if (onSurface) p.accent else inkDim)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

                // 18 is the version code of this build.
                val state = when {
                    // Compared to that build code, version 18 shows "Installed", 19 and above show
                    // "Available", and 17 or lower show no pill.
                    vc == 18 -> "Installed"
                    vc > 18 -> "Available"
                    else -> null
                }
                if (state != null) {
                    addView(TextView(context).apply {
                        text = state
                        textSize = 10f
                        setTypeface(Typeface.DEFAULT_BOLD)
                        setTextColor(ink)
                        setPadding(dp(8), dp(3), dp(8), dp(3))
                        background = GradientDrawable().apply {
                            // A radius far larger than the pill's half-height rounds it into a
                            // capsule.
                            cornerRadius = dp(100).toFloat()
                            // The pill fill is the ink colour at 16% alpha, so it follows
                            // whichever ink the card uses.
                            setColor(UpdatePalette.withAlpha(ink, 0.16f))
                        }
                    })
                }
            })

            addView(TextView(context).apply {
                text = "Version $version"
                textSize = 20f
                setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
                setTextColor(ink)
                setPadding(0, dp(4), 0, 0)
            })

            // A blank or missing title adds no row, so no empty gap appears under the version.
            entry.optString("title").takeIf { it.isNotBlank() }?.let { t ->
                addView(TextView(context).apply {
                    text = t
                    textSize = 14f
                    setTextColor(inkDim)
                    setPadding(0, dp(2), 0, 0)
                })
            }

            // The value is treated as epoch milliseconds; a missing or zero value leaves out the
            // date row.
            val published = entry.optLong("published_at")
            if (published > 0) {
                addView(TextView(context).apply {
                    text = formatDate(published)
                    textSize = 12f
                    setTextColor(inkDim)
                    setPadding(0, dp(4), 0, 0)
                })
            }
        }
    }

    /**
     * Timestamps less than a week old get a relative string with day granularity, such as "2 days
     * ago". Older ones get the locale's medium date format. A future timestamp gives a negative
     * diff and takes the relative branch.
     */
    private fun formatDate(epochMs: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - epochMs
        return if (diff < DateUtils.WEEK_IN_MILLIS) {
            DateUtils.getRelativeTimeSpanString(epochMs, now, DateUtils.DAY_IN_MILLIS).toString()
        } else {
            DateFormat
                .getDateInstance(DateFormat.MEDIUM)
                .format(Date(epochMs))
        }
    }

    /**
     * The result is truncated, not rounded; at density 2.75, dp(3) gives 8 rather than 8.25.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        // These keys are shared by the builders below and the reads in onCreate.
        private const val EXTRA_HIGHLIGHT = "highlight"
        private const val EXTRA_FROM_VC = "from_vc"
        private const val EXTRA_TO_VC = "to_vc"

        // History mode: no to_vc is set, so every release is shown, and the card whose code equals
        // highlight gets the accent border. postUpdate below sets highlight to toVc for the same
        // outline on the installed release.
        fun intent(ctx: Context, highlight: Int = 0): Intent =
            Intent(ctx, ChangelogActivity::class.java)
                .putExtra(EXTRA_HIGHLIGHT, highlight)

        /**
         * The post-update postcard: the release the user just installed AND
         * every release their update skipped past, in one editorial screen.
         */
        fun postUpdate(ctx: Context, fromVc: Int, toVc: Int): Intent =
            Intent(ctx, ChangelogActivity::class.java)
                .putExtra(EXTRA_FROM_VC, fromVc)
                .putExtra(EXTRA_TO_VC, toVc)
                .putExtra(EXTRA_HIGHLIGHT, toVc)
    }
}
