/*
 * Shows a post caption in a bottom sheet with two buttons. One copies the whole caption to the
 * clipboard. The other copies only its hashtags, joined by single spaces. The caption comes from
 * the arguments set by create(), and both click handlers read it back through the caption getter
 * each time they run.
 */
package com.veltanex.profile.view.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.regex.Pattern

class CaptionBottomSheet : BottomSheetDialogFragment() {

    /**
     * create() puts the caption in the arguments, so it outlives a recreation. Without it, the
     * sheet shows and copies an empty caption.
     */
    val caption: String? get() = arguments?.getString("caption", "")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // The view returned by super is ignored, and the sheet inflates and returns its own layout
        // instead.
        super.onCreateView(inflater, container, savedInstanceState)
        val view =
            inflater.inflate(R.layout.dialog_bottom_sheet_post_text, container, false)
        val captionTextView = view.findViewById<TextView>(ViewIds.txt_caption)
        // With no arguments, caption is null and the text view stays empty.
        captionTextView.text = caption

        view.findViewById<TextView>(ViewIds.btn_copy)
            .setOnClickListener {
                try {
                    val clipboard: ClipboardManager =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("insta-downloader", caption)
                    clipboard.setPrimaryClip(clip)
                    // The toast appears only after setPrimaryClip returns. An exception from any
                    // step skips the toast and is caught with no further action.
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.copy_clipboard_message),
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: Exception) {

                }
            }

        view.findViewById<TextView>(ViewIds.btn_copy_hash)
            .setOnClickListener {
                try {
                    // With a null caption this button copies nothing and shows no toast.
                    if (caption != null) {
                        // collect every hashtag of the caption, separated by spaces
                        val hashtags = ArrayList<String>()
                        // A tag is "#" followed by letters, marks, digits or underscores. For
                        // "Sunset #beach #été_2 #", the loop collects "#beach" and "#été_2", and
                        // the lone "#" is skipped. "#a#b" yields "#a" and "#b".
                        val matcher = Pattern.compile("(#[\\p{L}\\p{M}\\p{N}_]+)").matcher(caption as String)
                        while (matcher.find()) {
                            matcher.group(1)?.let { hashtags.add(it) }
                        }
                        // With no hashtags, this is an empty string, which is still copied and
                        // confirmed by the toast.
                        val all = hashtags.joinToString(separator = " ")
                        val clipboard: ClipboardManager =
                            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clip = ClipData.newPlainText(
                            "insta-downloader",
                            all
                        )
                        clipboard.setPrimaryClip(clip)
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.copy_clipboard_message),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e: Exception) {

                }
            }

        return view
    }

    companion object CaptionSheetFactory {
        fun create(caption: String): CaptionBottomSheet {
            return CaptionBottomSheet().also {
                // The key "caption" must match the key read by the caption getter.
                it.arguments = bundleOf("caption" to caption)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
