/*
 * Wraps one Retrofit client behind static methods, so callers reach the backend's REST endpoints
 * as RxJava Observables that do network work on the IO scheduler and deliver results on the
 * Android main thread. A lazily created singleton owns the OkHttp client, its persistent cookie
 * store and the generated ApiCalls proxy, and every static method reaches them through
 * getApiManager. Most calls also pass the stored cookie string explicitly via getHttpCookie, while
 * the client's cookie jar reads and writes the same store on every request. Five profile-returning
 * calls refresh the shared userId as a side effect, so getUserId reflects the last of those
 * profiles received.
 */
package com.calrofen.lovehunter.network.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.MeetingDeserialize;
import com.calrofen.lovehunter.network.retrofit.cookies.PersistentCookieStore;
import com.calrofen.lovehunter.network.retrofit.model.requests.AuthRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.ChatInviteRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.ChatRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.LocationRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.ProfileRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.PurchaseRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.RespondToChatInviteRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.StartChatRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.VerificationRequest;
import com.calrofen.lovehunter.network.retrofit.model.responses.ChatInviteResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.ChatResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.InvitesResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.MeetingsResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.MessageResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.NewsResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.RespondToChatInviteResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.SettingsResponse;
import com.calrofen.lovehunter.network.retrofit.model.responses.UploadResponse;

import java.io.File;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Instance state is private and reached only through static methods, and the private constructor
 * leaves getApiManager as the only place an instance is created.
 */
public class RetrofitApiManager {

    /**
     * Comes from BuildConfig, so it is fixed at build time. ApiCalls paths are resolved relative
     * to it, and Retrofit requires a base URL that ends with a slash.
     */
    private static final String BASE_URL = BuildConfig.API_URL;
    public static final String BASE_URL_WITHOUT_API = "https://service.example/";
    /**
     * Backs both the CookieManager used by OkHttp and getHttpCookie, so cookies received from any
     * response are the ones later sent explicitly.
     */
    private PersistentCookieStore cookieStore;
    /**
     * Null until the first static call creates the single instance.
     */
    private static RetrofitApiManager apiManager;
    private ApiCalls apiCalls;
    /**
     * Holds the _id last cached from a profile response or passed to setUserId. It is null until
     * then and kept only in memory.
     */
    private String userId;

    private RetrofitApiManager() {
        // The store is built from the application instance, so HLApplication.getInstance must
        // already return a value when the first API method runs.
        cookieStore = new PersistentCookieStore(HLApplication.getInstance());
        // ACCEPT_ALL makes the manager keep every cookie a response sets, without filtering by
        // policy.
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines with status, size and timing, not headers
        // or bodies.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // JavaNetCookieJar adapts the CookieManager, so OkHttp saves Set-Cookie headers into the
        // persistent store and attaches stored cookies to each request this client sends.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .addInterceptor(httpLoggingInterceptor)
                .build();
        // RxJavaCallAdapterFactory.create() yields Observables that run the request on the
        // subscribing thread, which is why every public method adds subscribeOn(Schedulers.io()).
        // Gson maps JSON bodies to and from the request and response models.
        Retrofit apiRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // The generated proxy used by every public method below.
        apiCalls = apiRetrofit.create(ApiCalls.class);

        // The TypeToken keeps the generic List<MeetingsResponse> type, so this Gson instance
        // applies MeetingDeserialize only to that exact list type and not to single
        // MeetingsResponse values.
        Type listType = new TypeToken<List<MeetingsResponse>>() {}.getType();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(listType, new MeetingDeserialize())
                .create();

        // Client with the meeting list deserializer; its calls are not used
        Retrofit meetingsRetrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build();

        ApiCalls meetingsApiCalls = meetingsRetrofit.create(ApiCalls.class);
    }

    /**
     * Creates the manager on first use and returns the same one afterwards. Because every static
     * method goes through here, the first API call or getUserId pays the cost of building both
     * Retrofit clients.
     */
    private static RetrofitApiManager getApiManager() {
        if (apiManager == null) {
            apiManager = new RetrofitApiManager();
        }
        return apiManager;
    }

    /**
     * Calling this also creates the manager if none exists yet.
     */
    public static String getUserId() {
        return getApiManager().userId;
    }

    public static void setUserId(String userId) {
        getApiManager().userId = userId;
    }

    /**
     * doOnNext runs on the IO thread before observeOn switches threads, so userId is already
     * updated when the subscriber's onNext receives the profile. Nothing is sent until
     * subscription, because Retrofit Observables are cold.
     */
    public static Observable<ProfileResponse> registerNewUser(String login, String password, String name, String code) {
        AuthRequest authRequest = new AuthRequest(login, password, name, code);
        return getApiManager().apiCalls
                .register(authRequest)
                .doOnNext(profileResponse -> setUserId(profileResponse.get_id()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Logs in with the two-argument AuthRequest and, like registerNewUser, caches the returned
     * profile's _id for getUserId.
     */
    public static Observable<ProfileResponse> authorization(String login, String password) {
        AuthRequest authRequest = new AuthRequest(login, password);
        return getApiManager().apiCalls
                .authorization(authRequest)
                .doOnNext(profileResponse -> setUserId(profileResponse.get_id()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Posts the coordinates and refreshes userId from the profile the server returns.
     */
    public static Observable<ProfileResponse> location(double latitude, double longitude) {
        LocationRequest locationRequest = new LocationRequest(latitude, longitude);
        return getApiManager().apiCalls
                .location(locationRequest)
                .doOnNext(profileResponse -> setUserId(profileResponse.get_id()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Passes the stored cookie string with the request and refreshes userId from the returned
     * profile.
     */
    public static Observable<ProfileResponse> getUserInfo() {
        return getApiManager().apiCalls
                .getUserInfo(getApiManager().getHttpCookie())
                .doOnNext(profileResponse -> setUserId(profileResponse.get_id()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Follows the same flow as getUserInfo, with the caller's ProfileRequest as the body.
     */
    public static Observable<ProfileResponse> editProfile(ProfileRequest profileRequest) {
        return getApiManager().apiCalls
                .editProfile(getApiManager().getHttpCookie(), profileRequest)
                .doOnNext(profileResponse -> setUserId(profileResponse.get_id()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Wraps the file as a form part named file, using the file's own name. For example,
     * /cache/avatar.jpg is sent with filename avatar.jpg. OkHttp reads the file only when the body
     * is written, so the file must still exist when subscription triggers the upload.
     */
    public static Observable<UploadResponse> changeUserAvatar(File file) {
        RequestBody reqFileSmall = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), reqFileSmall);
        return getApiManager().apiCalls
                .changeUserAvatar(getApiManager().getHttpCookie(), filePart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Packs the file exactly as changeUserAvatar does but sends it to a separate ApiCalls method.
     * Neither upload touches userId.
     */
    public static Observable<UploadResponse> changeUserOriginalAvatar(File file) {
        RequestBody reqFileOriginal = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), reqFileOriginal);
        return getApiManager().apiCalls
                .changeUserOriginalAvatar(getApiManager().getHttpCookie(), filePart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Picks the endpoint by chatType, and only the two listed strings are accepted. A null
     * chatType throws NullPointerException from equals. The userId argument is the one passed in,
     * not the cached field.
     */
    public static Observable<MessageResponse> getLastMessages(String userId, Integer count, String chatType) {
        ChatRequest chatRequest = new ChatRequest(userId, count);
        if (chatType.equals("CHAT_WITH_PEOPLE_YOU_MET")) {
            return getApiManager().apiCalls
                    .getLastMessages_friends(getApiManager().getHttpCookie(), userId, count)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else if (chatType.equals("CHAT_WITH_PEOPLE_NEARBY")) {
            return getApiManager().apiCalls
                    .getLastMessages_near(getApiManager().getHttpCookie(), userId, count)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            // Thrown synchronously while the Observable is being built, so callers must catch it
            // around the call itself and not in onError.
            throw new RuntimeException("Unknown chat type!!!");
        }
    }

    /**
     * Dispatches on chatType as getLastMessages does: CHAT_WITH_PEOPLE_YOU_MET maps to getChats,
     * CHAT_WITH_PEOPLE_NEARBY maps to getChats_near, and anything else throws before any request
     * is made.
     */
    public static Observable<List<ChatResponse>> getChats(String chatType) {
        if (chatType.equals("CHAT_WITH_PEOPLE_YOU_MET")) {
            return getApiManager().apiCalls
                    .getChats(getApiManager().getHttpCookie())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else if (chatType.equals("CHAT_WITH_PEOPLE_NEARBY")) {
            return getApiManager().apiCalls
                    .getChats_near(getApiManager().getHttpCookie())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            throw new RuntimeException("Unknown chat type!!!");
        }
    }

    /**
     * Fetches the list with the stored cookie and, unlike the profile calls, leaves userId
     * untouched.
     */
    public static Observable<List<NewsResponse>> getNews() {
        return getApiManager().apiCalls
                .getNews(getApiManager().getHttpCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<List<ProfileResponse>> getNear() {
        return getApiManager().apiCalls
                .getNear(getApiManager().getHttpCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Returns a raw Observable, so subscribers receive untyped items. VerificationRequest bundles
     * the phone number, SMS code, push token and OS string in that order.
     */
    public static Observable verificationCode(String phoneNumber, String smsCode, String pushToken, String deviceOS) {
        VerificationRequest verificationRequest = new VerificationRequest(phoneNumber, smsCode, pushToken, deviceOS);
        return getApiManager().apiCalls
                .verificationCode(getApiManager().getHttpCookie(), verificationRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ProfileResponse> getStateHunt() {
        return getApiManager().apiCalls
                .getStateHunt(getApiManager().getHttpCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds an AuthRequest through setters with only phone and voice set, leaving the other
     * fields as the no-argument constructor left them. The voice flag is passed as given, null
     * included.
     */
    public static Observable<ProfileResponse> repeatSms(String number, Boolean voice) {
        AuthRequest authRequest = new AuthRequest();
        authRequest.setPhone(number);
        authRequest.setVoice(voice);
        return getApiManager().apiCalls
                .repeatSms(getApiManager().getHttpCookie(), authRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Goes through the apiRetrofit client with its default Gson converter, not through the client
     * built with MeetingDeserialize.
     */
    public static Observable<List<MeetingsResponse>> getMeetingsPlaces() {
        return getApiManager().apiCalls
                .getMeetingsPlaces(getApiManager().getHttpCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends the product id, purchase token and signature together. The returned profile does not
     * update userId here.
     */
    public static Observable<ProfileResponse> payToPlay(String productId, String purchaseToken, String signature) {
        PurchaseRequest purchaseRequest = new PurchaseRequest(productId, purchaseToken, signature);
        return getApiManager().apiCalls
                .payToPlay(getApiManager().getHttpCookie(), purchaseRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<SettingsResponse> getSettings() {
        return getApiManager().apiCalls
                .getSettings(getApiManager().getHttpCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The userId parameter names the invite target and shadows the cached field, which stays
     * unchanged.
     */
    public static Observable<ChatInviteResponse> sendChatInvite(String userId) {
        ChatInviteRequest chatInviteRequest = new ChatInviteRequest(userId);
        return getApiManager().apiCalls
                .sendChatInvite(getApiManager().getHttpCookie(), chatInviteRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<InvitesResponse> getListOfInvites() {
        return getApiManager().apiCalls
                .getChatInvites(getApiManager().getHttpCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Works like getListOfInvites but uses the outgoing endpoint, and both map to InvitesResponse.
     */
    public static Observable<InvitesResponse> getListOfOutgoingInvites() {
        return getApiManager().apiCalls
                .getChatInvites_outgoing(getApiManager().getHttpCookie())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * option is passed unchanged as the answer value, with no range check here. Like startChat,
     * deleteChat and deleteChatInvite, this call passes no explicit cookie, so the session travels
     * only through the client's cookie jar.
     */
    public static Observable<RespondToChatInviteResponse> respondToChatInvite(String inviteId, int option) {
        RespondToChatInviteRequest respondToChatInviteRequest = new RespondToChatInviteRequest();
        respondToChatInviteRequest.setAnswer(option);
        respondToChatInviteRequest.setInviteId(inviteId);
        return getApiManager().apiCalls
                .respondToChatInvite(respondToChatInviteRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds one StartChatRequest for both chat types and dispatches on chatType as getChats does.
     * Unknown types throw before any request is made.
     */
    public static Observable<MessageResponse> startChat(String userId, String text, String chatType) {
        StartChatRequest startChatRequest = new StartChatRequest(userId, text);
        if (chatType.equals("CHAT_WITH_PEOPLE_YOU_MET")) {
            return getApiManager().apiCalls
                    .startChat(startChatRequest)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else if (chatType.equals("CHAT_WITH_PEOPLE_NEARBY")) {
            return getApiManager().apiCalls
                    .startChat_near(startChatRequest)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            throw new RuntimeException("Unknown chat type!!!");
        }
    }

    /**
     * Dispatches the delete by chatType. The result is typed as Object because no body model is
     * declared for it.
     */
    public static Observable<Object> deleteChat(String chatId, String chatType) {
        if (chatType.equals("CHAT_WITH_PEOPLE_YOU_MET")) {
            return getApiManager().apiCalls
                    .deleteChat(chatId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else if (chatType.equals("CHAT_WITH_PEOPLE_NEARBY")) {
            return getApiManager().apiCalls
                    .deleteChat_near(chatId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
        } else {
            throw new RuntimeException("Unknown chat type!!!");
        }
    }

    /**
     * Deletes an invite by id, and like deleteChat its result is typed as Object.
     */
    public static Observable<Object> deleteChatInvite(String inviteId) {
        return getApiManager().apiCalls
                .deleteInvite(inviteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reads from the same store the cookie jar writes to, so the string reflects cookies saved
     * from earlier responses.
     */
    private String getHttpCookie() {
        return cookieStore.getHttpCookie();
    }
}
