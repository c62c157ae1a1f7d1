/*
 * Fetches one image over HTTP on AsyncTask's background thread and decodes it into a Bitmap.
 * onPostExecute then hands the result, or null, to the listener on the main thread.
 */
package me.caldavio.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image off the main thread and hands it to the listener on the main thread; the
 * bitmap is null when the download or decoding fails.
 */
public class AsyncImageDownloader extends AsyncTask<Void, Void, Bitmap> {

    private final String url;
    private final ImageLoaderListener listener;

    public AsyncImageDownloader(String url, Context context, ImageLoaderListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 15 seconds, and a stalled connect or read raises an IOException,
            // which becomes a null result.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null when the bytes are not a decodable image, so the
                // listener gets null in that case too.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        listener.onImageDownloaded(image);
    }

    public interface ImageLoaderListener {
        void onImageDownloaded(Bitmap image);
    }
}
