/*
 * Drives MainActivity through its screen and checks the status lines, the notification-access
 * button, the pairing-code field and the debug pairing file. Each test launches a fresh activity
 * over the state that AppTest prepares. Some tests pair through SecureConfigStore first; others
 * type a code into the field. Results are read back from the views, from SecureConfigStore and
 * from the requests the loopback server recorded. The last test checks that the generated view
 * binding resolves every view, and names the missing ID when one is absent.
 */
package ru.valtezo.avito.relay

import android.app.AlertDialog
import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import java.io.File
import ru.valtezo.avito.relay.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MainActivityTest : AppTest() {
    @Test
    fun screenShowsStatusesWithoutPairingAndAccess() {
        val activity = launch()
        // With nothing paired and no listener enabled, all three status lines show their "off" or
        // "code required" texts.
        assertEquals("Подключение к Потоку: требуется код", activity.text(R.id.connectionStatus))
        assertEquals("Предпросмотр: выключен", activity.text(R.id.previewStatus))
        assertEquals("Доступ к уведомлениям: выключен", activity.text(R.id.notificationAccessStatus))
    }

    @Test
    fun screenShowsPairingAndNotificationAccess() {
        pair()
        // The secure setting is a colon-separated list of flattened component names. Putting
        // another listener first checks that the app's listener is found anywhere in the list.
        val listener = ComponentName(app, AvitoNotificationListenerService::class.java).flattenToString()
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "other/.Listener:$listener")
        val activity = launch()
        assertEquals("Подключение к Потоку: подключено", activity.text(R.id.connectionStatus))
        assertEquals("Доступ к уведомлениям: включён", activity.text(R.id.notificationAccessStatus))
    }

    @Test
    fun accessButtonExplainsThenOpensListenerSettings() {
        val activity = launch()
        activity.findViewById<Button>(R.id.openNotificationAccess).performClick()
        // The click only shows an explanatory dialog; settings open after the positive button.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Доступ к уведомлениям", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the dialog click before the started
        // intent is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun goodCodeIsSavedAndTestSignalReachesServer() {
        val activity = launch()
        activity.findViewById<EditText>(R.id.pairingCode).setText(pairingCode())
        // One click both saves the typed code and sends a test signal.
        activity.findViewById<Button>(R.id.sendTest).performClick()
        assertEquals("Подключение к Потоку: код сохранён через Android Keystore", activity.text(R.id.connectionStatus))
        // A saved code is cleared from the field.
        assertEquals("", activity.text(R.id.pairingCode))
        val event = received("/v1/relay/events").single()
        assertEquals("test", event.getString("kind"))
        assertEquals(CHANNEL, event.getString("channelId"))
        assertEquals("Bearer $TOKEN", event.getString("authorization"))
        // The event carries the device ID the store generated at pairing, not one taken from the
        // code.
        assertEquals(SecureConfigStore(app).load()!!.deviceId, event.getString("deviceId"))
        // Pairing also leads to a heartbeat for the new channel. last() is used because more than
        // one heartbeat may have been recorded.
        assertEquals(CHANNEL, received("/v1/relay/heartbeat").last().getString("channelId"))
    }

    @Test
    fun badCodeStaysInFieldAndBlankFieldReusesSavedPairing() {
        val activity = launch()
        val field = activity.findViewById<EditText>(R.id.pairingCode)
        // A code with only the schema version fails validation. It stays in the field and nothing
        // is stored.
        field.setText("""{"pairingSchemaVersion":1}""")
        activity.findViewById<Button>(R.id.sendTest).performClick()
        assertEquals("Подключение к Потоку: проверьте код", activity.text(R.id.connectionStatus))
        assertEquals("""{"pairingSchemaVersion":1}""", field.text.toString())
        assertNull(SecureConfigStore(app).load())

        pair()
        // A field holding only whitespace counts as blank, so the click falls back to the pairing
        // stored by pair().
        field.setText("  ")
        activity.findViewById<Button>(R.id.sendTest).performClick()
        assertEquals("Подключение к Потоку: код сохранён через Android Keystore", activity.text(R.id.connectionStatus))
        // single() also proves the rejected code sent no event.
        assertEquals(CHANNEL, received("/v1/relay/events").single().getString("channelId"))
    }

    @Test
    fun debugPairingFileIsImportedOrRejectedThenDeleted() {
        // A heartbeat that fails leaves the connection status to the import.
        answers["/v1/relay/heartbeat"] = 500 to "{}"
        // The activity imports this file on launch and deletes it whether or not the import
        // succeeds.
        val file = File(app.filesDir, "local-pairing.json")
        file.writeText(pairingCode())
        assertEquals("Подключение к Потоку: локальный debug-код импортирован", launch().text(R.id.connectionStatus))
        assertFalse(file.exists())
        assertEquals(CHANNEL, SecureConfigStore(app).load()!!.channelId)

        // A file with an invalid channel is rejected without replacing the pairing imported
        // earlier.
        file.writeText(pairingCode(channelId = "not-hex"))
        assertEquals("Подключение к Потоку: локальный debug-код отклонён", launch().text(R.id.connectionStatus))
        assertFalse(file.exists())
        assertEquals(CHANNEL, SecureConfigStore(app).load()!!.channelId)
    }

    @Test
    fun bindingFindsEveryViewOrNamesTheMissingOne() {
        val binding = ActivityMainBinding.inflate(launch().layoutInflater)
        assertEquals(R.id.sendTest, binding.sendTest.id)
        assertTrue(binding.root.findViewById<EditText>(R.id.pairingCode) === binding.pairingCode)
        // Clearing the view's ID makes bind() unable to find it. The expected message names the
        // resource that is missing.
        binding.previewStatus.id = 0
        val error = runCatching { ActivityMainBinding.bind(binding.root) }.exceptionOrNull()
        assertEquals("Missing required view with ID: ru.valtezo.avito.relay:id/previewStatus", error?.message)
    }
}
