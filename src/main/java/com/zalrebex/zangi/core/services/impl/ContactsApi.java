/*
 * Builds each request URL from BASE_LINK plus a fixed path and sends it through one shared
 * OkHttpClient. call is the one place where headers, status, message and body are handled, turning
 * the JSON answer into a ServiceResult. The public methods differ only in path, query or form, the
 * JSON body they serialize, and the type the answer body is converted to. orNull adapts call for
 * the methods that declare no IOException. stop cancels work on the shared client, so it affects
 * every request in flight from any thread.
 */
package com.zalrebex.zangi.core.services.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.ResultBody;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The server's contact, profile, sticker, push, block-list and account calls. Each call is a
 * blocking HTTP request to the BASE_LINK URL, made with the signed-in user's number and token,
 * and must run off the main thread. Calls that don't throw IOException return null when the
 * server can't be reached. The boolean each call takes last is kept as the callers pass it.
 */
public class ContactsApi {
    private static final String TAG = ContactsApi.class.getSimpleName();
    /**
     * The content type for json() bodies; form bodies bring their own.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One instance, so all callers share one client, with its connection pool and dispatcher.
     */
    private static final ContactsApi INSTANCE = new ContactsApi();

    /**
     * Connects may take up to one minute, reads up to 30 seconds and writes up to 15 seconds, and
     * these limits apply to every call.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();
    /**
     * Unknown fields in an answer are ignored instead of failing the conversion.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ContactsApi getInstance() {
        return INSTANCE;
    }

    private HttpUrl.Builder url(String path) {
        // The path is appended as a plain string, so BASE_LINK must end with "/".
        return HttpUrl.get(ZangiWrapper.getUrlByType(UrlType.BASE_LINK.ordinal()) + path).newBuilder();
    }

    /** Sends the request with the user's credentials and reads the server's answer as a ServiceResult. */
    <T> ServiceResult<T> call(HttpUrl url, RequestBody body, JavaType bodyType) throws IOException {
        // Number and token are read from configuration on every call, so a new sign-in applies at
        // once; an unset value is sent as an empty header.
        Request.Builder request = new Request.Builder().url(url)
                .header("x-access-number", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""))
                .header("x-access-token", ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", ""))
                .header("x-access-prefix", ZangiWrapper.getUrlByType(UrlType.PREFIX.ordinal()));
        // With no body, OkHttp sends a GET.
        if (body != null) request.post(body);
        // execute blocks the thread, and the try block closes the response. The HTTP status code
        // is not checked, so an error page is parsed like any other answer, and text that is not
        // JSON makes readTree throw a JsonProcessingException, which is an IOException.
        try (Response response = client.newCall(request.build()).execute()) {
            JsonNode root = mapper.readTree(response.body().string());
            ServiceResult<T> result = new ServiceResult<>();
            // A missing status reads as "FAILED"; text that names no ServiceResultEnum constant
            // makes valueOf throw IllegalArgumentException.
            result.setStatus(ServiceResultEnum.valueOf(root.path("status").asText("FAILED")));
            // A message that is a number, object or null becomes null rather than being turned
            // into text.
            result.setMessage(root.path("message").isTextual() ? root.path("message").asText() : null);
            JsonNode payload = root.path("body");
            // A missing or JSON null body leaves the result's body unset.
            if (!payload.isMissingNode() && !payload.isNull()) {
                // convertValue throws IllegalArgumentException when the tree does not fit
                // bodyType.
                result.setBody(mapper.<T>convertValue(payload, bodyType));
            }
            return result;
        }
    }

    private JavaType type(Class<?> c) {
        return mapper.getTypeFactory().constructType(c);
    }

    private JavaType listOf(Class<?> c) {
        // Gives List of the element type, so a JSON array converts to a typed list.
        return mapper.getTypeFactory().constructCollectionType(List.class, c);
    }

    private RequestBody json(Object value) throws IOException {
        return RequestBody.create(JSON, mapper.writeValueAsString(value));
    }

    private static RequestBody form(String... pairs) {
        FormBody.Builder form = new FormBody.Builder();
        // Pairs alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException. A
        // null value is sent empty, so form("img", null) sends img with no text.
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        return form.build();
    }

    /** For the calls whose callers take no IOException: an unreachable server gives null. */
    private interface Call<T> {
        ServiceResult<T> run() throws IOException;
    }

    /**
     * Only IOException becomes null; runtime exceptions from call pass through to the caller.
     */
    private static <T> ServiceResult<T> orNull(Call<T> call) {
        try {
            return call.run();
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }

    public ServiceResult<List<ZangiContact>> addContacts(List<ZangiContact> contacts) throws IOException {
        // The contacts are sent as a JSON array and the answer comes back as a list of contacts.
        return call(url("v3/contacts/add").build(), json(contacts), listOf(ZangiContact.class));
    }

    public ServiceResult<List<ZangiContact>> updateContacts(List<ZangiContact> contacts) throws IOException {
        return call(url("v3/contacts/update").build(), json(contacts), listOf(ZangiContact.class));
    }

    public ServiceResult<Boolean> deleteContacts(List<Long> ids, boolean flag) throws IOException {
        // The ids are sent as a JSON array in the body of a POST.
        return call(url("v3/contacts/delete").build(), json(ids), type(Boolean.class));
    }

    /** The address-book contacts the server changed since the given time, and the server's time now. */
    public ServiceResult<ZangiContactsSet> getContactsDiff(long since, boolean flag) {
        // since is sent as its decimal string in a GET.
        return orNull(() -> call(url("v3/contacts/diff").addQueryParameter("since", String.valueOf(since)).build(), null, type(ZangiContactsSet.class)));
    }

    /** Of the given numbers, those that have an account. */
    public ServiceResult<List<String>> checkZangiNumbers(List<String> numbers, boolean flag) {
        return orNull(() -> call(url("v3/checkNumbers").build(), json(numbers), listOf(String.class)));
    }

    public ServiceResult<Boolean> checkZangiNumber(String number, boolean flag) throws IOException {
        return call(url("v3/checkNumber").addQueryParameter("number", number).build(), null, type(Boolean.class));
    }

    public ServiceResult<Boolean> checkZangiUser(String number, boolean flag) {
        // Sends the same request as checkZangiNumber, with an IOException turned into null.
        return orNull(() -> checkZangiNumber(number, flag));
    }

    /** The accounts found for the given e-mails and phone numbers, with their profiles. */
    public ServiceResult<List<ResultBody>> checkNumbers(List<String> emails, List<String> phones, boolean flag) {
        // Serialized as one JSON object with the keys emails and phones; a null list is written as
        // JSON null.
        Map<String, List<String>> query = new HashMap<>();
        query.put("emails", emails);
        query.put("phones", phones);
        return orNull(() -> call(url("v3/checkUsers").build(), json(query), listOf(ResultBody.class)));
    }

    /** Sends a verification code to the e-mail address, to add it to the account. */
    public ServiceResult<String> checkEmail(String email, String regionCode, boolean flag) {
        return orNull(() -> call(url("v3/checkEmail").addQueryParameter("email", email).addQueryParameter("regionCode", regionCode).build(), null, type(String.class)));
    }

    public ServiceResult<UserProfileObject> getUserProfile(String number, boolean flag) {
        return orNull(() -> call(url("v3/profile").addQueryParameter("number", number).build(), null, type(UserProfileObject.class)));
    }

    public ServiceResult<Boolean> editOrAddProfile(String firstName, String lastName, String img, boolean flag) {
        // A null name or image is sent as an empty field.
        return orNull(() -> call(url("v3/profile").build(), form("firstName", firstName, "lastName", lastName, "img", img), type(Boolean.class)));
    }

    public ServiceResult<List<String>> getStickerCountries(boolean flag) {
        return orNull(() -> call(url("v3/stickers/countries").build(), null, listOf(String.class)));
    }

    public ServiceResult<StickersServiceResultItem> getFeaturedStickers(String lang, String countryCode, String platform, boolean flag) {
        return orNull(() -> call(url("v3/stickers/featured").addQueryParameter("lang", lang).addQueryParameter("countryCode", countryCode)
                .addQueryParameter("platform", platform).build(), null, type(StickersServiceResultItem.class)));
    }

    public ServiceResult<StickerListItem> getStickerInfo(String stickerPackageId, String lang, boolean flag, String platform) {
        return orNull(() -> call(url("v3/stickers/" + stickerPackageId).addQueryParameter("lang", lang).addQueryParameter("platform", platform).build(),
                null, type(StickerListItem.class)));
    }

    public ServiceResult<StickerListItem> getStickerBucketInfo(String stickerPackageId, String lang, boolean flag, String platform) {
        // Sends exactly the same request as getStickerInfo.
        return getStickerInfo(stickerPackageId, lang, flag, platform);
    }

    public ServiceResult<String> registerPushNotification(String token, String engineVersion, String device, String clientVersion) throws IOException {
        return call(url("v3/push").build(), form("token", token, "engineVersion", engineVersion, "device", device, "clientVersion", clientVersion), type(String.class));
    }

    /** Whether the server tells this user when a contact joins. */
    public ServiceResult<Boolean> setJoinNotification(boolean value) {
        // Sent as the text "true" or "false".
        return orNull(() -> call(url("v3/joinNotification").build(), form("value", String.valueOf(value)), type(Boolean.class)));
    }

    /** action "add" or "remove" changes the server's block list by the numbers; every action answers the whole list. */
    public ServiceResult<List<String>> manageBlockedNumbers(List<String> numbers, String action, boolean flag) throws IOException {
        // The action goes in the query and the numbers in a JSON body.
        return call(url("v3/blocked").addQueryParameter("action", action).build(), json(numbers), listOf(String.class));
    }

    public ServiceResult<String> updateFavorite(ZangiContact contact, boolean flag) throws IOException {
        // Only the first number of the contact is sent, or an empty string when it has none.
        String number = contact.getNumbers().isEmpty() ? "" : contact.getNumbers().get(0).getFullNumber();
        // favorite is sent as "true" or "false".
        return call(url("v3/favorite").build(), form("number", number, "favorite", String.valueOf(contact.isFavorite())), type(String.class));
    }

    /** Asks the server to call this user back and connect the call to the number: a paid call. */
    public ServiceResult<String> requestCallBack(String number, boolean flag) throws IOException {
        return call(url("v3/callBack").build(), form("number", number), type(String.class));
    }

    public ServiceResult<Boolean> transferBalance(String number, String amount, boolean flag) {
        // The amount is sent as the caller's string without any parsing.
        return orNull(() -> call(url("v3/transferBalance").build(), form("number", number, "amount", amount), type(Boolean.class)));
    }

    public ServiceResult<Boolean> validatePurchase(String packageName, String productId, String token, String price, String currency) throws IOException {
        // All five values are sent as form fields; a null one is sent empty.
        return call(url("v3/validatePurchase").build(), form("packageName", packageName, "productId", productId, "token", token, "price", price, "currency", currency),
                type(Boolean.class));
    }

    /** Cancels the requests in flight, as signing out does. */
    public void stop() {
        // Cancels both queued and running calls of the shared client, so a thread blocked in
        // execute gets an IOException. The client stays usable for later calls.
        client.dispatcher().cancelAll();
    }
}
