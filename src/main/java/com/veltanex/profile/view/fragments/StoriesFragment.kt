/*
 * Builds the stories screen by inflating the layout, observing two view-model streams and filling
 * three horizontal lists: users who have stories, the current user's own stories, and a menu of
 * viewer filters. Tapping an own story, a filter or the archive button first checks a premium
 * flag. Users without it get a purchase dialog whose second callback performs the same navigation.
 * Each emission of own stories is also mapped to StoryModel rows on a background coroutine and
 * written to the repository. A companion LiveData drives the loading overlay.
 */
package com.veltanex.profile.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.HorizontalStoryAdapter
import com.veltanex.profile.adapters.HorizontalUserStoryAdapter
import com.veltanex.profile.adapters.ParentMenuAdapter
import com.veltanex.profile.enums.UserFilter
import com.veltanex.profile.models.MenuItemModel
import com.veltanex.profile.models.MenuParentItemModel
import com.veltanex.profile.view.activities.StoryViewActivity
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.StoryModel
import com.yazilimekibi.instalib.models.StoryItemModel
import com.yazilimekibi.instalib.models.UserShort
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

class StoriesFragment : BaseFragment() {
    /**
     * The filter last picked in the menu. The purchase dialog's callback reads this field rather
     * than the click lambda's parameter, so it is assigned before the dialog is shown.
     */
    var menuType: UserFilter?=null
    companion object {
        /**
         * Lives in the companion object, so one value is shared by every instance of this
         * fragment. Every observing instance shows or hides lyt_data_loading when it changes. It
         * starts false.
         */
        val loadingState = MutableLiveData(false)
    }
    /**
     * Converts API story items into StoryModel rows off the main thread, then replaces the stored
     * set. It is called again for every emission of currentUserStories, so the same stories are
     * rewritten each time.
     */
    private fun updateUserStories(stories: List<StoryItemModel>){
        GlobalScope.launch {
            val list = ArrayList<StoryModel>()
            for (i in 0 until stories.size){
                // Each item has its own try block, so an exception while mapping one item drops
                // only that item and the rest are still added.
                try {
                    val story = StoryModel()
                    story.storyId= stories[i].id?:""
                    // The thumbnail is the first image candidate, while an image story's source is
                    // the last candidate. When the list has one candidate, both use the same URL.
                    story.thumbnailUrl= stories[i].image_versions2?.candidates?.firstOrNull()?.url
                    story.type= stories[i].media_type
                    // Missing counts and expiry times become 0 instead of null, and stories saved
                    // here are always marked not archived.
                    story.viewCount= stories[i].total_viewer_count?:0
                    story.expireAt= stories[i].expiring_at?:0
                    story.userId= stories[i].user?.pk
                    story.archived= false
                    // A media_type of 2 is handled as video: the source is the first video version
                    // and the duration is copied. Any other type, including null, takes the image
                    // branch.
                    if (story.type==2){
                        story.sourceUrl= stories[i].video_versions?.firstOrNull()?.url
                        story.videoDuration= stories[i].video_duration
                    }
                    else{
                        story.sourceUrl= stories[i].image_versions2?.candidates?.lastOrNull()?.url
                    }
                    list.add(story)
                }catch (_: Exception){

                }
            }
            // Existing rows are reset before the new list is inserted. Reversing the two calls
            // would also reset the stories just written.
            InstalibSDK.repository.storiesUpdateAllDefaultToFalse()
            InstalibSDK.repository.insertStories(list)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view and its observers are built only when rootView is null; otherwise the existing
        // rootView is returned unchanged.
        if (rootView == null) {
            // A story task is still running
            if (AppServices.appStorage.getObject("RunningTaskForStory",
                    UUID::class.java,null)!=null) {
                view?.findViewById<RelativeLayout>(ViewIds.lyt_data_loading)?.visibility=View.VISIBLE
            }
            runWhenAttached {  }
            val view = inflater.inflate(R.layout.fragment_stories, container, false)
            // Observers are bound to the activity's lifecycle, not the fragment's view, so they
            // keep firing as long as the activity lives.
            loadingState.observe(
                requireActivity(),
                Observer { isLoading ->
                    if (isLoading){
                        view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility=View.VISIBLE
                    }
                    else{
                        view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility=View.GONE
                    }
                })
            // Each emission refills this same list.
            val users = ArrayList<UserShort>()
            viewModel.storyUserList().observe(
                requireActivity(),
                Observer {
                    // A null emission changes nothing. Tray entries with a null user are skipped,
                    // so a tray of three entries with one missing user shows two avatars.
                    if (it!=null) {
                        users.clear()
                        if (it.tray != null) {
                            for (i in 0 until it.tray!!.size) {
                                if (it.tray!![i]?.user != null) {
                                    users.add(it.tray!![i]?.user!!)
                                }
                            }
                        }
                        // The progress spinner is hidden whether or not any users were found. An
                        // empty list shows lyt_no_story instead of the recycler.
                        view.findViewById<RelativeLayout>(ViewIds.lyt_story_progress).visibility =
                            View.GONE
                        if (users.size > 0) {
                            val adapter = HorizontalUserStoryAdapter(
                                users
                            ) {
                                // The tapped user's pk, which may be null, is passed to
                                // StoryViewActivity as the "userId" extra.
                                runWhenAttached {
                                    val intent =
                                        Intent(context, StoryViewActivity::class.java)
                                    intent.putExtra(
                                        "userId",
                                        it?.pk
                                    )
                                    startActivity(intent)
                                }

                            }
                            view.findViewById<RecyclerView>(
                                ViewIds.recyclerview_story_users
                            ).apply {
                                this.adapter = adapter
                            }
                            view.findViewById<RecyclerView>(ViewIds.recyclerview_story_users).visibility =
                                View.VISIBLE
                        } else {
                            view.findViewById<RelativeLayout>(ViewIds.lyt_no_story).visibility =
                                View.VISIBLE
                        }
                    }
                })
            viewModel.currentUserStories().observe(
                requireActivity(),
                Observer {
                   if (it!=null) {
                       view.findViewById<RelativeLayout>(ViewIds.lyt_user_story_progress).visibility =
                           View.GONE
                       // A null items list and an empty one both lead to the lyt_user_no_story
                       // layout.
                       if (it.items!=null&&it.items?.size ?:0 >0){
                          val adapter= HorizontalStoryAdapter(
                               it.items
                           ){
                               // The premium flag comes from appStorage and defaults to false, so
                               // a missing value is treated as not premium.
                               if (!AppServices.appStorage.getBoolean("IS_USER_PREMIUM",false)){
                                   ProductPurchaseDialog.newInstance({},{
                                       findNavController().navigate(R.id.action_storiesFragment_to_storyViewersFragment)
                                   }).show(childFragmentManager, "show")
                               }
                               else{
                                   findNavController().navigate(R.id.action_storiesFragment_to_storyViewersFragment)
                               }


                           }

                          view.findViewById<RecyclerView>(ViewIds.recyclerview_story_list).apply {
                               this.adapter=adapter
                           }
                           view.findViewById<RecyclerView>(ViewIds.recyclerview_story_list).visibility=View.VISIBLE
                           if (it.items!=null){
                               // Every non-empty emission is persisted, so the stored stories
                               // follow the latest view-model value.
                               updateUserStories(it.items!!)
                           }
                       }
                       else{
                           view.findViewById<RelativeLayout>(ViewIds.lyt_user_no_story).visibility = View.VISIBLE
                       }
                   }
                })

           // One parent entry with an empty title holds all five filters, and the adapter renders
           // them from this single list.
           val menuItems = arrayListOf<MenuParentItemModel>()
            val menuParent=MenuParentItemModel().apply {
                this.title=""
                this.menus.add(MenuItemModel(getString(R.string.stories_most_watched),UserFilter.MOST_WATCHED))
                this.menus.add(MenuItemModel(getString(R.string.stories_least_watched),UserFilter.LEAST_WATCHED))
                this.menus.add(MenuItemModel(getString(R.string.stories_followers_most_watched),UserFilter.MOST_WATCHED_FOLLOWERS))
                this.menus.add(MenuItemModel(getString(R.string.stories_followers_least_watched),UserFilter.LEAST_WATCHED_FOLLOWERS))
                this.menus.add(MenuItemModel(getString(R.string.stories_watched_but_not_follow),UserFilter.WATCHED_NOT_FOLLOWERS))
            }
            menuItems.add(menuParent)
            val adapter = ParentMenuAdapter(
                menuItems
            ) {
                menuType= it
                if (!AppServices.appStorage.getBoolean("IS_USER_PREMIUM",false)){
                    ProductPurchaseDialog.newInstance({},{
                        // MOST_WATCHED and LEAST_WATCHED open the story list. The three
                        // follower-based filters open the viewers analysis. Both destinations
                        // receive the filter in the bundle under "menuType".
                        if (menuType==UserFilter.MOST_WATCHED||menuType==UserFilter.LEAST_WATCHED){
                            val bundle = bundleOf("menuType" to (menuType))
                            findNavController().navigate(R.id.action_storiesFragment_to_storyListFragment, bundle)
                        }
                        else{
                            val bundle = bundleOf("menuType" to (menuType))
                            findNavController().navigate(R.id.action_storiesFragment_to_storyViewersAnalysisFragment, bundle)
                        }

                    }).show(childFragmentManager, "show")

                }
                else{
                    // The premium path repeats the same routing, but uses the lambda parameter
                    // directly.
                    if (it==UserFilter.MOST_WATCHED||it==UserFilter.LEAST_WATCHED){
                        val bundle = bundleOf("menuType" to (it))
                        findNavController().navigate(R.id.action_storiesFragment_to_storyListFragment, bundle)
                    }
                    else{
                        val bundle = bundleOf("menuType" to (it))
                        findNavController().navigate(R.id.action_storiesFragment_to_storyViewersAnalysisFragment, bundle)
                    }
                }


            }
            view.findViewById<RecyclerView>(ViewIds.recyclerview_story_menus).apply {
                this.adapter=adapter
            }

            view.findViewById<LinearLayout>(ViewIds.btn_others).setOnClickListener {
                findNavController().navigate(R.id.action_storiesFragment_to_searchFragment)
            }
            // The archive screen is gated by the same premium check as the story and filter taps.
            view.findViewById<LinearLayout>(ViewIds.btn_archieved).setOnClickListener {
                if (!AppServices.appStorage.getBoolean("IS_USER_PREMIUM",false)) {
                    ProductPurchaseDialog.newInstance({}, {
                        findNavController().navigate(R.id.action_storiesFragment_to_storyArchiveFragment)
                    }).show(childFragmentManager, "show")
                } else        findNavController().navigate(R.id.action_storiesFragment_to_storyArchiveFragment)
            }

            return view
        }

        return rootView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * When the connection comes back, the loading overlay is hidden no matter what value
     * loadingState holds.
     */
    override fun onConnectionRestored() {
        view?.findViewById<RelativeLayout>(ViewIds.lyt_data_loading)?.visibility=View.GONE
    }

}
