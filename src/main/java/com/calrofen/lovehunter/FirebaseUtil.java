/*
 * Keeps each user's record under the UsersTable node of a Firebase Realtime Database in step with
 * the app, and sends push messages over HTTP to other users' device tokens. The profile, location,
 * token and access-date writers find a record by its stored id field and then write single fields,
 * while getUserData reads the access dates back into local storage through Utils. The send methods
 * build a JSON body and post it with OkHttp on an Rx io thread; the by-id variants first look up
 * the recipient's token and hold that io thread on a semaphore until the lookup answers.
 * Announcements live in four list nodes chosen by a gender and target-gender pair; each list is
 * trimmed to four entries on write and streamed to readers through a BehaviorSubject. Every method
 * is static, and all except getAnnouncementThread return nothing, so no failure reaches the
 * caller.
 */
package com.calrofen.lovehunter;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calrofen.lovehunter.activities.AuthActivity;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.models.AnnouncementMessage;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;
import com.calrofen.lovehunter.otherLibraries.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class FirebaseUtil {
    /**
     * Sent as "key=" followed by this value in the authorization header of every push request
     * below, so all three HTTP senders depend on it.
     */
    public static final String API_KEY = "YOUR_FCM_SERVER_KEY";

    /**
     * Builds a full UserModel from the server profile plus the access values stored on this
     * device, then writes it whole at UsersTable/<_id>. Null id, phone, name and gcmId become
     * empty strings. The write runs inside the callback of a one-time query, so it happens only
     * once the database answers; if the query is cancelled nothing is written. setValue replaces
     * every child of that node, so fields written by the single-field updaters below, such as
     * longitude and latitude, are replaced by what this model holds.
     */
    public static void updateProfile(final ProfileResponse profileResponse, final Context context) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/");
        final UserModel userModel = new UserModel();
        if(profileResponse.get_id() != null) {
            userModel.setId(profileResponse.get_id());
        } else {
            userModel.setId("");
        }
        if(profileResponse.getPhone() != null) {
            userModel.setPhone(profileResponse.getPhone());
        } else {
            userModel.setPhone("");
        }
        if(profileResponse.getName() != null) {
            userModel.setName(profileResponse.getName());
        } else {
            userModel.setName("");
        }
        // These four values are read from local storage via Utils, so this upload carries whatever
        // was last saved on this device, for example by getUserData.
        userModel.setHunterSignal(Utils.getNearChatAccess(context));
        userModel.setAnnoun(Utils.getAnnouncementDate(context));
        userModel.setVideo(Utils.getVideoDate(context));
        userModel.setAll(Utils.getAllDate(context));
        userModel.setGender(profileResponse.getGender());
        userModel.setTargetGender(profileResponse.getTargetGender());
        userModel.setStartAge(profileResponse.getAgeRangeStart());
        userModel.setEndAge(profileResponse.getAgeRangeEnd());
        if(profileResponse.getGcmId() != null) {
            userModel.setGcmId(profileResponse.getGcmId());
        } else {
            userModel.setGcmId("");
        }
        // A photo object with no profile URL leaves setPhoto uncalled, so the field keeps
        // UserModel's default, while a missing photo object writes an empty string. A found URL is
        // prefixed with BuildConfig.MEDIA_HOST_URL.
        if(profileResponse.getPhoto() != null) {
            if(profileResponse.getPhoto().getProfile() != null && profileResponse.getPhoto().getProfile().getUrl() != null) {
                userModel.setPhoto(BuildConfig.MEDIA_HOST_URL+profileResponse.getPhoto().getProfile().getUrl());
            }
        } else {
            userModel.setPhoto("");
        }
        // Age comes from the date of birth in the static AuthActivity.profile, not from
        // profileResponse. That static must be set before this runs, or the call throws a
        // NullPointerException.
        userModel.setAge(HLHelper.calculateAge(AuthActivity.profile.getDob()));
        userModel.setToken(FirebaseInstanceIDService.getToken());
        ref.child("UsersTable").orderByChild("id").startAt(profileResponse.get_id()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String key = dataSnapshot.getKey();
                Log.e("onChildAdded", "onChildAdded");
                // The write key is the raw _id from the profile, whichever records the query
                // returned.
                ref.child("UsersTable").child(profileResponse.get_id()).setValue(userModel);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Finds each record whose id field equals the given id and writes the location's longitude and
     * latitude under that record's key. The ChildEventListener stays attached after the first
     * results. onChildAdded therefore fires once for each match present now and again for any
     * matching record added later, each time writing the location captured by this call. Every
     * call attaches one more such listener.
     */
    public static void updateLocation(final String id, final Location location) {
        final DatabaseReference reference = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/");
        // equalTo matches on the stored id child, not on the node key, so the record is found even
        // when its key differs from the id.
        reference.child("UsersTable").orderByChild("id").equalTo(id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                // The writes go to the snapshot's own key, so they land on whichever node holds
                // that id. Longitude and latitude are two separate writes, not one update.
                reference.child("UsersTable").child(key).child("longitude").setValue(location.getLongitude());
                reference.child("UsersTable").child(key).child("latitude").setValue(location.getLatitude());
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same lookup-then-write pattern as updateLocation, storing billing in the hunterSignal field
     * of each record whose id matches. getUserData reads this field back as the near-chat access
     * value.
     */
    public static void updateBillingNearChat(final String id, final long billing) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/");
        ref.child("UsersTable").orderByChild("id").equalTo(id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                ref.child("UsersTable").child(key).child("hunterSignal").setValue(billing);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same pattern, writing billing to the announ field, which getUserData saves locally as the
     * announcement date.
     */
    public static void updateBuillingAnnoun(final String id, final long billing) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/");
        ref.child("UsersTable").orderByChild("id").equalTo(id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                ref.child("UsersTable").child(key).child("announ").setValue(billing);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same pattern, writing billing to the video field, which getUserData saves locally as the
     * video date.
     */
    public static void updateBuillingVideo(final String id, final long billing) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/");
        ref.child("UsersTable").orderByChild("id").equalTo(id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                ref.child("UsersTable").child(key).child("video").setValue(billing);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same pattern, writing billing to the all field. getUserData treats an all value later than
     * the current time as overriding the other three access values.
     */
    public static void updateBuillingAll(final String id, final long billing) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/");
        ref.child("UsersTable").orderByChild("id").equalTo(id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                ref.child("UsersTable").child(key).child("all").setValue(billing);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * One-time read of every record whose id matches, copying each record's four access values
     * into local storage through Utils. With several matching records the last one processed wins,
     * since each overwrites the same settings. With no match, or on cancel, nothing is saved and
     * the local values stay as they were.
     */
    public static void getUserData(String id, final Context context) {
        FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable").orderByChild("id").equalTo(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                    // getValue maps the snapshot's children onto UserModel's fields, which are
                    // read directly below.
                    UserModel userModel = dataSnapshot1.getValue(UserModel.class);
                    Utils.saveNearChatAccess(context, userModel.hunterSignal);
                    Utils.saveAnnouncementDate(context, userModel.announ);
                    Utils.saveVideoDate(context, userModel.video);
                    Utils.saveAllDate(context, userModel.all);
                    // Both sides are epoch milliseconds. Example: with all = 5,000 and now =
                    // 4,000, the three values saved above are replaced by 5,000. With all = 3,000
                    // they keep their own stored values. The test is strict, so all equal to now
                    // does not override.
                    long now = System.currentTimeMillis();
                    // an active "all" subscription overrides the separate access dates
                    if (userModel.all > now) {
                        Utils.saveNearChatAccess(context, userModel.all);
                        Utils.saveAnnouncementDate(context, userModel.all);
                        Utils.saveVideoDate(context, userModel.all);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Same lookup-then-write pattern, setting the token field that the by-id send methods read as
     * their push target.
     */
    public static void updateToken(final String id, final String token) {
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/");
        ref.child("UsersTable").orderByChild("id").equalTo(id).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                String key = dataSnapshot.getKey();
                ref.child("UsersTable").child(key).child("token").setValue(token);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Sends one push to a single device token. The notification title is read from
     * R.string.was_founded_prey, so context must be able to load resources. Age is sent as a
     * string in both payloads. The caller gets nothing back and is not told whether the send
     * worked.
     */
    public static void sendMessage(final String token,
                                   final String message,
                                   final String name,
                                   final int age,
                                   final String id,
                                   final String photo,
                                   final String screenState,
                                   final Context context) {
        // fromCallable defers the whole body until subscribe() below, and
        // subscribeOn(Schedulers.io()) runs it off the calling thread. A JSONException from put,
        // or any other throw, becomes false through onErrorResumeNext, so the bare subscribe()
        // never receives an error. An IOException from the call is caught inside and still yields
        // true. subscribe() takes no observer, so the boolean goes nowhere.
        Observable.fromCallable(() -> {
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            // The same text travels twice. It goes under data for the receiving app's code, and
            // under notification, whose body and title are what a system notification displays.
            RequestBody body = RequestBody.create(mediaType,
                    new JSONObject()
                            .put("to", token)
                            .put("data", new JSONObject()
                                    .put("message", message)
                                    .put("name", name)
                                    .put("id", id)
                                    .put("age", "" + age)
                                    .put("photo", photo)
                                    .put("screenState", screenState))
                            .put("notification", new JSONObject()
                                    .put("body", message)
                                    .put("title", context.getResources().getString(R.string.was_founded_prey))
                                    .put("age", "" + age)
                                    .put("photo", photo)
                                    .put("id", id))
                            .toString());
            // The same request shape is built in each of the three HTTP senders, so a change to
            // the endpoint or headers has to be made in every copy.
            Request request = new Request.Builder()
                    .url(BuildConfig.FCM_URL)
                    .post(body)
                    .addHeader("authorization", "key=" + API_KEY)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            // execute blocks this io thread until the server replies. The response status is not
            // inspected, so only a network failure is noticed, and it is only printed.
            try {
                client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();

    }

    /**
     * Works like sendMessage but takes a caller-chosen title and puts a second text in
     * data.messageTwo. It also puts the name in the notification and asks for a notification sound
     * named signal.mp3. It needs no Context. The by-id senders call it once for each matched
     * recipient.
     */
    public static void sendMessageTwo(final String token,
                                      final String message,
                                      final String messageTwo,
                                      final String title,
                                      final String name,
                                      final int age,
                                      final String id,
                                      final String photo,
                                      final String screenState) {
        Observable.fromCallable(() -> {
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            // Age is again stringified with "" + age, and both blocks carry id and photo so either
            // delivery path has them.
            RequestBody body = RequestBody.create(mediaType,
                    new JSONObject()
                            .put("to", token)
                            .put("data", new JSONObject()
                                    .put("message", message)
                                    .put("messageTwo", messageTwo)
                                    .put("name", name)
                                    .put("id", id)
                                    .put("age", "" + age)
                                    .put("photo", photo)
                                    .put("screenState", screenState))
                            .put("notification", new JSONObject()
                                    .put("body", message)
                                    .put("title", title)
                                    .put("age", "" + age)
                                    .put("name", name)
                                    .put("photo", photo)
                                    .put("id", id)
                                    .put("sound", "signal.mp3"))
                            .toString());
            Request request = new Request.Builder()
                    .url(BuildConfig.FCM_URL)
                    .post(body)
                    .addHeader("authorization", "key=" + API_KEY)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();

    }

    /**
     * Looks up every record whose id matches and sends each one's token the given state through
     * sendPreyClickState. The semaphore starts with zero permits, so tryAcquire holds the io
     * thread until a callback releases it or 30 seconds pass. Its result is ignored, and true is
     * returned either way.
     */
    public static void sendMessageByIdPreyState(final String id,
                                                final String state) {
        Observable.fromCallable(() -> {
            // the callable waits (at most 30 seconds) until the lookup has finished
            Semaphore semaphore = new Semaphore(0);
            // Database callbacks are delivered on the main thread, so the wait below blocks only
            // this io thread and not the callback that ends it.
            FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable").orderByChild("id").equalTo(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        final UserModel userModel = dataSnapshot1.getValue(UserModel.class);
                        // Each sendPreyClickState starts its own Rx task, so this loop only
                        // schedules the pushes and does not wait for them.
                        FirebaseUtil.sendPreyClickState(userModel.token, state);
                    }
                    semaphore.release();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    semaphore.release();
                }
            });
            // If the database answers after the timeout, the callback still runs and still sends;
            // the timeout bounds only how long the io thread is held.
            semaphore.tryAcquire(30, TimeUnit.SECONDS);
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();
    }

    /**
     * Sends a push with a data block only, holding the state value and a fixed screenState. With
     * no notification block, the payload carries nothing for a system notification to show.
     */
    public static void sendPreyClickState(final String token,
                                          final String state) {
        Observable.fromCallable(() -> {
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(mediaType,
                    new JSONObject()
                            .put("to", token)
                            .put("data", new JSONObject()
                                    .put("state", state)
                                    .put("screenState", "adwafw"))
                            .toString());
            Request request = new Request.Builder()
                    .url(BuildConfig.FCM_URL)
                    .post(body)
                    .addHeader("authorization", "key=" + API_KEY)
                    .addHeader("content-type", "application/json")
                    .addHeader("cache-control", "no-cache")
                    .build();

            try {
                client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();

    }

    /**
     * Looks up the recipient by id and sends each matching token one push via sendMessageTwo with
     * screenState hunter_signal. The name and age in that push are the recipient's own, read from
     * its record, while the id is myId and the photo is photoUrl. The title comes from
     * R.string.was_founded_prey. It waits at most 30 seconds for the lookup, as
     * sendMessageByIdPreyState does.
     */
    public static void sendMessageById(final String id,
                                       final String message,
                                       final String messageTwo,
                                       final String photoUrl,
                                       final String myId,
                                       final Context context) {
        Observable.fromCallable(() -> {
            Semaphore semaphore = new Semaphore(0);
            FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable").orderByChild("id").equalTo(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        final UserModel userModel = dataSnapshot1.getValue(UserModel.class);
                        // context is used from the callback after this method has returned, so the
                        // Context passed in must stay usable until the lookup answers.
                        FirebaseUtil.sendMessageTwo(userModel.token, message, messageTwo, context.getResources().getString(R.string.was_founded_prey), userModel.name, userModel.age, myId, photoUrl, "hunter_signal");
                    }
                    semaphore.release();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    semaphore.release();
                }
            });
            semaphore.tryAcquire(30, TimeUnit.SECONDS);
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();

    }

    /**
     * Same lookup and send as sendMessageById, but with a caller-given title, inviteMessage as the
     * text and a single space as messageTwo. It needs no Context because no resource is read.
     */
    public static void sendInviteMessageById(final String id,
                                             final String inviteMessage,
                                             final String title,
                                             final String photoUrl,
                                             final String myId) {
        Observable.fromCallable(() -> {
            Semaphore semaphore = new Semaphore(0);
            FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable").orderByChild("id").equalTo(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        final UserModel userModel = dataSnapshot1.getValue(UserModel.class);
                        // Every record whose id matches gets its own push, so duplicate records
                        // under one id mean duplicate invites.
                        FirebaseUtil.sendMessageTwo(userModel.token, inviteMessage, " ", title, userModel.name, userModel.age, myId, photoUrl, "hunter_signal");
                    }
                    semaphore.release();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    semaphore.release();
                }
            });
            semaphore.tryAcquire(30, TimeUnit.SECONDS);
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();

    }

    /**
     * Its body matches sendMessageById line for line, so both send the same push for the same
     * arguments.
     */
    public static void sendMessageByIdFirst(final String id,
                                            final String message,
                                            final String messageTwo,
                                            final String photoUrl,
                                            final String myId,
                                            final Context context) {
        Observable.fromCallable(() -> {
            Semaphore semaphore = new Semaphore(0);
            FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable").orderByChild("id").equalTo(id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        final UserModel userModel = dataSnapshot1.getValue(UserModel.class);
                        FirebaseUtil.sendMessageTwo(userModel.token, message, messageTwo, context.getResources().getString(R.string.was_founded_prey), userModel.name, userModel.age, myId, photoUrl, "hunter_signal");
                    }
                    semaphore.release();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    semaphore.release();
                }
            });
            semaphore.tryAcquire(30, TimeUnit.SECONDS);
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();

    }

    /**
     * Queries records by gender, selecting 1 when isMale is true and 0 otherwise. It keeps those
     * whose age lies inside ageFrom..ageTo and sends each one push via sendMessage with
     * screenState attract_hunters. The push carries the recipient's own name, age, id and photo.
     * If ageFrom is greater than ageTo, no record passes and nothing is sent.
     */
    public static void sendBroadcastNotifications(final boolean isMale,
                                                 final int ageFrom,
                                                 final int ageTo,
                                                 final String message,
                                                 final Context context) {
        Observable.fromCallable(() -> {
            Semaphore semaphore = new Semaphore(0);
            // The query can order by only one child, so age is filtered on the device after every
            // record of that gender has been downloaded.
            FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("UsersTable").orderByChild("gender").equalTo(isMale ? 1 : 0).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        final UserModel userModel = dataSnapshot1.getValue(UserModel.class);
                        // Both bounds are inclusive. Example: with 18 and 25, ages 18 and 25 are
                        // sent to and 26 is not.
                        if (userModel.age >= ageFrom && userModel.age <= ageTo) {
                            FirebaseUtil.sendMessage(userModel.token, message, userModel.name, userModel.age, userModel.id, userModel.photo, "attract_hunters", context);
                        }
                    }
                    semaphore.release();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    semaphore.release();
                }
            });
            semaphore.tryAcquire(30, TimeUnit.SECONDS);
            return true;
        }).subscribeOn(Schedulers.io()).onErrorResumeNext(throwable -> Observable.just(false)).subscribe();
    }

    /**
     * Prepends one announcement to the list node chosen by the gender pair and keeps at most four
     * entries in total. Only gender and targetGender values of 0 and 1 are handled, and any other
     * combination reads and writes nothing. A cancelled read leaves the list unchanged.
     */
    public static void sendAnnouncement(final AnnouncementMessage announcementMessage, final int gender, final int targetGender) {
        if (gender == 1 && targetGender == 1) {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListWW");
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // the new announcement goes first, followed by at most three of the stored ones
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    announcementMessageList.add(announcementMessage);
                    // i counts stored children from 1, and only i values 1 to 3 are added.
                    // Example: five stored items run i from 1 to 5, the first three are kept, and
                    // the written list has four entries with the new one at index 0. An empty node
                    // yields a list holding only the new announcement.
                    int i = 1;
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        if (i < 4) {
                            announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                        }
                        i++;
                    }
                    // setValue replaces the node with this list, so stored entries past the third
                    // are deleted from the database, not merely skipped. The list is stored as
                    // children keyed by index, with 0 being the newest.
                    ref.setValue(announcementMessageList);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else if (gender == 0 && targetGender == 1) {
            // Same read, trim and replace as above, on the AnnouncementListMW node for gender 0
            // with target 1.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListMW");
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    announcementMessageList.add(announcementMessage);
                    int i = 1;
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        if (i < 4) {
                            announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                        }
                        i++;
                    }
                    ref.setValue(announcementMessageList);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else if (gender == 1 && targetGender == 0) {
            // Same read, trim and replace, on the AnnouncementListWM node for gender 1 with target
            // 0.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListWM");
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    announcementMessageList.add(announcementMessage);
                    int i = 1;
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        if (i < 4) {
                            announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                        }
                        i++;
                    }
                    ref.setValue(announcementMessageList);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } else if (gender == 0 && targetGender == 0) {
            // Same read, trim and replace, on the AnnouncementListMM node for gender 0 with target
            // 0.
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListMM");
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    announcementMessageList.add(announcementMessage);
                    int i = 1;
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        if (i < 4) {
                            announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                        }
                        i++;
                    }
                    ref.setValue(announcementMessageList);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Returns a live stream of the announcement list for one gender pair. The listener is attached
     * when this method runs, not on subscribe. Each database change pushes a fresh array, in
     * getChildren order, into a BehaviorSubject, so a late subscriber first receives the latest
     * array. A cancelled read does nothing, so the stream neither errors nor completes.
     */
    public static Observable<AnnouncementMessage[]> getAnnouncementThread(final int gender, final int targetGender) {
        final BehaviorSubject<AnnouncementMessage[]> subject = BehaviorSubject.create();
        if (gender == 1 && targetGender == 1) {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListWW");
            final ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                    }
                    // toArray with an array sized to the list fills that array and returns it, so
                    // each emission is a new array the subscriber can keep.
                    subject.onNext(announcementMessageList.toArray(new AnnouncementMessage[announcementMessageList.size()]));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
            // addValueEventListener fires once with the current contents and then again after
            // every change to this node, until it is removed.
            ref.addValueEventListener(valueEventListener);
            // doOnUnsubscribe removes the listener when a subscriber unsubscribes. All subscribers
            // share this one listener, so the first one to unsubscribe stops updates for the
            // others too.
            return subject.doOnUnsubscribe(() -> ref.removeEventListener(valueEventListener));
        } else if (gender == 0 && targetGender == 1) {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListWM");
            final ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                    }
                    subject.onNext(announcementMessageList.toArray(new AnnouncementMessage[announcementMessageList.size()]));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
            // Same live listener as the first branch, on AnnouncementListWM for gender 0 with
            // target 1.
            ref.addValueEventListener(valueEventListener);
            return subject.doOnUnsubscribe(() -> ref.removeEventListener(valueEventListener));
        } else if (gender == 1 && targetGender == 0) {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListMW");
            final ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                    }
                    subject.onNext(announcementMessageList.toArray(new AnnouncementMessage[announcementMessageList.size()]));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
            // Same live listener, on AnnouncementListMW for gender 1 with target 0.
            ref.addValueEventListener(valueEventListener);
            return subject.doOnUnsubscribe(() -> ref.removeEventListener(valueEventListener));
        } else if (gender == 0 && targetGender == 0) {
            final DatabaseReference ref = FirebaseDatabase.getInstance().getReferenceFromUrl("https://app-db.example/").child("AnnouncementListMM");
            final ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    List<AnnouncementMessage> announcementMessageList = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : dataSnapshot.getChildren()) {
                        announcementMessageList.add(dataSnapshot1.getValue(AnnouncementMessage.class));
                    }
                    subject.onNext(announcementMessageList.toArray(new AnnouncementMessage[announcementMessageList.size()]));
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };
            // Same live listener, on AnnouncementListMM for gender 0 with target 0.
            ref.addValueEventListener(valueEventListener);
            return subject.doOnUnsubscribe(() -> ref.removeEventListener(valueEventListener));
        }
        // Reached only when gender or targetGender is outside 0 and 1. No listener is attached, so
        // this subject never emits.
        return subject;
    }
}
