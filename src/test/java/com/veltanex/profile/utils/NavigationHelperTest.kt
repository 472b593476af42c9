package com.veltanex.profile.utils

import android.app.Application
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.Observer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.veltanex.profile.R
import event.bus.core.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NavigationHelperTest {

    @Test
    fun eachTabKeepsItsBackStackAndATabChangePostsOnNavChange() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The tabs' screens are plain fragments here: the test is about the tabs, not the screens.
        activity.supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className.startsWith("com.veltanex.profile.")) Fragment()
                else super.instantiate(classLoader, className)
        }
        val bottomNav = BottomNavigationView(activity).apply { inflateMenu(R.menu.bottom_nav) }
        activity.setContentView(LinearLayout(activity).apply {
            addView(FrameLayout(activity).apply { id = R.id.nav_host_container })
            addView(bottomNav)
        })
        val tabChanges = ArrayList<Any?>()
        EventBus.observe("onNavChange", activity, Observer { tabChanges.add(it.data) })

        val navController = NavigationHelper.setup(
            bottomNav,
            listOf(R.navigation.nav_main, R.navigation.nav_engagement, R.navigation.nav_media, R.navigation.nav_story),
            activity.supportFragmentManager,
            R.id.nav_host_container,
            activity.intent
        )
        val home = navController.value!!
        home.navigate(R.id.action_homeFragment_to_graphicsFragment)
        shadowOf(Looper.getMainLooper()).idle()

        bottomNav.selectedItemId = R.id.nav_engagement
        assertEquals(R.id.engagementFragment, navController.value!!.currentDestination!!.id)
        assertEquals(listOf<Any?>(R.id.nav_engagement), tabChanges)

        bottomNav.selectedItemId = R.id.nav_main
        assertSame(home, navController.value)
        assertEquals(R.id.graphicsFragment, home.currentDestination!!.id)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.homeFragment, home.currentDestination!!.id)
        assertEquals(listOf<Any?>(R.id.nav_engagement, R.id.nav_main), tabChanges)
    }
}
