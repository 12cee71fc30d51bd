/*
 * Checks how launching MainActivity reconciles the server's preview policy, taken from the
 * heartbeat, with the consent stored on the phone. When the server asks for preview under a policy
 * and revision the phone has not accepted, a consent dialog appears. The owner's answer is posted
 * to the consent endpoint and is stored locally only when the server answers 200. A stored consent
 * for the same policy is resent without asking. When the heartbeat no longer asks for preview, the
 * stored consent is revoked on both sides and queued preview rows are downgraded. A failed
 * heartbeat is reported on the preview status line.
 */
package ru.valtezo.avito.relay

import android.app.AlertDialog
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.valtezo.avito.relay.phone.Phone

class PreviewSyncTest : AppTest() {
    private fun consentDialog(activity: MainActivity): AlertDialog {
        // The dialog appears after the sync's network work, so the test waits for it rather than
        // checking right after launch.
        Phone.awaitMain(10_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Предпросмотр: требуется согласие на телефоне", activity.text(R.id.previewStatus))
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun answer(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idling the main looper runs the callbacks the button posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun allowRegistersConsentAndStoresItOnlyWhenTheServerDid() {
        pair()
        answers["/v1/relay/heartbeat"] = 200 to heartbeat("preview", "v2", 3)
        // A 409 with a stale-policy code means the server refused to register the consent.
        answers["/v1/relay/preview-consent"] = 409 to """{"code":"AVITO_RELAY_PREVIEW_POLICY_STALE"}"""
        var activity = launch()
        answer(consentDialog(activity), AlertDialog.BUTTON_POSITIVE)
        Phone.awaitMain(10_000) { activity.text(R.id.previewStatus).contains("не зарегистрировано") }
        assertEquals("Предпросмотр: согласие не зарегистрировано", activity.text(R.id.previewStatus))
        // The refused registration leaves the local store without preview.
        assertFalse(SecureConfigStore(app).load()!!.previewEnabled)

        answers["/v1/relay/preview-consent"] = 200 to "{}"
        activity = launch()
        answer(consentDialog(activity), AlertDialog.BUTTON_POSITIVE)
        // Two consent requests are expected because the refused attempt from the first launch is
        // still recorded.
        val consent = received("/v1/relay/preview-consent", 2).last()
        assertEquals(listOf("v2", 3, true), listOf(consent.get("previewPolicyVersion"), consent.get("previewConsentRevision"), consent.get("accepted")))
        Phone.awaitMain(10_000) { activity.text(R.id.previewStatus) == "Предпросмотр: имя и текст разрешены" }
        assertEquals("Предпросмотр: имя и текст разрешены", activity.text(R.id.previewStatus))
        // Only after the 200 does the store hold the server's revision 3.
        assertEquals(3, SecureConfigStore(app).load()!!.previewConsentRevision)
    }

    @Test
    fun declineRegistersTheRefusal() {
        pair()
        answers["/v1/relay/heartbeat"] = 200 to heartbeat("preview", "v2", 3)
        answer(consentDialog(launch()), AlertDialog.BUTTON_NEGATIVE)
        // Declining is still registered with the server, as accepted false.
        assertEquals(false, received("/v1/relay/preview-consent").single().get("accepted"))
        assertFalse(SecureConfigStore(app).load()!!.previewEnabled)
    }

    @Test
    fun storedConsentForTheSamePolicyIsResentWithoutAsking() {
        pair()
        SecureConfigStore(app).acceptPreview("v2", 3)
        answers["/v1/relay/heartbeat"] = 200 to heartbeat("preview", "v2", 3)
        val activity = launch()
        assertEquals(true, received("/v1/relay/preview-consent").single().get("accepted"))
        // A condition that never holds just waits 200 ms, giving a wrongly shown dialog time to
        // appear before the null check.
        Phone.awaitMain(200) { false }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Предпросмотр: имя и текст разрешены", activity.text(R.id.previewStatus))
    }

    @Test
    fun serverNoLongerAskingRevokesLocalPreview() {
        pair()
        val store = SecureConfigStore(app)
        store.acceptPreview("v1", 1)
        // This is queued while consent is stored, so the row is in preview mode with encrypted
        // content.
        RelayQueue(app).enqueueNotification(store.load()!!, "e1", CanonicalTime.iso(), CanonicalPreview("Anna", "hi", "available", "title_text", false))
        assertEquals("preview", RelayQueue(app).nextPending()!!.contentMode)
        // AppTest's default heartbeat asks for signal_only with no policy, which triggers the
        // revocation.
        val activity = launch()
        val refusal = received("/v1/relay/preview-consent").single()
        // The refusal names the stored policy v1 and revision 1, not values from the heartbeat,
        // which carries none.
        assertEquals(listOf("v1", 1, false), listOf(refusal.get("previewPolicyVersion"), refusal.get("previewConsentRevision"), refusal.get("accepted")))
        Phone.awaitMain(10_000) { activity.text(R.id.previewStatus) == "Предпросмотр: выключен" }
        val row = RelayQueue(app).nextPending()!!
        // The revocation rewrites the queued row to signal_only and drops its ciphertext.
        assertEquals("signal_only", row.contentMode)
        assertNull(row.previewCiphertext)
        assertFalse(store.load()!!.previewEnabled)
        assertEquals("Предпросмотр: выключен", activity.text(R.id.previewStatus))
    }

    @Test
    fun failedHeartbeatIsShown() {
        pair()
        answers["/v1/relay/heartbeat"] = 503 to "{}"
        val activity = launch()
        // A 503 makes heartbeat's check throw, and that failure surfaces as this status text.
        assertTrue(Phone.awaitMain(10_000) { activity.text(R.id.previewStatus) == "Предпросмотр: не удалось проверить политику Потока" })
    }
}
