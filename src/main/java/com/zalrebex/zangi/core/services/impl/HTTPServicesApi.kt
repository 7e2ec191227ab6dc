/*
 * Declares the REST endpoints as a Retrofit interface, and each method returns an unstarted Call
 * that HTTPServices enqueues. Three virtual-network endpoints use absolute URLs on their own host,
 * and all the rest resolve against the Retrofit base URL. Most account and service endpoints take
 * the prefix as a {prefix} path segment. The POST methods send form-encoded bodies, while the GET
 * methods pass their data as path segments or query parameters.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.google.gson.internal.LinkedTreeMap
import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface HTTPServicesApi {

    @POST("https://networks.vnet.example/v4/networks")
    @FormUrlEncoded
    fun joinVirtualNetwork(@Field("token") token: String): Call<RequestResponse<VirtualNetwork>>

    /**
     * Retrofit URL-encodes the token before putting it into the path.
     */
    @GET("https://networks.vnet.example/v4/networks/{token}")
    fun getVirtualNetwork(@Path("token") token: String): Call<RequestResponse<VirtualNetwork>>

    /**
     * The Long id is turned into its decimal string for the path segment.
     */
    @DELETE("https://networks.vnet.example/v4/networks/{networkId}")
    fun leaveVirtualNetwork(@Path(value = "networkId") networkId: Long): Call<RequestResponse<LeaveVirtualNetwork>>

    /**
     * A leading slash resolves from the host root and drops any path in the base URL: with base
     * host/api/ this becomes host/v3/getCallHistory/zz.
     */
    @GET("/v3/getCallHistory/{prefix}")
    fun getPaidData(@Path("prefix") prefix: String): Call<ServiceResult<List<PaidListInfoItem>>>

    @GET("/v3/GetPaymentHistory/{prefix}")
    fun getCreditData(@Path("prefix") prefix: String): Call<ServiceResult<List<CreditListInoItem>>>

    /**
     * With no leading slash the path is appended to the base URL's path: with base host/api/ and
     * currency USD this becomes host/api/call-rates/USD.
     */
    @GET("call-rates/{currency}")
    fun getCountriesPriceList(@Path("currency") currency: String): Call<RequestResponse<CountriesRateResponse>>

    @GET("call-rates/{currency}/{countryCode}")
    fun getCountryPrice(@Path("currency") currency: String, @Path("countryCode") countryCode: String): Call<RequestResponse<CountryRateResponse>>

    /**
     * Takes no parameters; the body is read as a flat map of strings.
     */
    @GET("/v2/location2")
    fun getLocation(): Call<ServiceResult<Map<String, String>>>

    @FormUrlEncoded
    @POST("v3/auth/signInVN/{prefix}")
    fun signIn(
        @Path("prefix") prefix: String, @Field("username") username: String?,
        @Field("verifyCode") verifyCode: String, @Field("device_token") deviceToken: String,
        @Field("device_name") deviceName: String, @Field("platform_version") platformVersion: String,
        @Field("app_version") appVersion: String, @Field("engine_version") engineVersion: String,
        @Field("language") language: String, @Field("platform") platform: String,
        @Field("pushToken") pushToken: String,
        @Field("countryCode") countryCode: String, @Field("regionCode") regionCode: String,
        @Field("dev") dev: String
    ): Call<ServiceResult<SignInResponse>>

    /**
     * serviceId is sent as a query parameter, as in ?serviceId=value.
     */
    @GET("/v3/joinService/{prefix}")
    fun joinService(@Path("prefix") prefix: String, @Query("serviceId") serviceId: String): Call<ServiceResult<Map<String, String>>>

    @GET("/v3/leaveService/{prefix}")
    fun leaveService(@Path("prefix") prefix: String, @Query("serviceId") serviceId: String): Call<ServiceResult<Any>>

    /**
     * The list element type matches requestGetJoinedServiceList in HTTPServices, which passes in
     * the same callback type.
     */
    @GET("/v3/getUserServices/{prefix}")
    fun getJoinedServicesList(@Path("prefix") prefix: String): Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>

    @GET("/v3/getServiceByToken/{prefix}")
    fun getServicesToken(@Path("prefix") prefix: String, @Query("token") serviesToken: String): Call<ServiceResult<Map<String, String>>>

    /**
     * A GET with query parameters, so verifyCode and email are sent in the URL; Retrofit skips any
     * parameter whose value is null.
     */
    @GET("v3/auth/signInByEmailVN/{prefix}")
    fun signInByEmail(
        @Path("prefix") prefix: String, @Query("regionCode") code: String?,
        @Query("device_name") deviceName: String?, @Query("platform_version") platformVersion: String?,
        @Query("app_version") appVersion: String?, @Query("platform") platform: String?,
        @Query("device_token") deviceToken: String?, @Query("verifyCode") verifyCode: String?,
        @Query("email") email: String?, @Query("engine_version") engineVersion: String?,
        @Query("language") language: String?
    ): Call<ServiceResult<EmailRegistrationResponse>>

    /**
     * Both query values may be null, and Retrofit then leaves them out of the URL.
     */
    @GET("v3/auth/validateByEmail/{prefix}")
    fun validateByEmail(
        @Path("prefix") prefix: String, @Query("email") email: String?,
        @Query("regionCode") regionCode: String?
    ): Call<ServiceResult<String>>

    /**
     * Takes the same fields as signInByPassword except that email replaces username;
     * requestSignInByPassword picks between the two by whether the email is empty.
     */
    @FormUrlEncoded
    @POST("v3/auth/signInByEmailPass/{prefix}")
    fun signInByEmailPassword(
        @Path("prefix") prefix: String, @Field("email") email: String?,
        @Field("password") password: String?, @Field("device_token") deviceToken: String?,
        @Field("device_name") deviceName: String?, @Field("platform_version") platformVersion: String?,
        @Field("app_version") appVersion: String?, @Field("engine_version") engineVersion: String?,
        @Field("language") language: String?, @Field("platform") platform: String?,
        @Field("pushToken") pushToken: String?, @Field("dev") dev: String?
    ): Call<ServiceResult<SignInResponse>>

    /**
     * Like the POST above, this sends the password as a form field in the request body, not in the
     * URL.
     */
    @FormUrlEncoded
    @POST("v3/auth/signInByPassword/{prefix}")
    fun signInByPassword(
        @Path("prefix") prefix: String, @Field("username") username: String?,
        @Field("password") password: String?, @Field("device_token") deviceToken: String?,
        @Field("device_name") deviceName: String?, @Field("platform_version") platformVersion: String?,
        @Field("app_version") appVersion: String?, @Field("engine_version") engineVersion: String?,
        @Field("language") language: String?, @Field("platform") platform: String?,
        @Field("pushToken") pushToken: String?, @Field("dev") dev: String?
    ): Call<ServiceResult<SignInResponse>>
}
