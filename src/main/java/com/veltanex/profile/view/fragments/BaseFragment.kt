/*
 * Serves as the common base for the app's fragments. In onCreate it takes the MainViewModel from
 * the hosting BaseActivity and starts watching the WorkManager jobs tagged "MainDataWorkers". Each
 * time none of those jobs is running or enqueued, it calls the subclass's onConnectionRestored.
 * Subclasses can also call helpers for connectivity checks delivered as LiveData, a storage
 * permission request, a progress dialog, hiding the keyboard, opening a profile link and reaching
 * the activity's download fetcher. The selection-mode hooks do nothing by default, and the cache
 * is cleared when the view is destroyed.
 */
package com.veltanex.profile.view.fragments

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.CallSuper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.veltanex.profile.R
import com.veltanex.profile.view.activities.BaseActivity
import com.veltanex.profile.viewmodel.MainViewModel
import com.tonyodev.fetch2.Fetch
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseFragment : Fragment() {
    /**
     * Assigned in onCreate, so reading it before onCreate throws because it is lateinit.
     */
    lateinit var viewModel: MainViewModel
    private var cache: HashMap<*, *>? = null
    /**
     * Set in onViewCreated to the view the fragment just created.
     */
    var rootView: View? = null
    /**
     * The request code sent with the storage permission request, so the grant or denial comes back
     * tagged with this value.
     */
    private val permissionRequestCode = 100



    // Reports once no main data work is running or enqueued any more
    @SuppressLint("UseRequireInsteadOfGet")
    private fun observeMainDataWork() {
        // Bound to this fragment's lifecycle, so it ends with the fragment. This can fire on every
        // update, and an empty list also counts as finished.
        WorkManager.getInstance(requireContext()).getWorkInfosByTagLiveData("MainDataWorkers")
            .observe(this, object : Observer<List<WorkInfo>> {
                // A null list is ignored. A list such as [SUCCEEDED, FAILED] has nothing running
                // or enqueued, so it is reported as finished.
                override fun onChanged(t: List<WorkInfo>?) {
                    t?.let { workInfos ->
                        val isRunning = workInfos.any { it.state == WorkInfo.State.RUNNING }
                        val isScheduled = workInfos.any { it.state == WorkInfo.State.ENQUEUED }

                        if (!isRunning && !isScheduled) {
                            Log.d("AllMainTasks","OKOK")
                            // The shared task flag is reset before the subclass hook runs, so the
                            // hook already sees the flag as false.
                            BaseActivity.taskStatus.value = false
                            onConnectionRestored()
                        }
                    }
                }

            })
    }

    open fun exitSelectionMode() {
        // Default implementation — no-op
    }

    /**
     * Called from the work observer, possibly many times, whenever the tagged jobs are all
     * finished.
     */
    abstract fun onConnectionRestored()
    private fun isNetworkAvailable(): Boolean {
        // Needs an attached fragment: with no context the cast of null to ConnectivityManager
        // throws.
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            // Only cellular, Wi-Fi and VPN transports count, so a network with only other
            // transports, such as Ethernet, returns false.
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                    capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        } else {
            // Deprecated method for older versions (API < 23)
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnectedOrConnecting
        }
    }

    open fun isInSelectionMode(): Boolean {
        return false
    }

    fun openInstagramProfile(username: String?) {
        if (!isAdded) return // Avoid crash if fragment not attached

        // A null username is placed into the URL as the text "null".
        val uri = Uri.parse("http://instagram.com/_u/$username")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage("com.instagram.android")
        // The intent is tied to one app package. If that app is missing, ActivityNotFoundException
        // falls through to the plain web URL, which any app that handles it can open.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$username")
                )
            )
        } catch (e: IllegalStateException) {
            // Fragment not attached anymore
        }
    }

    open fun enterSelectionMode() {

    }

    /**
     * The dialog is already showing when it is returned, and the caller has to dismiss it.
     */
    fun showProgressDialog(): AlertDialog {
        val builder = AlertDialog.Builder(requireContext())
        val view = layoutInflater.inflate(R.layout.fragment_progress_dialog, null)
        builder.setView(view)

        val dialog = builder.create()
        dialog.show()

        return dialog
    }

    fun runWhenAttached(callback: () -> Unit) {
        // When the fragment is detached the callback runs at once. Otherwise the host must be a
        // BaseActivity, or the cast throws.
        if (!isAdded || activity == null) {
            callback()
        } else {
            val activity = activity as BaseActivity
            activity.showAdThenRun(callback)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hosting activity must be a BaseActivity, since the fragment shares that activity's
        // view model.
        viewModel = (requireActivity() as BaseActivity).getViewModel()
        // The fragment is the lifecycle owner, so updates stop when it is destroyed.
        observeMainDataWork()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
    }

    fun checkInternetConnection(): LiveData<Boolean> {
        // The function returns at once. The value is set right away only when no transport is
        // found. Otherwise it is set later on the main thread.
        val liveData = MutableLiveData<Boolean>()

        // Fast check before any long-running network calls
        if (!isNetworkAvailable()) {
            liveData.value = false
        } else {
            //Network is averlable, but maybe no Internet
            GlobalScope.launch {
                val isConnected = try {
                    // The lookup runs on the coroutine's background dispatcher, and any exception
                    // from it turns into false.
                    val address = InetAddress.getByName("google.com")
                    !address.equals("")
                } catch (e: Exception) {
                    false
                }

                withContext(Dispatchers.Main) {
                    liveData.value = isConnected
                }

            }
        }

        return liveData
    }


    @SuppressLint("NewApi")
    fun requestStoragePermission(): Boolean {
        // Only API 23 to 28 check the permission. Below 23 it is granted at install, and from 29
        // on this returns true without asking.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                if (androidx.core.content.ContextCompat.checkSelfPermission(requireContext(), permission)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(arrayOf(permission), permissionRequestCode)
                    // A false result means a request was just shown, so the caller has to wait for
                    // the permission result before writing.
                    return false
                }
            }
        }
        return true
    }



    /**
     * Returns null when the host is not a BaseActivity or has no download queue.
     */
    fun getFetcher(): Fetch? {
        if (activity is BaseActivity) {
            return (activity as BaseActivity).downloadQueue?.fetcher
        }
        return null
    }

    fun hideKeyboard() {
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            (activity?.currentFocus ?: View(activity)).windowToken,
            0
        )
    }
    /**
     * Open so subclasses can free their own data. The base version only empties the private map.
     */
    open fun clearCache() {
        cache?.clear()

    }
    /**
     * Overrides must call super so that clearCache still runs when the view is torn down.
     */
    @CallSuper
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()

    }


}
