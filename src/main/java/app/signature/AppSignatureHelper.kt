package app.signature

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Computes digests of the signing certificates of the current application.
 */
public object AppSignatureHelper {

    /**
     * Returns the Base64-encoded SHA-1 digest of each signing certificate, separated by ':',
     * or an empty string when the package or the algorithm is not available.
     * @param ctx Application context instance.
     */
    @JvmStatic
    public fun getSignatureDigests(ctx: Context) :String {
        try {
            val packageName = ctx.packageName

            val packageManager = ctx.packageManager
            val signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            val sfBuilder = StringBuilder()
            val messageDigest = MessageDigest.getInstance("SHA1")
            for (signature in signatures) {
                // digest() resets the MessageDigest, so each certificate is hashed on its own
                // despite the shared instance.
                messageDigest.update(signature.toByteArray())
                // Base64.DEFAULT appends a newline, so each entry ends with a line break before
                // its ':'.
                sfBuilder.append(Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT))
                sfBuilder.append(":")
            }

            // Drop the trailing separator
            if (sfBuilder.isNotEmpty()) {
                // Removes only the final ':'; with no signatures the builder stays empty and "" is
                // returned.
                sfBuilder.setLength(sfBuilder.length - 1)
            }

            return sfBuilder.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            return ""
        } catch (e: NoSuchAlgorithmException) {
            return ""
        }
    }
}
