/*
 * Retrofit interface whose suspend calls return a Response wrapper, so HTTP error statuses come
 * back to the caller instead of being thrown. Read calls scope data by merchant code, passed
 * either as a path segment or as a query parameter. updateOrder sends a whole Order with PUT,
 * while updateProductStock PATCHes a map of boolean flags. Retrofit leaves out the Authorization
 * header when it is null.
 */
package com.obsalix.kitchen.data

import com.obsalix.kitchen.model.KdsCategory
import com.obsalix.kitchen.model.KdsKitchen
import com.obsalix.kitchen.model.KdsProduct
import com.obsalix.kitchen.model.Member
import com.obsalix.kitchen.model.Order
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Keeps the Kotlin List and Map parameter types free of wildcards, so Retrofit sees the exact
 * types when it picks converters.
 */
@JvmSuppressWildcards
interface KdsApiService {

    /** Retrieve open members for a specific merchant */
    @GET("api/settings/merchants/{merchantCode}/members/open")
    suspend fun getMembers(
        @Path("merchantCode") merchantCode: String
    ): Response<List<Member>>

    /** Retrieve recent order list */
    @GET("api/orders/recent")
    suspend fun getRecentOrders(
        @Query("merchantCode") merchantCode: String
    ): Response<List<Order>>

    /** Retrieve all products list for specified merchant */
    @GET("api/products")
    suspend fun getProducts(
        @Query("merchantCode") merchantCode: String
    ): Response<List<KdsProduct>>

    /** Retrieve product categories */
    @GET("api/categories")
    suspend fun getCategories(
        @Query("merchantCode") merchantCode: String
    ): Response<List<KdsCategory>>

    /** Retrieve kitchen list */
    @GET("api/kitchens")
    suspend fun getKitchens(
        @Query("merchantCode") merchantCode: String
    ): Response<List<KdsKitchen>>

    /** Update an order */
    @PUT("api/orders/{id}")
    suspend fun updateOrder(
        @Path("id") id: String,
        @Body order: Order
    ): Response<Order>

    /** Update product stock status */
    @PATCH("api/products/{id}")
    suspend fun updateProductStock(
        @Path("id") id: String,
        @Query("merchantCode") merchantCode: String,
        @Header("Authorization") authHeader: String? = null,
        @Body body: Map<String, Boolean>
    ): Response<ResponseBody>
}
