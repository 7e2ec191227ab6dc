/*
 * Contract for account, sign-in and registration requests and for virtual-network and service
 * membership. Apart from start, stop and generateCharNumericPassword, every method returns void
 * and takes an AsyncCallback as its last parameter, so its outcome reaches the caller only through
 * that callback. Request data travels as positional Strings and flags, not as request objects, so
 * argument order at call sites must match these signatures exactly.
 */
package com.zalrebex.zangi.core.call;

import com.zalrebex.zangi.core.interfaces.AsyncCallback;

public interface AccountService {

    boolean start();

    boolean stop();

    /**
     * Returns its String directly, as start and stop return their flags; no other method here
     * gives a result without a callback.
     */
    String generateCharNumericPassword();

    void getLocation(AsyncCallback callback);

    void setPassword(String password, AsyncCallback callback);

    void requestGetVirtualNetwork(String vnAddress, AsyncCallback callback);

    void requestJoinVirtualNetwork(String networkId, AsyncCallback callback);
    
    void getVerify(String countryCode, String phoneNumber, String token, String simInfo, boolean isDataAvailable, AsyncCallback callback);
    
    void checkNumber(String phone, String countryCode, AsyncCallback callback);
    
    /**
     * Adds an email between phone and countryCode, so countryCode moves to the third position
     * compared with checkNumber.
     */
    void checkNumberV3(String phone, String email, String countryCode, AsyncCallback callback);

    /**
     * Takes eleven String parameters before the callback; swapping two adjacent ones still
     * compiles, so order at call sites is checked only by reading.
     */
    void loginUserByPassword(String userId, String email, String password, String deviceToken, String deviceName,
                                                    String platformVersion, String appVersion, String engineVersion,
                                                    String language, String platform, String pushToken,
                                                    AsyncCallback callback);

    /**
     * verify is a boxed Boolean and may be null, while isLogin is primitive; an implementation
     * that unboxes verify without a null check throws NullPointerException.
     */
    void checkPinCode(String languageCode, String phoneNumber, String verifyCode, String simCardState,
                                         String email, String tokenValue, String name,
                                         String lastName, String dateOfBirth, String gender, String city,
                                         Boolean verify, String countryCode, String layerType, String region,
                                         boolean isLogin, AsyncCallback callback);

    /**
     * removeRead is a boxed Boolean that may be null, unlike the primitive isDataAvailable, so the
     * same unboxing rule applies as in checkPinCode.
     */
    void setVerify(String languageCode, String phone, String verifyCode, String simInfo, String email,
                                      String name, String lastName, String birthDate, String gender,
                                      String city, String tokenValue, String numberType,
                                      Boolean removeRead, String cc, String layerType,
                                      String region, boolean isDataAvailable, AsyncCallback callback);

    void requestPaidData(AsyncCallback callback);

    void requestCreditData(AsyncCallback callback);

    /**
     * jid is a boxed Long, so a null argument compiles; unboxing it would throw
     * NullPointerException.
     */
    void leaveVirtualNetwork(Long jid, AsyncCallback callback);

    void registerLoginUser(final String userId, String password, AsyncCallback callback);

    void requestGetJoinedServiceList(AsyncCallback callback);

    void liveService(String serviceId, String cc, AsyncCallback callback);

    void joinService(final String serviceId, AsyncCallback callback);

    void requestGetServicesByToken(final String serviceId, AsyncCallback callback);

    /**
     * The final modifiers on these ten String parameters do not bind implementations, since final
     * on an abstract method's parameters is not part of its signature.
     */
    void requestSignInByEmail(final String email, final String passwrod, final String phoneNumber, final String cc, final String lang, final String token, final String info, final String verifyCode,
									  							final String userName, final String userLastName, AsyncCallback callback);
}
