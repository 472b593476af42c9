// Stand-in for the view properties that the Kotlin Android Extensions compiler plugin generates
// for a layout (kotlinx.android.synthetic), a plugin this Maven build cannot run.
package kotlinx.android.synthetic.main.item_post_image.view

import android.view.View
import android.widget.ImageView
import com.google.android.material.checkbox.MaterialCheckBox
import com.veltanex.profile.R

/**
 * The views of item_post_image that the code reads, looked up by id under this view.
 */
val View.img_post: ImageView get() = findViewById<ImageView>(R.id.img_post)!!
/**
 * A missing id throws at once, where kotlinx.android.synthetic gives null.
 */
val View.checkbox: MaterialCheckBox get() = findViewById<MaterialCheckBox>(R.id.checkbox)!!
val View.img_type_indicator: ImageView get() = findViewById<ImageView>(R.id.img_type_indicator)!!
