// Stand-in for the view properties that the Kotlin Android Extensions compiler plugin generates
// for a layout (kotlinx.android.synthetic), a plugin this Maven build cannot run.
package kotlinx.android.synthetic.main.item_parent_menu_item.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R

/**
 * The views of item_parent_menu_item that the code reads, looked up by id under this view.
 */
val View.txt_title: TextView get() = findViewById<TextView>(R.id.txt_title)!!
/**
 * Throws at once if the id is missing; kotlinx.android.synthetic gives null.
 */
val View.recyclerview_menu: RecyclerView get() = findViewById<RecyclerView>(R.id.recyclerview_menu)!!
