// The start: does the phone's part under Robolectric and no more, then launches MainActivity as
// the launcher would. Not part of the test run; the README gives its command:
//   mvn test -Dtest=PhoneStart -Dvaltezo.api.base.url=http://127.0.0.1:8787 [-Dpairing=FILE]
package ru.valtezo.avito.relay

import android.content.Intent
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.valtezo.avito.relay.phone.Phone

@RunWith(RobolectricTestRunner::class)
class PhoneStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Phone.install(app)
        System.getProperty("pairing")?.takeIf { it.isNotBlank() }?.let {
            File(it).copyTo(File(app.filesDir, "local-pairing.json"), overwrite = true)
        }
        Phone.installPackage(app, AvitoPackageVerifier.AVITO_PACKAGE, 10_123, BuildConfig.AVITO_SIGNER_SHA256_LIST)
        Phone.connectListener(app)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The preview sync runs on its own thread: give it time to answer, then let the queue drain.
        Phone.awaitMain(3_000) { false }
        val drained = Phone.awaitMain(30_000) { RelayQueue(app).depth() == 0 }
        for (id in listOf(R.id.connectionStatus, R.id.previewStatus, R.id.notificationAccessStatus)) {
            println("screen: " + activity.findViewById<TextView>(id).text)
        }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            val dialog = shadowOf(it)
            println("dialog: ${dialog.title} — ${dialog.message}")
        }
        println("relay queue: " + if (drained) "drained" else "${RelayQueue(app).depth()} events still queued")
    }
}
