package ru.valtezo.avito.relay

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.service.notification.StatusBarNotification
import java.util.Locale

class AvitoPackageVerifier(private val context: Context) {
    @Suppress("DEPRECATION")
    fun verify(sbn: StatusBarNotification): SourceTrust {
        if (sbn.packageName != AVITO_PACKAGE) return SourceTrust.WRONG_PACKAGE
        // Posts from another user profile are rejected even when the package matches.
        if (sbn.user != Process.myUserHandle()) return SourceTrust.WRONG_PROFILE
        // Below Android Q the source is rejected outright. opPkg, checked next, is read only on Q
        // and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return SourceTrust.UNSUPPORTED_PLATFORM_SECURITY
        if (sbn.opPkg != sbn.packageName) return SourceTrust.WRONG_OPERATION_PACKAGE

        val packageManager = context.packageManager
        val appInfo = try { packageManager.getApplicationInfo(AVITO_PACKAGE, 0) } catch (e: PackageManager.NameNotFoundException) {
            return SourceTrust.WRONG_PACKAGE
        }
        // The posting uid must equal the installed package's uid, so matching by name alone is not
        // enough.
        if (appInfo.uid != sbn.uid) return SourceTrust.WRONG_UID

        // This is a comma-separated list of SHA-256 hex digests. Entries that are not exactly 64
        // hex digits are dropped silently.
        val configuredDigests = BuildConfig.AVITO_SIGNER_SHA256_LIST.split(',')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { Regex("^[0-9a-f]{64}$").matches(it) }
        if (configuredDigests.isEmpty()) return SourceTrust.MISSING_SIGNER_CONFIGURATION
        val signerAllowed = configuredDigests.any { digestHex ->
            val digest = digestHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            packageManager.hasSigningCertificate(AVITO_PACKAGE, digest, PackageManager.CERT_INPUT_SHA256)
        }
        return if (signerAllowed) SourceTrust.TRUSTED else SourceTrust.UNPINNED_SIGNER
    }

    companion object { const val AVITO_PACKAGE = "com.avito.android" }
}
