/*
 * Inflates the statistics layout, runs ImageLoader.configureChart on its four line charts, and
 * then subscribes a ChartDataObserver to the view model's user stats so that each emission refills
 * them. The charts are configured before subscribing, because observing an already-active owner
 * can deliver a current value right away.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.mikephil.charting.charts.LineChart
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.utils.ImageLoader

class GraphicsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_graphics, container, false)

        val followersChart = view.findViewById<LineChart>(ViewIds.chart)
        ImageLoader.configureChart(followersChart)
        val likesChart = view.findViewById<LineChart>(ViewIds.chart_like)
        ImageLoader.configureChart(likesChart)
        val lostFollowersChart = view.findViewById<LineChart>(ViewIds.chart_lost_followers)
        ImageLoader.configureChart(lostFollowersChart)
        val newFollowersChart = view.findViewById<LineChart>(ViewIds.chart_new_followers)
        ImageLoader.configureChart(newFollowersChart)
        // A single formatter instance is shared by the x axes of all four charts.
        val dateFormatter = DateAxisFormatter()
        // The owner is the activity, not the fragment's view. The observer, which holds this view,
        // therefore stays registered for the activity's lifetime, and a new observer is added each
        // time the view is created.
        viewModel.userStats().observe(requireActivity(), ChartDataObserver(view, dateFormatter))

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onConnectionRestored() {

    }
}
