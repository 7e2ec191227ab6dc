/*
 * Turns account and sign-in calls into HTTP requests and reports each one to an AsyncCallback.
 * Most calls go through HTTPServices as Retrofit calls, wrapped by relay or relayResponse. The
 * rest build their own URL and form and go through request, which runs ContactsApi.call on a new
 * thread. In both paths onPreExecute runs on the caller's thread before the request starts, and
 * onPostExecute is posted to the main looper through the shared mainHandler. URL entries are read
 * from ZangiWrapper each time a request is built, so a changed entry applies from the next call.
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.AccountService;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.interfaces.AsyncCallback;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sign-in and account requests. Each request reports its start and then its ServiceResult (null
 * when the server could not be reached) to the callback on the main thread. Sign-in by number
 * goes in two steps: getVerify has the server send a code, checkPinCode or setVerify sign in with
 * it and get the access token.
 */
public class AccountServiceImpl implements AccountService {
    private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final AccountServiceImpl INSTANCE = new AccountServiceImpl();
    /**
     * Bound to the main looper, so every result posted through it reaches onPostExecute on the
     * main thread, whichever thread the answer came in on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared generator for all passwords; each character is drawn independently of the others.
     */
    private final SecureRandom random = new SecureRandom();

    public static AccountServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Read on every call rather than cached; the value is placed directly after the auth paths
     * below.
     */
    private static String prefix() {
        return ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal());
    }

    private static String engineVersion() {
        return ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal());
    }

    /**
     * For example, a manufacturer "Acme" and a device "alpha" give "Acme alpha".
     */
    private static String deviceName() {
        return Build.MANUFACTURER + " " + Build.DEVICE;
    }

    /**
     * Null parts become empty strings, so "1" and "5551234" give "15551234", and a null country
     * code gives just "5551234".
     */
    private static String fullNumber(String countryCode, String number) {
        return (countryCode == null ? "" : countryCode) + (number == null ? "" : number);
    }

    /**
     * Always posted, even from the main thread, so onPostExecute runs after the current
     * main-thread task instead of inside it.
     */
    private void deliver(AsyncCallback callback, ServiceResult<?> result) {
        mainHandler.post(() -> callback.onPostExecute(result));
    }

    /** A Retrofit callback that hands the response's ServiceResult on. */
    private <T> Callback<ServiceResult<T>> relay(AsyncCallback callback) {
        // Runs as soon as relay is evaluated as an argument, so onPreExecute fires on the calling
        // thread before HTTPServices starts the request.
        callback.onPreExecute();
        return new Callback<ServiceResult<T>>() {
            @Override
            public void onResponse(Call<ServiceResult<T>> call, Response<ServiceResult<T>> response) {
                // Retrofit gives a null body for an unsuccessful HTTP status, and that null
                // reaches the callback just as a network failure would.
                deliver(callback, response.body());
            }

            @Override
            public void onFailure(Call<ServiceResult<T>> call, Throwable t) {
                // Network errors, cancellation and conversion errors all end here, and the
                // callback cannot tell them apart.
                deliver(callback, null);
            }
        };
    }

    /** The same for the endpoints that answer with a RequestResponse, given on as a ServiceResult. */
    private <T> Callback<RequestResponse<T>> relayResponse(AsyncCallback callback) {
        callback.onPreExecute();
        return new Callback<RequestResponse<T>>() {
            @Override
            public void onResponse(Call<RequestResponse<T>> call, Response<RequestResponse<T>> response) {
                RequestResponse<T> answer = response.body();
                // A missing body is reported as null, the same value onFailure gives.
                if (answer == null) {
                    deliver(callback, null);
                    return;
                }
                ServiceResult<T> result = new ServiceResult<>();
                // The success flag is mapped onto the two statuses, so a false answer arrives as
                // FAILED, still with its data and message.
                result.setStatus(answer.getSuccess() ? ServiceResultEnum.SUCCESS : ServiceResultEnum.FAILED);
                result.setBody(answer.getData());
                result.setMessage(answer.getMessage());
                deliver(callback, result);
            }

            @Override
            public void onFailure(Call<RequestResponse<T>> call, Throwable t) {
                deliver(callback, null);
            }
        };
    }

    /** A request of this service's own: made off the main thread through ContactsApi. */
    private void request(AsyncCallback callback, HttpUrl url, FormBody form, Class<?> bodyType) {
        callback.onPreExecute();
        // The Jackson type is built on the calling thread; ContactsApi converts the answer's body
        // field into it.
        JavaType type = TypeFactory.defaultInstance().constructType(bodyType);
        // Each call gets its own unpooled thread, which ends once the result has been posted.
        new Thread(() -> {
            ServiceResult<?> result = null;
            try {
                // ContactsApi.call sends a POST when form is not null and a GET otherwise, so
                // checkNumber and checkNumberV3 are GET requests.
                result = ContactsApi.getInstance().call(url, form, type);
            } catch (IOException e) {
                // Cancellation by stop also surfaces as an IOException, so a cancelled request
                // still reaches the callback, with null.
                result = null;
            }
            deliver(callback, result);
        }, "AccountService request").start();
    }

    private static HttpUrl.Builder url(String path) {
        // The path is appended as a plain string, so BASE_LINK must end with "/". HttpUrl.get
        // throws IllegalArgumentException for a string that is not an http or https URL, and
        // because this runs before request, onPreExecute is then never called.
        return HttpUrl.get(ZangiWrapper.getUrlByType(UrlType.BASE_LINK.ordinal()) + path).newBuilder();
    }

    /** Rereads the stored number and token that HTTP requests are made with. */
    @Override
    public boolean start() {
        // Always returns true; a failure inside refresh would have to surface as an exception.
        HTTPServices.INSTANCE.refresh();
        return true;
    }

    @Override
    public boolean stop() {
        // Only ContactsApi's client is cancelled, so requests started through request end with a
        // null result.
        ContactsApi.getInstance().stop();
        return true;
    }

    /** Eight letters and digits, with at least one of each. */
    @Override
    public String generateCharNumericPassword() {
        StringBuilder password = new StringBuilder();
        // The empty builder fails both checks, so the loop always draws at least once and then
        // redraws all eight characters until a digit and a letter are both present. With 48
        // letters among 56 characters, an all-letter draw has a chance of (6/7)^8, about 29
        // percent, so roughly three draws in ten are repeated.
        while (!password.toString().matches(".*[0-9].*") || !password.toString().matches(".*[a-zA-Z].*")) {
            password.setLength(0);
            for (int i = 0; i < 8; i++) password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        }
        return password.toString();
    }

    @Override
    public void getLocation(AsyncCallback callback) {
        HTTPServices.INSTANCE.requestGetLocation(relay(callback));
    }

    @Override
    public void setPassword(String password, AsyncCallback callback) {
        // A POST form with the single field password; the answer body is converted to Boolean.
        request(callback, url("v3/setPassword").build(), new FormBody.Builder().add("password", password).build(), Boolean.class);
    }

    @Override
    public void requestGetVirtualNetwork(String vnAddress, AsyncCallback callback) {
        HTTPServices.INSTANCE.requestGetVirtualNetwork(vnAddress, relayResponse(callback));
    }

    @Override
    public void requestJoinVirtualNetwork(String networkId, AsyncCallback callback) {
        HTTPServices.INSTANCE.requestJoinVirtualNetwork(networkId, relayResponse(callback));
    }

    /** Has the server send a verification code to the number. The body is "INVALID" for a number it refuses. */
    @Override
    public void getVerify(String countryCode, String phoneNumber, String token, String simInfo, boolean isDataAvailable, AsyncCallback callback) {
        // The form holds only the joined number; the prefix goes into the path.
        request(callback, url("v3/auth/getVerify/" + prefix()).build(),
                new FormBody.Builder().add("number", fullNumber(countryCode, phoneNumber)).build(), String.class);
    }

    /** Body "INVALID", "NONE" for a number without an account, or "EXISTS". */
    @Override
    public void checkNumber(String phone, String countryCode, AsyncCallback callback) {
        // A GET, because no form is given; the joined number goes in the query.
        request(callback, url("v3/auth/checkNumber/" + prefix()).addQueryParameter("number", fullNumber(countryCode, phone)).build(), null, String.class);
    }

    /** Body "INVALID", or "true" when the account of the number or e-mail signs in with a password. */
    @Override
    public void checkNumberV3(String phone, String email, String countryCode, AsyncCallback callback) {
        // A null e-mail is sent as an empty email parameter rather than being left out.
        request(callback, url("v3/auth/checkNumberV3/" + prefix()).addQueryParameter("number", fullNumber(countryCode, phone))
                .addQueryParameter("email", email == null ? "" : email).build(), null, String.class);
    }

    @Override
    public void loginUserByPassword(String userId, String email, String password, String deviceToken, String deviceName,
                                    String platformVersion, String appVersion, String engineVersion, String language,
                                    String platform, String pushToken, AsyncCallback callback) {
        // Only userId, email and pushToken are defaulted to an empty string here; the other
        // arguments are passed to HTTPServices as they are.
        HTTPServices.INSTANCE.requestSignInByPassword(userId == null ? "" : userId, email == null ? "" : email, password, deviceToken,
                deviceName, platformVersion, appVersion, engineVersion, language, platform, pushToken == null ? "" : pushToken, false, relay(callback));
    }

    /** Signs in with the code that getVerify had sent; the body is the SignInResponse with the access token. */
    @Override
    public void checkPinCode(String languageCode, String phoneNumber, String verifyCode, String simCardState,
                             String email, String tokenValue, String name,
                             String lastName, String dateOfBirth, String gender, String city,
                             Boolean verify, String countryCode, String layerType, String region,
                             boolean isLogin, AsyncCallback callback) {
        // Both this method and setVerify send only the joined number, the code, the token, the
        // language, the country code and the region.
        signIn(fullNumber(countryCode, phoneNumber), verifyCode, tokenValue, languageCode, countryCode, region, callback);
    }

    @Override
    public void setVerify(String languageCode, String phone, String verifyCode, String simInfo, String email,
                          String name, String lastName, String birthDate, String gender,
                          String city, String tokenValue, String numberType,
                          Boolean removeRead, String cc, String layerType,
                          String region, boolean isDataAvailable, AsyncCallback callback) {
        signIn(fullNumber(cc, phone), verifyCode, tokenValue, languageCode, cc, region, callback);
    }

    private void signIn(String number, String verifyCode, String pushToken, String language, String countryCode, String region, AsyncCallback callback) {
        // The device id is read from configuration on each sign-in and is an empty string when
        // nothing is stored under that key.
        String udid = ZangiEngine.getInstance().getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", "");
        // The app version "1.1.1" and the platform value "2" are fixed here, while the platform
        // version comes from the running Android release.
        HTTPServices.INSTANCE.requestSignIn(number, verifyCode, udid, deviceName(),
                Build.VERSION.RELEASE, "1.1.1", engineVersion(), language == null ? "" : language, "2", pushToken == null ? "" : pushToken,
                countryCode == null ? "" : countryCode, region == null ? "" : region, false, relay(callback));
    }

    @Override
    public void requestPaidData(AsyncCallback callback) {
        HTTPServices.INSTANCE.requestPaid(relay(callback));
    }

    @Override
    public void requestCreditData(AsyncCallback callback) {
        HTTPServices.INSTANCE.requestCredit(relay(callback));
    }

    @Override
    public void leaveVirtualNetwork(Long jid, AsyncCallback callback) {
        HTTPServices.INSTANCE.requestLeaveVirtualNetwork(jid, relayResponse(callback));
    }

    /**
     * Checks the user id and password: a LoginResultItem when they match, the message "Please
     * verify user." for a number without an account.
     */
    @Override
    public void registerLoginUser(String userId, String password, AsyncCallback callback) {
        // A null password is sent as an empty string; the answer body is converted into a
        // LoginResultItem.
        request(callback, url("v3/auth/registerLogin/" + prefix()).build(),
                new FormBody.Builder().add("username", userId).add("password", password == null ? "" : password).build(), LoginResultItem.class);
    }

    @Override
    public void requestGetJoinedServiceList(AsyncCallback callback) {
        HTTPServices.INSTANCE.requestGetJoinedServiceList(relay(callback));
    }

    @Override
    public void liveService(String serviceId, String cc, AsyncCallback callback) {
        HTTPServices.INSTANCE.requestLiveService(serviceId, relay(callback));
    }

    @Override
    public void joinService(String serviceId, AsyncCallback callback) {
        HTTPServices.INSTANCE.requestJoinedService(serviceId, relay(callback));
    }

    @Override
    public void requestGetServicesByToken(String token, AsyncCallback callback) {
        HTTPServices.INSTANCE.requestGetServicesByToken(token, relay(callback));
    }

    /**
     * Without a code, has the server send one to the e-mail address; with the code, signs in by
     * e-mail and gets the account's number and token.
     */
    @Override
    public void requestSignInByEmail(String email, String password, String phoneNumber, String cc, String lang, String token, String info,
                                     String verifyCode, String userName, String userLastName, AsyncCallback callback) {
        // A null or empty code selects the validation step, so the same method serves both steps
        // depending only on verifyCode.
        if (verifyCode == null || verifyCode.isEmpty()) {
            HTTPServices.INSTANCE.requestValidateByEmail(email, cc == null ? "" : cc, relay(callback));
        } else {
            // Sends the same fixed "1.1.1" and "2" values as signIn, with the e-mail and the code
            // from the first step.
            HTTPServices.INSTANCE.requestSignInByEmail(cc == null ? "" : cc, deviceName(), Build.VERSION.RELEASE, "1.1.1", "2",
                    token == null ? "" : token, verifyCode, email, engineVersion(), lang == null ? "" : lang, relay(callback));
        }
    }
}
