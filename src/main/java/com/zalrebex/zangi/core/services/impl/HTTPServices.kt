/*
 * Wraps every HTTP call the app makes in one singleton, which builds an OkHttp client and a
 * Retrofit proxy of HTTPServicesApi the first time the object is touched. Each public request
 * method starts an asynchronous call and hands the result to the caller's Callback. An interceptor
 * stamps each outgoing request with number, token and prefix headers taken from three cached
 * fields. refresh() rereads the number and token and rebuilds the whole client stack, and many
 * requests also put the cached prefix into their URL path.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.Build
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.UrlType
import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.LeaveVirtualNetwork
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.CreditListInoItem
import com.zalrebex.zangi.core.utils.PaidListInfoItem
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.google.gson.internal.LinkedTreeMap
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.SocketTimeoutException
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.X509TrustManager
import javax.net.ssl.TrustManagerFactory

object HTTPServices {

    private lateinit var httpClientBuilder: OkHttpClient.Builder
    private lateinit var httpClient: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var httpServicesApi: HTTPServicesApi
    /**
     * Null from PhoneUtils becomes an empty string, and onIntercept then leaves out the
     * x-access-number header.
     */
    private var XAccessNumber = PhoneUtils.getCurrentNumber() ?: ""
    /**
     * Read once when the object is created and again only in refresh(); an empty value means
     * onIntercept sends no x-access-token header.
     */
    private var XAccessToken = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
    /**
     * Assigned only here, so refresh() does not change it; it is sent both as the x-access-prefix
     * header and as the {prefix} path segment of many requests.
     */
    private var XAccessPrefix = ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal)

    /**
     * Runs on first access to the object, so the API proxy exists before any request method can
     * use it.
     */
    init {
        createRetrofit()
    }

    /**
     * Builds the client builder, client, Retrofit and API proxy in that order, each from the one
     * before; calling it again replaces all four, and calls made after that go through the new
     * client.
     */
    private fun createRetrofit() {
        httpClientBuilder = OkHttpClient.Builder().apply {
            connectTimeout(1, TimeUnit.MINUTES)
            readTimeout(30, TimeUnit.SECONDS)
            writeTimeout(15, TimeUnit.SECONDS)
            // An application interceptor, so every request sent through this client passes through
            // onIntercept, including those to absolute URLs.
            addInterceptor { onIntercept(it) }
            // API 16-21 need a custom socket factory to use the newer TLS versions
            if (Build.VERSION.SDK_INT > 15 && Build.VERSION.SDK_INT < 22) {
                val trustManagerFactory: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                try {
                    // A null KeyStore makes the factory load the platform's default trusted
                    // certificates.
                    trustManagerFactory.init(null as KeyStore?)
                    val trustManagers = trustManagerFactory.getTrustManagers()
                    // check throws IllegalStateException unless there is exactly one
                    // X509TrustManager; the catch below logs it, and the builder then keeps
                    // OkHttp's default socket factory.
                    check(trustManagers.size == 1 && trustManagers[0] is X509TrustManager) { "Unexpected default trust managers:" + Arrays.toString(trustManagers) }
                    // OkHttp takes the trust manager along with the socket factory so it can check
                    // certificate chains for connections made through that factory.
                    sslSocketFactory(TLSSocketFactory(), trustManagers[0] as X509TrustManager)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        httpClient = httpClientBuilder.build()
        retrofit = Retrofit.Builder().apply {
            // Relative paths in HTTPServicesApi resolve against this URL; the endpoints with
            // absolute URLs ignore it.
            baseUrl(ZangiWrapper.getUrlByType(UrlType.BASE_LINK.ordinal))
            // Gson turns each JSON response body into the generic response type that the API
            // method declares.
            addConverterFactory(GsonConverterFactory.create())
            client(httpClient)
        }.build()
        httpServicesApi = retrofit.create(HTTPServicesApi::class.java)
    }

    /**
     * header() replaces any value already set under the same name; the prefix header is always
     * added, even when empty. A SocketTimeoutException is logged and rethrown, so it still reaches
     * the callback's onFailure, and other exceptions pass through unchanged.
     */
    private fun onIntercept(chain: Interceptor.Chain): Response {
        try {
            val request = chain.request()
            val builder = request.newBuilder()
            if (XAccessNumber.isNotEmpty()) builder.header("x-access-number", XAccessNumber)
            if (XAccessToken.isNotEmpty()) builder.header("x-access-token", XAccessToken)
            builder.header("x-access-prefix", XAccessPrefix)
            val build = builder.build()
            return chain.proceed(build)
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * onIntercept reads the two fields on every request, so the new values apply to later calls;
     * the rebuild also rereads the base URL.
     */
    fun refresh() {
        XAccessNumber = PhoneUtils.getCurrentNumber() ?: ""
        XAccessToken = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
        createRetrofit()
    }

    /**
     * enqueue returns at once; OkHttp's dispatcher runs the call and then invokes onResponse or
     * onFailure on the callback.
     */
    fun requestCountriesPriceList(currency: String, callback: Callback<RequestResponse<CountriesRateResponse>>) {
        httpServicesApi.getCountriesPriceList(currency).enqueue(callback)
    }

    fun requestCountryPrice(currency: String, countryCode: String, callback: Callback<RequestResponse<CountryRateResponse>>) {
        httpServicesApi.getCountryPrice(currency, countryCode).enqueue(callback)
    }

    fun requestCredit(callback: Callback<ServiceResult<List<CreditListInoItem>>>) {
        // Sends the fixed "zz" as the path segment, not XAccessPrefix, and requestPaid below does
        // the same.
        httpServicesApi.getCreditData("zz").enqueue(callback)
    }

    fun requestPaid(callback: Callback<ServiceResult<List<PaidListInfoItem>>>) {
        httpServicesApi.getPaidData("zz").enqueue(callback)
    }

    fun requestGetLocation(callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.getLocation().enqueue(callback)
    }

    fun requestSignIn(
        username: String?, verifyCode: String, deviceToken: String, deviceName: String,
        platformVersion: String, appVersion: String, engineVersion: String, language: String,
        platform: String, pushToken: String, countryCode: String, regionCode: String,
        isDevelop: Boolean, callback: Callback<ServiceResult<SignInResponse>>
    ) {
        // isDevelop becomes the dev form field, true as "1" and false as "0".
        httpServicesApi.signIn(
            XAccessPrefix, username, verifyCode, deviceToken, deviceName, platformVersion,
            appVersion, engineVersion, language, platform, pushToken, countryCode,
            regionCode, if (isDevelop) "1" else "0"
        ).enqueue(callback)
    }

    fun requestJoinedService(serviceInviteId: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.joinService(XAccessPrefix, serviceInviteId).enqueue(callback)
    }

    /**
     * Sends the leaveService request for serviceId; the result body is left untyped as Any.
     */
    fun requestLiveService(serviceId: String, callback: Callback<ServiceResult<Any>>) {
        httpServicesApi.leaveService(XAccessPrefix, serviceId).enqueue(callback)
    }

    /**
     * Gson builds LinkedTreeMap instances for JSON objects it has no concrete type for, so each
     * list entry arrives as a string map.
     */
    fun requestGetJoinedServiceList(callback: Callback<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>) {
        httpServicesApi.getJoinedServicesList(XAccessPrefix).enqueue(callback)
    }

    fun requestGetServicesByToken(serviesToken: String, callback: Callback<ServiceResult<Map<String, String>>>) {
        httpServicesApi.getServicesToken(XAccessPrefix, serviesToken).enqueue(callback)
    }

    /**
     * The three virtual-network calls take neither the prefix nor the base URL, since their API
     * paths are absolute.
     */
    fun requestGetVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<VirtualNetwork>>) {
        httpServicesApi.getVirtualNetwork(invitationToken).enqueue(callback)
    }

    fun requestJoinVirtualNetwork(invitationToken: String, callback: Callback<RequestResponse<VirtualNetwork>>) {
        httpServicesApi.joinVirtualNetwork(invitationToken).enqueue(callback)
    }

    fun requestLeaveVirtualNetwork(networkId: Long, callback: Callback<RequestResponse<LeaveVirtualNetwork>>) {
        httpServicesApi.leaveVirtualNetwork(networkId).enqueue(callback)
    }

    fun requestSignInByEmail(
        regionCode: String, device_name: String, platform_version: String, app_version: String, platform: String,
        device_token: String, verifyCode: String, email: String, engine_version: String, language: String,
        callback: Callback<ServiceResult<EmailRegistrationResponse>>
    ) {
        httpServicesApi.signInByEmail(
            XAccessPrefix, regionCode, device_name, platform_version, app_version, platform,
            device_token, verifyCode, email, engine_version, language
        ).enqueue(callback)
    }

    fun requestSignInByPassword(
        userName: String, userEmail: String, password: String, deviceToken: String, deviceName: String,
        platformVersion: String, appVersion: String, engineVersion: String, language: String,
        platform: String, pushToken: String, isDevelop: Boolean, callback: Callback<ServiceResult<SignInResponse>>
    ) {
        val dev = if (isDevelop) "1" else "0"
        // TextUtils.isEmpty treats null and "" alike. With userEmail "" the username endpoint is
        // used; with userEmail "a@b" the email endpoint is used, and userName is not sent.
        if (TextUtils.isEmpty(userEmail))
            httpServicesApi.signInByPassword(
                XAccessPrefix,
                userName, password, deviceToken, deviceName,
                platformVersion, appVersion, engineVersion, language, platform,
                pushToken, dev
            ).enqueue(callback)
        else httpServicesApi.signInByEmailPassword(
            XAccessPrefix,
            userEmail, password, deviceToken, deviceName,
            platformVersion, appVersion, engineVersion, language, platform,
            pushToken, dev
        ).enqueue(callback)
    }

    /**
     * The email and region code go out as URL query parameters, not in a request body.
     */
    fun requestValidateByEmail(email: String, regionCode: String, callback: Callback<ServiceResult<String>>) {
        httpServicesApi.validateByEmail(XAccessPrefix, email, regionCode).enqueue(callback)
    }
}
