/*
 * Shows a bottom sheet listing the app users stored in InstalibSDK.repository and hands the result
 * back through two listener fields. onCreateView returns the inflated layout at once while a
 * background coroutine loads the users, builds an AppUserAdapter with three callbacks, and
 * attaches it on the main thread. Picking a user saves it as default before the sheet closes. The
 * confirm path depends on a stored premium flag or a purchase dialog, and the third callback logs
 * out through the host BaseActivity.
 */
package com.veltanex.profile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.adapters.AppUserAdapter
import com.veltanex.profile.view.activities.BaseActivity
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel
import kotlinx.android.synthetic.main.fragment_bottom_sheet_app_user_add.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUserAddBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Called after the sheet closes on the confirm path, either directly or after the purchase
     * dialog reports true.
     */
    var confirmListener: (() -> Unit)? = null
    /**
     * Receives the picked user after it is saved as default and the sheet has closed; the user may
     * be null.
     */
    var userSelectListener: ((AppUserModel?) -> Unit)? = null

    companion object{
        /**
         * The listeners are plain fields, not stored in the arguments bundle, so a copy of this
         * dialog that the system recreates has both set to null and closes itself.
         */
        fun newInstance(
            onConfirm: (() -> Unit)?,
            onUserSelect: ((AppUserModel?) -> Unit)?
        ): AppUserAddBottomSheetDialog {
            return AppUserAddBottomSheetDialog().apply {
                this.confirmListener = onConfirm
                this.userSelectListener = onUserSelect
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // A recreated copy has no listeners to tell of a pick, so it closes instead.
        if (savedInstanceState != null) dismiss()
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_bottom_sheet_app_user_add, container, false)
        // The users are loaded off the main thread, so the list stays empty until the adapter is
        // attached below.
        GlobalScope.launch {
            val userList = InstalibSDK.repository.getAllUsers()
            val adapter = AppUserAdapter(userList, { user ->

                GlobalScope.launch {
                    // Defaults are reset before the picked user is marked and saved.
                    InstalibSDK.repository.updateAllDefaultToFalse()
                    user?.isDefault = true
                    InstalibSDK.repository.updateAppUser(user)
                    // Dismissing and calling the listener touch the UI, so they switch to the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        this@AppUserAddBottomSheetDialog.dialog?.dismiss()
                        userSelectListener?.invoke(user)

                    }
                }
            }, {
                // Reads the premium flag with false as the default, so a missing key sends the
                // user to the purchase dialog.
                if(AppServices.appStorage.getBoolean("IS_USER_PREMIUM", false)){
                    dialog?.dismiss()
                    confirmListener?.invoke()
                }else{
                    // The sheet stays open unless this dialog's first callback passes true.
                    ProductPurchaseDialog.newInstance({
                        if(it){
                            dialog?.dismiss()
                            confirmListener?.invoke()
                        }
                    }, {}).show(childFragmentManager, "show")
                }
            }, {(requireActivity() as BaseActivity).logout()})
            // RecyclerView setup has to run on the main thread, after the adapter is built in the
            // background.
            withContext(Dispatchers.Main) {
                val mLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                view?.userListRecyclerView?.layoutManager = mLayoutManager
                view?.userListRecyclerView?.setHasFixedSize(true)
                view?.userListRecyclerView?.adapter = adapter
            }
        }
        // The layout is returned before the users finish loading.
        return view
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }



}
