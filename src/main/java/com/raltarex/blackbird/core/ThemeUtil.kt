package com.raltarex.blackbird.core

import android.content.Context
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/**
 * Centralised theme color lookups. Use this from any Fragment / code path that
 * has a [Context].
 * Resolves the exact color defined by the active theme (light or dark).
 */
object ThemeUtil {

	/** Resolves a theme attribute to a color int. */
	fun color(ctx: Context, @AttrRes attr: Int): Int {
		val tv = TypedValue()
		ctx.theme.resolveAttribute(attr, tv, true)
		// A non-zero resourceId means the attribute points at a color resource, such as a state
		// list, which must be loaded; otherwise data holds the literal ARGB value. An unresolved
		// attribute leaves data at 0, which is transparent.
		return if (tv.resourceId != 0) ContextCompat.getColor(ctx, tv.resourceId) else tv.data
	}

	fun textPrimary(ctx: Context): Int = color(ctx, android.R.attr.textColorPrimary)
	fun textSecondary(ctx: Context): Int = color(ctx, android.R.attr.textColorSecondary)
	fun accent(ctx: Context): Int = color(ctx, androidx.appcompat.R.attr.colorPrimary)
	fun surface(ctx: Context): Int = color(ctx, com.google.android.material.R.attr.colorSurface)
	fun divider(ctx: Context): Int = color(ctx, com.raltarex.blackbird.R.attr.dexDivider)

	/** Returns the resource id of selectableItemBackground (pressed/ripple look in the active theme). */
	fun selectableItemBackground(ctx: Context): Int {
		val tv = TypedValue()
		ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
		// Stays 0 when the attribute does not resolve to a resource, so callers should check
		// before using it as a drawable id.
		return tv.resourceId
	}
}
