package com.m11m.overovac

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.ShadowGmsBarcodeScanning

/**
 * The start (./start, not part of the test run): opens the real MainActivity under Robolectric and
 * runs the steps of -Dsteps, one a line: "link URI" (the first one opens the app), "qr PAYLOAD"
 * (what the scanner sees next), "tap TEXT", "type TEXT", "restart". After each step it prints the
 * texts on the screen and draws the screen into target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
  @Test
  fun run() {
    val app = AppDriver()
    val steps = System.getProperty("steps").orEmpty().lines().filter { it.isNotBlank() }
    val opening = steps.firstOrNull()?.takeIf { it.startsWith("link ") }
    app.start(opening?.substringAfter(' '))
    fun show(n: Int, step: String) {
      app.finishWork()
      val png = File("target/screen-$n.png")
      app.screenshot(png)
      println("== $n. $step\n" + app.texts().joinToString("\n") + "\n(screen: $png)")
    }
    show(0, opening ?: "start")
    steps.drop(if (opening != null) 1 else 0).forEachIndexed { n, step ->
      val arg = step.substringAfter(' ', "")
      when (step.substringBefore(' ')) {
        "link" -> app.link(arg)
        "qr" -> ShadowGmsBarcodeScanning.payload = arg
        "tap" -> app.tap(arg)
        "type" -> app.type(arg)
        "restart" -> app.restart()
        else -> throw IllegalArgumentException("Unknown step: $step")
      }
      show(n + 1, step)
    }
  }
}
