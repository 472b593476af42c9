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
import com.veltanex.profile.enums.MenuActionType
import com.veltanex.profile.models.MenuItemModel
import com.veltanex.profile.models.MenuParentItemModel
import com.veltanex.profile.view.activities.BaseActivity
import java.util.ArrayList
import java.util.UUID

class MediaFragment : BaseFragment() {

    var menuType: MenuActionType? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the root view if it was already created
        val cached = rootView
        // Returning the cached root skips inflation, so the observer, the overlay check and the
        // adapter are not set up twice.
        if (cached != null) return cached
        val view = inflater.inflate(R.layout.fragment_media, container, false)
        runWhenAttached(ResetAction)
        //Loading Observer
        BaseActivity.loadingState().observe(requireActivity(), LoadingObserver(view));
        //progres bar
        if (AppServices.appStorage.getObject("RunningTaskForMedia", UUID::class.java, null) != null || AppServices.appStorage.getObject("RunningTaskForLikedFeeds", UUID::class.java, null) != null || AppServices.appStorage.getObject("RunningTaskForTaggedFeeds", UUID::class.java, null) != null) {
            // The loading overlay is shown if any of the three stored task IDs exists, whichever
            // screen started the task.
            view.findViewById<RelativeLayout>(ViewIds.lyt_data_loading).visibility = View.VISIBLE
        }


        // Two groups, best and worst, each with four actions. MediaListFragment handles all eight.
        val parentMenuList = ArrayList<MenuParentItemModel>()
        parentMenuList.add(MenuParentItemModel().apply {
            title = getString(R.string.media_title_best_post)
            menus.add(MenuItemModel(getString(R.string.media_title_most_liked), MenuActionType.MOST_LIKE))
            menus.add(MenuItemModel(getString(R.string.media_title_most_commented), MenuActionType.MOST_COMMENT))
            menus.add(MenuItemModel(getString(R.string.media_title_most_viewed), MenuActionType.MOST_VIEWED))
            menus.add(MenuItemModel(getString(R.string.media_title_most_liked_and_commented), MenuActionType.MOST_LIKE_AND_COMMENT))
        })
        parentMenuList.add(MenuParentItemModel().apply {
            title = getString(R.string.media_title_worst_post)
            menus.add(MenuItemModel(getString(R.string.media_title_least_liked), MenuActionType.LEAST_LIKE))
            menus.add(MenuItemModel(getString(R.string.media_title_least_commented), MenuActionType.LEAST_COMMENT))
            menus.add(MenuItemModel(getString(R.string.media_title_least_viewed), MenuActionType.LEAST_VIEWED))
            menus.add(MenuItemModel(getString(R.string.media_title_least_liked_and_commented), MenuActionType.LEAST_LIKE_AND_COMMENT)) }
        )
        // The click callback receives the MenuActionType of the tapped item.
        val menu = ParentMenuAdapter(parentMenuList) {

            // The tap is kept in a property because the rewarded-ad callback runs later and reads
            // it then.
            menuType = it
            // Non-premium users must go through the dialog and the rewarded ad. Navigation happens
            // only once the ad callback fires.
            if (!AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)) {
                ProductPurchaseDialog.newInstance(LoadingVisibilityAction) {
                    (requireActivity() as BaseActivity).showRewardedAd {
                        // This reads menuType when the ad finishes, not when the tap happened.
                        val bundle = bundleOf("menuType" to menuType)
                        findNavController().navigate(
                            R.id.action_mediaFragment_to_mediaListFragment,
                            bundle
                        )
                    }
                }.show(
                    childFragmentManager,
                    "show"
                )
            } else {
                // The key "menuType" must match what MediaListFragment reads from its arguments.
                val bundle = bundleOf("menuType" to it)
                findNavController().navigate(R.id.action_mediaFragment_to_mediaListFragment, bundle)
            }
        }

        val recyclerView = view.findViewById<RecyclerView>(ViewIds.recyclerview_media_menu)
        recyclerView.adapter = menu
        return view
    }

    override fun onConnectionRestored() {
        // The view may already be gone here, hence the null-safe calls. This hides the overlay
        // even if a task ID is still stored.
        view?.findViewById<RelativeLayout>(ViewIds.lyt_data_loading)?.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
