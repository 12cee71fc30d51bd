// Stand-in for PackageManager.hasSigningCertificate, which Robolectric does not support: answers
// for a package from the signer that the phone's part recorded for it, by its SHA-256 digest.
// Registered with shadows= in robolectric.properties.
package ru.valtezo.avito.relay.phone

import android.content.pm.PackageManager
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class SigningPackageManagerShadow : ShadowApplicationPackageManager() {
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int): Boolean {
        val signer = signers[packageName] ?: return false
        val digest = when (type) {
            PackageManager.CERT_INPUT_SHA256 -> certificate
            else -> MessageDigest.getInstance("SHA-256").digest(certificate)
        }
        return MessageDigest.isEqual(signer, digest)
    }

    companion object {
        internal val signers = ConcurrentHashMap<String, ByteArray>()
    }
}
