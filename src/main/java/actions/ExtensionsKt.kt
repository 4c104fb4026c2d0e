/*
 * Small extensions: dismiss a snackbar only while it is visible, hex-encode the hash of a string's
 * UTF-8 bytes, and set an alert dialog title in upper case from text or a string resource.
 */
package actions

import com.google.android.material.snackbar.Snackbar
import androidx.appcompat.app.AlertDialog
import java.security.MessageDigest
import java.util.Locale

fun Snackbar.dismissIfShown() {
    if (isShown) dismiss()
}

fun String.md5(): String = digest(this, "MD5")
fun String.sha1(): String = digest(this, "SHA-1")
fun String.sha256(): String = digest(this, "SHA-256")

private fun digest(digest: String, algorithm: String): String {
    val bytes = digest.toByteArray(Charsets.UTF_8)
    val messageDigest = MessageDigest.getInstance(algorithm).digest(bytes)
    val builder = StringBuilder()
    for (b in messageDigest) {
        // Each byte becomes exactly two lowercase hex digits, negative bytes included (-1 gives
        // ff), so MD5 yields 32 characters, SHA-1 40 and SHA-256 64.
        val hex = String.format(Locale.getDefault(), "%02x", b)
        builder.append(hex)
    }
    return builder.toString()
}

infix fun AlertDialog.Builder.setTitleFromRes(id: Int) =
    setTitle(this.context.getString(id).toUpperCase())

infix fun AlertDialog.Builder.setUpperTitle(title: String) = setTitle(title.toUpperCase())
