/*
 * Shows a list of engaged users passed in the fragment arguments, with search, profile navigation
 * and batch follow or unfollow of selected rows. onCreateView reads the arguments, prepares the
 * RecyclerView and asks the view model for the friendship status of the listed user IDs. Each
 * result reaches bindAdapter, which builds the UserListAdapter that the buttons and the search box
 * then reach through the adapter field. The click handlers toggle selection mode, the batch action
 * bar and the progress overlay, and each batch run restores the idle controls when its result
 * arrives. An empty list shows a placeholder and skips all of this.
 */
package com.veltanex.profile.view.fragments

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

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.UserListAdapter
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.models.FriendshipShowManyItemModel

class EngagementUserListFragment : BaseFragment()  {

    /**
     * Read once from the "userList" argument. It is null when that argument is missing or not a
     * List, and then bindAdapter leaves the RecyclerView without an adapter.
     */
    private var userList: List<EngagedUserWithMetadataModel>? = null
    /**
     * Replaced each time friendship data arrives. The click handlers and the search box read it
     * when an event fires, so they act on the newest adapter and do nothing while it is still
     * null.
     */
    var adapter: UserListAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Read only at the end of onCreateView and never assigned in this class, so the batch controls
     * are shown.
     */
    private var showBatchUnfollow: Boolean? = true
    /**
     * Passed to the adapter as showStats, and true when the argument is absent.
     */
    private var showPostComment: Boolean = true

    private fun bindAdapter(friendships: List<FriendshipShowManyItemModel>) {
        // Without the check, the activity cast below would fail on null once the fragment is
        // detached.
        if (!isAdded || activity == null) return

        // userList?.let yields null when userList is null, so adapter is then set to null rather
        // than built.
        adapter = userList?.let {
            UserListAdapter(
                userList = it.toMutableList(),
                activity = activity as BaseActivity,
                showStats = showPostComment,
                friendshipStatus = friendships,
                onClickItem = { userMetadata ->
                    if (userMetadata?.engagedUserModel?.isYouFollowing == true || userMetadata?.userMetadataModel?.isPrivate == false) {
                        // Reached when you follow the user or the account is marked not private. A
                        // null isPrivate or a null item falls through to the else branch, which
                        // passes only the user name to openInstagramProfile.
                        val args = bundleOf("user" to userMetadata.userMetadataModel)
                        findNavController().navigate(
                            R.id.action_engagementUserListFragment_to_userProfileFragment, args
                        )
                    } else openInstagramProfile(userMetadata?.userMetadataModel?.userName)
                }
            )
        }

        // Assigning here also replaces any earlier adapter on the same RecyclerView.
        recyclerView?.adapter = adapter
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // check if the view has already been created
        if (rootView != null) {
            // The cached view is returned as is, so the setup, listeners and friendship observer
            // below are not added a second time.
            return rootView
        }

        // inflate the fragment layout
        val view = inflater.inflate(R.layout.fragment_engagement_user_list, container, false)


        // The safe cast gives null for a missing or non-List argument, and it does not check the
        // element type.
        userList = arguments?.getSerializable("userList") as? List<EngagedUserWithMetadataModel>
        showPostComment = arguments?.getBoolean("showPostComment", true) ?: true
        // setup the recyclerview
        recyclerView = view.findViewById(R.id.userListRecyclerView)

        // Only a list that is present and empty takes this branch. A null list carries on with an
        // empty ID list.
        if(userList?.isEmpty() == true){
            recyclerView?.visibility = View.GONE

            val lytNoUser = view.findViewById<RelativeLayout>(ViewIds.lyt_no_user)
            lytNoUser.visibility = View.VISIBLE
            // Returning here leaves the search box and batch buttons without listeners.
            return view
        }

        val layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.setHasFixedSize(true)

        val divider = ContextCompat.getDrawable(requireContext(), R.drawable.divider_for_user_list)

        // If the drawable cannot be loaded, no divider is added.
        divider?.let {
            val dividerItemDecoration = DividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
            dividerItemDecoration.setDrawable(it) // Sets the drawable
            recyclerView?.addItemDecoration(dividerItemDecoration)
        }
        // load the friendship data of the listed users, then set the adapter for the recyclerview
        var userIds: MutableList<Long> = mutableListOf()
        userList?.let {
            for (user in it) {
                // Users without an ID are skipped. For example, three users with one missing ID
                // send two IDs, so the friendship list can be shorter than userList.
                user.userMetadataModel.userId?.let{
                    userIds.add(it.toLong())
                }
            }
        }
        // Each emission builds a new adapter, which drops any current selection and search filter.
        // The observer ends with this fragment, whose view is kept for its life.
        viewModel.getFriendStatusMany(userIds).observe(this){
            bindAdapter(it)
        }

        // Entering selection mode swaps the open icon for the close icon and shows the batch
        // action bar. The close handler below undoes exactly these three changes.
        view.findViewById<RelativeLayout>(ViewIds.batch_unfollow)?.setOnClickListener {
            // activate the selection mode in the adapter
            adapter?.enterSelectionMode()
            view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close).visibility = View.VISIBLE
            view.findViewById<ImageView>(ViewIds.img_batch_unfollow).visibility = View.GONE
            view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)?.visibility = View.VISIBLE
        }

        // Clearing the selection is also how selection mode is left, matching the batch completion
        // handlers.
        view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close)?.setOnClickListener {
            // leave the selection mode in the adapter
            adapter?.clearSelection()
            view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close).visibility = View.GONE
            view.findViewById<ImageView>(ViewIds.img_batch_unfollow).visibility = View.VISIBLE
            view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)?.visibility = View.GONE
        }


        view.findViewById<Button>(ViewIds.btn_batch_follow)?.setOnClickListener {
            // get the selected users
            val selectedUsers = adapter?.currentSelectedItems


            // With no adapter or no selected rows the click does nothing, so the progress overlay
            // never opens with a zero maximum.
            if (selectedUsers != null && selectedUsers.size > 0) {
                // start the batch follow process
                view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)?.visibility = View.GONE
                // The bar's maximum is the selection size, so 4 selected users give a max of 4.
                // The same ProgressBar is then passed to batchFollow.
                view.findViewById<ProgressBar>(ViewIds.progressBar1).max = adapter?.currentSelectedItems?.size ?: 0
                view.findViewById<RelativeLayout>(ViewIds.lyt_progress).visibility = View.VISIBLE

                // call the batch follow function from the adapter and observe the result
                val batchFollow = adapter?.batchFollow(view.findViewById<ProgressBar>(ViewIds.progressBar1))
                // The result value is not read. Any emission ends the run by hiding the overlay
                // and returning the controls to their state before selection mode.
                batchFollow?.observe(this) { resp ->
                    // hide the progress bar
                    view.findViewById<RelativeLayout>(ViewIds.lyt_progress).visibility = View.GONE

                    // clear the selection mode
                    adapter?.clearSelection()

                    view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close).visibility = View.GONE
                    view.findViewById<ImageView>(ViewIds.img_batch_unfollow).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)?.visibility = View.GONE
                }
            }
        }

        // Mirrors the batch follow handler and differs only in calling batchUnfollow.
        view.findViewById<Button>(ViewIds.btn_batch_unfollow)?.setOnClickListener {
            val selectedUsers = adapter?.currentSelectedItems

            if (selectedUsers != null && selectedUsers.size > 0) {
                view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)?.visibility = View.GONE
                view.findViewById<ProgressBar>(ViewIds.progressBar1).max = adapter?.currentSelectedItems?.size ?: 0
                view.findViewById<RelativeLayout>(ViewIds.lyt_progress).visibility = View.VISIBLE

                val batchUnfollow = adapter?.batchUnfollow(view.findViewById<ProgressBar>(ViewIds.progressBar1))
                batchUnfollow?.observe(this) { resp ->
                    // hide the progress bar
                    view.findViewById<RelativeLayout>(ViewIds.lyt_progress).visibility = View.GONE

                    // clear the selection mode
                    adapter?.clearSelection()

                    view.findViewById<ImageView>(ViewIds.img_batch_unfollow_close).visibility = View.GONE
                    view.findViewById<ImageView>(ViewIds.img_batch_unfollow).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(ViewIds.batch_unfollow_action)?.visibility = View.GONE
                }
            }
        }

        // Reveals the batch container and its entry button. Otherwise both keep the visibility the
        // layout gives them.
        if(showBatchUnfollow == true){
            view.findViewById<LinearLayout>(ViewIds.lyt_batch_unfollow)?.visibility = View.VISIBLE
            view.findViewById<RelativeLayout>(ViewIds.batch_unfollow)?.visibility = View.VISIBLE
        }

        // Search
        val editTextSearch = view.findViewById<EditText>(ViewIds.txt_location_search)

        // Add a text changed listener to the editText
        editTextSearch.addTextChangedListener(object : TextWatcher {
            // Each change passes the whole current text to the adapter's filter, and nothing is
            // filtered while adapter is null.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filter the list based on the entered text
                adapter?.getFilter()?.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {}
        })



        return view
    }

    /**
     * Only defers to the base class. The fields holding the RecyclerView and the adapter are kept.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing, so a restored connection does not reload the friendship data.
     */
    override fun onConnectionRestored() {

    }


}
