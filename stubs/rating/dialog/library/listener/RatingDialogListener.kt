// Stand-in for the rating dialog library's listener (rating.dialog.library.listener, not served
// here): what the user answered in RatingDialog.
package rating.dialog.library.listener

interface RatingDialogListener {
    /** A rating at or above the dialog's threshold, submitted with the positive button. */
    fun onRatingSubmitted(rate: Int)

    /** Any other rating submitted with the positive button, with the comment typed (or ""). */
    fun onPositiveButtonClicked(rate: Int, comment: String)

    fun onNegativeButtonClicked()

    fun onNeutralButtonClicked()
}
