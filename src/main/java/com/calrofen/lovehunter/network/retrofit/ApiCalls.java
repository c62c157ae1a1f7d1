/*
 * Declares the app's REST endpoints as a Retrofit interface. Each method's annotation gives the
 * HTTP verb and a path relative to the client's base URL, and each returns an RxJava Observable
 * that performs the request when subscribed. Callers pass the session as the raw value of the
 * Cookie header; methods without that parameter do not add it themselves. Bodies and results are
 * the model classes from the requests and responses packages.
 */
package com.calrofen.lovehunter.network.retrofit;

import com.calrofen.lovehunter.network.retrofit.model.requests.AuthRequest;
import com.calrofen.lovehunter.network.retrofit.model.requests.ChatInviteRequest;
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

import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiCalls {

    @POST("auth/register")
    Observable<ProfileResponse> register(@Body AuthRequest authRequest);

    @POST("user/location")
    Observable<ProfileResponse> location(@Body LocationRequest locationRequest);

    /**
     * Sends the session in the Cookie header and the purchase details as the request body.
     */
    @POST("paytoplay")
    Observable<ProfileResponse> payToPlay(@Header("Cookie") String session, @Body PurchaseRequest purchaseRequest);

    @POST("auth/newcode")
    Observable<ProfileResponse> repeatSms(@Header("Cookie") String session, @Body AuthRequest authRequest);

    @POST("auth/login")
    Observable<ProfileResponse> authorization(@Body AuthRequest authRequest);

    @GET("settings")
    Observable<SettingsResponse> getSettings(@Header("Cookie") String session);

    @GET("user")
    Observable<ProfileResponse> getUserInfo(@Header("Cookie") String session);

    @PUT("user")
    Observable<ProfileResponse> editProfile(@Header("Cookie") String session, @Body ProfileRequest profileRequest);

    @Multipart
    @POST("user/photo")
    Observable<UploadResponse> changeUserAvatar(@Header("Cookie") String session, @Part MultipartBody.Part photo);

    /**
     * Uses the same multipart upload as changeUserAvatar, but posts to user/photoorigin.
     */
    @Multipart
    @POST("user/photoorigin")
    Observable<UploadResponse> changeUserOriginalAvatar(@Header("Cookie") String session, @Part MultipartBody.Part photo);

    @GET("hunt/prey")
    Observable<ProfileResponse> getStateHunt(@Header("Cookie") String session);

    /**
     * The response array is mapped to a list, one ProfileResponse per element.
     */
    @GET("hunt/near")
    Observable<List<ProfileResponse>> getNear(@Header("Cookie") String session);

    @GET("chats")
    Observable<List<ChatResponse>> getChats(@Header("Cookie") String session);

    /**
     * The chats-near variants mirror the chats endpoints under a separate prefix, with the same
     * parameter and response types.
     */
    @GET("chats-near")
    Observable<List<ChatResponse>> getChats_near(@Header("Cookie") String session);

    /**
     * Retrofit substitutes chatId, URL-encoded, for {slug}. No Cookie header is set, and the
     * Object type leaves the response untyped.
     */
    @DELETE("chats/{slug}")
    Observable<Object> deleteChat(@Path("slug") String chatId);

    @DELETE("chats-near/{slug}")
    Observable<Object> deleteChat_near(@Path("slug") String chatId);

    @POST("chats/start")
    Observable<MessageResponse> startChat(@Body StartChatRequest startChatRequest);

    @POST("chats-near/start")
    Observable<MessageResponse> startChat_near(@Body StartChatRequest startChatRequest);

    /**
     * Retrofit omits any query parameter passed as null. For example, chatId "abc" with page 2
     * requests chats/lastmessages?chatId=abc&page=2, while a null page drops the page parameter.
     */
    @GET("chats/lastmessages")
    Observable<MessageResponse> getLastMessages_friends(@Header("Cookie") String session, @Query("chatId") String chatId, @Query("page") Integer page);

    @GET("chats-near/lastmessages")
    Observable<MessageResponse> getLastMessages_near(@Header("Cookie") String session, @Query("chatId") String chatId, @Query("page") Integer page);

    @POST("chats-invite/response")
    Observable<RespondToChatInviteResponse> respondToChatInvite(@Body RespondToChatInviteRequest request);

    /**
     * Sending an invite carries the session, while respondToChatInvite sends only its request
     * body.
     */
    @POST("chats-invite/send")
    Observable<ChatInviteResponse> sendChatInvite(@Header("Cookie") String session, @Body ChatInviteRequest request);

    /**
     * The invite id to delete is taken from the argument named chatId.
     */
    @DELETE("chats-invite/{slug}")
    Observable<Object> deleteInvite(@Path("slug") String chatId);

    /**
     * Outgoing and incoming invites share InvitesResponse and differ only in path.
     */
    @GET("chats-invite/outgoing")
    Observable<InvitesResponse> getChatInvites_outgoing(@Header("Cookie") String session);

    @GET("chats-invite")
    Observable<InvitesResponse> getChatInvites(@Header("Cookie") String session);

    /**
     * Meetings and news each arrive as a response array that is mapped to a list.
     */
    @GET("meetings")
    Observable<List<MeetingsResponse>> getMeetingsPlaces(@Header("Cookie") String session);

    @GET("news")
    Observable<List<NewsResponse>> getNews(@Header("Cookie") String session);

    /**
     * Typed as Object, so subscribers get an untyped body.
     */
    @POST("auth/verify")
    Observable<Object> verificationCode(@Header("Cookie") String session, @Body VerificationRequest verificationRequest);


}
