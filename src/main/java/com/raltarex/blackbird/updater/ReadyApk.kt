package com.raltarex.blackbird.updater

import java.io.File

/** A downloaded update, ready to hand to the installer. */
data class ReadyApk(val file: File, val versionCode: Int, val version: String)
