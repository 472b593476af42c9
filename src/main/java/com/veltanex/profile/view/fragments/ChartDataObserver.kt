/*
 * Turns each emitted list of user stats into four single-series line charts: follower count, total
 * likes, followers gained and followers lost. Every model adds one point to each series at its
 * logDate in epoch milliseconds, so the four series share x positions and keep the list's order.
 * Each emission rebuilds all four data sets with the same styling, sets the shared date formatter
 * on each x axis and replaces each chart's data. The view passed in must contain the four chart
 * ids.
 */
package com.veltanex.profile.view.fragments

import android.graphics.Color
import android.view.View
import androidx.lifecycle.Observer
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.veltanex.profile.ViewIds
import com.yazilimekibi.instalib.database.models.UserStatsModel
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Holds the root view and looks the charts up again on every change instead of keeping references
 * to them.
 */
internal class ChartDataObserver(private val view: View, private val dateFormatter: DateAxisFormatter) : Observer<List<UserStatsModel>> {
    /**
     * A null list skips the loop, so all four charts receive empty data sets and their previous
     * points are cleared.
     */
    override fun onChanged(models: List<UserStatsModel>?) {
        bindChartData(models)
    }

    private fun bindChartData(statsModels: List<UserStatsModel>?) {
        val followersEntries = ArrayList<Entry>()
        val likeEntries = ArrayList<Entry>()
        val followersLostEntries = ArrayList<Entry>()
        val followersGainedEntries = ArrayList<Entry>()
        val dates = ArrayList<Date>()
        // x values are epoch milliseconds, shown as dates by the axis formatter
        statsModels?.forEach { model ->
            val calendar = Calendar.getInstance()
            calendar.time = model.logDate
            val date = model.logDate

            dates.add(model.logDate)

            // Epoch milliseconds near 1.7e12 lie between 2^40 and 2^41, so as a Float they round
            // to multiples of 2^17 ms (about 131 s). Points therefore sit within a couple of
            // minutes of their time, which the day-level axis labels do not show.
            followersLostEntries.add(Entry(date.time.toFloat(), model.lostFollowers.toFloat()))
            followersGainedEntries.add(Entry(date.time.toFloat(), model.gainedFollowers.toFloat()))

            // A missing like total is plotted as 0, so it shows as a drop to zero rather than as a
            // gap in the line.
            val totalLikes = model.totalLikes?.toFloat() ?: 0.toFloat()
            likeEntries.add(Entry(date.time.toFloat(), totalLikes))

            // The same applies to followers: a null count becomes a zero point.
            val followers = model.followers?.toFloat() ?: 0.toFloat()
            followersEntries.add(Entry(date.time.toFloat(), followers))
        }

        // All four sets get identical styling and an empty legend label: 2.5 line width, 4.5
        // circle radius, light grey highlight, no value text on the points and a filled area under
        // the line.
        val followersSet = LineDataSet(followersEntries, "")
        followersSet.lineWidth = 2.5f
        followersSet.circleRadius = 4.5f
        followersSet.highLightColor = Color.rgb(211, 211, 211)
        followersSet.setDrawValues(false)
        followersSet.setDrawFilled(true)

        val followersDataSets = ArrayList<ILineDataSet>()
        followersDataSets.add(followersSet)

        // These are the same ids that GraphicsFragment configured when it inflated the layout.
        val followersChart = view.findViewById<LineChart>(ViewIds.chart)
        (followersChart.xAxis).valueFormatter = dateFormatter
        // Assigning data replaces whatever the previous emission set, so nothing from older lists
        // accumulates.
        followersChart.data = LineData(followersDataSets)


        val likeSet = LineDataSet(likeEntries, "")
        likeSet.lineWidth = 2.5f
        likeSet.circleRadius = 4.5f
        likeSet.highLightColor = Color.rgb(211, 211, 211)
        likeSet.setDrawValues(false)
        likeSet.setDrawFilled(true)

        val likeDataSets = ArrayList<ILineDataSet>()
        likeDataSets.add(likeSet)

        val likesChart = view.findViewById<LineChart>(ViewIds.chart_like)
        (likesChart.xAxis).valueFormatter = dateFormatter
        likesChart.data = LineData(likeDataSets)


        val followersGainedSet = LineDataSet(followersGainedEntries, "")
        followersGainedSet.lineWidth = 2.5f
        followersGainedSet.circleRadius = 4.5f
        followersGainedSet.highLightColor = Color.rgb(211, 211, 211)
        followersGainedSet.setDrawValues(false)
        followersGainedSet.setDrawFilled(true)

        val gainedDataSets = ArrayList<ILineDataSet>()
        gainedDataSets.add(followersGainedSet)

        // The gained series goes to the chart_new_followers view, not to a view named after
        // "gained".
        val gainedChart = view.findViewById<LineChart>(ViewIds.chart_new_followers)
        (gainedChart.xAxis).valueFormatter = dateFormatter
        gainedChart.data = LineData(gainedDataSets)


        val followersLostSet = LineDataSet(followersLostEntries, "")
        followersLostSet.lineWidth = 2.5f
        followersLostSet.circleRadius = 4.5f
        followersLostSet.highLightColor = Color.rgb(211, 211, 211)
        followersLostSet.setDrawValues(false)
        followersLostSet.setDrawFilled(true)

        val lostDataSets = ArrayList<ILineDataSet>()
        lostDataSets.add(followersLostSet)

        // The lost series goes to chart_lost_followers.
        val lostChart = view.findViewById<LineChart>(ViewIds.chart_lost_followers)
        (lostChart.xAxis).valueFormatter = dateFormatter
        lostChart.data = LineData(lostDataSets)
    }
}
