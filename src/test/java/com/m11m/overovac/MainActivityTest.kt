/*
 * Drives the real MainActivity through AppDriver, a rule that closes the activity after each test,
 * and checks the screen against string resources and against what Store keeps. Most tests first
 * write one account into Store and then start, so they check showing codes, editing the label,
 * deleting and migrating old keys. The time-based checks accept a code for any second between just
 * before start and the check, because the second can change while the activity starts.
 */
package com.m11m.overovac

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @get:Rule val app = AppDriver()
  private val context = RuntimeEnvironment.getApplication()
  private val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // base32 of "12345678901234567890" (RFC 6238)

  private fun s(id: Int) = context.getString(id)

  /**
   * Replaces what Store holds with this one account before the activity starts, so the first
   * screen shows it.
   */
  private fun startWith(name: String, kind: String = "adult") {
    Store.save(context, listOf(Account("https://localhost:1", "1", "token", secret, kind, name)))
    app.start()
  }

  private fun seconds() = System.currentTimeMillis() / 1000

  @Test
  fun startShowsTheUnpairedScreen() {
    app.start()
    assertEquals(listOf(s(R.string.app_name), s(R.string.unpaired_title), s(R.string.unpaired_hint), s(R.string.scan_qr)), app.texts())
  }

  @Test
  fun adultAccountShowsTheTimeBasedCode() {
    // Checks Otp.code alone at a fixed time first, so a failure here points at the computation and
    // not at the screen.
    assertEquals("287082", Otp.code(secret, 59))
    val from = seconds()
    startWith("Jana")
    // Each code is shown in two groups of three, so "287082" is expected as "287 082".
    val codes = (from..seconds()).map { Otp.code(secret, it).let { code -> "${code.take(3)} ${code.drop(3)}" } }
    assertTrue("${app.texts()} shows none of $codes", app.texts().any { it in codes })
  }

  @Test
  fun childAccountShowsThePictureCode() {
    val from = seconds()
    startWith("Tom", "child")
    // PICTURES turns Otp.picture's result into the text shown; getValue throws when a picture has
    // no entry.
    val pictures = (from..seconds()).map { PICTURES.getValue(Otp.picture(secret, it)) }
    assertTrue("${app.texts()} shows none of $pictures", app.texts().any { it in pictures })
    // A child account must not also show the six-digit form.
    assertFalse(app.texts().any { it.matches(Regex("\\d{3} \\d{3}")) })
  }

  @Test
  fun labelIsSavedTrimmedAndShortOrLeftOnCancel() {
    startWith("Jana")
    app.tap("Jana")
    app.type("  Práce  ")
    app.tap(s(R.string.save))
    assertEquals("Práce", Store.all(context).single().label)
    // Skips the first text; after saving, the label comes before the account name.
    assertEquals(listOf("Práce", "Jana"), app.texts().subList(1, 3))
    app.tap("✎")
    // 50 characters are typed and only the first 40 are kept.
    app.type("x".repeat(50))
    app.tap(s(R.string.save))
    assertEquals("x".repeat(40), Store.all(context).single().label)
    app.tap("✎")
    app.type("Doma")
    app.tap(s(R.string.cancel))
    // Cancel leaves the stored label as it was, and the typed text is no longer on the screen.
    assertEquals("x".repeat(40), Store.all(context).single().label)
    assertFalse("Doma" in app.texts())
  }

  @Test
  fun deleteAsksFirstAndCancelKeepsTheAccount() {
    startWith("Jana")
    app.tap(s(R.string.delete_account))
    app.tap(s(R.string.cancel))
    assertEquals(1, Store.all(context).size)
    app.tap(s(R.string.delete_account))
    assertTrue(s(R.string.delete_confirm) in app.texts())
    app.tap(s(R.string.delete))
    assertEquals(emptyList<Account>(), Store.all(context))
    assertTrue(s(R.string.unpaired_title) in app.texts())
  }

  @Test
  fun accountsSurviveARestartAndOldKeysAreMigratedOnce() {
    val prefs = context.getSharedPreferences("overovac", Context.MODE_PRIVATE)
    // Writes the old flat keys; starting twice checks that migrating happens once, since a second
    // run would add a copy of the account.
    prefs.edit().putString("server", "https://localhost:1").putString("deviceId", "7").putString("token", "t")
        .putString("secret", secret).putString("name", "Jana").commit()
    app.start()
    app.restart()
    assertEquals(1, app.texts().count { it == "Jana" })
    assertEquals(setOf("accounts"), prefs.all.keys)
    // The old keys had no kind, so "adult" is expected.
    assertEquals(listOf(Account("https://localhost:1", "7", "t", secret, "adult", "Jana")), Store.all(context))
  }
}
