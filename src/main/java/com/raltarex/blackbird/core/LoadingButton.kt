package com.raltarex.blackbird.core

import com.google.android.material.button.MaterialButton

/** Shows a button busy while its request runs: start() disables it, stop() restores it. */
class LoadingButton(private val button: MaterialButton) {
	private var label: CharSequence = button.text

	fun start() {
		label = button.text
		button.isEnabled = false
		button.text = "…"
	}

	fun stop() {
		button.text = label
		button.isEnabled = true
	}
}
