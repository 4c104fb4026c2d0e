/*
 * Adds the PendingIntent mutability flag that matches the request, but only on platform versions
 * that define it.
 */
package app.common

import android.app.PendingIntent
import android.os.Build

object PendingIntentFlags {
  val lock = Any()

  /**
   * Adds the mutability flag matching [mutable] where the platform supports it.
   */
  fun mutabilityFlag(flags: Int, mutable: Boolean) = withMutabilityFlag(flags, mutable)

  @JvmStatic
  fun withMutabilityFlag(flags: Int, mutable: Boolean): Int {
    // FLAG_MUTABLE is added only from S and FLAG_IMMUTABLE only from M. For example, a mutable
    // request on an older version returns flags unchanged.
    val flag = when {
      mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
      !mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> PendingIntent.FLAG_IMMUTABLE
      else -> return flags
    }

    return flags or flag
  }
}
