// Stand-in for the view properties that the Kotlin Android Extensions compiler plugin generates
// for a layout (kotlinx.android.synthetic), a plugin this Maven build cannot run.
package kotlinx.android.synthetic.main.fragment_bottom_sheet_app_user_add.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R

/**
 * The views of fragment_bottom_sheet_app_user_add that the code reads, looked up by id under this view.
 */
val View.userListRecyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.userListRecyclerView)!!
