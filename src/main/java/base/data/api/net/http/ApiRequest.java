/*
 * Sends one POST with a JSON body and hands back the answer text through a callback. execute
 * starts a worker thread that runs post, then posts the result to a Handler on the context's main
 * looper, so onResponse always runs on the main thread. post turns every failure, including any
 * status other than 200, into a null result, so callers only ever see a body or null. The inputs
 * sit in final fields, so calling execute twice sends the same request twice.
 */
package base.data.api.net.http;

import android.content.Context;
import android.os.Handler;

import com.renbefen.icp.core.basecore.KastApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Posts JSON to the app's API off the main thread and hands the answer to the callback on the main thread
public class ApiRequest
{
    public interface Callback
    {
        // The answer's body, or null when the request failed
        void onResponse(String response);
    }

    /**
     * Used only to find the main looper that the answer is delivered on.
     */
    private final Context context;
    private final String postData;
    private final String url;
    private final Callback callback;

    // showProgress asks the screens for a progress dialog, which this core has none of
    public ApiRequest(Context context, boolean showProgress, String postData, String url, Callback callback) {
        this.context = context;
        this.postData = postData;
        // Without an address, the API address of the account settings
        this.url = url != null ? url : KastApplication.app.settings.apiUrl;
        this.callback = callback;
    }

    public void execute() {
        // A fresh thread for each call, because the blocking network call must not run on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = post();
                // Passing the result through the main looper lets the callback touch views;
                // response is final so the inner Runnable can capture it.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }).start();
    }

    private String post() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(postData.getBytes("UTF-8"));
            out.close();
            // Any other status, such as 204 or 500, gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4096-byte chunks until read reports the end with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }
}
