package app.speech

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

/**
 * Returns false only when no activity can handle the chooser; other exceptions propagate to the
 * caller.
 */
fun Context.shareText(text: String, subject: String = ""): Boolean = try {
    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    Intent.createChooser(shareIntent, null).apply {
        // NEW_TASK is needed because this context need not be an activity.
        this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The chooser is launched through an immutable PendingIntent with request code 100;
        // FLAG_CANCEL_CURRENT replaces any earlier one with that code.
        PendingIntent.getActivity(this@shareText, 100, this, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
    }
    // True means the chooser was sent, not that the text was shared.
    true
} catch (e: ActivityNotFoundException) {
    e.printStackTrace()
    false
}
