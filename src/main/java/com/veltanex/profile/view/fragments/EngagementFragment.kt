/*
 * Builds a screen listing follower-analysis filters under four headings, with a loading overlay,
 * and opens a user list for the filter the user picks. onCreateView either returns the view
 * already held or builds a new one. Building it binds the overlay to BaseActivity.taskStatus and
 * to three stored task markers, fills the menu, and hands the menu to ParentMenuAdapter. A tap
 * records the chosen UserFilter in menuType. Non-premium users then see ProductPurchaseDialog
 * first, while premium users go straight to loadUserList. loadUserList observes the view model
 * source for that filter, turns some results into EngagedUserWithMetadataModel lists, and
 * navigates with them in a bundle.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.ParentMenuAdapter
import com.veltanex.profile.enums.UserFilter
import com.veltanex.profile.models.MenuItemModel
import com.veltanex.profile.models.MenuParentItemModel
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import java.util.UUID

class EngagementFragment: BaseFragment() {

    /**
     * Holds the filter from the most recent menu tap. It is set before the premium check so the
     * purchase dialog callback can read it later, and it stays null until the first tap.
     */
    var menuType: UserFilter? = null

     override fun onCreateView(
         inflater: LayoutInflater,
         container: ViewGroup?,
         savedInstanceState: Bundle?
     ): View? {
         // When the base class already holds a view, that view is returned unchanged. None of the
         // observers, overlay checks or menu building below run a second time for it.
         if(rootView != null)
             return rootView

         // attachToRoot is false because the fragment manager adds the returned view to the
         // container itself.
         val view = inflater.inflate(R.layout.fragment_engagement, container, false)

         runWhenAttached {

         }


        // The loading overlay follows taskStatus: true shows it, false hides it. The observer is
        // bound to this fragment's lifecycle, as the view is kept for the fragment's life.
        BaseActivity.taskStatus.observe(this, {
            if(it)
                view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility = View.VISIBLE
            else
                view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility = View.GONE
        })

         // The overlay is shown at once if any of the three task ids is stored, meaning a media,
         // liked-feed or tagged-feed task is still recorded as running. This covers the time
         // before taskStatus emits, and a later false emission hides the overlay again.
         if(AppServices.appStorage.getObject("RunningTaskForMedia", UUID::class.java,null) != null ||
            AppServices.appStorage.getObject("RunningTaskForLikedFeeds", UUID::class.java,null) != null  ||
             AppServices.appStorage.getObject("RunningTaskForTaggedFeeds", UUID::class.java,null) != null
         )
             view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility = View.VISIBLE

         // Builds the menu as four parent groups with 3, 4, 7 and 2 items, shown in the order they
         // are added. Each item pairs a string resource with the UserFilter that the adapter hands
         // back when the item is tapped.
         val data = ArrayList<MenuParentItemModel>()
         val bestFollowersMenu = MenuParentItemModel()
         bestFollowersMenu.title = getString(R.string.followers_title_best_followers)
         bestFollowersMenu.menus.add(MenuItemModel(getString(R.string.followers_title_most_liked), UserFilter.MOST_LIKE))
         bestFollowersMenu.menus.add(MenuItemModel(getString(R.string.followers_title_most_commented), UserFilter.MOST_COMMENT))
         bestFollowersMenu.menus.add(MenuItemModel(getString(R.string.followers_title_most_liked_and_commented), UserFilter.MOST_LIKE_AND_COMMENT))
         data.add(bestFollowersMenu)

         val worstFollowersMenu = MenuParentItemModel()
         worstFollowersMenu.title = getString(R.string.followers_title_worst_followers)
         worstFollowersMenu.menus.add(MenuItemModel(getString(R.string.followers_title_least_liked), UserFilter.LEAST_LIKE))
         worstFollowersMenu.menus.add(MenuItemModel(getString(R.string.followers_title_least_commented), UserFilter.LEAST_COMMENT))
         worstFollowersMenu.menus.add(MenuItemModel(getString(R.string.followers_title_least_liked_and_commented), UserFilter.LEAST_LIKE_AND_COMMENT))
         worstFollowersMenu.menus.add(MenuItemModel(getString(R.string.followers_title_no_liked_and_commented), UserFilter.NO_LIKE_OR_COMMENT))
         data.add(worstFollowersMenu)


         val interestsMenu= MenuParentItemModel()
         interestsMenu.title = getString(R.string.followers_title_your_interests)
         interestsMenu.menus.add(MenuItemModel(getString(R.string.followers_title_favorites), UserFilter.YOUR_FAVS))
         interestsMenu.menus.add(MenuItemModel(getString(R.string.followers_title_your_best_friends), UserFilter.BEST_FRIENDS))
         interestsMenu.menus.add(MenuItemModel(getString(R.string.followers_title_most_liked_users), UserFilter.YOU_MOST_LIKE))
         interestsMenu.menus.add(MenuItemModel(getString(R.string.followers_title_like_not_follow), UserFilter.YOU_LIKE_BUT_NO_FOLLOW))
         interestsMenu.menus.add(MenuItemModel(getString(R.string.followers_title_like_or_comment_not_follow_you), UserFilter.LIKE_BUT_NO_FOLLOW))
         interestsMenu.menus.add(MenuItemModel(getString(R.string.followers_title_tagged_you), UserFilter.TAG_YOU))
         interestsMenu.menus.add(MenuItemModel(getString(R.string.followers_title_most_shown_in_your_timeline), UserFilter.MOST_USERS_IN_TIMELINE))
         data.add(interestsMenu)

         val deletesMenu= MenuParentItemModel()
         deletesMenu.title = getString(R.string.followers_title_delete)
         deletesMenu.menus.add(MenuItemModel(getString(R.string.followers_title_like_delete), UserFilter.LIKE_DELETES))
         deletesMenu.menus.add(MenuItemModel(getString(R.string.followers_title_comment_delete), UserFilter.COMMENT_DELETES))
         data.add(deletesMenu)


         // The adapter calls this lambda with the UserFilter of the tapped item. The premium flag
         // is read from storage on every tap and defaults to false, so a missing flag is treated
         // as non-premium.
         val adapter = ParentMenuAdapter(data) {
             menuType = it

             // Non-premium users go through the premium dialog before the list opens
             if(!AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)) {
                 // The first callback does nothing. The second one reads the menuType field when
                 // it fires, not the filter captured at tap time, so it loads whichever item was
                 // tapped most recently.
                 val dialog = ProductPurchaseDialog.newInstance({
                 }) {
                     loadUserList(menuType)
                 }
                 // Uses childFragmentManager, so the dialog is owned by this fragment rather than
                 // by the activity.
                 dialog.show(childFragmentManager, "show")
             }
             else
               loadUserList(it)
         }
         val rcv = view.findViewById<RecyclerView>(ViewIds.recyclerview_engagement_menu)
         rcv.adapter = adapter

        return view
    }

    /**
     * A null filter does nothing. Each branch observes its source on this view's lifecycle and
     * navigates to the user list on every emission, with the list under the "userList" key, until
     * leaving this screen destroys the view. Any exception from building the bundle or navigating
     * is caught and dropped.
     */
    private fun loadUserList(filter: UserFilter?) {
        // Returns early because menuType starts as null; a filter is only passed in after a tap.
        filter ?:return
        // Twelve filters pass the source's emission straight into the bundle.
        // MOST_USERS_IN_TIMELINE, LIKE_DELETES, COMMENT_DELETES and YOUR_FAVS first convert their
        // results into an ArrayList of EngagedUserWithMetadataModel. Any filter without a branch
        // falls through to else and does nothing.
        when(filter) {
            UserFilter.MOST_LIKE -> viewModel.mostLikeUsers().observe(viewLifecycleOwner, {

                    try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}


                })
            UserFilter.MOST_COMMENT -> viewModel.mostCommentUsers().observe(viewLifecycleOwner, {
               try {
                   val data = bundleOf("userList" to it)
                   findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
               }catch (e:Exception) {}

            })
            UserFilter.MOST_LIKE_AND_COMMENT -> viewModel.mostEngagedUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })
            UserFilter.LEAST_LIKE -> viewModel.leastLikeUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })
            UserFilter.LEAST_COMMENT -> viewModel.leastCommentUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })
            UserFilter.LEAST_LIKE_AND_COMMENT -> viewModel.leastEngagedUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            UserFilter.NO_LIKE_OR_COMMENT -> viewModel.noLikeOrCommentUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            UserFilter.LIKE_BUT_NO_FOLLOW -> viewModel.likeOrCommentButNoFollowUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            // This branch, YOU_LIKE_BUT_NO_FOLLOW, MOST_USERS_IN_TIMELINE and both delete branches
            // add showPostComment = false. The other branches leave that key out of the bundle.
            UserFilter.YOU_MOST_LIKE -> viewModel.youMostLikedUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it,
                    "showPostComment" to false)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            UserFilter.TAG_YOU -> viewModel.tagYouUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            UserFilter.YOU_LIKE_BUT_NO_FOLLOW -> viewModel.youLikedButNoFollowUsers().observe(viewLifecycleOwner, {
                try {
                    val data = bundleOf("userList" to it,
                    "showPostComment" to false)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            // Maps each timeline user into a fresh metadata and engagement pair. If users is null,
            // forEach is skipped and an empty list is still passed to the user list screen.
            UserFilter.MOST_USERS_IN_TIMELINE -> viewModel.mostPostsInTimeline().observe(viewLifecycleOwner, {

                val userList = ArrayList<EngagedUserWithMetadataModel>()
                it.users?.forEach {user ->
                    val entity = EngagedUserWithMetadataModel(InstaUserMetadataModel(), EngagedUserModel())
                    // The engagement id falls back to 0 when pk is null, while the metadata id
                    // keeps pk as it is. For example, pk = null gives an engagement id of 0 and a
                    // metadata id of null.
                    entity.engagedUserModel.userId = user.pk?:0
                    entity.userMetadataModel.userId = user.pk
                    entity.userMetadataModel.userName = user.username
                    entity.userMetadataModel.fullName = user.full_name
                    entity.userMetadataModel.isPrivate = user.is_private
                    entity.userMetadataModel.isVerified = user.is_verified
                    entity.userMetadataModel.profilePictureUrl = user.profile_pic_url
                    userList.add(entity)
                }

                try {
                    val data = bundleOf("userList" to userList,
                    "showPostComment" to false)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })


            // Keeps only the first record for each user id. For example, records with ids 5, 5, 7
            // produce two entities, for 5 and 7. A record whose userId is null gets 0 as its
            // engagement id and is compared as null, so it never matches an earlier entity and is
            // added each time.
            UserFilter.LIKE_DELETES -> viewModel.usersDeleteLike().observe(viewLifecycleOwner, {
                val userList = ArrayList<EngagedUserWithMetadataModel>()
                it.forEach {user ->
                    if(userList.none {u -> u.engagedUserModel.userId == user.userId}) {
                        val entity = EngagedUserWithMetadataModel(InstaUserMetadataModel(),
                            EngagedUserModel())
                        // userId is converted with toLong for the engagement model, with 0 used
                        // when it is null. The metadata model keeps the raw value.
                        entity.engagedUserModel.userId = user.userId?.toLong() ?: 0
                        entity.userMetadataModel.userId = user.userId
                        entity.userMetadataModel.userName = user.userName
                        entity.userMetadataModel.fullName = user.fullName
                        entity.userMetadataModel.isPrivate = user.isPrivate
                        entity.userMetadataModel.isVerified = user.isVerified
                        entity.userMetadataModel.profilePictureUrl = user.profilePictureUrl
                        userList.add(entity)
                    }
                }

                try {
                    val data = bundleOf("userList" to userList,
                        "showPostComment" to false)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })
            // Same conversion and de-duplication as LIKE_DELETES, applied to the comment-delete
            // source.
            UserFilter.COMMENT_DELETES -> viewModel.usersDeleteComment().observe(viewLifecycleOwner, {
                val userList = ArrayList<EngagedUserWithMetadataModel>()
                it.forEach {user ->
                    if(userList.none {u -> u.engagedUserModel.userId == user.userId}) {
                        val entity = EngagedUserWithMetadataModel(InstaUserMetadataModel(),
                            EngagedUserModel())
                        entity.engagedUserModel.userId = user.userId?.toLong() ?: 0
                        entity.userMetadataModel.userId = user.userId
                        entity.userMetadataModel.userName = user.userName
                        entity.userMetadataModel.fullName = user.fullName
                        entity.userMetadataModel.isPrivate = user.isPrivate
                        entity.userMetadataModel.isVerified = user.isVerified
                        entity.userMetadataModel.profilePictureUrl = user.profilePictureUrl
                        userList.add(entity)
                    }
                }

                try {
                    val data = bundleOf("userList" to userList,
                        "showPostComment" to false)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            UserFilter.BEST_FRIENDS -> viewModel.yourBesties().observe(viewLifecycleOwner, {

                try {
                    val data = bundleOf("userList" to it)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })

            // Each bookmarked entry is rewrapped. A missing metadata or engagement model is
            // replaced with a new empty one, so the list passed on never holds null halves.
            UserFilter.YOUR_FAVS -> viewModel.favUsers().observe(viewLifecycleOwner, {

                val userList = ArrayList<EngagedUserWithMetadataModel>()
                it.forEach {engagedUserBookmarkedWithMetadataModel ->
                    val user = engagedUserBookmarkedWithMetadataModel.userMetadataModel?: InstaUserMetadataModel()
                    val userEntity= engagedUserBookmarkedWithMetadataModel.engagedUserModel?: EngagedUserModel()
                    userList.add(EngagedUserWithMetadataModel(user,userEntity))
                }

                try {
                    val data = bundleOf("userList" to userList)
                    findNavController().navigate(R.id.action_engagementFragment_to_engagementUserListFragment, data)
                }catch (e:Exception) {}
            })
            else -> {}
        }
    }

    /**
     * Only hides the overlay. The safe calls skip the work when no view exists, for example after
     * onDestroyView and before the next onCreateView.
     */
    override fun onConnectionRestored() {
        view?.findViewById<RelativeLayout>(ViewIds.lyt_data_loading)?.visibility = View.GONE
    }

    /**
     * Adds nothing beyond the base behavior. Observers registered in loadUserList with
     * viewLifecycleOwner end here because that lifecycle reaches DESTROYED.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
