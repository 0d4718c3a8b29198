/*
 * Loads and reshapes kitchen-display data from the merchant's server: orders, members, products
 * with category names, and kitchens. It can also update a product's stock flag and check a member
 * PIN against a separate auth service. Each network call runs on the IO dispatcher and reads the
 * server URL and merchant code from preferences at call time. Each returns a Result, so
 * non-success responses and thrown exceptions come back as failures rather than escaping. Fetched
 * orders pass through filterAndSortOrders before they are returned, and buildSummary can total the
 * open items of any order list.
 */
package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.KdsKitchen
import com.obsalix.kitchen.model.KdsProduct
import com.obsalix.kitchen.model.Member
import com.obsalix.kitchen.model.Order
import com.obsalix.kitchen.model.OrderType
import com.obsalix.kitchen.model.SummaryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Preferences are read again on every call, so a changed server URL or merchant code takes effect
 * on the next request.
 */
class KdsRepository(internal val preferences: KdsPreferences) {

    suspend fun fetchOrders(): Result<List<Order>> {
        return withContext(Dispatchers.IO) {
            try {
                val api = RetrofitClient.getService(preferences.serverUrl)
                val response = api.getRecentOrders(merchantCode = preferences.merchantCode)

                // A 2xx response with a null body is also treated as a failure and reported with
                // its HTTP code and message.
                if (response.isSuccessful && response.body() != null) {
                    val orders = filterAndSortOrders(response.body()!!)
                    Result.success(orders)
                } else {
                    Result.failure(Exception("HTTP ${response.code()}: ${response.message()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * The flag defaults to the stored preference when the call is made, and a caller may override
     * it for one call without changing the setting.
     */
    fun filterAndSortOrders(
        orders: List<Order>,
        showUnpaidSelfServeTakeAway: Boolean = preferences.showUnpaidSelfServeTakeAway
    ): List<Order> {
        return orders
            .filter { order ->
                if (!order.isValidActiveKitchenOrder) return@filter false
                // Only unpaid EAT_IN and TAKE_AWAY orders are hidden when the flag is off. Unpaid
                // orders of any other type stay, and so does every paid order that passed the
                // active-order check.
                if (!showUnpaidSelfServeTakeAway && !order.isPaid) {
                    val type = order.typeEnum
                    if (type == OrderType.EAT_IN || type == OrderType.TAKE_AWAY) return@filter false
                }
                true
            }
            .sortedWith(OrderCreatedAtComparator)
    }

    fun buildSummary(orders: List<Order>): List<SummaryItem> {
        // folded maps each trimmed item name to its summed quantity, and tables maps the same key
        // to the display numbers of the orders that contain it.
        val folded = mutableMapOf<String, Double>()
        val tables = mutableMapOf<String, MutableList<String>>()

        orders.forEach { order ->
            order.orderItems?.forEach { item ->
                if (item.isOpen) {
                    // Trimming merges names that differ only in surrounding spaces, but names that
                    // differ in case stay separate.
                    val key = item.displayName.trim()
                    // If order 12 has 2 open Burger and order 15 has 1, the total is 3.0 and the
                    // table list is [12, 15]. Two Burger lines in one order add both quantities
                    // but list 12 only once.
                    folded[key] = (folded[key] ?: 0.0) + item.quantity
                    tables.getOrPut(key) { mutableListOf() }.let { list ->
                        if (!list.contains(order.displayNumber)) list.add(order.displayNumber)
                    }
                }
            }
        }

        // Every name in folded also has an entry in tables, so the emptyList fallback is not
        // reached through this loop.
        return folded.map { (name, qty) ->
            SummaryItem(name, qty, tables[name] ?: emptyList())
        }.sortedWith(SummaryItemQuantityComparator)
    }

    suspend fun fetchMembers(): Result<List<Member>> {
        return withContext(Dispatchers.IO) {
            try {
                val api = RetrofitClient.getService(preferences.serverUrl)
                val response = api.getMembers(merchantCode = preferences.merchantCode)
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!)
                } else {
                    Result.failure(Exception("HTTP ${response.code()}: ${response.message()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun validateMemberPin(memberId: String, pin: String): Result<MemberAuthResult> {
        return withContext(Dispatchers.IO) {
            try {
                // The request body carries the member id under "_id" and the PIN under "mpin".
                val json = org.json.JSONObject().apply {
                    put("_id", memberId)
                    put("mpin", pin)
                }
                val mediaType = "application/json; charset=utf-8".toMediaType()
                val body = json.toString().toRequestBody(mediaType)
                // This call goes to authBaseUrl through its own OkHttp client instead of the
                // Retrofit service used by the other methods.
                val url = "${preferences.authBaseUrl}/user/validate-member-names-pin"
                val request = okhttp3.Request.Builder().url(url).post(body).build()
                val client = okhttp3.OkHttpClient()
                val response = client.newCall(request).execute()
                val responseBody = response.body?.string()

                // Any non-success status or empty body is reported as an incorrect PIN, including
                // server-side errors.
                if (response.isSuccessful && !responseBody.isNullOrEmpty()) {
                    val jsonResponse = org.json.JSONObject(responseBody)
                    val user = jsonResponse.optJSONObject("user")
                    // A success response without a "user" object still yields success. org.json's
                    // optString gives an empty token in that case, while the other fields become
                    // null when missing or blank.
                    val token = user?.optString("token") ?: ""
                    val permissions = user?.optString("permissions")?.takeIf { it.isNotBlank() }
                    val rolePermissions = user?.optString("rolePermissions")?.takeIf { it.isNotBlank() }
                    val role = user?.optString("role")?.takeIf { it.isNotBlank() }
                    val roleName = user?.optString("roleName")?.takeIf { it.isNotBlank() }
                    Result.success(MemberAuthResult(token, permissions, rolePermissions, role, roleName))
                } else {
                    Result.failure(Exception("Incorrect PIN. Please try again."))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun fetchProducts(): Result<List<KdsProduct>> {
        return withContext(Dispatchers.IO) {
            try {
                val api = RetrofitClient.getService(preferences.serverUrl)
                
                // 1. Fetch categories map
                val catMap = try {
                    val catResp = api.getCategories(merchantCode = preferences.merchantCode)
                    if (catResp.isSuccessful && catResp.body() != null) {
                        catResp.body()!!.associate { it.categoryId to it.name }
                    } else emptyMap()
                } catch (e: Exception) { emptyMap<String, String>() }

                // 2. Fetch products
                val response = api.getProducts(merchantCode = preferences.merchantCode)
                if (response.isSuccessful && response.body() != null) {
                    // The category id is replaced by its name from catMap when known, otherwise by
                    // the raw value, and "General" when the product has none.
                    val products = response.body()!!.map { product ->
                        val catName = catMap[product.category] ?: product.category ?: "General"
                        product.copy(category = catName)
                    }
                    Result.success(products)
                } else {
                    Result.failure(Exception("HTTP ${response.code()}: ${response.message()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    suspend fun updateProductStock(productId: String, inStock: Boolean, token: String?): Result<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                val api = RetrofitClient.getService(preferences.serverUrl)
                // A null or blank token sends a null auth header rather than an empty "Bearer "
                // value.
                val authHeaderValue = if (!token.isNullOrBlank()) "Bearer $token" else null
                val response = api.updateProductStock(
                    id = productId,
                    merchantCode = preferences.merchantCode,
                    authHeader = authHeaderValue,
                    body = mapOf("inStock" to inStock)
                )
                // Only the status matters here, so an empty response body still counts as success.
                if (response.isSuccessful) {
                    Result.success(true)
                } else {
                    Result.failure(Exception("Failed to update: HTTP ${response.code()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    /**
     * Follows the same IO-dispatcher and Result pattern as fetchMembers, returning the body list
     * unchanged.
     */
    suspend fun fetchKitchens(): Result<List<KdsKitchen>> {
        return withContext(Dispatchers.IO) {
            try {
                val api = RetrofitClient.getService(preferences.serverUrl)
                val response = api.getKitchens(merchantCode = preferences.merchantCode)
                if (response.isSuccessful && response.body() != null) {
                    Result.success(response.body()!!)
                } else {
                    Result.failure(Exception("HTTP ${response.code()}: ${response.message()}"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
}
