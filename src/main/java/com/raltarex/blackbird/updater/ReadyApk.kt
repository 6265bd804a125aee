package com.raltarex.blackbird.updater

/** A downloaded update, ready to hand to the installer. */
data class ReadyApk(val file: java.io.File, val versionCode: Int, val version: String)
