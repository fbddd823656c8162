// Part of the Facebook stand-in (sign-in service, not served here), not an SDK class: the one local
// account that signs in, read from System properties fb.id, fb.name, fb.email, fb.gender
// ("male"/"female") and fb.birthday ("MM/dd/yyyy").
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalAccount {

    private LocalAccount() {
    }

    public static String id() {
        return System.getProperty("fb.id", "100001");
    }

    public static String name() {
        return System.getProperty("fb.name", "Footpoint Tester");
    }

    public static String email() {
        return System.getProperty("fb.email", "tester@example.com");
    }

    public static String gender() {
        return System.getProperty("fb.gender", "male");
    }

    public static String birthday() {
        return System.getProperty("fb.birthday", "01/15/1990");
    }

    /** The token string of the account: "fb-" + id. */
    public static String token() {
        return "fb-" + id();
    }

    /** The profile with all the fields the stand-in knows (id, name, email, gender, birthday, link). */
    static JSONObject profile() throws JSONException {
        String id = id();
        JSONObject profile = new JSONObject();
        profile.put("id", id);
        profile.put("name", name());
        profile.put("email", email());
        profile.put("gender", gender());
        profile.put("birthday", birthday());
        profile.put("link", "https://www.facebook.com/" + id);
        return profile;
    }
}
