/*
 * Runs the relay's single screen. It pairs the phone through SecureConfigStore, queues a test
 * signal for RelayWorker to deliver and shows whether notification access is on. It also keeps the
 * name-and-text preview consent in step with the server. On create it reads the stored pairing,
 * may import a debug pairing file, then starts a background heartbeat through RelayControlApi.
 * Network calls run on plain threads, and their view updates go back through runOnUiThread.
 * Depending on the server's reply, the preview is revoked, re-registered, or offered in a dialog
 * that appears once per policy and revision.
 */
package ru.valtezo.avito.relay

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.UUID

class MainActivity : AppCompatActivity() {
    private lateinit var configStore: SecureConfigStore
    /**
     * Holds "policy:revision" of the consent dialog on screen, so repeated heartbeats do not stack
     * dialogs for the same request. It is reset on dismiss, so the same request can prompt again
     * later.
     */
    private var previewPromptKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while pairing
        // codes are typed here.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_main)
        configStore = SecureConfigStore(this)
        // The import's status is shown after the stored pairing's, so it is not overwritten.
        updateConnectionStatus()
        importLocalDebugPairing()
        // The heartbeat runs after the import, so a freshly imported pairing is the one checked
        // with the server.
        syncRelayState()

        findViewById<Button>(R.id.openNotificationAccess).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Доступ к уведомлениям")
                .setMessage(
                    "Android выдаёт широкий доступ к уведомлениям телефона. Valtezo Relay сначала проверяет package, профиль, UID и подпись Авито и не читает extras других приложений. Имя и текст не передаются без отдельного согласия."
                )
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Открыть настройки") { _, _ ->
                    startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                }
                .show()
        }
        findViewById<Button>(R.id.sendTest).setOnClickListener {
            // A non-blank field replaces the stored pairing, and a blank field reuses the stored
            // one. Any parse or load exception becomes null and is reported as a code problem.
            val code = findViewById<EditText>(R.id.pairingCode).text.toString()
            val credentials = try {
                if (code.isNotBlank()) configStore.savePairingCode(code) else configStore.load()
            } catch (error: Exception) {
                null
            }
            if (credentials == null) {
                findViewById<TextView>(R.id.connectionStatus)
                    .setText("Подключение к Потоку: проверьте код")
                return@setOnClickListener
            }
            // The signal id is a random UUID with its four hyphens removed, which leaves 32 hex
            // characters. The signal is only queued here, and the scheduled worker does the
            // sending.
            RelayQueue(this).enqueueSignal(
                credentials,
                UUID.randomUUID().toString().replace("-", ""),
                "test",
                CanonicalTime.iso(),
            )
            RelayWorker.schedule(this)
            // The field is cleared so the code does not stay on screen. The status says "saved"
            // even when a blank field reused the existing pairing.
            findViewById<EditText>(R.id.pairingCode).text.clear()
            findViewById<TextView>(R.id.connectionStatus)
                .setText("Подключение к Потоку: код сохранён через Android Keystore")
            syncRelayState()
        }
    }

    override fun onResume() {
        super.onResume()
        // The setting is a colon-separated list of flattened component names, such as
        // "a.b/.Listener:c.d/.Other". Access counts as on if any entry belongs to this package. A
        // null setting yields false through the == true check. Checking in onResume refreshes the
        // status after the user returns from settings.
        val enabled = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        val active = enabled?.split(":")?.mapNotNull {
            ComponentName.unflattenFromString(it)
        }?.any { it.packageName == packageName } == true
        findViewById<TextView>(R.id.notificationAccessStatus)
            .setText(
                if (active) "Доступ к уведомлениям: включён"
                else "Доступ к уведомлениям: выключен",
            )
    }

    private fun importLocalDebugPairing() {
        // Only debug builds import a pairing from the app's files directory.
        if (!BuildConfig.DEBUG) return
        val file = File(filesDir, "local-pairing.json")
        if (!file.isFile) return
        val imported = runCatching {
            configStore.savePairingCode(file.readText())
        }.isSuccess
        // The file is deleted whether the import succeeded or failed, so a rejected file is tried
        // only once.
        file.delete()
        findViewById<TextView>(R.id.connectionStatus)
            .setText(
                if (imported) "Подключение к Потоку: локальный debug-код импортирован"
                else "Подключение к Потоку: локальный debug-код отклонён",
            )
    }

    private fun updateConnectionStatus() {
        // A failing load is shown the same as having no pairing.
        val config = runCatching { configStore.load() }.getOrNull()
        val connected = config != null
        findViewById<TextView>(R.id.connectionStatus)
            .setText(
                if (connected) "Подключение к Потоку: подключено"
                else "Подключение к Потоку: требуется код",
            )
        val previewActive = config?.previewEnabled == true
        findViewById<TextView>(R.id.previewStatus)
            .setText(
                if (previewActive) "Предпросмотр: имя и текст разрешены"
                else "Предпросмотр: выключен",
            )
    }

    private fun syncRelayState() {
        // Without a stored pairing, no heartbeat is sent.
        val credentials = runCatching { configStore.load() }.getOrNull() ?: return
        Thread {
            val state = runCatching {
                RelayControlApi.heartbeat(this, credentials)
            }.getOrNull()
            if (state == null) {
                runOnUiThread {
                    findViewById<TextView>(R.id.previewStatus)
                        .setText("Предпросмотр: не удалось проверить политику Потока")
                }
                return@Thread
            }
            // Any mode other than "preview" means the server no longer wants names and text. A
            // locally enabled preview is revoked here, and that call also reports the refusal to
            // the server.
            if (state.requestedContentMode != "preview") {
                if (credentials.previewEnabled) {
                    revokeLocalPreview(credentials)
                }
                runOnUiThread { updateConnectionStatus() }
                return@Thread
            }
            val policy = state.previewPolicyVersion
            val revision = state.previewConsentRevision
            // A blank policy version or a revision of 0 or below is ignored, and the status stays
            // as it was.
            if (
                policy.isNullOrBlank() ||
                revision <= 0
            ) {
                return@Thread
            }
            // The stored pairing already holds this exact policy and revision, so consent is
            // re-sent as true without asking. A failure there is ignored.
            if (
                credentials.previewPolicyVersion == policy &&
                credentials.previewConsentRevision == revision
            ) {
                runCatching {
                    RelayControlApi.registerPreviewConsent(credentials, policy, revision, true)
                }
                runOnUiThread { updateConnectionStatus() }
                return@Thread
            }
            // A new policy or revision needs the user's decision.
            runOnUiThread { showPreviewConsent(state) }
        }.start()
    }

    private fun showPreviewConsent(state: RelayServerState) {
        val policy = state.previewPolicyVersion ?: return
        val revision = state.previewConsentRevision
        val key = "$policy:$revision"
        // isFinishing prevents showing a dialog over an activity that is closing.
        if (previewPromptKey == key || isFinishing) return
        previewPromptKey = key
        findViewById<TextView>(R.id.previewStatus)
            .setText("Предпросмотр: требуется согласие на телефоне")
        AlertDialog.Builder(this)
            .setTitle("Разрешить имя и текст?")
            .setMessage(
                "Valtezo Relay будет читать отображаемую подпись и текст только из уведомлений проверенного приложения Авито и отправлять их в «${state.organizationDisplayName}», канал «${state.channelDisplayName}». Предпросмотр может содержать персональные данные, быть неполным и сохраняться в истории Потока.",
            )
            .setNegativeButton("Не передавать") { _, _ ->
                Thread {
                    // Credentials are read again when the button is pressed, not taken from the
                    // heartbeat's snapshot.
                    val credentials = runCatching { configStore.load() }.getOrNull() ?: return@Thread
                    runCatching {
                        RelayControlApi.registerPreviewConsent(
                            credentials,
                            policy,
                            revision,
                            false,
                        )
                    }
                    // The refusal was already sent just above, so registerRemote is false to avoid
                    // sending it a second time. Local preview is wiped even if that request
                    // failed.
                    revokeLocalPreview(credentials, registerRemote = false)
                    runOnUiThread { updateConnectionStatus() }
                }.start()
            }
            .setPositiveButton("Разрешить имя и текст") { _, _ ->
                Thread {
                    val credentials = runCatching { configStore.load() }.getOrNull() ?: return@Thread
                    // Registration and acceptPreview share one runCatching. If the server call
                    // throws, the local acceptance is never stored and the status reports "not
                    // registered".
                    val accepted = runCatching {
                        RelayControlApi.registerPreviewConsent(
                            credentials,
                            policy,
                            revision,
                            true,
                        )
                        configStore.acceptPreview(policy, revision)
                    }.isSuccess
                    runOnUiThread {
                        findViewById<TextView>(R.id.previewStatus)
                            .setText(
                                if (accepted) "Предпросмотр: имя и текст разрешены"
                                else "Предпросмотр: согласие не зарегистрировано",
                            )
                    }
                }.start()
            }
            .setOnDismissListener { previewPromptKey = null }
            .show()
    }

    /**
     * Revokes preview locally: queued items are downgraded, stored consent is cleared and the
     * cipher is reset. Afterwards it optionally tells the server. The credentials passed in are a
     * snapshot taken before clearing, so their preview fields still decide whether a remote
     * refusal is sent.
     */
    private fun revokeLocalPreview(
        credentials: PairingConfig,
        registerRemote: Boolean = true,
    ) {
        RelayQueue(this).downgradeAllPreviews()
        configStore.clearPreview()
        PreviewCipher.clear()
        if (registerRemote && credentials.previewEnabled) {
            runCatching {
                RelayControlApi.registerPreviewConsent(
                    credentials,
                    credentials.previewPolicyVersion!!,
                    credentials.previewConsentRevision,
                    false,
                )
            }
        }
    }
}
