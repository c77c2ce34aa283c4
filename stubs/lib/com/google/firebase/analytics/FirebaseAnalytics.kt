// Stand-in for Firebase Analytics (com.google.firebase.analytics), whose service can't be reached
// from here: the calls and event/parameter names the app uses; it records nothing.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {}

    fun setUserId(id: String?) {}

    object Event {
        const val BEGIN_CHECKOUT = "begin_checkout"
        const val PURCHASE = "purchase"
        const val REMOVE_FROM_CART = "remove_from_cart"
        const val VIEW_CART = "view_cart"
        const val VIEW_ITEM = "view_item"
    }

    object Param {
        const val CURRENCY = "currency"
        const val ITEMS = "items"
        const val ITEM_CATEGORY = "item_category"
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val ITEM_VARIANT = "item_variant"
        const val PRICE = "price"
        const val QUANTITY = "quantity"
        const val SHIPPING = "shipping"
        const val SHIPPING_TIER = "shipping_tier"
        const val VALUE = "value"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
