/*
 * Shows one ranked list of posts, chosen by the MenuActionType passed under "menuType". That type
 * selects one viewModel query, whose LiveData is observed with the fragment as lifecycle owner.
 * Each emission goes to showMediaList, which either installs a MediaListAdapter or shows an
 * empty-state layout. Tapping a post starts PostViewActivity with the post's shortcode.
 */
package com.veltanex.profile.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.MediaListAdapter
import com.veltanex.profile.enums.MenuActionType
import com.veltanex.profile.view.activities.PostViewActivity
import com.yazilimekibi.instalib.database.models.MediaModel

class MediaListFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val cached = rootView
        // A cached rootView is returned as is, so the query observer below is registered only when
        // this method inflates a new view.
        if (cached != null) return cached
        val view = inflater.inflate(R.layout.fragment_media_list, container, false)

        // The argument must be present and be a MenuActionType; a null or any other type makes
        // this cast throw.
        val item = arguments?.get("menuType") as MenuActionType
        // Eight types each map to one query. Any other value reaches the empty else branch, so
        // nothing is observed and the inflated layout stays unchanged.
        when (item) {
            MenuActionType.MOST_LIKE -> {
                // With the fragment itself as owner, the observer stays registered until the
                // fragment is destroyed, not just until its view is destroyed.
                viewModel.mostLikedMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            MenuActionType.MOST_COMMENT -> {
                viewModel.mostCommentedMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            // The like-and-comment option is served by mostPopularMedias; LEAST_LIKE_AND_COMMENT
            // likewise uses leastPopularMedias.
            MenuActionType.MOST_LIKE_AND_COMMENT -> {
                viewModel.mostPopularMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            MenuActionType.MOST_VIEWED -> {
                viewModel.mostViewedMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            MenuActionType.LEAST_LIKE -> {
                viewModel.leastLikedMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            MenuActionType.LEAST_COMMENT -> {
                viewModel.leastCommentedMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            MenuActionType.LEAST_LIKE_AND_COMMENT -> {
                viewModel.leastPopularMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            MenuActionType.LEAST_VIEWED -> {
                viewModel.leastViewedMedias().observe(this, object : Observer<List<MediaModel>?> {
                    override fun onChanged(it: List<MediaModel>?) {
                        showMediaList(it, view)
                    }
                })
            }
            else -> {}
        }

        return view
    }

    /**
     * A restored connection triggers nothing on this screen, unlike MediaFragment, which hides its
     * loading layout.
     */
    override fun onConnectionRestored() {}

    /**
     * A non-empty list gets a new MediaListAdapter on every change. An empty list hides the
     * RecyclerView and shows lyt_no_user.
     */
    private fun showMediaList(medias: List<MediaModel>?, view: View?) {
        // Only an empty list takes the else branch; null is treated like data. For example, null
        // builds an adapter, while a list of 0 items hides the RecyclerView.
        if (medias == null || medias.isNotEmpty()) {
            // Each emission builds a fresh adapter instead of updating the old one. Taps call
            // openPost, and EmptyListAction is the third callback.
            val adapter = MediaListAdapter(medias, { item -> openPost(item) }, EmptyListAction)
            view?.findViewById<RecyclerView>(ViewIds.mediaListRecyclerView)?.adapter = adapter
        } else {
            view?.findViewById<RecyclerView>(ViewIds.mediaListRecyclerView)?.visibility = View.GONE
            view?.findViewById<RelativeLayout>(ViewIds.lyt_no_user)?.visibility = View.VISIBLE
        }
    }

    /**
     * A null media still starts the activity, with a null postShortcode extra.
     */
    fun openPost(media: MediaModel?) {
        val intent = Intent(context, PostViewActivity::class.java)
        intent.putExtra("postType", "post")
        intent.putExtra("postShortcode", media?.shortcode)
        startActivity(intent)
    }

    /**
     * Only delegates to the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
