/*
 * Keeps circle-cropped avatar bitmaps per sender id in memory, backed by PNG files in app-private
 * storage and refreshed from the server. getAvatarForSender calls loadAvatarForSenderId on a cache
 * miss. That method stores the saved file or a default image right away, then asks the server for
 * the avatar URL and downloads it only when the URL differs from the last one recorded for that
 * sender. Every stored image passes through addAvatarImage, which crops it and notifies the
 * registered listener so views can redraw. saveNewAvatar uploads the current user's avatar on a
 * separate path.
 */
package me.caldavio.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import me.caldavio.R;
import me.caldavio.Caldavio;
import me.caldavio.model.utils.CallbackNetwork;
import me.caldavio.network.AsyncImageDownloader;
import me.caldavio.network.NetworkRequest;

public class AvatarManager {

    /**
     * Built eagerly at class load, so Caldavio.getInstance().getContext() must already return a
     * usable context before any AvatarManager call.
     */
    private static AvatarManager ourInstance = new AvatarManager();
    /**
     * Keyed by sender id; values are already cropped to a circle, so callers get display-ready
     * bitmaps.
     */
    HashMap<String,Bitmap> avatars;
    /**
     * Last avatar URL the server returned for each sender; a repeated URL skips the download.
     */
    HashMap<String, URL> avatarsURL;
    private AvatarLoadListener delegate;
    private Context context;
    private boolean isInitialized;

    private AvatarManager() {
        init(Caldavio.getInstance().getContext());
    }

    /**
     * Replaces both maps, so every sender's avatar is loaded again on its next request. The
     * initialized flag is only stored here; callers decide when to set it.
     */
    public void init(Context c){
        avatars = new HashMap<String, Bitmap>();
        avatarsURL = new HashMap<String, URL>();
        setContext(c);
        setInitialized(false);
    }

    /**
     * Reads the saved PNG directly, without touching the map or cropping. Any failure, such as a
     * missing file, yields the uncropped default resource image.
     */
    public Bitmap getNotificationAvatarForSender(String senderId){
        Bitmap a;
        try {
            a = BitmapFactory.decodeStream(this.getContext().getApplicationContext().openFileInput(senderId+".png"));
        } catch (Exception e) {
            a = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.caldavio_usr_blue);
        }

        return a;
    }

    /**
     * On a miss, the load call puts the saved or default image into the map synchronously, before
     * the get. The downloaded image replaces it later and is announced through the listener. A
     * null id returns the uncropped default.
     */
    public Bitmap getAvatarForSender(String senderId){
        Bitmap a;
        if (senderId!=null) {
            if (!avatars.containsKey(senderId))
                loadAvatarForSenderId(senderId);
            a = avatars.get(senderId);
        } else {
            a = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.caldavio_usr_blue);
        }
        return a;
    }

    /**
     * A null bitmap is swapped for the default image, so the map always gets an entry for the
     * sender. Any exception thrown by the listener is swallowed along with the no-delegate case.
     */
    public void addAvatarImage(Bitmap avatar, String senderId) {
        if (avatar==null){
            Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.caldavio_usr_blue);
            image = cropToCircle(image);
            avatars.put(senderId, image);
        } else {
            avatars.put(senderId, cropToCircle(avatar));
        }
        try {
            getDelegate().onAvatarLoaded();
        } catch (Exception e){
            // no listener registered
        }
    }

    /**
     * Uses the shorter side as the square size: 120x80 gives 80x80 with a radius-40 circle centred
     * at (40,40). The source rect takes the top-left square, so a wide image loses its right part
     * rather than being centred.
     */
    private Bitmap cropToCircle(Bitmap avatar) {
        int size;
        if (avatar.getWidth() > avatar.getHeight())
            size = avatar.getHeight();
        else
            size = avatar.getWidth();

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);

        paint.setAntiAlias(true);
        // Clears to fully transparent so that, after the SRC_IN draw keeps only pixels inside the
        // circle, the corners stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle((size) / 2, (size) / 2, size / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(avatar, rect, rect, paint);

        return output;
    }

    public void loadAvatarForSenderId(final String senderId){
        Bitmap a = null;
        try (InputStream in = this.getContext().getApplicationContext().openFileInput(senderId+".png")) {
            a = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // no cached avatar yet, the default one is shown until the download finishes
        } finally {
            // Runs in finally, so a placeholder is stored and the request is sent whether or not
            // the saved file could be read.
            addAvatarImage(a, senderId);
            CallbackNetwork success = new CallbackNetwork() {
                @Override
                public void run() {
                    try {
                        // The response body is the avatar URL as UTF-8 text; a malformed URL
                        // throws into the empty catch and leaves the current image in place.
                        final URL url = new URL(new String(getResponseBody(), Charset.forName("UTF-8")));
                        if (!url.equals(avatarsURL.get(senderId))) {
                            // The URL is recorded before the download runs, so a failed download
                            // is not tried again for the same URL until init clears the map.
                            avatarsURL.put(senderId, url);
                            AsyncImageDownloader imageDownloader = new AsyncImageDownloader(url.toString(), getContext(), new AsyncImageDownloader.ImageLoaderListener() {
                                @Override
                                public void onImageDownloaded(Bitmap image) {
                                    // Saving comes before adding; saveImageToFile writes only if the
                                    // map already holds an entry for the sender, which the
                                    // placeholder step guarantees.
                                    saveImageToFile(image, senderId);
                                    addAvatarImage(image, senderId);
                                }

                            });
                            imageDownloader.execute();
                        }
                    } catch (Exception e) {

                    }
                }
            };
            CallbackNetwork failure = new CallbackNetwork() {
                @Override
                public void run() {

                }
            };
            HashMap header = new HashMap<>();
            // The sender id goes both into the request path and into the user-id header.
            header.put("user-id", senderId);
            new NetworkRequest().httpSent("caldavio-server/rest/users/" + senderId + "/avatar", "get", header, null, success, failure);
        }
    }

    /**
     * Writes only when the image is non-null and the map already holds a bitmap for the sender.
     * PNG is lossless, so the quality value 100 has no effect. The write overwrites senderID.png,
     * the file both getters read.
     */
    public void saveImageToFile(Bitmap image, String senderID) {
        if (image != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            if (avatars.get(senderID) != null) {
                image.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                try {
                    FileOutputStream fos = this.getContext().getApplicationContext().openFileOutput(senderID+".png", Context.MODE_PRIVATE);
                    fos.write(outputStream.toByteArray());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void saveNewAvatar(String image, final Runnable success, final Runnable fail) {
        CallbackNetwork callback = new CallbackNetwork() {
            @Override
            public void run() {
                System.out.println("Avatars sent");
                success.run();
            }
        };
        CallbackNetwork callbackError = new CallbackNetwork() {
            @Override
            public void run() {
                System.out.println("Avatars sent failed" + (getResponseBody() == null ? "" : new String(getResponseBody(), Charset.forName("UTF-8"))));
                fail.run();
            }
        };
        HashMap header = new HashMap<String, String>();

        // Sends only when the image string and the current user id are both non-empty; otherwise
        // neither runnable runs, so a caller waiting on one gets no answer.
        if (!(image == null || image.equals("") || User.getInstance().getId() == null || User.getInstance().getId().equals(""))) {
            header.put("user-id", User.getInstance().getId());
            new NetworkRequest().httpFileSent("caldavio-server/rest/user/avatars/", image, header,callback, callbackError);
        }
    }

    public static AvatarManager getInstance(){
        return ourInstance;
    }

    public AvatarLoadListener getDelegate() {
        return delegate;
    }

    public void setDelegate(AvatarLoadListener delegate) {
        this.delegate = delegate;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setInitialized(boolean initialized) {
        isInitialized = initialized;
    }

    public interface AvatarLoadListener {
        public void onAvatarLoaded();
    }

}
