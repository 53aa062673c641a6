/*
 * Runs a single-screen Compose authenticator that keeps a list of paired accounts and saves the
 * whole list through Store on every change via update(). A bsauth link can arrive as the launch
 * intent, as a later intent or from a scanned QR code, and each goes through handle(). handle()
 * either pairs a new account or fetches a sign-in challenge and parks it in pending until the user
 * answers in ConfirmDialog. Network calls go through background(), which raises busy and writes
 * failures into message, and the composables recompose when these state fields change. Each card
 * shows a code or a picture computed by Otp from the account secret and one shared ticking clock.
 */
package com.m11m.overovac

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  /**
   * Compose state for the cards; only onCreate assigns it directly, from what Store just loaded,
   * and every later change goes through update() so the stored copy matches.
   */
  private var accounts by mutableStateOf<List<Account>>(emptyList())
  /**
   * Internal so runInBackground, which lives outside the class, can clear it when the work ends;
   * while true the scan buttons are disabled and a spinner shows.
   */
  internal var busy by mutableStateOf(false)
  /**
   * Text for the status box under the cards, where null hides the box; handle() clears it before
   * each new request.
   */
  private var message by mutableStateOf<String?>(null)
  /**
   * Sign-in challenge awaiting an answer, holding the nonce, the server's info text and the adult
   * accounts of that server; non-null shows ConfirmDialog and answer() clears it.
   */
  private var pending by mutableStateOf<Triple<String, String, List<Account>>?>(null)
  /**
   * Account whose label dialog is open; set right after pairing and by tapping a card's name or
   * pencil.
   */
  private var editing by mutableStateOf<Account?>(null)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    accounts = Store.all(this)
    // A link that launched the activity is handled before the UI is set, so pairing or sign-in
    // starts at once.
    intent?.data?.let { handle(it) }
    // Accounts the server rejects with 401 are dropped locally.
    accounts.forEach { account ->
      background(
          work = { Api.me(account) },
          onError = { error ->
            if (error is ApiError && error.status == 401) {
              // Filters the list as it stands when the error arrives, not the list captured at
              // launch, so accounts added or removed in the meantime are kept.
              update(accounts.filterNot { it.deviceId == account.deviceId })
            }
          },
          showBusy = false)
    }
    setContent { MaterialTheme { Screen() } }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Links delivered while the activity already exists take the same path as the launch intent.
    intent.data?.let { handle(it) }
  }

  /**
   * Single write path for accounts: setting the state recomposes the screen, and the full list is
   * rewritten through Store.
   */
  private fun update(next: List<Account>) {
    accounts = next
    Store.save(this, next)
  }

  /**
   * Launches work on a new main-thread coroutine and hands it to runInBackground. By default a
   * failure puts the error text, or the generic network string, into message. When showBusy is
   * true, busy is raised here and cleared by runInBackground once the work ends.
   */
  private fun <T> background(
      work: () -> T,
      onError: (Exception) -> Unit = { error ->
        message = error.message ?: getString(R.string.error_network)
      },
      showBusy: Boolean = true,
      onDone: (T) -> Unit = {},
  ) {
    if (showBusy) busy = true
    // Runs the work off the main thread and reports back on it.
    MainScope().launch { runInBackground(showBusy, work, onDone, onError) }
  }

  // ---- Pairing and sign-in tokens -----------------------------------------

  internal fun scan() {
    // Only a successful scan does anything; a cancelled or failed scan, a barcode without raw
    // text, or text that fails to parse as a Uri is dropped without a message.
    GmsBarcodeScanning.getClient(this).startScan().addOnSuccessListener { barcode ->
      barcode.rawValue?.let { payload ->
        runCatching { Uri.parse(payload) }.getOrNull()?.let { handle(it) }
      }
    }
  }

  private fun handle(uri: Uri) {
    if (uri.scheme != "bsauth") return
    val server = uri.getQueryParameter("server")?.trimEnd('/') ?: return
    if (!server.startsWith("https://")) {
      message = getString(R.string.error_server)
      return
    }
    // A stale message from an earlier attempt is cleared once the link passes the checks above.
    message = null
    when (uri.host) {
      "pair" ->
          uri.getQueryParameter("code")?.let { code ->
            background(
                work = { Api.pair(server, code, (Build.MANUFACTURER + " " + Build.MODEL).trim()) },
            ) { result ->
              val account =
                  Account(
                      server = result.optString("server", server).trimEnd('/'),
                      deviceId = result.getString("deviceId"),
                      token = result.getString("token"),
                      secret = result.getString("secret"),
                      kind = result.optString("kind", "adult"),
                      name = result.getJSONObject("account").optString("name"),
                  )
              // server falls back to the link's server and kind to adult when the response omits
              // them; the new account is appended and its label dialog opens right away.
              update(accounts + account)
              editing = account
            }
          }
      "login" ->
          uri.getQueryParameter("nonce")?.let { nonce ->
            // Sign-in only targets adult accounts registered to this server.
            val candidates = accounts.filter { it.server == server && it.kind != "child" }
            // With no adult account for this server, the error is shown and the return leaves
            // handle() entirely, so no challenge is requested.
            if (candidates.isEmpty()) {
              message = getString(R.string.error_server)
              return
            }
            // The challenge is fetched with the first candidate; its info text is then shown for
            // whichever account the user picks.
            background(work = { Api.challenge(candidates.first(), nonce) }) { c ->
              pending = Triple(nonce, c.optString("info"), candidates)
            }
          }
    }
  }

  /**
   * Sends the decision for the pending challenge, falling back to the first candidate when account
   * is null; with nothing pending it returns at once, so a repeated tap is ignored.
   */
  private fun answer(account: Account?, approve: Boolean) {
    val (nonce, _, candidates) = pending ?: return
    // The candidate list is never empty: handle() stops when nothing matches.
    val signer = account ?: candidates.first()
    // Cleared before the request so the dialog closes at once and cannot submit twice.
    pending = null
    background(work = { Api.answer(signer, nonce, approve) }) {
      message = getString(if (approve) R.string.confirmed else R.string.refused)
    }
  }

  // ---- Compose UI ----------------------------------------------------------

  @Composable
  private fun Screen() {
    // One scrolling column kept clear of the system bars; the dialogs further down sit outside it
    // and draw over it.
    Column(
        modifier =
            Modifier.fillMaxSize()
                .background(Color(0xFFF8FAFC))
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
          stringResource(R.string.app_name),
          fontSize = 24.sp,
          fontWeight = FontWeight.Bold,
          color = Slate,
      )
      if (accounts.isEmpty()) {
        Spacer(Modifier.height(40.dp))
        Text(
            stringResource(R.string.unpaired_title),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = Slate,
            textAlign = TextAlign.Center,
        )
        Text(stringResource(R.string.unpaired_hint), color = Muted, textAlign = TextAlign.Center)
        Button(
            onClick = ::scan,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
          Text(stringResource(R.string.scan_qr))
        }
      } else {
        // Read once per recomposition and passed to every card, so all codes on screen use the
        // same second.
        val now = nowSeconds()
        accounts.forEach { account -> AccountCard(account, now) }
        // Adding another account is offered once an adult account exists.
        if (accounts.any { it.kind != "child" }) {
          Button(
              onClick = ::scan,
              enabled = !busy,
              modifier = Modifier.fillMaxWidth().height(56.dp),
          ) {
            Text(stringResource(R.string.add_account))
          }
        }
        // Re-pairing uses the same scan and handle path, and a pair link appends a new account
        // rather than replacing one.
        OutlinedButton(
            onClick = ::scan,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
          Text(stringResource(R.string.repair))
        }
      }
      message?.let {
        Text(
            it,
            color = Slate,
            modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(12.dp),
            textAlign = TextAlign.Center,
        )
      }
      if (busy) {
        CircularProgressIndicator()
      }
    }
    // Dialogs follow state: pending shows the sign-in prompt and editing the label editor, and
    // both can be open at once.
    pending?.let { (_, info, candidates) -> ConfirmDialog(info, candidates) }
    editing?.let { account -> LabelDialog(account) }
  }

  /**
   * Current Unix second, refreshed each second: remember keeps the state across recompositions,
   * and the Unit-keyed LaunchedEffect starts the loop once and cancels it when this composable
   * leaves composition.
   */
  @Composable
  private fun nowSeconds(): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) { tickNowSeconds(now) }
    return now.longValue
  }

  /**
   * confirmDelete is per-card state; confirming removes every account with this deviceId through
   * update(), which also rewrites Store.
   */
  @Composable
  private fun AccountCard(account: Account, now: Long) {
    var confirmDelete by remember { mutableStateOf(false) }
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .background(Color.White, RoundedCornerShape(20.dp))
                .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // Tapping the name opens the label editor, same as the button beside it.
      Row(
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(modifier = Modifier.weight(1f).clickable { editing = account }) {
          Text(account.title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = Slate)
          // Once a label is set, the account name is shown under the title as well.
          if (account.label.isNotBlank()) {
            Text(account.name, color = Muted, fontSize = 13.sp)
          }
        }
        TextButton(onClick = { editing = account }) {
          Text("✎", fontSize = 20.sp)
        }
      }
      // Child accounts show a picture, other kinds a numeric code.
      if (account.kind == "child") {
        // Derived locally from the stored secret and the current time.
        Text(stringResource(R.string.picture_title), fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Slate)
        Text(
            PICTURES[Otp.picture(account.secret, now)] ?: "?",
            fontSize = 120.sp,
        )
        Text(stringResource(R.string.picture_hint), color = Muted, textAlign = TextAlign.Center)
      } else {
        // Code shown split after the third digit.
        val code = Otp.code(account.secret, now)
        Text(
            "${code.take(3)} ${code.drop(3)}",
            fontSize = 44.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            color = Indigo,
        )
        // Share of the current code window still left: for example, a 30-second step with 12
        // seconds elapsed gives 1 - 12/30 = 0.6.
        LinearProgressIndicator(
            progress = { 1f - (now % CODE_STEP_S) / CODE_STEP_S.toFloat() },
            modifier = Modifier.fillMaxWidth(0.6f),
        )
      }
      // Deleting only forgets the account on this device.
      TextButton(onClick = { confirmDelete = true }) {
        Text(stringResource(R.string.delete_account), color = Slate)
      }
    }
    if (confirmDelete) {
      AlertDialog(
          onDismissRequest = { confirmDelete = false },
          confirmButton = {
            TextButton(
                onClick = {
                  confirmDelete = false
                  update(accounts.filterNot { it.deviceId == account.deviceId })
                }
            ) {
              Text(stringResource(R.string.delete))
            }
          },
          dismissButton = {
            TextButton(onClick = { confirmDelete = false }) {
              Text(stringResource(R.string.cancel))
            }
          },
          text = { Text(stringResource(R.string.delete_confirm)) },
      )
    }
  }

  /**
   * The chosen account starts as the first candidate and survives recomposition. Dismissing the
   * dialog counts as a refusal sent with that account. The radio list appears only with more than
   * one candidate.
   */
  @Composable
  private fun ConfirmDialog(info: String, candidates: List<Account>) {
    var chosen by remember { mutableStateOf(candidates.first()) }
    AlertDialog(
        onDismissRequest = { answer(chosen, false) },
        confirmButton = { Button(onClick = { answer(chosen, true) }) { Text(stringResource(R.string.confirm)) } },
        dismissButton = { TextButton(onClick = { answer(chosen, false) }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.confirm_title)) },
        text = {
          Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (candidates.size > 1) {
              Text(stringResource(R.string.choose_account), fontWeight = FontWeight.SemiBold)
              candidates.forEach { a ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { chosen = a },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                  // Selection compares deviceId rather than the account objects.
                  RadioButton(selected = chosen.deviceId == a.deviceId, onClick = { chosen = a })
                  Text(a.title)
                }
              }
            }
            Text(
                stringResource(R.string.confirm_text, chosen.name, info),
            )
          }
        },
    )
  }

  /**
   * The draft is keyed on deviceId, so switching accounts restarts from that account's label.
   * Input is capped at 40 characters and trimmed on save, and a blank draft clears the label,
   * which hides the extra name line on the card.
   */
  @Composable
  private fun LabelDialog(account: Account) {
    var draft by remember(account.deviceId) { mutableStateOf(account.label) }
    AlertDialog(
        onDismissRequest = { editing = null },
        confirmButton = {
          Button(
              onClick = {
                editing = null
                update(accounts.map { if (it.deviceId == account.deviceId) it.copy(label = draft.trim()) else it })
              }
          ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.label_title)) },
        text = {
          Column {
            Text(account.name, color = Muted)
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it.take(40) },
                singleLine = true,
                placeholder = { Text(stringResource(R.string.label_hint)) },
            )
          }
        },
    )
  }
}

/**
 * Indigo colours the adult codes, Slate the main text and Muted the secondary text.
 */
private val Indigo = Color(0xFF4F46E5)
private val Slate = Color(0xFF0F172A)
internal val Muted = Color(0xFF64748B)
