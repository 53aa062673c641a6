/*
 * Runs the app against AuthServer and feeds it pairing and sign-in links as a browser or a scanned
 * code would. Results are read from the screen, from Store and from the server's record of
 * answers. The server's work runs off the main thread, so each step waits for a text instead of
 * settling for a fixed time.
 */
package com.m11m.overovac

import android.net.Uri
import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AuthServer
import stubs.ShadowGmsBarcodeScanning

/** The jobs that talk to the server, against its stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
  companion object {
    /**
     * Port 0 lets the system pick a free port; server.url carries the port it picked.
     */
    val server: AuthServer by lazy { AuthServer.start(0) }
  }

  @get:Rule val app = AppDriver()
  private val context = RuntimeEnvironment.getApplication()

  private fun s(id: Int) = context.getString(id)

  /**
   * Cancels the label dialog that follows pairing and takes the last account in Store as the new
   * one.
   */
  private fun pair(name: String, kind: String = "adult"): Account {
    app.link(server.pairLink(name, kind))
    app.waitFor(s(R.string.label_title))
    app.tap(s(R.string.cancel))
    return Store.all(context).last()
  }

  /** Answers a sign-in as account name, which is chosen first when choose is set. */
  private fun signIn(info: String, name: String, answer: Int, result: Int, choose: Boolean = false): String {
    val link = server.signInLink(info)
    app.link(link.replace("&nonce", "%2F&nonce")) // a '/' after the server's address is dropped
    // With more than one account the app first asks which one answers, so choose must match how
    // many are paired.
    app.waitFor(s(if (choose) R.string.choose_account else R.string.confirm_title))
    if (choose) app.tap(name)
    // The confirm text, formatted with the account name and the info, shows which account is being
    // asked.
    assertTrue(context.getString(R.string.confirm_text, name, info) in app.texts())
    app.tap(s(answer))
    app.waitFor(s(result))
    // The nonce comes from the unaltered link; answer gives null if nothing reached the server.
    return server.answer(Uri.parse(link).getQueryParameter("nonce"))
  }

  @Test
  fun pairingLinkStoresTheAccountAndOpensTheLabelDialog() {
    app.start(server.pairLink("Jana", "adult"))
    app.waitFor(s(R.string.label_title))
    val jana = Store.all(context).single()
    // The stored secret must equal the one the server keeps for that device id.
    assertEquals(listOf(server.url, "Jana", "adult", server.devices.getValue(jana.deviceId).secret()),
        listOf(jana.server, jana.name, jana.kind, jana.secret))
    assertEquals("Tom", pair("Tom", "child").name)
  }

  @Test
  fun scannedCodeIsHandledAsALink() {
    app.start()
    // The shadow hands the payload over at the next scan only.
    ShadowGmsBarcodeScanning.payload = server.pairLink("Tom", "child")
    app.tap(s(R.string.scan_qr))
    app.waitFor(s(R.string.label_title))
    assertEquals(listOf("Tom", "child"), Store.all(context).single().let { listOf(it.name, it.kind) })
  }

  @Test
  fun signInIsApprovedOrRefusedByTheChosenAccount() {
    app.start()
    val jana = pair("Jana")
    assertEquals("approved by device ${jana.deviceId}", signIn("Chrome, Praha", "Jana", R.string.confirm, R.string.confirmed))
    assertEquals("refused by device ${jana.deviceId}", signIn("Firefox", "Jana", R.string.cancel, R.string.refused))
    val petr = pair("Petr")
    // Petr is the second account, so the choice is needed.
    assertEquals("approved by device ${petr.deviceId}", signIn("Safari", "Petr", R.string.confirm, R.string.confirmed, choose = true))
  }

  @Test
  fun revokedDeviceIsDroppedAtTheNextStart() {
    app.start()
    val jana = pair("Jana")
    pair("Petr")
    server.revoke(jana.deviceId)
    app.restart()
    // The account drops out in the background, so this waits on Store rather than on a text.
    app.waitFor("Jana gone") { Store.all(context).size == 1 }
    assertEquals("Petr", Store.all(context).single().name)
    assertFalse("Jana" in app.texts())
  }

  @Test
  fun errorsShowTheirTexts() {
    // An http server address gives the server error text, checked here without waiting.
    app.start("bsauth://pair?server=http%3A%2F%2Flocalhost&code=A")
    assertTrue(s(R.string.error_server) in app.texts())
    pair("Tom", "child")
    app.link(server.signInLink("Chrome"))
    assertTrue(s(R.string.error_server) in app.texts())
    // A code the server never issued makes it answer 400, and its message is shown.
    app.link("bsauth://pair?server=${URLEncoder.encode(server.url, "UTF-8")}&code=WRONG")
    app.waitFor("Unknown or already used pairing code")
    // Nothing answers on port 1, which gives the network error text.
    app.link("bsauth://pair?server=https%3A%2F%2Flocalhost%3A1&code=A")
    app.waitFor(s(R.string.error_network))
  }
}
