// Stand-in for what a real phone does by itself and Robolectric does not: the AndroidKeyStore
// provider, a connected and validated network, the manifest's content providers started at process
// start (WorkManager starts through androidx.startup's InitializationProvider), installed packages
// with their signers, and the system's binding of the notification listener.
package ru.valtezo.avito.relay.phone

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.valtezo.avito.relay.AvitoNotificationListenerService

object Phone {
    /** Brings the phone up for a new application, as a new process would find it. */
    fun install(application: Application) {
        AndroidKeyStoreProvider.install()
        SigningPackageManagerShadow.signers.clear()
        connectNetwork(application)
        // WorkManager and androidx.startup keep process-wide singletons that Robolectric does not
        // reset between tests.
        WorkManagerImpl.setDelegate(null)
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        clearStatic(AppInitializer::class.java, "sInstance")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${application.packageName}.androidx-startup")
    }

    private fun connectNetwork(context: Context) {
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        connectivity.setNetworkCapabilities(context.getSystemService(ConnectivityManager::class.java).activeNetwork, capabilities)
    }

    /** Installs a package with its uid and records its signer by the certificate's SHA-256 digest, in hex. */
    fun installPackage(context: Context, packageName: String, uid: Int, signerSha256Hex: String) {
        val info = PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                this.uid = uid
            }
        }
        shadowOf(context.packageManager).installPackage(info)
        SigningPackageManagerShadow.signers[packageName] =
            signerSha256Hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /** Grants notification access and binds the listener as the system does. */
    fun connectListener(context: Context): AvitoNotificationListenerService {
        val component = ComponentName(context, AvitoNotificationListenerService::class.java)
        Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", component.flattenToString())
        return Robolectric.buildService(AvitoNotificationListenerService::class.java).create().get()
            .also { it.onListenerConnected() }
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    fun awaitMain(timeoutMillis: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    private fun clearStatic(type: Class<*>, field: String) {
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
}
