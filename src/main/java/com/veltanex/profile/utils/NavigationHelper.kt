/*
 * Keeps one navigation host per bottom-navigation tab and switches between hosts by attaching and
 * detaching fragments. setup creates or finds the hosts, lets a deep link choose the tab, shows
 * the selected tab and installs a listener that swaps hosts on each new selection. showTab
 * performs that swap in a single transaction. The map of hosts, keyed by graph id, is shared by
 * the listener and showTab. The LiveData tells observers which NavController is current.
 */
package com.veltanex.profile.utils

import android.content.Intent
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import event.bus.core.Event
import event.bus.core.EventBus

object NavigationHelper {

    /**
     * Gives each graph its own NavHostFragment in the container, shown by the bottom navigation
     * item whose id is the graph's id. The hosts of the other tabs are detached, not removed, so
     * each tab keeps its back stack. Hosts already restored by the fragment manager are reused. A
     * tab change posts "onNavChange" on the event bus. The result holds the shown tab's
     * NavController.
     */
    fun setup(
        bottomNav: BottomNavigationView,
        navGraphIds: List<Int>,
        fragmentManager: FragmentManager,
        containerId: Int,
        intent: Intent
    ): LiveData<NavController> {
        val selectedNavController = MutableLiveData<NavController>()
        val hosts = LinkedHashMap<Int, NavHostFragment>()
        navGraphIds.forEachIndexed { index, navGraphId ->
            val tag = "bottomNavigation#$index"
            // The tag depends only on the position in navGraphIds, so after a restore each graph
            // finds its host again. Reordering the list would pair the tags with other graphs.
            val host = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
                ?: NavHostFragment.create(navGraphId).also {
                    // commitNow rather than commit, because the next line reads
                    // host.navController, which needs the host created at once.
                    fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
                }
            // Keyed by the graph's id, which must equal the bottom menu item's id for a selection
            // to find its host.
            hosts[host.navController.graph.id] = host
        }

        // A deep link in the intent opens the tab whose graph handles it.
        hosts.forEach { (graphId, host) ->
            if (host.navController.handleDeepLink(intent)) bottomNav.selectedItemId = graphId
        }

        // Runs after the deep-link loop, so the tab a deep link selected is the one attached; if
        // several graphs handle the link, the last one wins.
        showTab(fragmentManager, hosts, bottomNav.selectedItemId)
        // Null when the selected item matches no graph.
        selectedNavController.value = hosts[bottomNav.selectedItemId]?.navController

        bottomNav.setOnItemSelectedListener { item ->
            val host = hosts[item.itemId]
            // Selecting the shown tab again changes nothing.
            if (host != null && item.itemId != bottomNav.selectedItemId) {
                showTab(fragmentManager, hosts, item.itemId)
                selectedNavController.value = host.navController
                // Posted only for a real switch to another tab, and it carries the new item id.
                EventBus.post("onNavChange", Event(false, item.itemId))
            }
            // Returning false for an item without a host leaves the selection unchanged.
            host != null
        }
        return selectedNavController
    }

    /**
     * Attaches the tab's host and makes it the primary navigation fragment, so the back button
     * pops its back stack, and detaches the others.
     */
    private fun showTab(fragmentManager: FragmentManager, hosts: Map<Int, NavHostFragment>, graphId: Int) {
        val transaction = fragmentManager.beginTransaction()
        hosts.forEach { (id, host) ->
            if (id == graphId) transaction.attach(host).setPrimaryNavigationFragment(host)
            else transaction.detach(host)
        }
        // commitNow applies the attach and detach calls before showTab returns, so the LiveData
        // value set next matches the visible host.
        transaction.commitNow()
    }
}
