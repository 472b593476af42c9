// Stand-in for the rating dialog library (rating.dialog.library.RatingDialog, not served here): a
// dialog with stars, a note per rating and an optional comment box, that reports the answer to its
// RatingDialogListener (the target fragment if one is set, else the activity). monitor() counts
// launches and keeps the install day; showRateDialogIfMeetsConditions() shows the dialog once
// enough days and launches have passed, unless the user already answered (positive or negative)
// or asked to be reminded (neutral) less than the remind interval ago.
package rating.dialog.library

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import rating.dialog.library.listener.RatingDialogListener
import java.util.concurrent.TimeUnit

class RatingDialog private constructor(private val activity: Activity, private val options: Builder) {
    private var targetFragment: Fragment? = null
    private val prefs = activity.getSharedPreferences("rating_dialog", Context.MODE_PRIVATE)

    fun setTargetFragment(fragment: Fragment, requestCode: Int): RatingDialog {
        targetFragment = fragment
        return this
    }

    fun monitor() {
        val editor = prefs.edit()
        if (!prefs.contains(INSTALL_DATE)) editor.putLong(INSTALL_DATE, System.currentTimeMillis())
        editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply()
    }

    /** Shows the dialog when the conditions hold; returns whether it did. */
    fun showRateDialogIfMeetsConditions(): Boolean {
        val now = System.currentTimeMillis()
        val met = !prefs.getBoolean(ANSWERED, false) &&
            prefs.getInt(LAUNCH_TIMES, 0) >= options.launchTimes &&
            now - prefs.getLong(INSTALL_DATE, now) >= TimeUnit.DAYS.toMillis(options.installDays.toLong()) &&
            now - prefs.getLong(REMIND_DATE, 0L) >= TimeUnit.DAYS.toMillis(options.remindInterval.toLong())
        if (met) show()
        return met
    }

    fun show() {
        val density = activity.resources.displayMetrics.density
        val padding = (20 * density).toInt()
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
        }
        fun text(value: String?, colorRes: Int) = TextView(activity).also {
            it.text = value
            if (colorRes != 0) it.setTextColor(color(colorRes))
            it.visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
            content.addView(it)
        }
        text(options.title, options.titleTextColor).textSize = 20f
        text(options.description, options.descriptionTextColor)
        val stars = RatingBar(activity).apply {
            numStars = 5
            stepSize = 1f
            rating = options.defaultRating.toFloat()
            if (options.starColor != 0) progressTintList = ColorStateList.valueOf(color(options.starColor))
        }
        content.addView(stars, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val note = text(null, options.noteDescriptionTextColor)
        val comment = EditText(activity).apply {
            hint = options.hint
            if (options.hintTextColor != 0) setHintTextColor(color(options.hintTextColor))
            if (options.commentTextColor != 0) setTextColor(color(options.commentTextColor))
            if (options.commentBackgroundColor != 0) setBackgroundColor(color(options.commentBackgroundColor))
        }
        content.addView(comment)

        // The note names the chosen rating; the comment box is for ratings below the threshold.
        fun onRating(rate: Int) {
            note.text = options.noteDescriptions.getOrNull(rate - 1)
            note.visibility = if (note.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            comment.visibility = if (options.commentInputEnabled && !reachesThreshold(rate)) View.VISIBLE else View.GONE
        }
        onRating(stars.rating.toInt())
        stars.setOnRatingBarChangeListener { _, rating, _ -> onRating(rating.toInt()) }

        val builder = AlertDialog.Builder(activity)
            .setView(content)
            .setCancelable(options.cancelable)
            .setPositiveButton(options.positiveButtonText ?: activity.getString(android.R.string.ok)) { _, _ ->
                prefs.edit().putBoolean(ANSWERED, true).apply()
                val rate = stars.rating.toInt()
                if (reachesThreshold(rate)) listener()?.onRatingSubmitted(rate)
                else listener()?.onPositiveButtonClicked(rate, if (comment.visibility == View.VISIBLE) comment.text.toString() else "")
            }
        options.negativeButtonText?.let {
            builder.setNegativeButton(it) { _, _ ->
                prefs.edit().putBoolean(ANSWERED, true).apply()
                listener()?.onNegativeButtonClicked()
            }
        }
        options.neutralButtonText?.let {
            builder.setNeutralButton(it) { _, _ ->
                prefs.edit().putLong(REMIND_DATE, System.currentTimeMillis()).apply()
                listener()?.onNeutralButtonClicked()
            }
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(options.canceledOnTouchOutside)
        if (options.windowBackgroundColor != 0) {
            dialog.window?.setBackgroundDrawable(ColorDrawable(color(options.windowBackgroundColor)))
        }
        dialog.show()
    }

    private fun reachesThreshold(rate: Int) = options.threshold > 0 && rate >= options.threshold

    private fun listener(): RatingDialogListener? =
        targetFragment as? RatingDialogListener ?: activity as? RatingDialogListener

    private fun color(colorRes: Int) = ContextCompat.getColor(activity, colorRes)

    /** Colours are colour resource ids; 0 leaves the platform's colour. */
    class Builder {
        internal var positiveButtonText: String? = null
        internal var negativeButtonText: String? = null
        internal var neutralButtonText: String? = null
        internal var noteDescriptions: List<String> = emptyList()
        internal var defaultRating = 0
        internal var commentInputEnabled = false
        internal var title: String? = null
        internal var description: String? = null
        internal var starColor = 0
        internal var noteDescriptionTextColor = 0
        internal var titleTextColor = 0
        internal var descriptionTextColor = 0
        internal var commentTextColor = 0
        internal var commentBackgroundColor = 0
        internal var windowBackgroundColor = 0
        internal var hint: String? = null
        internal var hintTextColor = 0
        internal var cancelable = true
        internal var canceledOnTouchOutside = true
        internal var threshold = 0
        internal var installDays = 0
        internal var launchTimes = 0
        internal var remindInterval = 0

        fun setPositiveButtonText(text: String) = apply { positiveButtonText = text }
        fun setNegativeButtonText(text: String) = apply { negativeButtonText = text }
        fun setNeutralButtonText(text: String) = apply { neutralButtonText = text }
        /** One note per rating, from one star up. */
        fun setNoteDescriptions(notes: List<String>) = apply { noteDescriptions = notes }
        fun setDefaultRating(rating: Int) = apply { defaultRating = rating }
        fun setCommentInputEnabled(enabled: Boolean) = apply { commentInputEnabled = enabled }
        fun setTitle(text: String) = apply { title = text }
        fun setDescription(text: String) = apply { description = text }
        fun setStarColor(colorRes: Int) = apply { starColor = colorRes }
        fun setNoteDescriptionTextColor(colorRes: Int) = apply { noteDescriptionTextColor = colorRes }
        fun setTitleTextColor(colorRes: Int) = apply { titleTextColor = colorRes }
        fun setDescriptionTextColor(colorRes: Int) = apply { descriptionTextColor = colorRes }
        fun setCommentTextColor(colorRes: Int) = apply { commentTextColor = colorRes }
        fun setCommentBackgroundColor(colorRes: Int) = apply { commentBackgroundColor = colorRes }
        fun setWindowBackgroundColor(colorRes: Int) = apply { windowBackgroundColor = colorRes }
        fun setHint(text: String) = apply { hint = text }
        fun setHintTextColor(colorRes: Int) = apply { hintTextColor = colorRes }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setCanceledOnTouchOutside(cancel: Boolean) = apply { canceledOnTouchOutside = cancel }
        /** Positive answers with at least this many stars go to onRatingSubmitted; 0 means none do. */
        fun setThreshold(stars: Int) = apply { threshold = stars }
        /** Days after the first monitor() before the dialog may show. */
        fun setInstallDays(days: Int) = apply { installDays = days }
        /** Launches (monitor() calls) before the dialog may show. */
        fun setLaunchTimes(times: Int) = apply { launchTimes = times }
        /** Days to wait after the neutral ("later") answer. */
        fun setRemindInterval(days: Int) = apply { remindInterval = days }

        fun create(activity: Activity) = RatingDialog(activity, this)
    }

    private companion object {
        const val INSTALL_DATE = "install_date"
        const val LAUNCH_TIMES = "launch_times"
        const val REMIND_DATE = "remind_date"
        const val ANSWERED = "answered"
    }
}
