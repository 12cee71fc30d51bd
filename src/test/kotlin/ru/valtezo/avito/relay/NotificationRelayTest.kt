/*
 * Feeds StatusBarNotifications straight into the connected AvitoNotificationListenerService and
 * checks what reaches the relay queue and the loopback server. Before each test the Avito package
 * is installed under a fixed UID and signer, and the listener is connected. The post helper builds
 * notifications whose package, operation package, UID and user all match that install by default.
 * Tests change one of these at a time to check the trust rules, and check that one event is sent
 * per open episode. With consent, they also check the sender and text carried in the preview.
 */
package ru.valtezo.avito.relay

import android.app.Notification
import android.app.Person
import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import ru.valtezo.avito.relay.phone.Phone

class NotificationRelayTest : AppTest() {
    private lateinit var listener: AvitoNotificationListenerService
    /**
     * Installed as the package's signer; the untrusted-source test alters it to simulate a
     * different signature.
     */
    private val signer = BuildConfig.AVITO_SIGNER_SHA256_LIST

    @Before
    fun connect() {
        Phone.installPackage(app, AVITO, UID, signer)
        listener = Phone.connectListener(app)
    }

    /**
     * The channel matches the messenger channel that RulesTest classifies as a qualified message.
     * The content text has the "sender: text" shape that the body split expects.
     */
    private fun message(style: Notification.Style): Notification =
        Notification.Builder(app, "com.avito.android.notification.MESSENGER2")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentText("Иван: Есть в наличии?")
            .setStyle(style)
            .build()

    /**
     * Defaults describe a notification from the trusted install; each parameter lets a test break
     * one trust condition.
     */
    private fun post(
        notification: Notification = message(Notification.BigTextStyle()),
        id: Int = 1,
        pkg: String = AVITO,
        opPkg: String = pkg,
        uid: Int = UID,
        user: UserHandle = Process.myUserHandle(),
    ) = StatusBarNotification(pkg, opPkg, id, null, uid, 0, notification, user, null, System.currentTimeMillis())
        .also { listener.onNotificationPosted(it) }

    @Test
    fun trustedMessageRelaysOncePerEpisode() {
        pair()
        val sbn = post()
        val first = received("/v1/relay/events").single()
        // Without stored consent, a qualified message goes out as a new_message event in
        // signal_only mode.
        assertEquals(listOf("new_message", "signal_only"), listOf(first.getString("kind"), first.getString("contentMode")))
        // Waiting for the queue to empty shows the first event was sent and removed before the
        // repost is checked.
        Phone.awaitMain(10_000) { RelayQueue(app).depth() == 0 }
        post()
        // Reposting the same notification while its episode is open queues nothing.
        assertEquals(0, RelayQueue(app).depth())

        // Removal closes the episode, so the next post opens a new one and gets a fresh eventId.
        listener.onNotificationRemoved(sbn)
        post()
        val events = received("/v1/relay/events", 2)
        assertEquals(2, events.size)
        assertNotEquals(events[0].getString("eventId"), events[1].getString("eventId"))
    }

    @Test
    fun consentedPreviewCarriesSenderAndText() {
        pair()
        SecureConfigStore(app).acceptPreview("v1", 1)
        val anna = Person.Builder().setName("Анна").build()
        // The MessagingStyle sender comes from the Person, while the BigText body below is split
        // at its "Иван: " prefix. The expected formats are messaging_style and big_text.
        post(message(Notification.MessagingStyle(anna).addMessage("Добрый день", 1L, anna)), id = 1)
        post(message(Notification.BigTextStyle().bigText("Иван: Заберу завтра")), id = 2)
        val previews = received("/v1/relay/events", 2).map { it.getJSONObject("conversationPreview") }
        assertEquals(
            listOf(
                listOf("Анна", "Добрый день", "available", "messaging_style"),
                listOf("Иван", "Заберу завтра", "available", "big_text"),
            ),
            previews.map { p -> listOf("senderLabel", "messageText", "availability", "format").map { p.getString(it) } },
        )
    }

    @Test
    fun untrustedSourcesQueueNothing() {
        pair()
        post(pkg = "com.example.other", id = 1)
        // User 10 differs from the test process's own user, so the post comes from another
        // profile.
        post(user = UserHandle.of(10), id = 2)
        post(opPkg = "com.example.other", id = 3)
        post(uid = UID + 1, id = 4)
        // Reinstalling with the first two characters of the signer replaced leaves the package and
        // UID matching while the signature no longer does.
        Phone.installPackage(app, AVITO, UID, signer.replaceRange(0, 2, "00"))
        post(id = 5)
        assertEquals(0, RelayQueue(app).depth())
        // Restoring the real signer lets id 6 through, so exactly one event reaches the server.
        Phone.installPackage(app, AVITO, UID, signer)
        post(id = 6)
        assertEquals(1, received("/v1/relay/events").size)
    }

    companion object {
        const val AVITO = AvitoPackageVerifier.AVITO_PACKAGE
        /**
         * An arbitrary app UID, shared by installPackage and the default post so that they match.
         */
        const val UID = 10_123
    }
}
