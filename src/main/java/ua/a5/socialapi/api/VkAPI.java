/*
 * Posts text or an image with text to the user's wall on a social network through the Api client,
 * behind the SocialAPI interface. The constructor restores a saved session (token plus user id)
 * from shared preferences; if none is found, authenticate shows a WebView login dialog, and
 * VkontakteWebViewClient reads the session from the redirect URL, saves it and runs the pending
 * PostAuthAction. The share methods throw AuthenticateException until a session exists. They then
 * do their network work in an AsyncTask and report success or failure with a Toast on the UI
 * thread.
 */
package ua.a5.socialapi.api;

import static ua.a5.socialapi.constants.SocialApiConst.API_PREFS;
import static ua.a5.socialapi.constants.SocialApiConst.SOCIAL_API_DEDUG_TAG;
import static ua.a5.socialapi.constants.SocialApiConst.ErrorMessages.ILLEGAL_ARGUMENT_ERROR_TEMPLATE;
import static ua.a5.socialapi.constants.SocialApiConst.ErrorMessages.NULL_POINTER_ERROR_TEMPLATE;
import static ua.a5.socialapi.constants.SocialApiConst.Prefs.VK_ACCESS_TOKEN;
import static ua.a5.socialapi.constants.SocialApiConst.Prefs.VK_USER_ID;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.devsmart.android.StringUtils;
import com.example.cocialapi.R;
import com.elvaza.kate.api.Api;
import com.elvaza.kate.api.Auth;
import com.elvaza.kate.api.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ua.a5.socialapi.utils.Util;
import ua.a5.socialapi.utils.exceptions.AuthenticateException;

public final class VkAPI extends SocialAPI {

    private final Activity activity;
    private final String appId;
    private final String secretKey;
    /**
     * Non-null only while the login dialog is open; the web view client dismisses it and clears
     * it.
     */
    private Dialog authDialog;
    private Api vkApi;
    /**
     * User id of the session. It is only meaningful while vkApi is non-null.
     */
    private long userId;
    private String accessToken;
    /**
     * Callback saved by authenticate and run once after a successful login redirect, then cleared.
     */
    private PostAuthAction action;

    public VkAPI(Activity activity, String appId, String secretKey) {
        if (activity == null) {
            throw new NullPointerException(
                    String.format(NULL_POINTER_ERROR_TEMPLATE, "activity"));
        }
        if (StringUtils.isEmptyString(appId)) {
            throw new IllegalArgumentException(
                    String.format(ILLEGAL_ARGUMENT_ERROR_TEMPLATE, "appId"));
        }
        if (StringUtils.isEmptyString(secretKey)) {
            throw new IllegalArgumentException(
                    String.format(ILLEGAL_ARGUMENT_ERROR_TEMPLATE, "secretKey"));
        }
        this.activity = activity;
        this.appId = appId;
        this.secretKey = secretKey;
        // Must run after appId is set, because the restored Api client is built from it.
        tryCreateVkApi();
    }

    private void tryCreateVkApi() {
        SharedPreferences prefs = activity
                .getSharedPreferences(API_PREFS, Activity.MODE_PRIVATE);
        accessToken = prefs.getString(VK_ACCESS_TOKEN, null);
        // -1 marks an absent id. Both the token and the id are needed: a stored token with no id
        // leaves vkApi null, so isAuth stays false.
        long userId = prefs.getLong(VK_USER_ID, -1);
        if (accessToken != null && userId != -1) {
            vkApi = new Api(accessToken, appId);
            this.userId = userId;
        }
    }

    @Override
    public boolean isAuth() {
        // vkApi is set in only two places: when a saved session is restored, or when the login
        // redirect is parsed. Its presence is the whole session test.
        return vkApi != null;
    }

    @Override
    public void authenticate(PostAuthAction action) {
        // When a session already exists nothing is shown and the given action is not run, so
        // callers check isAuth first.
        if (!isAuth()) {
            this.action = action;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout = inflater.inflate(
                    R.layout.vk_auth_dialog, null);
            WebView vkWebView = (WebView) layout.findViewById(R.id.vk_auth_web_view);
            // The client is attached before the URL loads so that every page start, including the
            // final redirect, reaches onPageStarted.
            vkWebView.setWebViewClient(new VkontakteWebViewClient());
            builder.setView(layout);
            authDialog = builder.create();
            authDialog.show();
            vkWebView.loadUrl(Auth.getUrl(appId, Auth.getSettings()));
        }
    }

    @Override
    public void shareMessage(String message) {
        if (!isAuth()) {
            throw new AuthenticateException();
        }
        // Trimming means a whitespace-only message becomes empty; then no task runs and no Toast
        // appears.
        final String fMessage = message.trim();
        if (!fMessage.equals("")) {
            new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... objects) {
                    // Stays "fail" unless the wall post returns normally. Any exception from the
                    // call leaves it unchanged.
                    String result = "fail";
                    try {
                        vkApi.createWallPost(userId, fMessage, null, null, false, false, false, null, null, null, null);
                        result = "success";
                    } catch (Exception e) {
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(String result) {
                    // onPostExecute runs on the UI thread, which is why the Toasts are shown here
                    // and not in doInBackground.
                    if (result.equals("success")) {
                        Toast.makeText(activity, R.string.share_success, Toast.LENGTH_LONG).show();
                    }
                    if (result.equals("fail")) {
                        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                    }

                }
            }.execute();
        }
    }

    @Override
    public void shareImageAndMessage(String message, Bitmap image) {
        if (!isAuth()) {
            throw new AuthenticateException();
        }
        // A null message becomes empty, so an image is still posted with no text.
        final String fMessage = message == null ? "" : message.trim();
        // The bitmap is written to a file on the calling thread before the task starts. The
        // multipart upload needs a file, and onPostExecute deletes it.
        final File imageFile = Util.writeBitmapToFile(image, activity);

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... objects) {
                String result = "fail";
                try {
                    // Upload takes three steps in order: ask for an upload URL, POST the file
                    // there, then save the returned server, photo and hash values as a wall photo.
                    String url = vkApi.photosGetWallUploadServer(userId, null);

                    HttpClient httpclient = new DefaultHttpClient();

                    HttpPost httppost = new HttpPost(url);

                    MultipartEntity mpEntity = new MultipartEntity();
                    mpEntity.addPart("type", new StringBody("photo"));

                    ContentBody cbFile = new FileBody(imageFile);
                    mpEntity.addPart("photo", cbFile);
                    httppost.setEntity(mpEntity);

                    HttpResponse response = httpclient.execute(httppost);
                    String sr = EntityUtils.toString(response.getEntity());
                    // The connection manager is shut down only after the response body has been
                    // read into sr.
                    httpclient.getConnectionManager().shutdown();
                    JSONObject jo = new JSONObject(sr);
                    // optString gives an empty string for a missing key, so a bad upload reply
                    // fails later, in saveWallPhoto, and lands in the catch.
                    String server = jo.optString("server");
                    String photoStr = jo.optString("photo");
                    String hash = jo.optString("hash");

                    List<Photo> photoList = vkApi.saveWallPhoto(server, photoStr, hash, userId, null);
                    // Only the first saved photo is attached. An empty list throws here, which
                    // leaves result as "fail".
                    Photo photo = photoList.get(0);
                    Collection<String> attachments = new ArrayList<String>();
                    // Attachment id is "photo" + owner + "_" + pid, so owner 5 and pid 7 give
                    // "photo5_7".
                    attachments.add("photo" + photo.owner_id + "_" + photo.pid);
                    vkApi.createWallPost(userId, fMessage, attachments, null, false, false, false, null, null, null, null);
                    result = "success";
                } catch (Exception e) {
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.equals("success")) {
                    Toast.makeText(activity, R.string.share_success, Toast.LENGTH_LONG).show();
                }
                if (result.equals("fail")) {
                    Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                }
                // Runs after both outcomes, so the temporary image file is removed whether the
                // post succeeded or not.
                imageFile.delete();
            }
        }.execute();
    }

    /**
     * Watches every page that starts loading in the login dialog and ignores all of them except
     * the redirect URL. On a redirect without "error=", it parses the token and user id, builds
     * the Api client, stores both in preferences and runs the pending action. On an error redirect
     * or a parse failure, it shows the failure Toast instead. Every redirect dismisses the dialog.
     */
    private class VkontakteWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (url == null) {
                return;
            }
            // The fragment of the redirect url carries the access token, so it is not logged
            Log.i(SOCIAL_API_DEDUG_TAG, "url = " + (url.indexOf('#') >= 0 ? url.substring(0, url.indexOf('#')) : url));
            // Login and consent pages do not match the redirect prefix and simply load in the
            // dialog.
            if (url.startsWith(Auth.redirect_url)) {
                if (!url.contains("error=")) {
                    try {
                        String[] auth_result = Auth.parseRedirectUrl(url);

                        accessToken = auth_result[0];
                        String user_id = auth_result[1];
                        // A non-numeric user id throws NumberFormatException here, which the catch
                        // below reports with the failure Toast.
                        long id = Long.parseLong(user_id);

                        // vkApi and userId are set before the action runs, so a share call inside
                        // doAction sees isAuth as true.
                        vkApi = new Api(accessToken, appId);
                        userId = id;

                        SharedPreferences prefs = activity
                                .getSharedPreferences(API_PREFS, Activity.MODE_PRIVATE);
                        Editor editor = prefs.edit();
                        editor.putString(VK_ACCESS_TOKEN, accessToken);
                        editor.putLong(VK_USER_ID, userId);
                        // commit writes synchronously, so a later construction of this class
                        // restores the session through tryCreateVkApi.
                        editor.commit();
                        if (action != null) {
                            action.doAction();
                        }
                        // Cleared so that a second redirect cannot run the same share twice.
                        action = null;
                    } catch (Exception e) {
                        Log.e(SOCIAL_API_DEDUG_TAG, e.getMessage());
                        Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, R.string.share_fail, Toast.LENGTH_LONG).show();
                }
                authDialog.dismiss();
                authDialog = null;
            }
        }
    }
}
