package com.raltarex.blackbird.themes

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * One preset chat theme: a flat background, an accent, incoming/outgoing bubble
 * surfaces, body text and text rendered on an accent surface. The colours are resource ids, which a
 * painter resolves with ContextCompat.getColor.
 *
 * @param wallpaper null for a solid colour; otherwise the wallpaper drawable.
 */
data class ThemePreset(
    val id: String,
    val name: String,
    val blurb: String,
    val collection: Collection,
    val mode: Mode,
    val styleRes: Int,
    @ColorRes val bg: Int,
    @ColorRes val accent: Int,
    @ColorRes val bubbleOut: Int,
    @ColorRes val bubbleIn: Int,
    @ColorRes val text: Int,
    @ColorRes val textOnAccent: Int,
    @DrawableRes val wallpaper: Int? = null
) {
    /**
     * Each collection must supply both its label and its blurb, since the constructor has no
     * defaults.
     */
    enum class Collection(val label: String, val blurb: String) {
        AESTHETIC("Aesthetic", "Textured wallpapers, curated palettes"),
        SOLID("Solid", "One flat colour, nothing behind it")
    }

    /**
     * A preset is exactly light or dark. Adding a constant here breaks every exhaustive when
     * expression over Mode.
     */
    enum class Mode { LIGHT, DARK }
}
