/*
 * Shows one user's profile: photo, name, post and follower counts, a highlight strip, follow and
 * unfollow buttons, a bookmark toggle and a three-page pager of child fragments. onCreateView
 * builds all of this once from the "user" argument and an optional "friendship" argument. It wires
 * view-model LiveData observers that fill the views, and click handlers that call the view model
 * or the InstalibSDK repository, write results in background coroutines and then update the UI on
 * the main thread. pageFragments and currentPage tie the pager to the nav icon: the selected
 * child's selection mode decides both the icon and what tapping it does. Follow changes are posted
 * on EventBus as an IdList holding the shown user's id.
 */
package com.veltanex.profile.view.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.HighlightReelAdapter
import com.veltanex.profile.ids.IdList
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.HighlightActivity
import com.google.android.material.tabs.TabLayout
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.EngagedUserBookmarkedModel
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.models.FriendDetailResponseModel
import com.yazilimekibi.instalib.models.FriendshipShowResponseModel
import com.yazilimekibi.instalib.models.HighlightReelModel
import com.yazilimekibi.instalib.models.UnfollowResponseModel
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class UserProfileFragment: BaseFragment() {


    /**
     * Profile being shown. It is set only from the "user" argument in onCreateView, and
     * BookmarkClickListener and the pager pages read it from outside.
     */
    var user: InstaUserMetadataModel? = null
        private set

    /**
     * Latest friend detail from the view model. It is kept so the profile-photo click opens the
     * dialog with the newest data, not the data present when the listener was set.
     */
    private var friendDetail: FriendDetailResponseModel? = null
    /**
     * Index of the selected pager page. It starts at 0 to match the first page and is updated only
     * in onPageSelected.
     */
    private var currentPage = 0
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Maps a pager position to the child fragment created for it. getItem fills it and destroyItem
     * removes entries, so a lookup returns null for a page that does not exist at the moment.
     */
    val pageFragments: SparseArray<BaseFragment> = SparseArray()
    /**
     * Request code passed to requestPermissions in startDownload and checked again in
     * onRequestPermissionsResult.
     */
    private val permissionRequestCode = 100

    override fun clearCache() {
        viewCache?.clear()
    }

    /**
     * Toggles the bookmark for the fragment's user. list is the same mutable list built in
     * onCreateView, so each click sees the changes made by earlier clicks.
     */
    class BookmarkClickListener(
        private val fragment: UserProfileFragment,
        private val list: MutableList<Long>?,
        private val view: View
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Adds a bookmark only when the list exists and lacks the user's id. A null list, or
            // an id already present, falls to the removal branch. Example: list [5] and user 5
            // removes it, while list [] and user 5 adds it.
            if (list != null && !list.contains(fragment.user?.userId)) {
                // Owner id comes from stored string "CurrentUserInstaId", with "0" returned when
                // that key is missing, and is then parsed to Long.
                val ownerUserId = AppServices.appStorage.getString("CurrentUserInstaId", "0")
                val model = EngagedUserBookmarkedModel()
                model.userId = fragment.user?.userId
                model.ownerUserId = ownerUserId?.toLong()
                GlobalScope.launch {
                    // The user row is inserted before the bookmark row for the same userId.
                    InstalibSDK.repository.insertUser(fragment.user)
                    InstalibSDK.repository.insertBookmarkedUser(model)
                    // The in-memory list changes only after both repository writes return. It is
                    // then stored whole under "BookmarkedUsers", the key onCreateView reads at
                    // startup.
                    list.add(model.userId ?: 0)
                    AppServices.appStorage.storeObject("BookmarkedUsers", list)
                    // View changes must run on the main thread, so the icon swap is switched back
                    // from the background coroutine.
                    withContext(Dispatchers.Main) {
                        view.findViewById<ImageView>(ViewIds.img_bookmark)
                            .setImageResource(R.drawable.ic_bookmark)
                    }
                }
            } else {
                GlobalScope.launch {
                    // Removal deletes the database row, drops the id from the shared list and
                    // stores the list again, mirroring the add branch in reverse.
                    InstalibSDK.repository.deleteBookmark(fragment.user?.userId)
                    list?.remove(fragment.user?.userId)
                    AppServices.appStorage.storeObject("BookmarkedUsers", list)
                    withContext(Dispatchers.Main) {
                        view.findViewById<ImageView>(ViewIds.img_bookmark)
                            .setImageResource(R.drawable.ic_bookmark_border)
                    }
                }
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the base class already holds a root view, it is returned as it is, so none of the
        // setup below runs a second time.
        if (rootView != null) {
            return rootView
        }
        val view = inflater.inflate(R.layout.fragment_user_profile, container, false)
        // The "user" argument is required: it is cast to a non-null type, so a missing argument
        // fails at this line.
        user = arguments?.getSerializable("user") as InstaUserMetadataModel
        // The optional "friendship" argument lets the caller supply follow state up front instead
        // of fetching it.
        val friendship =
            arguments?.getSerializable("friendship")?.let { it as FriendshipShowResponseModel }
        ImageLoader.loadImage(view.findViewById<CircleImageView>(ViewIds.profile_photo),
            user?.profilePictureUrl)
        view.findViewById<TextView>(ViewIds.txt_user_name).text = user?.userName
        // The horizontal layout manager must be attached before an adapter arrives from the
        // observer below.
        val mLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        view.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView).layoutManager =
            mLayoutManager
        // These observers end with this fragment, whose view is kept for its life.
        viewModel
            .userHighlights(user?.userId)
            .observe(this, Observer<ArrayList<HighlightReelModel>?> { itemList ->
                if (itemList != null && itemList.size == 0) {
                    view.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.visibility =
                        View.GONE
                } else {
                    view.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.visibility =
                        View.VISIBLE
                }

                view.findViewById<RecyclerView>(ViewIds.userHighlightItemsRecyclerView)?.adapter =
                    HighlightReelAdapter(itemList) {
                        // Tapping a highlight opens HighlightActivity with both the highlight and
                        // this profile's user as serializable extras.
                        val intent = Intent(context, HighlightActivity::class.java).apply {
                            putExtra("highlight", it)
                            putExtra("user", user)
                        }
                        startActivity(intent)
                    }
            }
            )
        viewModel
            .friendDetail(user?.userId)
            .observe(
                this,
                Observer { friendDetailResponseModel: FriendDetailResponseModel? ->
                    view.findViewById<TextView>(ViewIds.txt_post_count).text =
                        friendDetailResponseModel?.user?.media_count?.toString()
                    // Counts are written as strings. A null model or count sets the text to null,
                    // which clears the field.
                    view.findViewById<TextView>(ViewIds.txt_follower_count).text =
                        friendDetailResponseModel?.user?.follower_count?.toString()
                    view.findViewById<TextView>(ViewIds.txt_following_count).text =
                        friendDetailResponseModel?.user?.following_count?.toString()
                    friendDetail = friendDetailResponseModel
                    // The listener is set again on every emission. It reads the friendDetail field
                    // at click time, not the value captured here.
                    view.findViewById<ImageView>(ViewIds.img_profile_picture)?.setOnClickListener {
                        ProfilePhotoDialogFragment.newInstance(friendDetail?.user)
                            .show(childFragmentManager, "ShowProfilePhotoDialogFragment")
                    }
                }
            )
        // With no friendship argument, follow state comes from the view model through
        // FollowStateObserver. Otherwise it is decided at once from the argument.
        if (friendship == null) {
            viewModel
                .friendshipShow(user?.userId)
                .observe(this, FollowStateObserver(view))
        } else {
            // The follow button shows only when both flags are exactly false. Example: following
            // false with outgoing_request true, or with either flag null, shows the unfollow
            // button instead.
            if (friendship.following == false && friendship.outgoing_request == false) {
                view.findViewById<Button>(ViewIds.btn_follow)?.visibility = View.VISIBLE
            } else {
                view.findViewById<Button>(ViewIds.btn_unfollow)?.visibility = View.VISIBLE
            }
        }
        // Each click creates another observation of followUser's result, scoped to the activity
        // rather than this fragment.
        view.findViewById<Button>(ViewIds.btn_follow)?.setOnClickListener {
            viewModel
                .followUser(user?.userId)
                .observe(
                    requireActivity(),
                    Observer<UnfollowResponseModel?> { followUserResponse: UnfollowResponseModel? ->
                        if (followUserResponse?.status == "ok") {
                            // After a successful call the two buttons swap. Only an explicit
                            // following == false keeps the follow button visible.
                            if (followUserResponse.friendship_status?.following == false) {
                                view.findViewById<Button>(ViewIds.btn_follow)?.visibility =
                                    View.VISIBLE
                                view.findViewById<Button>(ViewIds.btn_unfollow)?.visibility =
                                    View.GONE
                            } else {
                                view.findViewById<Button>(ViewIds.btn_follow)?.visibility = View.GONE
                                view.findViewById<Button>(ViewIds.btn_unfollow)?.visibility =
                                    View.VISIBLE
                            }
                            GlobalScope.launch {
                                val user = InstalibSDK.repository.getEngagedUser(user?.userId)
                                if (user != null) {
                                    // following != false treats a null friendship_status as
                                    // following. Example: following null gives isYouFollowing
                                    // true.
                                    user.isYouFollowing = followUserResponse.friendship_status?.following != false
                                    InstalibSDK.repository.updateEngagedUser(user)
                                } else {
                                    // With no stored engagement row, one is built from the
                                    // profile's metadata. ownerUserId comes from
                                    // BaseActivity.currentUser, or 0 when that is null.
                                    val model = EngagedUserWithMetadataModel(
                                        InstaUserMetadataModel(),
                                        EngagedUserModel()
                                    )
                                    model.userMetadataModel.userId = this@UserProfileFragment.user?.userId
                                    model.userMetadataModel.fullName =
                                        this@UserProfileFragment.user?.fullName
                                    model.userMetadataModel.userName =
                                        this@UserProfileFragment.user?.userName
                                    model.userMetadataModel.profilePictureUrl =
                                        this@UserProfileFragment.user?.profilePictureUrl
                                    model.userMetadataModel.isPrivate =
                                        this@UserProfileFragment.user?.isPrivate
                                    model.userMetadataModel.isVerified =
                                        this@UserProfileFragment.user?.isVerified
                                    model.engagedUserModel.userId =
                                        this@UserProfileFragment.user?.userId ?: 0
                                    model.engagedUserModel.ownerUserId =
                                        BaseActivity.currentUser?.userId ?: 0
                                    model.engagedUserModel.isYouFollowing =
                                        followUserResponse.friendship_status?.following != false
                                    // Metadata is inserted before the engagement row that carries
                                    // the same userId.
                                    InstalibSDK.repository.insertUser(model.userMetadataModel)
                                    InstalibSDK.repository.insertUserEngagement(model.engagedUserModel)
                                }
                                // The IdList event is posted on the main thread after the database
                                // write finishes, whichever branch ran.
                                withContext(Dispatchers.Main) {
                                    val data = arrayListOf(this@UserProfileFragment.user?.userId ?: 0)
                                    EventBus.getDefault().post(IdList(data))
                                }
                            }
                        }

                    }
                )

        }
        // Unfollow mirrors follow, but it updates only an existing engagement row and sets
        // isYouFollowing to false no matter what the response says.
        view.findViewById<Button>(ViewIds.btn_unfollow)?.setOnClickListener {
            viewModel
                .unfollowUser(user?.userId)
                .observe(
                    requireActivity(),
                    Observer<UnfollowResponseModel?> { unfollowUserResponse: UnfollowResponseModel? ->
                        if (unfollowUserResponse?.status == "ok") {
                            if (unfollowUserResponse.friendship_status?.following == false) {
                                view.findViewById<Button>(ViewIds.btn_follow)?.visibility =
                                    View.VISIBLE
                                view.findViewById<Button>(ViewIds.btn_unfollow)?.visibility =
                                    View.GONE
                            } else {
                                view.findViewById<Button>(ViewIds.btn_follow)?.visibility = View.GONE
                                view.findViewById<Button>(ViewIds.btn_unfollow)?.visibility =
                                    View.VISIBLE
                            }
                            GlobalScope.launch {
                                val user = InstalibSDK.repository.getEngagedUser(user?.userId)
                                if (user != null) {
                                    user.isYouFollowing = false
                                    InstalibSDK.repository.updateEngagedUser(user)
                                    // The event is posted only when a stored row was found and
                                    // updated. With no row, nothing is written and nothing is
                                    // posted.
                                    withContext(Dispatchers.Main) {
                                        val data =
                                            arrayListOf(this@UserProfileFragment.user?.userId ?: 0)
                                        EventBus.getDefault().post(IdList(data))
                                    }
                                }
                            }

                        }
                    }
                )
        }
        // The tabs are linked before the adapter is set. Tab titles then come from getPageTitle
        // once the adapter is attached.
        view.findViewById<TabLayout>(ViewIds.tablayout)
            .setupWithViewPager(view.findViewById<ViewPager>(ViewIds.viewpager))
        // There are only three pages and the furthest one is two steps away, so a limit of 3 keeps
        // every created page alive while scrolling.
        view.findViewById<ViewPager>(ViewIds.viewpager).offscreenPageLimit = 3
        view.findViewById<ViewPager>(ViewIds.viewpager).adapter = object :
            FragmentStatePagerAdapter(
                childFragmentManager, -2
            ) {

            // Removing the entry here keeps pageFragments from pointing at a fragment the adapter
            // has torn down.
            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
                pageFragments.remove(position)
            }

            // Position 0 is the timeline and 1 is the story label. Any other position gets the
            // IGTV label.
            override fun getPageTitle(position: Int): CharSequence? {
                return if (position == 0) {
                    getString(R.string.label_timeline)
                } else if (position == 1) {
                    getString(R.string.label_story)
                } else {
                    getString(R.string.label_igtv)
                }
            }

            // Each page is created with the same user and recorded under its position, so the nav
            // icon logic can reach it through currentPage.
            override fun getItem(position: Int): Fragment {
                return if (position == 0) {
                    val timelineFragment =
                        TimelineFragment.newInstance(user)
                    pageFragments.append(position, timelineFragment)
                    timelineFragment
                } else if (position == 1) {
                    val pagerPostFragment =
                        PostPagerFragment.newInstance(user)
                    pageFragments.append(position, pagerPostFragment)
                    pagerPostFragment
                } else {
                    val pagerIgtvFragment =
                        PagerIgtvFragment.newInstance(user)
                    pageFragments.append(position, pagerIgtvFragment)
                    pagerIgtvFragment
                }
            }

            override fun getCount(): Int {
                return 3
            }
        }
        view.findViewById<ViewPager>(ViewIds.viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // The nav icon follows the newly selected page. It shows close only when that page
                // reports selection mode, and back when the page is absent or not in that mode.
                override fun onPageSelected(position: Int) {
                    currentPage = position
                    if (pageFragments[position]?.isInSelectionMode() == true) {
                        view.findViewById<ImageView>(ViewIds.nav_menu).setImageResource(R.drawable.ic_close_black_24dp)
                    } else {
                        view.findViewById<ImageView>(ViewIds.nav_menu).setImageResource(R.drawable.ic_arrow_back_black_24dp)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        // Bookmarked ids are read from storage as a Long array, with an empty array as the default
        // when nothing is stored.
        val ids =
            AppServices
                .appStorage
                .getObject("BookmarkedUsers", Array<Long>::class.java, arrayOf())
        // The list is mutable so BookmarkClickListener can add and remove ids in place.
        var bookmarks = ids?.toMutableList()
        if (bookmarks != null) {
            // Only the filled icon is set here. Otherwise the layout's own icon stays in place.
            if (bookmarks.contains(user?.userId)) {
                view.findViewById<ImageView>(ViewIds.img_bookmark).setImageResource(R.drawable.ic_bookmark)
            }
        }
        view.findViewById<ImageView>(ViewIds.img_bookmark)
            .setOnClickListener(BookmarkClickListener(this, bookmarks, view))
        view.findViewById<ImageView>(ViewIds.nav_menu).setOnClickListener {
            // While the current child reports isInSelectionMode, the nav icon resets it instead of
            // navigating back.
            if (isChildInSelectionMode()) {
                resetNavigationState()
            } else {
                activity?.onBackPressed()
            }
        }
        view.findViewById<ImageView>(ViewIds.nav_file_download)
            .setOnClickListener {
                startDownload()
            }
        // The button passes the profile's userName to openInstagramProfile.
        view.findViewById<ImageView>(ViewIds.img_instagram).setOnClickListener {
            openInstagramProfile(user?.userName)
        }
        return view
    }

    /**
     * Restores the back arrow and calls exitSelectionMode on the current page's fragment, if any.
     */
    private fun resetNavigationState() {
        // The icon is reset first, then the current child leaves selection mode. If that position
        // has no fragment, only the icon changes.
        getView()?.findViewById<ImageView>(ViewIds.nav_menu)?.setImageResource(R.drawable.ic_arrow_back_black_24dp)
        pageFragments[currentPage]?.exitSelectionMode()
    }

    /**
     * Runtime permission is requested only on API 23 to 28. Example: SDK 30 or SDK 21 enters
     * selection mode at once, while SDK 28 checks WRITE_EXTERNAL_STORAGE first.
     */
    private fun startDownload() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            enterChildSelectionMode()
            getView()?.findViewById<ImageView>(ViewIds.nav_menu)?.setImageResource(R.drawable.ic_close_black_24dp)
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            enterChildSelectionMode()
            getView()?.findViewById<ImageView>(ViewIds.nav_menu)?.setImageResource(R.drawable.ic_close_black_24dp)
            return
        }
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // When the permission is missing, nothing else happens here. The flow continues in
            // onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionRequestCode
            )
        } else {
            enterChildSelectionMode()
            getView()?.findViewById<ImageView>(ViewIds.nav_menu)?.setImageResource(R.drawable.ic_close_black_24dp)
        }
    }

    private fun isChildInSelectionMode(): Boolean {
        // Returns false when no fragment is recorded at currentPage.
        return pageFragments[currentPage]?.isInSelectionMode() ?: false
    }

    private fun enterChildSelectionMode() {
        pageFragments[currentPage]?.enterSelectionMode()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Selection mode is entered only when this fragment's request code comes back with a first
        // result of granted. Any other case, including an empty result, shows the warning toast.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enterChildSelectionMode()
            getView()?.findViewById<ImageView>(ViewIds.nav_menu)?.setImageResource(R.drawable.ic_close_black_24dp)
        } else {
            Toast.makeText(context, getString(R.string.permission_denied_warning), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * Resets the icon to the back arrow without calling any child's exitSelectionMode, unlike
     * resetNavigationState.
     */
    fun showBackArrow() {
        getView()?.findViewById<ImageView>(ViewIds.nav_menu)?.setImageResource(R.drawable.ic_arrow_back_black_24dp)
    }

    override fun onConnectionRestored() {
        //nothing to do
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clearCache empties viewCache as the view is torn down.
        clearCache()
    }

    /**
     * Used only when no friendship argument was passed. It makes one button visible and never
     * hides the other.
     */
    class FollowStateObserver(private val view: View?) :
        Observer<FriendshipShowResponseModel?> {
        override fun onChanged(friendShowResponseModel: FriendshipShowResponseModel?) {
            // Only an explicit following == false shows the follow button. A null model or a null
            // flag shows the unfollow button.
            if (friendShowResponseModel?.following == false) {
                view?.findViewById<Button>(ViewIds.btn_follow)?.visibility = View.VISIBLE

            } else {
                view?.findViewById<Button>(ViewIds.btn_unfollow)?.visibility = View.VISIBLE

            }
        }

    }
}
