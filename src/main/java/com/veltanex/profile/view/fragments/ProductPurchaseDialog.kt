/*
 * Shows a full-screen subscription picker that loads up to three product prices, lets the user
 * choose one plan and buys it through one of two billing repositories held on App. The
 * huaweiBillingRepository path is taken whenever it reports support for the context, both when
 * loading prices and when buying. Otherwise App.billingRepository is used, either with its ready
 * SKU list or after a connection start and an owned-purchase query. The chosen plan is kept in
 * selectedPlan, which indexes the product id array and also names the packet saved to Firestore.
 * Build the dialog through newInstance, because it sets the two lateinit callbacks that the button
 * handlers invoke.
 */
package com.veltanex.profile.view.fragments

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.veltanex.profile.App
import com.veltanex.profile.AppServices
import com.veltanex.profile.R
import com.veltanex.profile.ViewIds
import com.veltanex.profile.view.activities.BaseActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.huawei.hms.iap.entity.ProductInfo
import event.bus.core.Event
import event.bus.core.EventBus

class ProductPurchaseDialog : DialogFragment() {

    /**
     * Filled only by the huaweiBillingRepository price query; the buy handler needs it non-null,
     * so a buy tap before prices arrive does nothing on that path.
     */
    private var products: List<ProductInfo>? = null
    /**
     * Assigned only when the owned-purchase query reports ITEM_NOT_OWNED; the buy path reads the
     * repository's list directly instead of this field.
     */
    private var skuDetails: List<SkuDetails>? = null
    /**
     * Both callbacks must be assigned through newInstance before any button is tapped, or reading
     * them throws UninitializedPropertyAccessException.
     */
    private lateinit var openAdCallback: () -> Unit
    private lateinit var resultCallback: (isPremium: Boolean) -> Unit


    /**
     * Index into productsId, starting at 1 so the middle row counts as chosen until another row is
     * tapped; the listeners assign only 0, 1 or 2.
     */
    var selectedPlan = 1 //0 1week 1: 1month 2: 3months

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen style here, and onStart also stretches the window to MATCH_PARENT.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
        // Clears every cookie in the app's shared WebView cookie store each time the dialog is
        // created; null means no completion callback is wanted.
        CookieManager.getInstance().removeAllCookies(null)
        isCancelable = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_purchase_dialog, container, false)

        root.findViewById<ImageView>(ViewIds.img_close).setOnClickListener { dismiss() }

        // The underline flag is OR-ed into the existing paint flags so that flags already set stay
        // in place.
        root.findViewById<TextView>(ViewIds.txt_terms).paintFlags = root.findViewById<TextView>(ViewIds.txt_terms).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        root.findViewById<TextView>(ViewIds.txt_privacy).paintFlags = root.findViewById<TextView>(ViewIds.txt_privacy).paintFlags or Paint.UNDERLINE_TEXT_FLAG

        root.findViewById<TextView>(ViewIds.txt_terms).setOnClickListener {
            // The terms link passes 2 and the privacy link passes 1, and both are shown through
            // childFragmentManager so they belong to this dialog.
            PolicyDialogFragment.newInstance(2).show(childFragmentManager, "terms")
        }
        root.findViewById<TextView>(ViewIds.txt_privacy).setOnClickListener {
            PolicyDialogFragment.newInstance(1).show(childFragmentManager, "privacy")
        }

        // Array order matters: positions 0, 1 and 2 fill the three price rows and are picked by
        // selectedPlan, so the array needs at least three ids for productsId[selectedPlan] to stay
        // in range.
        val productsId = resources.getStringArray(R.array.app_product_ids).asList()

        if (App.huaweiBillingRepository.isSupported(requireContext())) {
            App.huaweiBillingRepository.queryProductInfos(productsId) {
                // A null result leaves the progress bar showing and the plan list hidden.
                if (it != null) {
                    products = it

                    for (pos in productsId.indices) {
                        // Matches by id rather than by position, so results may arrive in any
                        // order; an id with no match sets the row text to null, leaving it empty.
                        val product = it.firstOrNull { p -> p.productId == productsId[pos] }

                        when (pos) {
                            // Position 0 fills txt_one_month_price, 1 fills txt_two_month_price, 2
                            // fills txt_three_month_price; any position past 2 is ignored.
                            0 -> root.findViewById<TextView>(ViewIds.txt_one_month_price).text = product?.price
                            1 -> root.findViewById<TextView>(ViewIds.txt_two_month_price).text = product?.price
                            2 -> root.findViewById<TextView>(ViewIds.txt_three_month_price).text = product?.price
                        }
                    }

                    root.findViewById<LinearLayout>(ViewIds.lyt_subtypes).visibility = View.VISIBLE
                    root.findViewById<ProgressBar>(ViewIds.progress_load).visibility = View.GONE
                }
            }
        } else {
            // When billing is already ready, prices come straight from the cached skuDetailsList
            // without a new query.
            if (App.billingRepository.isBillingReady) {
                App.billingRepository.skuDetailsList
                for (pos in productsId.indices) {
                    val product = App.billingRepository.skuDetailsList?.firstOrNull { p -> p.sku == productsId[pos] }

                    when (pos) {
                        0 -> root.findViewById<TextView>(ViewIds.txt_one_month_price).text = product?.price
                        1 -> root.findViewById<TextView>(ViewIds.txt_two_month_price).text = product?.price
                        2 -> root.findViewById<TextView>(ViewIds.txt_three_month_price).text = product?.price
                    }
                }

                root.findViewById<LinearLayout>(ViewIds.lyt_subtypes).visibility = View.VISIBLE
                root.findViewById<ProgressBar>(ViewIds.progress_load).visibility = View.GONE
            } else {
                // The price rows are filled only inside the owned-purchases callback below, not
                // right after this call.
                App.billingRepository.startConnection(null)

                App.billingRepository.queryOwnedPurchases {
                    // OK is treated as already owning an item: the premium flag is stored and the
                    // dialog closes without showing prices.
                    if (it == BillingClient.BillingResponseCode.OK) {
                        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
                        Toast.makeText(requireContext(), getString(R.string.in_app_item_owned), Toast.LENGTH_LONG).show()
                        dismiss()
                    } else if (it == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        skuDetails = App.billingRepository.skuDetailsList
                        for (pos in productsId.indices) {
                            val product = App.billingRepository.skuDetailsList?.firstOrNull { p -> p.sku == productsId[pos] }

                            when (pos) {
                                0 -> root.findViewById<TextView>(ViewIds.txt_one_month_price).text = product?.price
                                1 -> root.findViewById<TextView>(ViewIds.txt_two_month_price).text = product?.price
                                2 -> root.findViewById<TextView>(ViewIds.txt_three_month_price).text = product?.price
                            }
                        }

                        root.findViewById<LinearLayout>(ViewIds.lyt_subtypes).visibility = View.VISIBLE
                        root.findViewById<ProgressBar>(ViewIds.progress_load).visibility = View.GONE
                    }
                }
            }
        }

        // Each row listener sets selectedPlan and gives only the tapped row the active background,
        // so exactly one row looks selected.
        root.findViewById<RelativeLayout>(ViewIds.lyt_item1).setOnClickListener {
            selectedPlan = 0
            root.findViewById<RelativeLayout>(ViewIds.lyt_item1).setBackgroundResource(R.drawable.background_purchase_item_active)
            root.findViewById<RelativeLayout>(ViewIds.lyt_item2).setBackgroundResource(R.drawable.background_purchase_item)
            root.findViewById<RelativeLayout>(ViewIds.lyt_item3).setBackgroundResource(R.drawable.background_purchase_item)
        }

        root.findViewById<RelativeLayout>(ViewIds.lyt_item2).setOnClickListener {
            selectedPlan = 1
            root.findViewById<RelativeLayout>(ViewIds.lyt_item1).setBackgroundResource(R.drawable.background_purchase_item)
            root.findViewById<RelativeLayout>(ViewIds.lyt_item2).setBackgroundResource(R.drawable.background_purchase_item_active)
            root.findViewById<RelativeLayout>(ViewIds.lyt_item3).setBackgroundResource(R.drawable.background_purchase_item)
        }

        root.findViewById<RelativeLayout>(ViewIds.lyt_item3).setOnClickListener {
            selectedPlan = 2
            root.findViewById<RelativeLayout>(ViewIds.lyt_item1).setBackgroundResource(R.drawable.background_purchase_item)
            root.findViewById<RelativeLayout>(ViewIds.lyt_item2).setBackgroundResource(R.drawable.background_purchase_item)
            root.findViewById<RelativeLayout>(ViewIds.lyt_item3).setBackgroundResource(R.drawable.background_purchase_item_active)
        }

        // Runs the caller's ad callback and closes without buying anything.
        root.findViewById<RelativeLayout>(ViewIds.lyt_button_2).setOnClickListener {
            openAdCallback.invoke()
            dismiss()
        }

        root.findViewById<RelativeLayout>(ViewIds.lyt_button).setOnClickListener {
            // Read at tap time, so the latest row tap decides the product; for example, after
            // tapping lyt_item3 this is productsId[2].
            val productId = productsId[selectedPlan]
            if (App.huaweiBillingRepository.isSupported(requireContext())) {
                // Support is checked again here rather than reusing the result from the price
                // load.
                App.huaweiBillingRepository.checkEnvReady {
                    // Nothing happens if the environment is not ready or prices never loaded.
                    if (it && products != null) {
                        val product = products?.firstOrNull { p -> p.productId == productId }
                        App.huaweiBillingRepository.purchaseProduct(product, requireActivity()) {
                            // Result 0 does not finish the flow directly; it subscribes to
                            // on_item_purchased with this fragment as lifecycle owner, and premium
                            // is stored only when that event is handled.
                            if (it == 0) {
                                EventBus.observe("on_item_purchased", this, Observer<Event> {
                                    it.handle {
                                        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
                                        Toast.makeText(requireContext(), getString(R.string.purchase_dialog_success), Toast.LENGTH_LONG)
                                                .show()
                                        resultCallback.invoke(true)
                                        dismiss()
                                    }
                                })
                            } else {
                                when (it) {
                                    // Code 60051 is handled like success: the premium flag is
                                    // stored and the caller receives true.
                                    60051 -> {
                                        //enable premium
                                        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
                                        Toast.makeText(requireContext(), getString(R.string.purchase_dialog_already), Toast.LENGTH_LONG)
                                                .show()
                                        resultCallback.invoke(true)
                                        dismiss()
                                    }
                                    else ->                                 {
                                        Toast.makeText(requireContext(), getString(R.string.purchase_dialog_fail), Toast.LENGTH_LONG)
                                                .show()

                                        resultCallback.invoke(false)
                                        dismiss()
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Null when the cached list lacks this id; it is passed to purchase as it is.
                val sku = App.billingRepository.skuDetailsList?.firstOrNull { s -> s.sku == productId }
                App.billingRepository.setPurchaseCallback(null)
                App.billingRepository.purchase(requireActivity(), sku) { responseCode: Int, purchase: Purchase? ->
                    if (purchase != null) {
                        AppServices.appStorage.storeBoolean("IS_USER_PREMIUM", true)
                        resultCallback.invoke(true)
                        // Saved after the caller has been told true, with the price taken from the
                        // SKU that was chosen at tap time.
                        savePurchase(
                                service = "google",
                                amount = sku?.price,
                                purchaseToken = purchase.purchaseToken,
                                orderId = purchase.orderId,
                                skuId = purchase.skus.firstOrNull())
                    } else {
                        resultCallback.invoke(false)
                    }

                    // Skipped once state is saved, because committing a fragment transaction after
                    // that point throws IllegalStateException.
                    if (!isStateSaved)
                        dismiss()
                }
            }
        }

        return root
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Completion listener for the Firestore write; its empty onComplete ignores the task result.
     */
    private object CompletionListener : OnCompleteListener<Void> {
        override fun onComplete(p0: Task<Void>) {
        }
    }

    private fun savePurchase(service: String?, amount: String?, purchaseToken: String?, orderId: String?, skuId: String?) {

        // Turns selectedPlan into a label: 0 gives 1 week, 1 gives 1 month, and any other value
        // gives 3 months.
        val packet: String = when (selectedPlan) {
            0 -> "1 week"
            1 -> "1 month"
            else -> "3 months"
        }

        // Null values stay in the map; userId and userName are null when there is no current user.
        val map = hashMapOf(
                "service" to service,
                "packet" to packet,
                "amount" to amount,
                "purchaseToken" to purchaseToken,
                "orderId" to orderId,
                "skuId" to skuId,
                "userId" to BaseActivity.currentUser?.userId,
                "userName" to BaseActivity.currentUser?.userName
        )

        // The document id is the user id, so set overwrites that user's single document on every
        // purchase; with no current user, toString on null yields the text null as the id.
        BaseActivity.firestoreDB.collection("app_purchase").document(BaseActivity.currentUser?.userId.toString()).set(map).addOnCompleteListener(CompletionListener)
    }


    companion object {
        /**
         * Assigns both lateinit callbacks on the new instance before it is returned for showing.
         */
        fun newInstance(resultCallback: (Boolean) -> Unit, openAdCallback: () -> (Unit)): DialogFragment {
            return ProductPurchaseDialog().apply {
                this.resultCallback = resultCallback
                this.openAdCallback = openAdCallback
            }
        }
    }
}
