package com.raltarex.blackbird.themes

import android.app.Activity
import android.app.Application
import com.raltarex.blackbird.core.Prefs

/** The chosen preset, stored by id; every screen applies it before super.onCreate. */
object ThemeManager {
    private const val KEY = "theme_id"

    fun init(app: Application) {
        app.setTheme(ThemePresets.byId(currentId()).styleRes)
    }

    fun currentId(): String = Prefs.get(KEY, ThemePresets.DEFAULT.id)

    fun setCurrent(id: String) = Prefs.put(KEY, id)

    fun apply(activity: Activity) {
        activity.setTheme(ThemePresets.byId(currentId()).styleRes)
    }

    /** Recreates [activity] and answers true when the theme changed since it was created. */
    fun recreateIfThemeChanged(activity: Activity, createdWithId: String): Boolean {
        if (currentId() == createdWithId) return false
        activity.recreate()
        return true
    }
}
