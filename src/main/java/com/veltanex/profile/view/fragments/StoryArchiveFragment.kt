/*
 * Lists archived stories and, on the first story list, starts a refresh of their media.
 * loadStoryList rebuilds the adapter on each emitted story list, while fetchReelViewers collects
 * up to 30 archive ids and hands the media result to an ArchiveReelsObserver that updates the
 * shown stories.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.adapters.StoryArchiveAdapter
import com.yazilimekibi.instalib.database.models.StoryModel
import com.yazilimekibi.instalib.models.Reels
import com.yazilimekibi.instalib.models.StoryArchiveItemModel

class StoryArchiveFragment : BaseFragment() {
    /**
     * Null until the first story list arrives, which is what limits the archive fetch to one
     * start.
     */
    var stories: List<StoryModel>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        if (rootView != null) {
            return rootView
        }

        val root = inflater.inflate(R.layout.fragment_story_archive, container, false)
        loadStoryList(root)

        return root
    }

    private fun loadStoryList(root: View?) {
        // The emitted list is kept in stories so ArchiveReelsObserver can copy refreshed counts
        // and URLs into the same objects the adapter shows. The archive is fetched on the first
        // list only; later lists just rebuild the adapter.
        viewModel.archivedStories().observe(this) { stories ->
            if (this.stories == null) viewModel.storyArchive(null)
                .observe(this) { archive ->
                    fetchReelViewers(archive?.items)
                }
            this.stories = stories

            // Tapping a story opens the detail screen with that story under the storyItem key,
            // which the detail fragment reads back.
            val adapter = StoryArchiveAdapter(stories) { story ->

                findNavController().navigate(
                    R.id.action_storyArchiveFragment_to_storyArchiveDetailFragment, bundleOf(
                        "storyItem" to story
                    )
                )
            }
            root?.findViewById<RecyclerView>(ViewIds.recyclerview_story_archive)?.adapter = adapter
        }

    }

    private fun fetchReelViewers(stories: List<StoryArchiveItemModel>?) {
        val storyIds = arrayListOf<String>()

        // Only the first 30 archive items are used and items without an id are skipped, so 45
        // items with two missing ids among the first 30 yield 28 ids.
        stories
            ?.take(30)
            ?.forEach { story ->
                story.id?.let { id ->
                    storyIds.add(id)
                }
            }

        // With no ids there is no media request and no worker.
        if (storyIds.size == 0) return


        // Fresh lists for each call; the observer fills them.
        val reels = arrayListOf<Reels>()
        val list = arrayListOf<String>()

        viewModel.storyArchiveMedias(storyIds).observe(this, ArchiveReelsObserver(
            this, storyIds, reels, list
        )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onConnectionRestored() {
    }
}
