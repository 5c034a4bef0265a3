/*
 * Declares Retrofit suspend endpoints for purchase reports and a private URL check; each takes its
 * absolute target through @Url plus an Authorization header value, and returns the Retrofit
 * Response for the caller to inspect.
 */
package com.dalbevo.assemblr

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @POST
    @Headers("Content-Type: application/json")
    suspend fun sendPurchaseMarkerData(
        @Url fullUrl: String,
        @Body body: PurchaseMarkerBody,
        @Header("Authorization") authToken: String
    ): Response<ResponseBody>

    /**
     * Sends the same PurchaseMarkerBody type as sendPurchaseMarkerData, so only the URL passed in
     * separates the two requests.
     */
    @POST
    @Headers("Content-Type: application/json")
    suspend fun sendPurchaseCoinData(
        @Url fullUrl: String,
        @Body body: PurchaseMarkerBody,
        @Header("Authorization") authToken: String
    ): Response<ResponseBody>

    @POST
    @Headers("Content-Type: application/json")
    suspend fun sendPurchaseSubscriptionData(
        @Url fullUrl: String,
        @Body body: PurchaseSubscriptionBody,
        @Header("Authorization") authToken: String
    ): Response<ResponseBody>

    /**
     * Because fullUrl has a default and comes before authToken, callers must pass authToken by
     * name to use the default address.
     */
    @Headers("Content-Type: application/json")
    @GET
    suspend fun verifyPrivateUrl(
        @Url fullUrl: String = "https://auth.example/api/checking",
            @Header("Authorization") authToken: String
    ): Response<VerifyPrivateUrlResponse>

}
