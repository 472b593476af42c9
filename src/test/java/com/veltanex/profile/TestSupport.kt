package com.veltanex.profile

import android.content.Context
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.veltanex.profile.view.activities.BaseActivity
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import java.io.File

/**
 * The tests' host: the stand-in network from a copy of the sample file, WorkManager running its
 * work in place (Robolectric starts no provider, and work-testing is not served), and an account
 * stored as LoginActivity stores it.
 */
object TestSupport {
    const val ACCOUNT_ID = 1001L
    const val COOKIE = "ds_user_id=1001; sessionid=test"

    fun useSampleNetwork(context: Context): File {
        val file = File(context.filesDir, "instalib/test-network.json")
        file.parentFile?.mkdirs()
        File("stubs/instalib-sample-network.json").copyTo(file, true)
        System.setProperty("instalib.network", file.path)
        return file
    }

    fun initWorkManager(context: Context) {
        val configuration = Configuration.Builder().setExecutor { it.run() }.setTaskExecutor { it.run() }.build()
        WorkManagerImpl.setDelegate(
            WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true)
        )
    }

    fun signIn(context: Context, userId: Long = ACCOUNT_ID, name: String = "account$userId"): AppUserModel {
        useSampleNetwork(context)
        val cookie = COOKIE.replace("1001", userId.toString())
        InstalibSDK.repository.refreshCookie(cookie)
        val user = AppUserModel()
        user.cookie = cookie
        user.userId = userId
        user.userName = name
        user.isDefault = true
        InstalibSDK.repository.updateAllDefaultToFalse()
        user.uid = InstalibSDK.repository.insertAppUser(user).toInt()
        AppServices.appStorage.storeString("CurrentUserInstaId", userId.toString())
        AppServices.appStorage.storeObject("CurrentUserId", user.uid)
        AppServices.appStorage.storeString("CurrentUserName", name)
        InstalibSDK.repository.refreshCurrentUser()
        BaseActivity.currentUser = user
        return user
    }
}
