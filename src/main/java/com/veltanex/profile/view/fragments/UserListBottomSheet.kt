/*
 * A bottom sheet lists engaged users, with their friendship status, and lets the user follow or
 * unfollow several of them at once. onCreateView reads the users and the batch flag from the
 * arguments and fills in a missing view model or nav controller. It then asks the view model for
 * the friendship status of every user id. Each status emission rebuilds the adapter in
 * updateUserAdapter, and the batch buttons and the search box all act through that adapter. The
 * adapter stays null until the first emission, so any tap or typing before then does nothing.
 */
package com.veltanex.profile.view.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.UserListAdapter
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.viewmodel.MainViewModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.models.FriendshipShowManyItemModel

class UserListBottomSheet() : BottomSheetDialogFragment() {
    private var recyclerView: RecyclerView? = null
    /**
     * Replaced by a new instance on every friendship emission, so selection and filter state held
     * by the old adapter are dropped each time.
     */
    var adapter: UserListAdapter? = null
    var friendshipViewModel: MainViewModel? = null
    var engagedUsers: List<EngagedUserWithMetadataModel>? = null
    /**
     * Overwritten in onCreateView from the arguments, so the value set here only matters before
     * the view is created.
     */
    var showBatchActions: Boolean? = false
    private var friendshipsLiveData: LiveData<List<FriendshipShowManyItemModel>>? = null
    var navController: NavController? = null
 /**
  * The users and the batch flag go in the arguments, so a sheet recreated by the framework keeps
  * them; it takes the view model and the nav controller from the activity and the nav host again.
  */
 public companion object Factory{
     fun create(engagedUsers: List<EngagedUserWithMetadataModel>?, navController: NavController?, fViewModel: MainViewModel?,_showBatchActions: Boolean? = false): UserListBottomSheet {
         return UserListBottomSheet().apply {
             // Wrapping the list in an ArrayList gives bundleOf a Serializable value, which
             // onCreateView reads back with getSerializable; a null list is stored as null and
             // reads back as null.
             arguments = bundleOf("engagedUsers" to engagedUsers?.let { ArrayList(it) }, "showBatchActions" to _showBatchActions)
             // These two go only into fields, not the arguments, so a recreated sheet starts with
             // them null and onCreateView looks them up again.
             this.navController=navController
             this.friendshipViewModel = fViewModel
         }
     }
 }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_bottom_sheet_user_list, container, false)

        recyclerView = view.findViewById(R.id.userListRecyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        recyclerView?.setHasFixedSize(true)
        // If the key is absent or the cast fails, engagedUsers becomes null, the id list is empty
        // and updateUserAdapter never builds an adapter.
        engagedUsers = arguments?.getSerializable("engagedUsers") as? List<EngagedUserWithMetadataModel>
        // getBoolean gives false for a missing key; the result is null only when arguments itself
        // is null.
        showBatchActions = arguments?.getBoolean("showBatchActions")
        friendshipViewModel = friendshipViewModel ?: (requireActivity() as BaseActivity).getViewModel()
        navController = navController ?: findNavController()

        // Users whose userId is null are skipped, e.g. three users with one null id give two ids;
        // with no users the request goes out with an empty list.
        val userIds = engagedUsers?.mapNotNull { it.userMetadataModel.userId?.toLong() } ?: emptyList()
        friendshipsLiveData = friendshipViewModel?.getFriendStatusMany(userIds)

        // The sheet's view owns this observer, so it goes when the sheet is dismissed.
        friendshipsLiveData?.observe(viewLifecycleOwner) { friendships -> updateUserAdapter(friendships) }

        // Entering selection mode hides the open icon, shows the close icon and reveals the follow
        // and unfollow action row.
        view?.findViewById<RelativeLayout>(ViewIds.batch_unfollow)
            ?.setOnClickListener {
                adapter?.enterSelectionMode();
                view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close)
                        .visibility = View.VISIBLE;
                view.findViewById<ImageView>(ViewIds.img_batch_unfollow)
                        .visibility = View.GONE
                view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)
                        ?.visibility = View.VISIBLE
            }
        // Undoes the header state set above and clears whatever the adapter had selected.
        view?.findViewById<ImageView>(ViewIds.img_batch_unfollow_close)
            ?.setOnClickListener {

                adapter?.clearSelection();
                view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close)
                        .visibility = View.GONE;
                view.findViewById<ImageView>(ViewIds.img_batch_unfollow)
                        .visibility = View.VISIBLE
                view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)
                        ?.visibility = View.GONE
            }

        view?.findViewById<Button>(ViewIds.btn_batch_follow)
            ?.setOnClickListener {
                // Goes ahead only when at least one item is selected; a tap with an empty or
                // missing selection does nothing.
                if (adapter?.currentSelectedItems != null && adapter?.currentSelectedItems?.count()
                                ?.let {
                                    it > 0
                                } == true
                ) {
                    view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)
                            ?.visibility = View.GONE;

                    // The bar's maximum is the selection size, e.g. 5 selected users give a max of
                    // 5, and the same bar is passed to batchFollow.
                    view.findViewById<ProgressBar>(ViewIds.progressBar1)
                            .setMax(adapter?.currentSelectedItems?.count() ?: 0);
                    view.findViewById<RelativeLayout>(ViewIds.lyt_progress)
                            .visibility = View.VISIBLE;

                    val batchLiveData =
                            adapter?.batchFollow(view.findViewById(ViewIds.progressBar1))

                    // Every emission resets the sheet to its non-selection state. Each tap
                    // registers an observer on the LiveData returned for that batch, until the
                    // sheet's view goes.
                    batchLiveData?.observe(viewLifecycleOwner) {
                        view.findViewById<RelativeLayout>(ViewIds.lyt_progress)
                                .visibility = View.GONE;
                        adapter?.clearSelection();
                        view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close)
                                .visibility = View.GONE;
                        view.findViewById<ImageView>(ViewIds.img_batch_unfollow)
                                .visibility = View.VISIBLE
                        view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)
                                ?.visibility = View.GONE

                    }
                }

            }
        // Same flow as the follow button, but it runs batchUnfollow and resets the sheet when the
        // LiveData returned for that batch emits.
        view?.findViewById<Button>(ViewIds.btn_batch_unfollow)
            ?.setOnClickListener {
                if (adapter?.currentSelectedItems != null && adapter?.currentSelectedItems?.count()
                                ?.let {
                                    it > 0
                                } == true
                ) {
                    view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)
                            ?.visibility = View.GONE;

                    view.findViewById<ProgressBar>(ViewIds.progressBar1)
                            .setMax(adapter?.currentSelectedItems?.count() ?: 0);
                    view.findViewById<RelativeLayout>(ViewIds.lyt_progress)
                            .visibility = View.VISIBLE;

                    val batchLiveData =
                            adapter?.batchUnfollow(view.findViewById(ViewIds.progressBar1))

                    batchLiveData?.observe(viewLifecycleOwner) {
                        view.findViewById<RelativeLayout>(ViewIds.lyt_progress)
                                .visibility = View.GONE;
                        adapter?.clearSelection();
                        view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close)
                                .visibility = View.GONE;
                        view.findViewById<ImageView>(ViewIds.img_batch_unfollow)
                                .visibility = View.VISIBLE
                        view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)
                                ?.visibility = View.GONE

                    }
                }

            }
        // When the flag is false or null, the batch containers keep whatever visibility the layout
        // gives them.
        if (showBatchActions == true) {
            view?.findViewById<LinearLayout>(ViewIds.lyt_batch_unfollow)
                    ?.visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(ViewIds.batch_unfollow)
                    ?.visibility = View.VISIBLE
        }

        // Every change to the text is passed to the adapter's filter. Text typed before the
        // adapter exists is not applied again when the adapter is later built.
        val editText = view.findViewById<EditText>(ViewIds.txt_location_search)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter?.filter?.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        return view
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        friendshipsLiveData?.removeObserver(EmptyListObserver)
    }

    private object EmptyListObserver : Observer<List<FriendshipShowManyItemModel>> {
        override fun onChanged(t: List<FriendshipShowManyItemModel>?) {
        }
    }

    /**
     * Builds the adapter from a mutable copy of engagedUsers plus the latest friendship list, then
     * attaches it to the recycler view.
     */
    private fun updateUserAdapter(friendships: List<FriendshipShowManyItemModel>) {
        // The guard keeps a sheet no longer attached from touching views.
        if (!isDetached && activity != null) {
            adapter = engagedUsers?.let {
                // The click callback sends a user either to the Instagram profile or to the in-app
                // profile screen, depending on follow state and privacy.
                UserListAdapter(it.toMutableList(), activity as BaseActivity, false, friendships) { it ->
                    // Private accounts that are not followed open in the Instagram app, the rest in the in-app profile
                    if ((it == null || it.engagedUserModel == null || !it.engagedUserModel!!.isYouFollowing)
                    && it?.userMetadataModel?.isPrivate != false) {
                        launchInstagramProfile(it?.userMetadataModel?.userName)
                    } else {
                        // Any exception from navigate is ignored, for example when the action is
                        // not valid from the current destination, so the tap simply does nothing.
                        try {
                            val bundle: Bundle = bundleOf("user" to it!!.userMetadataModel)
                            navController?.navigate(R.id.action_homeFragment_to_userProfileFragment2, bundle)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            recyclerView?.adapter = adapter
        }
    }

    /**
     * Tries the Instagram app first by pinning the intent to its package. If that app is missing,
     * the ActivityNotFoundException leads to a plain profile URL that any handler may open.
     */
    private fun launchInstagramProfile(username: String?) {
        val uri = Uri.parse("http://instagram.com/_u/$username")
        val intent = Intent(Intent.ACTION_VIEW, uri)

        intent.setPackage("com.instagram.android")
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/$username")
                    )
            )
        }
    }

    /**
     * By onStart the dialog's views exist. The Material design_bottom_sheet container is found
     * there and set to MATCH_PARENT height so the sheet can fill the screen.
     */
    override fun onStart() {
        super.onStart()

        dialog?.apply {
            val bottomSheet = findViewById<View>(R.id.design_bottom_sheet)
            val layoutParams = bottomSheet.layoutParams
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

    }
}
