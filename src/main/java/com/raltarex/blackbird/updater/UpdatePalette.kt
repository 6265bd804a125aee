package com.raltarex.blackbird.updater

import android.content.Context
import android.graphics.Color

import com.raltarex.blackbird.R
import com.raltarex.blackbird.core.ThemeUtil

/**
 * The resolved colour set for an update surface: a hero gradient derived from
 * the user's accent plus themed card colours.
 */
data class UpdatePalette(
    /** Accent line / pill / progress colour (the user's accent). */
    val accent: Int,
    /** Gradient stop used on every tier. */
    val heroTop: Int,
    /** Gradient stop: a darker shade of the accent, deepest for a major update. */
    val heroBottom: Int,
    /** Text/icon colour chosen for contrast over the hero gradient. */
    val onHero: Int,
    /** Secondary text on the hero. */
    val onHeroDim: Int,
    /** Card surface from the theme's card background. */
    val surface: Int,
    /** Body text on [surface]. */
    val onSurface: Int,
    /** Subtle caption text on [surface]. */
    val onSurfaceDim: Int,
    /** Hairline for card edges (themed edge, or translucent accent when too faint). */
    val hairline: Int,
) {
    /**
     * Relative luminance runs 0–1, so values above 0.55 mark a light hero, judged on the top stop
     * only.
     */
    val heroIsLight: Boolean get() = luminance(heroTop) > 0.55

    companion object {
        /** Build the full palette for [tier] in [ctx]'s theme. */
        fun of(ctx: Context, tier: UpdateTier): UpdatePalette {
            val accent = ThemeUtil.accent(ctx)
            val bottom = when (tier) {
                // Each RGB channel is scaled and alpha is kept. With 0x2080C0 at 0.55, red 32→17,
                // green 128→70 and blue 192→105.
                UpdateTier.MAJOR -> shade(accent, 0.55f)   // weightiest
                else -> shade(accent, 0.82f)
            }
            // Text is chosen against the midpoint of the two gradient stops, so it holds up across
            // the whole hero.
            val onHero = bestOn(ctx, blend(accent, bottom))
            val edge = ThemeUtil.color(ctx, R.attr.dexGlassEdge)
            // Guarantee a real accent-hued edge whenever the themed one is too
            // faint, so the card always reads as bordered.
            val hairline = if (Color.alpha(edge) < 24) withAlpha(accent, 0.28f) else edge
            return UpdatePalette(
                accent = accent,
                heroTop = accent,
                heroBottom = bottom,
                onHero = onHero,
                onHeroDim = withAlpha(onHero, 0.72f),
                surface = ThemeUtil.color(ctx, R.attr.dexCardBg),
                onSurface = ThemeUtil.textPrimary(ctx),
                onSurfaceDim = ThemeUtil.textSecondary(ctx),
                hairline = hairline,
            )
        }

        /** Highest-contrast of the theme's usables (or black/white) over [bg]. */
        private fun bestOn(ctx: Context, bg: Int): Int {
            // Order matters: on equal contrast the earlier candidate wins, so the theme's colours
            // beat plain white or black.
            val candidates = intArrayOf(
                ThemeUtil.color(ctx, com.google.android.material.R.attr.colorOnPrimary),
                ThemeUtil.textPrimary(ctx),
                Color.WHITE,
                Color.BLACK,
            )
            var best = candidates[0]
            var bestC = contrast(best, bg)
            for (c in candidates.drop(1)) {
                val k = contrast(c, bg)
                if (k > bestC) { bestC = k; best = c }
            }
            // 4.5:1 is the WCAG AA minimum for body text. Below it, this falls back to pure black
            // or white by background lightness.
            if (bestC >= 4.5) return best
            return if (luminance(bg) > 0.5) Color.BLACK else Color.WHITE
        }

        // ── colour math ────────────────────────────────────────────────────────

        fun shade(color: Int, factor: Float): Int = Color.argb(
            Color.alpha(color),
            (Color.red(color) * factor).toInt().coerceIn(0, 255),
            (Color.green(color) * factor).toInt().coerceIn(0, 255),
            (Color.blue(color) * factor).toInt().coerceIn(0, 255),
        )

        /**
         * Alpha is clamped to 0–1 and truncated, so 0.72 gives 183 (0xB7). The RGB bits are kept.
         */
        fun withAlpha(color: Int, alpha: Float): Int =
            (color and 0x00FFFFFF) or ((alpha.coerceIn(0f, 1f) * 255).toInt() shl 24)

        /**
         * Channels are averaged with integer division. The source alphas are ignored and the
         * result is opaque.
         */
        private fun blend(a: Int, b: Int): Int = Color.rgb(
            (Color.red(a) + Color.red(b)) / 2,
            (Color.green(a) + Color.green(b)) / 2,
            (Color.blue(a) + Color.blue(b)) / 2,
        )

        fun luminance(color: Int): Double {
            fun ch(c: Int): Double {
                val v = c / 255.0
                // This is the sRGB linearisation used by WCAG relative luminance.
                return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
            }
            return 0.2126 * ch(Color.red(color)) + 0.7152 * ch(Color.green(color)) +
                0.0722 * ch(Color.blue(color))
        }

        private fun contrast(fg: Int, bg: Int): Double {
            val a = luminance(fg) + 0.05
            val b = luminance(bg) + 0.05
            // The ratio is always at least 1 whichever argument is lighter. It ranges up to 21,
            // for black on white: 1.05 / 0.05.
            return if (a > b) a / b else b / a
        }
    }
}
