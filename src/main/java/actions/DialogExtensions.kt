package actions

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Sets the dialog's title; returns the builder so further calls chain on. */
fun MaterialAlertDialogBuilder.withTitle(title: CharSequence?): MaterialAlertDialogBuilder = setTitle(title)
