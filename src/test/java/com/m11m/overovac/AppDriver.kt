package com.m11m.overovac

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Plays the host and the person for the real MainActivity under Robolectric: opens it (with a
 * link), hands it links, taps what shows a text, types, restarts it, and reads the screen.
 * As a test rule it closes the app after each test.
 */
class AppDriver : ExternalResource() {
  private lateinit var controller: ActivityController<MainActivity>
  private val activity: MainActivity get() = controller.get()

  fun start(link: String? = null) {
    val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
    controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup()
    settle()
  }

  /** A link opened while the app runs (singleTop: onNewIntent). */
  fun link(link: String) {
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    settle()
  }

  fun restart() {
    after()
    start()
  }

  /**
   * Closes the app and its dialogs, and lets the frame they asked for run: a frame still waiting
   * when the test ends is dropped, and the Choreographer that Compose keeps would wait for it forever.
   */
  override fun after() {
    if (!::controller.isInitialized) return
    controller.pause().stop().destroy()
    settle()
  }

  /** Runs the main thread's due work and lets the clock and the IO threads go on for a while. */
  fun settle(millis: Long = 200) {
    repeat((millis / 20).toInt()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(20)
    }
  }

  /** Waits (15 s at most) until the screen shows text, or until done. */
  fun waitFor(text: String, done: () -> Boolean = { text in texts() }) {
    repeat(750) {
      if (done()) return
      settle(20)
    }
    throw AssertionError("Waited in vain for $text; the screen shows ${texts()}")
  }

  /** Waits until nothing is busy and the screen has not changed for a second (20 s at most). */
  fun finishWork() {
    var last = texts()
    var still = 0
    repeat(100) {
      settle()
      val now = texts()
      still = if (now == last && nodes().none { busy(it) }) still + 1 else 0
      last = now
      if (still == 5) return
    }
  }

  private fun busy(node: SemanticsNode) =
      node.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate

  private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

  /** The semantics of the screen, the activity's first, then each open dialog's. */
  private fun nodes(): List<SemanticsNode> {
    fun composeViews(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeViews(group.getChildAt(it)) } }.orEmpty()
    fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
    return (listOf(activity.window.decorView) + dialogs()).flatMap(::composeViews).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
  }

  private fun texts(node: SemanticsNode): List<String> =
      (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

  fun texts(): List<String> = nodes().flatMap(::texts)

  /** Taps what shows text, in the topmost window that shows it. */
  fun tap(text: String) {
    var node: SemanticsNode? = nodes().lastOrNull { text in texts(it) } ?: throw AssertionError("No \"$text\" on the screen: ${texts()}")
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node?.config?.get(SemanticsActions.OnClick)?.action?.invoke() ?: throw AssertionError("\"$text\" can't be tapped")
    settle()
  }

  /** Puts text into the topmost text field. */
  fun type(text: String) {
    val field = nodes().lastOrNull { it.config.contains(SemanticsActions.SetText) } ?: throw AssertionError("No text field: ${texts()}")
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    settle()
  }

  /** Draws the screen with its dialogs on top into a PNG file. */
  fun screenshot(file: File) {
    val screen = activity.window.decorView
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    screen.draw(canvas)
    dialogs().forEach { dialog ->
      canvas.drawColor(0x99000000.toInt())
      canvas.save()
      canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
      dialog.draw(canvas)
      canvas.restore()
    }
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}
