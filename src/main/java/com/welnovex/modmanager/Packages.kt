/*
 * Installs an APK through a PackageInstaller session and shows the system confirmation dialog.
 * installWithDialog creates a session and registers an unexported receiver for a package-specific
 * action. It then streams the file into the session and commits with a PendingIntent that
 * broadcasts status back to that receiver. The receiver launches the confirmation intent while the
 * status is pending user action, and unregisters itself on any other status.
 */
package com.welnovex.modmanager

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import java.io.File

object Packages {

    fun installWithDialog(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        val action = ctx.packageName + ".INSTALL_RESULT"

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // A missing status extra counts as pending user action, so the receiver then looks
                // for a confirmation intent instead of unregistering.
                val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    // NEW_TASK is needed because the receiver's context need not be an Activity.
                    if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    // Any final status, success or failure, ends the receiver's work; an exception
                    // from a repeated unregister is swallowed.
                    try { c.unregisterReceiver(this) } catch (_: Exception) {}
                }
            }
        }
        // Registered before commit, so a listener exists before the first status broadcast can
        // arrive.
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
        )

        try {
            val session = installer.openSession(sessionId)
            session.use { s ->
                s.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out, 64 * 1024) }
                    // fsync persists the written bytes before the session is committed.
                    s.fsync(out)
                }
                // sessionId is the request code, so concurrent sessions get distinct
                // PendingIntents; FLAG_MUTABLE lets the installer add the status extras.
                val pending = PendingIntent.getBroadcast(
                    ctx,
                    sessionId,
                    Intent(action).setPackage(ctx.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                s.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            // A failed install leaves no receiver registered and no session open.
            try { ctx.unregisterReceiver(receiver); installer.abandonSession(sessionId) } catch (_: Exception) {}
            throw e
        }
    }
}
