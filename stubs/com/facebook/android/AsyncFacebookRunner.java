// Stand-in for the legacy Facebook SDK's AsyncFacebookRunner (the SDK cannot run here): sends a
// Graph API request over HTTP on its own thread, as multipart form data with the session's token,
// and reports the answer to the listener.
package com.facebook.android;

import android.os.Bundle;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private final Facebook facebook;

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
                        final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(send(graphPath, parameters, httpMethod), state);
                } catch (FacebookError e) {
                    listener.onFacebookError(e, state);
                } catch (IllegalArgumentException e) {
                    listener.onMalformedURLException(new MalformedURLException(e.getMessage()), state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    private String send(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        MultipartEntityBuilder form = MultipartEntityBuilder.create();
        form.addTextBody("access_token", facebook.getAccessToken(), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
        for (String key : parameters.keySet()) {
            Object value = parameters.get(key);
            if (value instanceof byte[]) {
                form.addBinaryBody(key, (byte[]) value, ContentType.create("image/png"), key + ".png");
            } else {
                form.addTextBody(key, String.valueOf(value), ContentType.TEXT_PLAIN.withCharset("UTF-8"));
            }
        }
        HttpPost post = new HttpPost(Facebook.getGraphBaseUrl() + graphPath);
        post.setHeader("X-HTTP-Method-Override", httpMethod);
        post.setEntity(form.build());
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(post);
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() == 404) throw new FileNotFoundException(graphPath);
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                throw new FacebookError("unreadable answer: " + body);
            }
            if (json.has("error")) {
                throw new FacebookError(json.optJSONObject("error") == null ? json.optString("error")
                        : json.optJSONObject("error").optString("message"));
            }
            return body;
        } finally {
            client.close();
        }
    }

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }
}
