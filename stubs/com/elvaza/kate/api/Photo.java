// Stand-in for the VK client's Photo (the client is not served by any registry): a saved photo's
// owner and id.
package com.elvaza.kate.api;

import org.json.JSONObject;

public class Photo {
    public long pid;
    public long owner_id;

    public static Photo parse(JSONObject o) {
        Photo photo = new Photo();
        photo.pid = o.optLong("pid", o.optLong("id"));
        photo.owner_id = o.optLong("owner_id");
        return photo;
    }
}
