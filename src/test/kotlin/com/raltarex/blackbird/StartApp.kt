/*
 * Renders the app's first screen to a PNG under Robolectric, either as a JUnit test or from the
 * command-line main. MainActivity is set up first. If it started another activity straight away,
 * that activity is built from the same intent and drawn instead. The main function runs the same
 * test through JUnitCore and turns its result into the process exit status.
 */
package com.raltarex.blackbird

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric from its launcher activity, signed out, against the server at
 * -Dblackbird.server (default http://127.0.0.1:8080), and writes the first screen to -Dshot (a PNG).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // setup() runs the activity through create, start, resume and visible, so any launch
        // decision has already been made when get() returns.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // nextStartedActivity removes the recorded intent, whose component names the class to
        // build; passing the intent along keeps its extras, and with nothing started MainActivity
        // itself is drawn.
        val first = shadowOf(main).nextStartedActivity?.let { Robolectric.buildActivity(Class.forName(it.component!!.className)
            .asSubclass(android.app.Activity::class.java), it).setup().get() } ?: main
        val view = first.window.decorView
        // createBitmap throws on a zero width or height, so this depends on setup's visible step
        // having laid the decor view out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The NATIVE graphics mode on the class is what makes this draw real pixels.
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("shot", "target/start.png")).absoluteFile
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${first.javaClass.simpleName} written to $file")
    }
}

fun main() {
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 0 only when every test passed, and each failure's trace is printed before
    // it.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
