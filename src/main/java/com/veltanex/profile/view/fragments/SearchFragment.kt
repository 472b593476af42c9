/*
 * Shows a user list that starts as the saved search history and switches to live search results
 * once the query is longer than two characters. A single mutable users list is filled by the
 * history observer and the search observer, and each then passes it to the adapter through
 * updateUsers. Tapping a user saves a history entry, then looks up the friendship to choose
 * between the in-app profile screen and openInstagramProfile. topSearchResults keeps the pending
 * search so that a newer query can detach its observers first.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.SearchUserListAdapter
import com.veltanex.profile.models.SearchHistoryEntityModel
import com.veltanex.profile.utils.copyFrom
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.models.UserShort
import com.yazilimekibi.instalib.models.UserTopSearchResponseModel
import com.yazilimekibi.instalib.models.UserTopSearchUserModel

class SearchFragment : BaseFragment() {

    /**
     * Handed to the adapter when it is created, then changed in place by both observers, each of
     * which calls updateUsers afterwards.
     */
    var users: ArrayList<UserShort>? = null
    private var userAdapter: SearchUserListAdapter? = null
    /**
     * Holds the LiveData of the latest search and is set to null once its result has been shown.
     */
    private var topSearchResults : LiveData<UserTopSearchResponseModel>? = null

    override fun onConnectionRestored() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A rootView that is already set is returned as it is, skipping all the setup below.
        if (rootView != null)
            return rootView

        var rootView = inflater.inflate(R.layout.fragment_search, container, false)

        users= ArrayList()
        userAdapter =  SearchUserListAdapter(users!!) { user->
            hideKeyboard()

            val search_user_model = SearchHistoryEntityModel()
            search_user_model.fullName = user?.full_name
            search_user_model.userName = user?.username
            search_user_model.profilePictureUrl = user?.profile_pic_url
            // A missing pk is stored as 0, and with no current user the owner id is 0 as well.
            search_user_model.userId = user?.pk ?: 0
            search_user_model.blockCheckSearch = false
            search_user_model.ownerUserId = BaseActivity.currentUser?.userId ?: 0
            viewModel.saveUserSearchHistory(search_user_model)



            // The activity is the lifecycle owner here, so the callback can still run after this
            // fragment has been detached; the isAdded check below stops navigation in that case.
            viewModel.friendshipShow(user?.pk).observe(requireActivity(), {friendship->
                // Profile is opened in the app only when followed or public; otherwise open it on Instagram
                if (friendship?.following != true && user?.is_private != false) {
                    // The condition treats a null is_private as private, so a user with no privacy
                    // flag who is not followed is opened outside the app.
                    openInstagramProfile(user?.username)
                } else {
                    val userMetadata = InstaUserMetadataModel()
                    userMetadata.copyFrom(user)
                    try {
                        if (!isAdded)
                            return@observe
                        val extra = bundleOf(
                            "user" to userMetadata,
                            "friendship" to friendship
                        )
                        // If navigating with the first action throws, the second action id is
                        // tried with the same bundle. A failure there is ignored, so the tap then
                        // does nothing.
                        findNavController().navigate(R.id.action_searchFragment_to_userProfileFragment3, extra)
                    } catch (ingored: Exception) {
                        try {
                            val extra = bundleOf(
                                "user" to userMetadata,
                                "friendship" to friendship
                            )
                            findNavController().navigate(R.id.action_searchFragment_to_userProfileFragment4, extra)
                        } catch (ignored: Exception) {
                        }
                    }
                }
            })
        }

        // son aramalar
        viewModel.getSearchHistoryList().observe(requireActivity(), { results ->
            results?.let{
                // Each history entry becomes a UserShort with the remaining fields set to false or
                // null. Entries are appended without clearing first, so each emission adds to
                // whatever the list already holds.
                for (item in results) {
                    val user = UserShort(item.userName, null, item.profilePictureUrl, false,
                        false, item.userId, item.fullName, false, false, null)

                    users?.add(user)

                }
            }


            userAdapter?.updateUsers(users)
        })


        val recyclerViewLayoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(ViewIds.recyclerview_search)?.layoutManager = recyclerViewLayoutManager
        rootView.findViewById<RecyclerView>(ViewIds.recyclerview_search)?.adapter=userAdapter

        rootView.findViewById<EditText>(ViewIds.txt_search)?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {

               // For example, "ab" (length 2) empties the list, while "abc" (length 3) starts a
               // search.
               if ((s?.length ?: 0) > 2) {

                       // A search still pending for an earlier text stops here, so it cannot
                       // overwrite or refill the list later.
                       topSearchResults?.removeObservers(requireActivity())
                       topSearchResults = viewModel.searchUsers(s?.toString())

                   if (topSearchResults != null) {

                       topSearchResults?.observe(requireActivity(), {
                           // Clearing first makes the search results replace the history rows, and
                           // results with a null user are skipped.
                           users?.clear()
                           it?.let {
                               it.users?.let { usersModelAll ->
                                   for (item: UserTopSearchUserModel in usersModelAll) {
                                       item.user?.let { user ->
                                           users?.add(user)
                                       }

                                   }
                               }
                           }
                           // The last-query label is hidden once search results are shown.
                           rootView.findViewById<TextView>(ViewIds.txt_last_query).visibility =
                               View.GONE
                           userAdapter?.updateUsers(users)

                           topSearchResults = null
                       })
                   }

                } else {
                       // For a short query, the pending search is detached and the list is
                       // emptied; the history is not reloaded here.
                       topSearchResults?.removeObservers(requireActivity())
                       users?.clear()
                       userAdapter?.updateUsers(users)

               }



            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })


        return rootView

    }

}
