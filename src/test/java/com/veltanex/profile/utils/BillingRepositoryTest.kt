package com.veltanex.profile.utils

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BillingRepositoryTest {

    @Test
    fun ownedQueryWithoutAConnectionAnswersNotOwned() {
        val repository = BillingRepository(ApplicationProvider.getApplicationContext())
        val answers = ArrayList<Int>()
        repository.queryOwnedPurchases { answers.add(it) }

        // No Play Store here: the connection fails, and a query made while it is tried waits for it.
        repository.startConnection(null)
        repository.queryOwnedPurchases { answers.add(it) }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, BillingClient.BillingResponseCode.ITEM_NOT_OWNED), answers)
        assertEquals(false, repository.isBillingReady)
    }
}
