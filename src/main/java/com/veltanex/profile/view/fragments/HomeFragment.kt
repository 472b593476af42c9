/*
 * Builds the home dashboard screen and wires every part of it. onCreateView inflates the layout
 * once and keeps it in rootView. It then registers LiveData observers that fill the counter tiles,
 * the follow/not-follow bar, the popular media and most engaged lists, the story tray and the
 * profile header. Every observer is registered against the host activity, so observers outlive the
 * view and can stack up on the same source. BaseActivity.taskStatus serves as a shared loading
 * flag: this fragment sets it true when it enqueues a follower refresh and false when that work
 * ends, and each false value hides the loader and reruns bindDashboard and bindLists. Tile taps
 * take one emission of a list, remove the observer and open a bottom sheet; premium-gated taps
 * first show a purchase dialog unless the stored IS_USER_PREMIUM flag is true.
 */
package com.veltanex.profile.view.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.veltanex.profile.R
import com.veltanex.profile.AppServices
import com.veltanex.profile.adapters.EmptyAdapter
import com.veltanex.profile.adapters.EngagedUserAdapter
import com.veltanex.profile.adapters.HorizontalUserStoryAdapter
import com.veltanex.profile.adapters.MediaAdapter
import com.veltanex.profile.adapters.ParentMenuAdapter
import com.veltanex.profile.enums.UserFilter
import com.veltanex.profile.models.CustomAdModel
import com.veltanex.profile.models.FollowerDataItemModel
import com.veltanex.profile.models.MenuItemModel
import com.veltanex.profile.models.MenuParentItemModel
import com.veltanex.profile.utils.ImageLoader
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.view.activities.DownloadedFilesActivity
import com.veltanex.profile.view.activities.MainActivity
import com.veltanex.profile.view.activities.PostViewActivity
import com.veltanex.profile.view.activities.SettingsActivity
import com.veltanex.profile.view.activities.StoryViewActivity
import com.veltanex.profile.workmanager.QuickFollowerRefreshWorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tapadoo.alerter.Alerter
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.EngagedUserModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel
import com.yazilimekibi.instalib.database.models.UserDashboardDetailView
import com.yazilimekibi.instalib.models.FriendDetailResponseModel
import com.yazilimekibi.instalib.models.UserShort

import de.hdodenhof.circleimageview.CircleImageView

import event.bus.core.Event
import event.bus.core.EventBus

import java.util.ArrayList
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : BaseFragment() {
    private var viewCache: HashMap<Int, View>? = null

    private val firstDataItem = FollowerDataItemModel()
    private val secondDataItem = FollowerDataItemModel()
    private val thirdDataItem = FollowerDataItemModel()

    private var mostPopularusAdapter: EmptyAdapter? = null
    /**
     * Set by a menu tap before the premium check and read back when navigating, including from the
     * purchase dialog's ad callback, so that callback always acts on the most recent tap. It is
     * also passed as the menuType argument to the story viewers screen.
     */
    var selectedMenu: UserFilter? = null
    /**
     * Latest dashboard stats emission, or null until the first one arrives; blockersText reads it.
     */
    private var dashboard: UserDashboardDetailView? = null

    /**
     * Returns null until stats arrive. Unlike the dashboard binding, it prints the stored number
     * even when it is 0, because the "?" rule for non-premium users is not applied here.
     */
    private fun blockersText(): String? = dashboard?.blockFollowerCount?.toString()

    /**
     * Fills the counter tiles and the bar widths from dashboardStats, and hands the profile
     * viewers count to ProfileViewersObserver. When view is null, every lookup is skipped through
     * the safe calls and only the dashboard field is updated.
     */
    private fun bindDashboard(view: View?) {
        // Observers here are bound to the activity lifecycle, not the fragment's view. This method
        // runs once at creation and again whenever taskStatus turns false. Each run adds another
        // observer that lives until the activity ends, so this handler may run several times for
        // one emission and must give the same result each time.
        viewModel.dashboardStats().observe(requireActivity()) { stats ->
            dashboard = stats
            mostPopularusAdapter?.notifyDataSetChanged()

            // Titles and icons do not depend on stats, but they are set again on every emission.
            view?.findViewById<TextView>(R.id.txt_total_comment_text)?.let {
                it.text = getString(R.string.dashboard_title_total_comments)
            }
            view?.findViewById<ImageView>(R.id.icon_comment)?.let {
                it.setImageResource(R.drawable.ic_comment)
            }
            view?.findViewById<TextView>(R.id.txt_total_comment)?.let {
                it.text = stats.totalCommentCount.toString()
            }

            view?.findViewById<TextView>(R.id.txt_total_like_title)?.let {
                it.text = getString(R.string.dashboard_title_total_like)
            }
            view?.findViewById<ImageView>(R.id.icon_like)?.let {
                it.setImageResource(R.drawable.ic_like)
            }
            view?.findViewById<TextView>(R.id.txt_total_like)?.let {
                it.text = stats.totalLikeCount.toString()
            }

            // Gives the share of followed accounts that follow back, as a whole percent; a
            // followingCount of 0 yields 0 instead of dividing by zero. Example: 37 of 200 gives
            // 3700 / 200 = 18.5, which rounds to 19.
            val follow = if (stats.followingCount != 0) {
                ((stats.followingFollowCount * 100).toDouble() / stats.followingCount).roundToInt()
            } else {
                0
            }
            // The two shares are rounded on their own, so they need not add up to 100. For
            // example, 18.5 and 81.5 round to 19 and 82.
            val notFollow = if (stats.followingCount != 0) {
                ((stats.followingNotFollowCount * 100).toDouble() / stats.followingCount).roundToInt()
            } else {
                0
            }

            // Keep both bars visible: a share below 20% is drawn as 20/80
            var calculatedNotFollow = notFollow
            var calculatedFollow = follow
            // Example: follow 19 and notFollow 82 become 20 and 80. After this branch sets
            // notFollow to 80, the next check cannot fire. A share of exactly 0 is left at 0, and
            // that bar then gets no width.
            if (calculatedFollow in 1..19) {
                calculatedNotFollow = 80
                calculatedFollow = 20
            }
            if (calculatedNotFollow in 1..19) {
                calculatedNotFollow = 20
                calculatedFollow = 80
            }
            // A width of 0 combined with a weight makes the parent LinearLayout split the row by
            // weight, so 20 and 80 give a 1:4 split. These params replace the ones each bar had
            // from the layout file.
            val lytNotFollowings = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                calculatedNotFollow / 100f
            )


            val lytFollowings = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                calculatedFollow / 100f
            )


            // Both bars get new params on every emission, so their widths always track the latest
            // stats.
            view?.findViewById<LinearLayout>(R.id.lyt_not_followings)?.let {
                it.layoutParams = lytNotFollowings
            }
            view?.findViewById<LinearLayout>(R.id.lyt_followings)?.let {
                it.layoutParams = lytFollowings
            }
            view?.findViewById<TextView>(R.id.txt_not_followers_count)?.let {
                it.text = stats.followingNotFollowCount.toString()
            }

            view?.findViewById<TextView>(R.id.txt_lost_followers_count)?.let {
                it.text = stats.lostFollowerCount.toString()
            }

            // Premium users always see the number. For other users a count of 0 is shown as "?",
            // and any positive count is shown as is.
            view?.findViewById<TextView>(R.id.txt_blockers_count)?.let {
                if (AppServices.appStorage.getBoolean(
                        "IS_USER_PREMIUM", false
                    )
                ) {
                    it.text = stats.blockFollowerCount.toString()
                } else {
                    if (stats.blockFollowerCount > 0) {
                        it.text = stats.blockFollowerCount.toString()
                    } else {
                        it.text = "?"

                    }
                }
            }
            // The remaining tiles show raw counts with no premium rule.
            view?.findViewById<TextView>(R.id.txt_close_account_count)?.let {
                it.text = stats.closedAccountsCount.toString()
            }
            view?.findViewById<TextView>(R.id.txt_followers_you_not_follow_count)?.let {
                it.text = stats.followerNotFollow.toString()
            }
            view?.findViewById<TextView>(R.id.txt_followers_you_follow_count)?.let {
                it.text = stats.followingFollowCount.toString()
            }
        }
        // The profile viewers count goes through ProfileViewersObserver, which applies the same
        // premium/"?" rule as the blockers tile; a new instance is registered on every call.
        viewModel.getStalkersList().observe(requireActivity(), ProfileViewersObserver(view))
    }


    /**
     * Binds the top-five media and top-five engaged user lists. On each emission it either shows
     * the empty placeholder or builds a fresh adapter and hides the placeholder. An empty or null
     * emission only shows the placeholder and leaves any adapter set earlier on the recycler.
     */
    private fun bindLists(view: View?) {
        viewModel.top5PopularMedias().observe(requireActivity())
        { it ->
            if (it == null || it.isEmpty()) {
                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_popular_posts)?.let {
                    it.visibility = View.VISIBLE
                }
            } else {
                // A tap opens PostViewActivity with postType "post" and the item's shortcode,
                // which may be null.
                val mediaAdapter = MediaAdapter(mediaList = it, onClickItem = { mediaModel ->
                    val i = Intent(context, PostViewActivity::class.java)
                    i.putExtra("postType", "post")
                    i.putExtra("postShortcode", mediaModel?.shortcode)
                    startActivity(i)
                })
                view?.findViewById<RecyclerView>(R.id.recyclerview_most_popular_posts)?.let {
                    it.adapter = mediaAdapter
                }
                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_popular_posts)?.let {
                    it.visibility = View.GONE
                }
            }
        }
        viewModel.mostEngagedTop5Users().observe(requireActivity())
        {
            if (it == null || it.isEmpty()) {
                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_engagaed_people)?.let {
                    it.visibility = View.VISIBLE
                }
            } else {
                // A tap navigates only through runWhenAttached and passes the user's metadata
                // model under the "user" key.
                val mediaAdapter = EngagedUserAdapter(engagedUsers = it, onClickItem = { engagedUser ->
                    runWhenAttached {
                        val bundle = bundleOf("user" to engagedUser?.userMetadataModel)
                        findNavController().navigate(
                            R.id.action_homeFragment_to_userProfileFragment2, bundle
                        )
                    }

                })
                view?.findViewById<RecyclerView>(R.id.recyclerview_most_engagaed_people)?.let {
                    it.adapter = mediaAdapter
                }
                view?.findViewById<RelativeLayout>(R.id.lyt_no_most_engagaed_people)?.let {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Opens the screen for a menu choice; null and unlisted filters return without doing anything.
     * Any exception from navigation is caught and dropped, so a failed navigation leaves the user
     * on this screen.
     */
    private fun navigateToMenu(userFilter: UserFilter?) {
        if (userFilter == null) {
           return
        }
        when (userFilter) {
            UserFilter.MOST_LIKE -> {
                val mostLikeUsers = viewModel.mostLikeUsers()
                mostLikeUsers.observe(requireActivity()) { list ->
                    mostLikeUsers.removeObservers(requireActivity())
                    // Fragment'ta NavigationController kullanımı
                    try {
                        // The list is passed as-is under "userList", and a null emission is passed
                        // as null.
                        val bundle = bundleOf("userList" to list)
                        findNavController().navigate(
                            R.id.action_engagementFragment_to_engagementUserListFragment, bundle
                        )
                    } catch (e: Exception) {

                    }
                }
            }

            UserFilter.MOST_COMMENT -> {
                val mostCommentUsers = viewModel.mostCommentUsers()
                mostCommentUsers.observe(requireActivity()) { list ->
                    mostCommentUsers.removeObservers(requireActivity())
                    // Fragment'ta NavigationController kullanımı
                    try {
                        val bundle = bundleOf("userList" to list)
                        findNavController().navigate(
                            R.id.action_engagementFragment_to_engagementUserListFragment, bundle
                        )
                    } catch (e: Exception) {

                    }
                }
            }

            UserFilter.MOST_WATCHED_FOLLOWERS -> {
                try {
                    // This branch navigates at once, with no list lookup, and passes selectedMenu
                    // as menuType.
                    val bundle = bundleOf("menuType" to selectedMenu)
                    findNavController().navigate(
                        R.id.action_storiesFragment_to_storyViewersAnalysisFragment, bundle
                    )
                } catch (e: Exception) {
                }
            }

            else -> {}
        }
    }

    /**
     * Builds the whole screen in one pass: it inflates the layout, applies stored flags, registers
     * the observers and click listeners, and only then assigns rootView.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Reuses the root cached on the first pass; none of the setup below runs again.
        // Setting rootView near the end stores it.
        if (rootView != null) {
            return rootView
        }
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // The lyt_6 tile, whose tap opens the stalkers list, follows the stored
        // HIDE_ANALYTICS_PROFILEV flag and is hidden when the flag was never stored. A failed
        // lookup is ignored and keeps the layout's own visibility.
        try {
            if (AppServices.appStorage.getBoolean("HIDE_ANALYTICS_PROFILEV", true)) {
                view.findViewById<RelativeLayout>(R.id.lyt_6).visibility = View.GONE
            } else {
                view.findViewById<RelativeLayout>(R.id.lyt_6).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }

        // Shows a first-launch notice once, one second after creation, from a Timer thread. On API
        // 23 and up it is an Alerter banner, and the flag is stored only if the fragment is still
        // added at that moment. Below API 23 it uses the activity's neutral alert and stores the
        // flag even when showing the alert fails.
        if (!AppServices.appStorage.getBoolean("isFirstOpenApp", false)) {
            if (Build.VERSION.SDK_INT >= 23) {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        if (isAdded) {
                            val alerter = Alerter.create(requireActivity())
                            alerter.setTitle(getString(R.string.dashboard_title_info))
                            alerter.setText(getString(R.string.dashboard_info_message))
                            alerter.setDuration(10000L)
                            alerter.setTextAppearance(R.style.AlerterTextStyle)
                            alerter.setTitleAppearance(R.style.AlerterTextStyle)
                            alerter.setBackgroundColorRes(R.color.colorAccent)
                            alerter.show()
                            // Until this flag is stored, every fresh creation of this view
                            // schedules the notice again.
                            AppServices.appStorage.storeBoolean("isFirstOpenApp", true)
                        }
                    }
                }, 1000)
            } else {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        try {
                            // The cast or the alert can throw; that failure is swallowed so that
                            // the flag below is still written.
                            val baseActivity = activity as BaseActivity
                            baseActivity.showAlertWithNeutral(
                                getString(R.string.dashboard_info_message),
                                getString(R.string.dashboard_title_info),
                                "OK",
                                null,
                                null,
                                null
                            )
                        } catch (e: Exception) {
                        }
                        AppServices.appStorage.storeBoolean("isFirstOpenApp", true)
                    }
                }, 1000)
            }
        }
        try {
            // The default model has isShow false, so when nothing is stored the card is hidden.
            val customAdModel = AppServices.appStorage.getObject(
                "CustomAdModel",
                CustomAdModel::class.java,
                CustomAdModel(
                    false, "", "", ""
                )
            )
            if (customAdModel?.isShow == true) {
                view.findViewById<CardView>(R.id.custom_ad).visibility = View.VISIBLE
                // Any default language code that starts with "en" gets textEn; every other
                // language gets text.
                val lang = Locale.getDefault().language
                if (lang.startsWith("en")) {
                    view.findViewById<TextView>(R.id.txt_custom_ad).text = customAdModel.textEn
                } else {
                    view.findViewById<TextView>(R.id.txt_custom_ad).text = customAdModel.text
                }
                view.findViewById<CardView>(R.id.custom_ad).setOnClickListener {
                    // URLs that start with "market" are tried as-is first. If no activity can
                    // handle them, the text between the first and second "=" is taken as a package
                    // id and opened as a store web page, and a failure there is sent to
                    // Crashlytics.
                    if (customAdModel.url.startsWith("market")) {
                        try {
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(customAdModel.url))
                            startActivity(i)
                        } catch (e: ActivityNotFoundException) {
                            val packageName = customAdModel.url.split("=")[1]
                            try {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                                )
                                startActivity(intent)
                            } catch (e: Exception) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                        }
                    } else {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(customAdModel.url))
                        startActivity(i)
                    }
                }
            } else {
                view.findViewById<CardView>(R.id.custom_ad).visibility = View.GONE
            }
        } catch (e: Exception) {
            // Any failure while building the card is reported, and the card keeps whatever
            // visibility it had when the failure happened.
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // When connectivity is reported true, this watches the current user: a null user triggers
        // a logout through BaseActivity when the fragment is added, plus a toast. A false result
        // only shows the offline toast.
        checkInternetConnection().observe(requireActivity()) { result ->
            if (result == true) {
                viewModel.currentUser().observe(requireActivity()) { userObj ->
                    if (userObj == null) {
                        if (isAdded) {
                            (requireActivity() as BaseActivity).logout()
                        }
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.user_automatically_logout),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                Toast.makeText(
                    requireContext(), getString(R.string.internet_not_available), Toast.LENGTH_LONG
                ).show()
            }
        }

        // Loading flag shared through BaseActivity: true shows the loading panel; false hides it
        // and rebinds the dashboard and lists.
        BaseActivity.taskStatus.observe(requireActivity()) { status ->
            if (status) {
                view?.findViewById<RelativeLayout>(R.id.lyt_data_loading)?.setVisibility(View.VISIBLE)
            } else {
                view?.findViewById<RelativeLayout>(R.id.lyt_data_loading)
                    ?.setVisibility(View.GONE)
                // Dashboard verilerini yeniden bağla
                bindDashboard(view)
                bindLists(view)
            }
        }

        // On each UnfollowUsersEvent, friend detail is fetched again for the current user and only
        // the following count is refreshed. Every event adds one more activity-bound observer.
        EventBus.observe(
            "UnfollowUsersEvent", requireActivity()
        ) { event: Event? ->
            val userId = BaseActivity.currentUser?.userId
            viewModel.friendDetail(userId).observe(requireActivity()) { response ->
                view.findViewById<TextView>(R.id.txt_followings_count)?.let { tv ->
                    tv.text = response?.user?.following_count?.toString()
                }
                mostPopularusAdapter?.notifyDataSetChanged()

            }
        }
        // Second connectivity observer. When online, it loads friend detail to fill the header,
        // copies the name and picture into BaseActivity.currentUser and persists them, and then
        // decides whether to start a quick follower refresh.
        checkInternetConnection().observe(requireActivity()) { result ->
            if (result == true) {
                val userId = BaseActivity.currentUser?.userId
                viewModel.friendDetail(userId).observe(requireActivity())
                { response: FriendDetailResponseModel? ->
                    view.findViewById<CircleImageView>(R.id.profile_photo)?.let { pf ->
                        ImageLoader.loadImage(pf, response?.user?.profile_pic_url)
                    }

                    val full_name = response?.user?.full_name
                    // The greeting uses the full name when it is non-empty and falls back to the
                    // username otherwise.
                    view.findViewById<TextView>(R.id.tv_main_tool_username)?.let { tv ->
                        if (!full_name.isNullOrEmpty())
                            tv.text = getString(R.string.dashboard_txt_hello) + " " + full_name
                        else
                            tv.text =
                                getString(R.string.dashboard_txt_hello) + " " + response?.user?.username
                    }
                    // The cached user object is updated in place and then saved through
                    // updateAppUser, so other screens reading currentUser see the new name and
                    // picture.
                    BaseActivity.currentUser?.let { user ->
                        user.setFullName(response?.user?.full_name)
                        user.setProfilePictureUrl(response?.user?.profile_pic_url)
                        user.setUserName(response?.user?.username)
                    }
                    BaseActivity.currentUser?.let { user ->
                        viewModel.updateAppUser(user)
                    }
                    view.findViewById<TextView>(R.id.txt_followings_count)?.let { tv ->
                        tv.text = response?.user?.following_count?.toString()
                    }
                    mostPopularusAdapter?.notifyDataSetChanged()

                    // -1 means no count has been stored yet. The follower count from every
                    // response is stored after this check, so the very first load only records a
                    // baseline and later loads compare against the previous one.
                    val lastFollowerCount = AppServices.appStorage.getInt(
                        "LastFetchedFollowerCountKey", -1
                    ) ?: -1

                    // taskStatus must be exactly false; a null value before the first post also
                    // blocks the refresh.
                    if (isAdded && BaseActivity.taskStatus.value == false && lastFollowerCount > 0) {
                        // A missing follower count counts as 0, which can never exceed a positive
                        // stored count, so no work is started.
                        val currentFollowerCount = response?.user?.follower_count ?: 0

                        // Takipçi sayısı artmışsa ve 1000'den azsa
                        if (currentFollowerCount > lastFollowerCount && currentFollowerCount < 1000) {
                            // The work waits for a connected network and a battery that is not
                            // low. The two tags let it be looked up or cancelled together with
                            // other workers that carry them.
                            val constraints = Constraints.Builder()
                                .setRequiresBatteryNotLow(true)
                                .setRequiredNetworkType(NetworkType.CONNECTED).build()

                            val leastFollowerCountCheckWork =
                                OneTimeWorkRequest.Builder(QuickFollowerRefreshWorkManager::class.java)
                                    .setConstraints(constraints).addTag("AllWorkers")
                                    .addTag("MainDataWorkers")

                            // Example: stored 950 and now 980 give userDiffCount 30. A drop, no
                            // change, or a current count of 1000 or more enqueues nothing.
                            val data = Data.Builder()
                                .putInt("userDiffCount", currentFollowerCount - lastFollowerCount)
                                .build()

                            val leastFollowerCountCheckWorkFinal =
                                leastFollowerCountCheckWork.setInputData(data).build()
                            WorkManager.getInstance(
                                requireContext()
                            ).enqueue(leastFollowerCountCheckWorkFinal)

                            // Setting the flag before watching the work shows the loading panel,
                            // and because the check above requires false, it blocks a second
                            // enqueue while this work runs.
                            BaseActivity.taskStatus.value = true
                            WorkManager.getInstance(requireContext())
                                .getWorkInfoByIdLiveData(leastFollowerCountCheckWorkFinal.id)
                                .observe(requireActivity())
                                { workInfo: WorkInfo? ->
                                    // Sadece iş bittiğinde sıfırla
                                    if (workInfo?.state == WorkInfo.State.SUCCEEDED || workInfo?.state == WorkInfo.State.FAILED || workInfo?.state == WorkInfo.State.CANCELLED) {
                                        // Any terminal state clears the flag; the taskStatus
                                        // observer then hides the loader and rebinds the dashboard
                                        // and lists.
                                        BaseActivity.taskStatus.value = false
                                    }
                                }
                        }
                    }

                    // Takipçi sayısını güncelle
                    response?.user?.follower_count?.let { count ->
                        AppServices.appStorage.storeInt("LastFetchedFollowerCountKey", count)
                    }
                }
            } else {
                Toast.makeText(
                    requireContext(), getString(R.string.internet_not_available), Toast.LENGTH_LONG
                ).show()
            }
        }
        // Initial binding; later rebinds come from the taskStatus observer whenever it turns
        // false.
        bindDashboard(view)
        bindLists(view)

        // Reused by the story observer: each non-null emission clears this list and refills it
        // from the tray, skipping entries without a user. A null emission leaves the list and the
        // progress layout unchanged.
        val userShorts: MutableList<UserShort> = mutableListOf()
        viewModel.storyUserList().observe(requireActivity()) { response ->
            if (response != null) {
                userShorts.clear()
                response.tray?.forEach {
                    it.user?.let { user ->
                        userShorts.add(user)
                    }
                }
                // The progress layout is hidden for any non-null response, including an empty
                // tray.
                view.findViewById<RelativeLayout>(R.id.lyt_story_progress).visibility = View.GONE

                if (userShorts.size > 0) {
                    // A tap opens StoryViewActivity through runWhenAttached with the tapped user's
                    // pk, which may be null, as userId.
                    val horizontalUserStoryAdapter = HorizontalUserStoryAdapter(userShorts, {
                        runWhenAttached {
                            val i = Intent(context, StoryViewActivity::class.java)
                            i.putExtra("userId", it?.pk)
                            startActivity(i)
                        }
                    })
                    view.findViewById<RecyclerView>(R.id.recyclerview_story_users).adapter =
                        horizontalUserStoryAdapter
                    view.findViewById<RecyclerView>(R.id.recyclerview_story_users).visibility =
                        View.VISIBLE
                } else {
                    // With no story users, only the placeholder is shown; the recycler's
                    // visibility is not changed here.
                    view.findViewById<RelativeLayout>(R.id.lyt_no_story).visibility = View.VISIBLE
                }
            }
        }

        // One untitled group holds three filters. A tap stores the filter; premium users navigate
        // at once, and other users get the purchase dialog. Only that dialog's ad callback
        // navigates, because its resultCallback is empty.
        val parentMenuList = ArrayList<MenuParentItemModel>()
        val parentMenu = MenuParentItemModel()
        parentMenu.title = ""
        parentMenu.menus.add(
            MenuItemModel(
                getString(R.string.followers_title_most_liked), UserFilter.MOST_LIKE
            )
        )
        parentMenu.menus.add(
            MenuItemModel(
                getString(R.string.followers_title_most_commented), UserFilter.MOST_COMMENT
            )
        )
        parentMenu.menus.add(
            MenuItemModel(
                getString(R.string.stories_followers_most_watched), UserFilter.MOST_WATCHED_FOLLOWERS
            )
        )
        parentMenuList.add(parentMenu)
        val parentMenuAdapter =
            ParentMenuAdapter(items = parentMenuList, onClickItem = { userFilter: UserFilter ->
                // Menü tipini kaydet
                selectedMenu = userFilter

                if (!AppServices.appStorage.getBoolean(
                        "IS_USER_PREMIUM", false
                    )
                ) {
                    // Premium kullanıcı değil, premium dialog göster
                    ProductPurchaseDialog.newInstance(
                        resultCallback = { }, openAdCallback = {
                            navigateToMenu(selectedMenu)
                        }).show(childFragmentManager, "show")
                } else {
                    // Premium kullanıcı, direkt navigasyon yap
                    navigateToMenu(selectedMenu)
                }
            })
        // The recycler's layout manager is not set here, so it must come from the layout file.
        view.findViewById<RecyclerView>(R.id.recyclerview_story_menus).adapter = parentMenuAdapter

        // btn_others and img_search_user both open the same search destination.
        view.findViewById<LinearLayout>(R.id.btn_others).setOnClickListener {
            findNavController().navigate(R.id.action_homeFragment_to_searchFragment2)
        }

        view.findViewById<ImageView>(R.id.btn_settings).setOnClickListener {
            startActivity(Intent(requireContext(), SettingsActivity::class.java))
        }

        view.findViewById<RelativeLayout>(R.id.lyt_insights).setOnClickListener {
            findNavController().navigate(R.id.action_homeFragment_to_graphicsFragment)
        }
        // DOWNLOAD
        view.findViewById<ImageView>(R.id.img_download)?.setOnClickListener {
            startActivity(Intent(requireContext(), DownloadedFilesActivity::class.java))
        }
        // SEARCH
        view.findViewById<ImageView>(R.id.img_search_user)?.setOnClickListener {
            findNavController().navigate(R.id.action_homeFragment_to_searchFragment2)
        }

        // Premium users get the blockers list once in a bottom sheet. Other users see the purchase
        // dialog: a true purchase result or the rewarded ad callback rewrites the count from
        // blockersText on the UI thread, and neither opens the list.
        view.findViewById<RelativeLayout>(R.id.lyt_blockme_followers).setOnClickListener {
            if (AppServices.appStorage.getBoolean(
                    "IS_USER_PREMIUM", false
                )
            ) {
                val blockMeUsers = viewModel.blockMeUsers()
                blockMeUsers.observe(requireActivity()) { list ->
                    blockMeUsers.removeObservers(requireActivity())
                    // Showing a dialog after the state has been saved throws, so the sheet is
                    // skipped in that case, and the list emission that was taken is dropped.
                    if (!isStateSaved) {
                        UserListBottomSheet.Factory.create(list, findNavController(), viewModel)
                            .show(childFragmentManager, "userList")
                    }
                }
            } else {
                ProductPurchaseDialog.newInstance(resultCallback = {
                    if (it && isAdded) {
                        requireActivity().runOnUiThread {
                            view.findViewById<TextView>(R.id.txt_blockers_count)?.let { tv ->
                                tv.text = blockersText()
                            }
                        }
                    }
                }, openAdCallback = {
                    (requireActivity() as BaseActivity).showRewardedAd {
                        requireActivity().runOnUiThread {
                            view.findViewById<TextView>(R.id.txt_blockers_count)?.let { tv ->
                                tv.text = blockersText()
                            }
                        }
                    }
                }).show(childFragmentManager, "show")
            }
        }
        // This tile and the next ones are not premium-gated. Each takes one emission of its list
        // and shows it in the same bottom sheet.
        view.findViewById<RelativeLayout>(R.id.lyt_lost_followers).setOnClickListener {
            runWhenAttached {
                val lostUsers = viewModel.lostUsers()
                lostUsers.observe(requireActivity()) { list ->
                    lostUsers.removeObservers(requireActivity())
                    if (!isStateSaved) {
                        UserListBottomSheet.Factory.create(list, findNavController(), viewModel)
                            .show(childFragmentManager, "userList")
                    }
                }
            }

        }
        // Closed accounts carry only metadata, so each one is paired with an empty
        // EngagedUserModel to fit the sheet's item type. A null list gives an empty sheet. Unlike
        // its neighbours, this tile does not go through runWhenAttached.
        view.findViewById<RelativeLayout>(R.id.lyt_closed_followers).setOnClickListener {
            val closedAccounts = viewModel.closedAccounts()
            closedAccounts.observe(requireActivity()) { ls ->
                closedAccounts.removeObservers(requireActivity())
                if (!isStateSaved) {
                    val users = ArrayList<EngagedUserWithMetadataModel>()
                    ls?.forEach {
                        users.add(EngagedUserWithMetadataModel(it, EngagedUserModel()))
                    }
                    UserListBottomSheet.Factory.create(users, findNavController(), viewModel)
                        .show(childFragmentManager, "userList")
                }
            }
        }
        view.findViewById<RelativeLayout>(R.id.lyt_not_followings_users)?.let { rl ->
            rl.setOnClickListener {
                runWhenAttached {
                    val followingsNotFollowYou = viewModel.followingsNotFollowYou()
                    followingsNotFollowYou.observe(
                        requireActivity()
                    ) { list ->
                        followingsNotFollowYou.removeObservers(requireActivity())
                        if (!isStateSaved) {
                            UserListBottomSheet.Factory.create(
                                list,
                                findNavController(),
                                viewModel
                            ).show(childFragmentManager, "userList")
                        }
                    }
                }
            }
        }
        // lyt_3 lists followers you do not follow back, using the same take-once pattern.
        view.findViewById<RelativeLayout>(R.id.lyt_3).setOnClickListener {
            runWhenAttached {
                val followersYouNotFollow = viewModel.followersYouNotFollow()
                followersYouNotFollow.observe(requireActivity()) { list ->
                    followersYouNotFollow.removeObservers(requireActivity())
                    if (!isStateSaved) {
                        UserListBottomSheet.Factory.create(list, findNavController(), viewModel)
                            .show(childFragmentManager, "userList")
                    }
                }
            }

        }
        // lyt_5 lists mutual followers, using the same take-once pattern.
        view.findViewById<RelativeLayout>(R.id.lyt_5).setOnClickListener {
            runWhenAttached {
                val followersYouFollow = viewModel.followersYouFollow()
                followersYouFollow.observe(requireActivity()) { list ->
                    followersYouFollow.removeObservers(requireActivity())
                    if (!isStateSaved) {
                        UserListBottomSheet.Factory.create(list, findNavController(), viewModel)
                            .show(childFragmentManager, "userList")
                    }
                }
            }
        }
        // For premium users, the stalkers list is taken once, and any missing metadata or
        // engagement part is replaced by an empty model. The sheet is shown, and
        // updateStalkersSeen is called only when the sheet was actually shown.
        view.findViewById<RelativeLayout>(R.id.lyt_6).setOnClickListener {
            if (AppServices.appStorage.getBoolean(
                    "IS_USER_PREMIUM", false
                )
            ) {
                val stalkers = viewModel.getStalkersList()
                stalkers.observe(requireActivity()) { list ->
                    stalkers.removeObservers(requireActivity())
                    val refined = ArrayList<EngagedUserWithMetadataModel>()
                    list?.forEach {
                        val meta = it.userMetadataModel ?: InstaUserMetadataModel()
                        val engaged = it.engagedUserModel ?: EngagedUserModel()
                        refined.add(EngagedUserWithMetadataModel(meta, engaged))
                    }
                    if (!isStateSaved) {
                        UserListBottomSheet.Factory.create(refined, findNavController(), viewModel)
                            .show(childFragmentManager, "userList")
                        viewModel.updateStalkersSeen()
                    }
                }
            } else {
                // After a purchase reported as true, the count is written as the plain list size,
                // never "?", and the list is shown. openAdCallback does nothing here.
                ProductPurchaseDialog.newInstance(resultCallback = {
                    if (it && isAdded) {
                        // LiveData.observe must be called on the main thread, so the lookup is
                        // posted there.
                        requireActivity().runOnUiThread {
                            val stalkers = viewModel.getStalkersList()
                            stalkers.observe(requireActivity()) { list ->
                                stalkers.removeObservers(requireActivity())
                                val refined = ArrayList<EngagedUserWithMetadataModel>()
                                list?.forEach {
                                    val meta = it.userMetadataModel ?: InstaUserMetadataModel()
                                    val engaged = it.engagedUserModel ?: EngagedUserModel()
                                    refined.add(EngagedUserWithMetadataModel(meta, engaged))
                                }
                                if (!isStateSaved) {
                                    view.findViewById<TextView>(R.id.txt_profile_viewers_count)
                                        ?.let { tv ->
                                            tv.text = list?.size?.toString()
                                        }
                                    UserListBottomSheet.Factory.create(
                                        refined, findNavController(), viewModel
                                    ).show(childFragmentManager, "userList")
                                    viewModel.updateStalkersSeen()
                                }
                            }
                        }

                    }
                }, openAdCallback = {
                }).show(childFragmentManager, "show")
            }
        }
        // Opens the account switcher. Confirming starts a login dialog that recreates the activity
        // on success. Picking a different account persists its id, uid, name and cookie and makes
        // it currentUser; if it has a cookie, the account is loaded and MainActivity is restarted
        // in a fresh task. Picking the same account does nothing, and an account without a cookie
        // is stored without a restart.
        view.findViewById<RelativeLayout>(R.id.lyt_profile_photo).setOnClickListener {
            AppUserAddBottomSheetDialog.newInstance(onConfirm = {
                LoginDialogFragment.newInstance(viewModel) { user ->
                    requireActivity().recreate()
                }.show(childFragmentManager, "login")
            }, onUserSelect = { user ->
                val isSame = if ((BaseActivity.currentUser?.userId == user?.userId)) true else false
                if (!isSame) {
                    user?.userId?.let {
                        AppServices.appStorage.storeString(
                            "CurrentUserInstaId", it.toString()
                        )
                    }
                    user?.let { AppServices.appStorage.storeObject("CurrentUserId", it.uid) }
                    user?.userName?.let {
                        AppServices.appStorage.storeString(
                            "CurrentUserName", it
                        )
                    }
                    user?.cookie?.let { AppServices.appStorage.storeString("InstaCookies", it) }
                    // currentUser is replaced before the cookie load, so the checks and calls
                    // below read the newly picked account.
                    BaseActivity.currentUser = user
                    if (BaseActivity.currentUser?.cookie.isNullOrEmpty()) {
                    } else {
                        viewModel.loadCurrentUserWithCookie(BaseActivity.currentUser?.cookie!!)
                            .observe(requireActivity()) {
                                GlobalScope.launch {
                                    // Refresh the user, then restart the app on the main thread
                                    InstalibSDK.repository.refreshCurrentUser()
                                    withContext(Dispatchers.Main) {
                                        // NEW_TASK together with CLEAR_TASK removes the existing
                                        // task, so MainActivity starts alone; finish then closes
                                        // this activity.
                                        val intent = Intent(context, MainActivity::class.java)
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(intent)
                                        activity?.finish()
                                    }
                                }
                            }
                    }
                }

            }).show(childFragmentManager, "userChange")
        }
        // Assigned only after all wiring, so the early return at the top hands back a view that
        // already has its observers and listeners.
        rootView = view

        return view
    }

    /**
     * LanguageChange defaults to true, so the first resume after a fresh install also restarts
     * MainActivity once. The flag is cleared before the restart, so each change triggers only one
     * restart.
     */
    override fun onResume() {
        super.onResume()
        if (AppServices.appStorage.getBoolean(
                "LanguageChange", true
            ) && isAdded && activity != null
        ) {
            AppServices.appStorage.storeBoolean("LanguageChange", false)
            val intent = Intent(context, MainActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            activity?.finish()
        }
    }

    /**
     * Only hides the loading panel; no data is reloaded here.
     */
    override fun onConnectionRestored() {
        view?.findViewById<RelativeLayout>(R.id.lyt_data_loading)?.let {
            it.visibility = View.GONE
        }
    }

    override fun clearCache() {
        viewCache?.clear()
    }

    /**
     * rootView is not cleared here, so the next onCreateView returns this same view with its
     * listeners already attached.
     */
    override fun onDestroyView() {

        super.onDestroyView()
        clearCache()
    }
}
