package com.raltarex.blackbird.core

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one SharedPreferences file. Ints are stored as Longs, so a value put as an Int reads
 * back through getLong.
 */
object Prefs {
	private lateinit var sp: SharedPreferences

	fun init(ctx: Context) {
		sp = ctx.getSharedPreferences("blackbird", Context.MODE_PRIVATE)
	}

	fun get(key: String, default: String = ""): String = sp.getString(key, null) ?: default
	fun getLong(key: String, default: Long = 0L): Long = sp.getLong(key, default)

	fun put(key: String, value: String) = sp.edit().putString(key, value).apply()
	fun put(key: String, value: Long) = sp.edit().putLong(key, value).apply()
	fun put(key: String, value: Int) = put(key, value.toLong())

	fun remove(key: String) = sp.edit().remove(key).apply()
}
