/*
 * Sends asynchronous HTTP requests to a base URL fixed at build time and reports the outcome only
 * through two callbacks. Both send methods merge the caller's headers with a fixed set naming the
 * API and library levels and the Android release. httpSent issues get, post or delete.
 * httpFileSent decodes a local image, re-encodes it as PNG and posts it in a hand-built multipart
 * body. On a response, the matching callback first receives the body through setResponseBody and
 * is then run.
 */
package me.caldavio.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.calrofen.lovehunter.BuildConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.caldavio.model.User;
import me.caldavio.model.utils.CallbackNetwork;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public class NetworkRequest {
    /**
     * Each request goes to url + path by plain concatenation, so path must supply any separator
     * the base URL lacks.
     */
    private final String url;

    public NetworkRequest(){
        url = BuildConfig.CALDAVIO_API_URL;
    }

    public static Map<String, String> getBaseHeaders() {
        Map<String, String> headers = new HashMap<>();

        headers.put("x-caldavio-api", "1.0");
        headers.put("x-caldavio-library", "1.1.7");
        headers.put("x-caldavio-system", "Android " + Build.VERSION.RELEASE);

        return headers;
    }

    /**
     * The method string must match exactly in lower case; any other value sends nothing and runs
     * neither callback. The entity is used only for post, and customHeaders must be non-null
     * because it is iterated.
     */
    public void httpSent(String path, String method, Map<String, String> customHeaders, StringEntity entity,
                         final CallbackNetwork success, final CallbackNetwork failure) {
        // The first argument keeps the default SSL socket factory, which verifies certificates;
        // 80 and 443 are the HTTP and HTTPS ports.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);


        List<Header> baseHeaders = new ArrayList<Header>();
        // Headers are sent as a list with the custom ones first, so a name present in both maps is
        // sent twice rather than replaced.
        for (Map.Entry<String, String> customHeader : customHeaders.entrySet()) {
            baseHeaders.add(new BasicHeader(customHeader.getKey(), customHeader.getValue()));
        }
        for (Map.Entry<String, String> baseHeader : getBaseHeaders().entrySet()) {
            baseHeaders.add(new BasicHeader(baseHeader.getKey(), baseHeader.getValue()));
        }

        // On failure the response body may be null, and it is handed to the callback as it is.
        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                success.setResponseBody(response);
                success.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                System.out.println(Integer.toString(statusCode));
                if (null != response)
                    System.out.println(new String(response, Charset.forName("UTF-8")));

                failure.setResponseBody(response);
                failure.run();
            }
        };

        Header[] httpHeaders = baseHeaders.toArray(new BasicHeader[baseHeaders.size()]);

        // Requests time out after 15000 ms and are retried up to 3 times, 500 ms apart.
        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(3, 500);

        switch (method) {
            case "get":
                client.get(null, url + path, httpHeaders, null, responseHandler);
                break;
            case "post":
                client.post(null, url + path, httpHeaders, entity, "application/x-www-form-urlencoded;", responseHandler);
                break;
            case "delete":
                client.delete(null, url + path, httpHeaders, null, responseHandler);
        }
    }

    /**
     * fileUrl is a local file path handed to BitmapFactory, not a remote address; this upload
     * allows up to 5 retries.
     */
    public void httpFileSent(String path, String fileUrl, Map<String, String> customHeaders,
                             final CallbackNetwork success, final CallbackNetwork failure) {
        AsyncHttpClient client = new AsyncHttpClient();

        List<Header> baseHeaders = new ArrayList<Header>();
        for (Map.Entry<String, String> customHeader : customHeaders.entrySet()) {
            baseHeaders.add(new BasicHeader(customHeader.getKey(), customHeader.getValue()));
        }
        for (Map.Entry<String, String> baseHeader : getBaseHeaders().entrySet()) {
            baseHeaders.add(new BasicHeader(baseHeader.getKey(), baseHeader.getValue()));
        }

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                success.setResponseBody(response);
                success.run();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                failure.setResponseBody(response);
                failure.run();
            }
        };

        Header[] httpHeaders = baseHeaders.toArray(new BasicHeader[baseHeaders.size()]);

        client.setTimeout(15000);
        client.setMaxRetriesAndTimeout(5, 500);

        // Each part starts with "--" plus this boundary, and the body ends with "--" plus the
        // boundary plus "--". Because the boundary itself begins with a dash, the delimiter line
        // starts with three dashes.
        final String boundary = "-CaldavioNetworkRequestBoundary";

        ArrayList<Byte> body = new ArrayList<Byte>();

        try {
            // The two leading blank lines come before the first delimiter, where multipart readers
            // skip them as preamble. With the 31-character boundary, this start sequence is 4 + 2
            // + 31 + 2 = 39 bytes.
            byte[] startFlag = ("\r\n\r\n" + "--" + boundary + "\r\n").getBytes("UTF-8");

            for(byte b: startFlag) {
                body.add(b);
            }

            // The single part is named avatar, and its file name is the current user's id plus
            // .png, so the User instance must already hold an id.
            byte[] contentDisposition = ("Content-Disposition: form-data; name=\"avatar\"; filename=\"" +
                    User.getInstance().getId() + ".png\"" + "\r\n").getBytes("UTF-8");
            for(byte b: contentDisposition) {
                body.add(b);
            }

            byte[] contentType = "Content-Type: application/octet-stream\r\n\r\n".getBytes("UTF-8");

            for(byte b: contentType) {
                body.add(b);
            }

            // decodeFile returns null on an unreadable path or a file that is no image: the upload fails.
            Bitmap bitmap = BitmapFactory.decodeFile(fileUrl);
            // failure runs here without setResponseBody being called, and no request is sent.
            if (bitmap == null) {
                failure.run();
                return;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect; whatever the source
            // format, the uploaded bytes are PNG, matching the .png file name.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] fileBytes = stream.toByteArray();

            // If copying runs out of memory, the truncated body is not posted: the upload fails.
            try {
                for(byte b: fileBytes) {
                    body.add(b);
                }
            }
            catch (OutOfMemoryError e) {
                System.out.println("New avatar caused out of memory error. Try to compress it.");
                e.printStackTrace();
                failure.run();
                return;
            }

            byte[] closeEndFlag = ("\r\n" + "--" + boundary + "--\r\n").getBytes("UTF-8");

            for(byte b: closeEndFlag) {
                body.add(b);
            }

            byte[] resultBody = new byte[body.size()];
            for (int i = 0; i < body.size(); i++) {
                resultBody[i] = body.get(i);
            }

            ByteArrayEntity entity = new ByteArrayEntity(resultBody);
            // The multipart content type with its boundary is set on the entity and also passed to
            // post, so the server can find the part delimiters.
            entity.setContentType("multipart/form-data; boundary=" + boundary);

            client.post(null, url + path, httpHeaders, entity, "multipart/form-data; boundary="+boundary, responseHandler);

        } catch (UnsupportedEncodingException e1) {
            // Every Java platform must support UTF-8, so this branch is not reached in practice;
            // if it were, neither callback would run.
            e1.printStackTrace();
        }
    }
}
