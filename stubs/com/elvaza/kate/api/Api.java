// Stand-in for the VK client's Api (the client is not served by any registry): the three API
// methods the sharing library calls, sent over HTTP with the access token to the system property
// vk.apiBaseURL, else VK's API host. An answer with an error throws.
package com.elvaza.kate.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class Api {
    private final String access_token;
    private final String api_id;

    public Api(String access_token, String api_id) {
        this.access_token = access_token;
        this.api_id = api_id;
    }

    /**
     * Only owner_id, text and attachments are sent. The other arguments are ignored here, whereas
     * the VK client passes them to wall.post as parameters.
     */
    public long createWallPost(long owner_id, String text, Collection<String> attachments, String export,
                               boolean services, boolean from_group, boolean signed, String lat, String lon,
                               Long publish_date, Long post_id) throws Exception {
        String params = "owner_id=" + owner_id + "&message=" + URLEncoder.encode(text, "UTF-8");
        if (attachments != null) {
            StringBuilder list = new StringBuilder();
            for (String a : attachments) list.append(list.length() == 0 ? "" : ",").append(a);
            params += "&attachments=" + URLEncoder.encode(list.toString(), "UTF-8");
        }
        return call("wall.post", params).getJSONObject("response").getLong("post_id");
    }

    public String photosGetWallUploadServer(Long user_id, Long group_id) throws Exception {
        return call("photos.getWallUploadServer", "uid=" + user_id)
                .getJSONObject("response").getString("upload_url");
    }

    public ArrayList<Photo> saveWallPhoto(String server, String photo, String hash, Long user_id, Long group_id)
            throws Exception {
        JSONArray array = call("photos.saveWallPhoto", "server=" + URLEncoder.encode(server, "UTF-8")
                + "&photo=" + URLEncoder.encode(photo, "UTF-8") + "&hash=" + URLEncoder.encode(hash, "UTF-8")
                + "&uid=" + user_id).getJSONArray("response");
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (int i = 0; i < array.length(); i++) photos.add(Photo.parse(array.getJSONObject(i)));
        return photos;
    }

    private JSONObject call(String method, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("vk.apiBaseURL", "https://api.vk.com/method/") + method).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write((params + "&access_token=" + URLEncoder.encode(access_token, "UTF-8")).getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        in.close();
        JSONObject json = new JSONObject(body.toString("UTF-8"));
        if (json.has("error")) throw new Exception(json.getJSONObject("error").optString("error_msg"));
        return json;
    }
}
