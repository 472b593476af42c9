@file:JvmName("a")

package kotlinx.android.synthetic.main.item_post_image.view

import android.view.View
import android.widget.ImageView
import com.google.android.material.checkbox.MaterialCheckBox
import com.veltanex.profile.R

/**
 * The views of item_post_image that the code reads, looked up by id under this view.
 */
val View.img_post: ImageView get() = findViewById<ImageView>(R.id.img_post)!!
val View.checkbox: MaterialCheckBox get() = findViewById<MaterialCheckBox>(R.id.checkbox)!!
val View.img_type_indicator: ImageView get() = findViewById<ImageView>(R.id.img_type_indicator)!!
