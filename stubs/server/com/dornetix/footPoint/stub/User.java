/*
 * Part of the stand-in for the FootPoint app's backend server (see StubServer). Not part of the
 * app: it only exists so that the tests and the local start have a server to talk to.
 *
 * One account as the stand-in server keeps it. The fields are public so that tests can read (and,
 * to set up a case, change) them; the server changes them only while holding its own lock.
 */
package com.dornetix.footPoint.stub;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class User {

    /** One finished mission. */
    public static class MissionRecord {
        public final String missionId;
        /** Epoch seconds. */
        public final long time;
        /** Server-local day, "yyyy-MM-dd". */
        public final String day;
        public final int goldpoint;
        public final int silverpoint;

        public MissionRecord(String missionId, long time, String day, int goldpoint, int silverpoint) {
            this.missionId = missionId;
            this.time = time;
            this.day = day;
            this.goldpoint = goldpoint;
            this.silverpoint = silverpoint;
        }
    }

    /** One feedback form as sent. */
    public static class Feedback {
        public final String name;
        public final String email;
        public final String cellphone;
        public final String content;
        public final long time;

        public Feedback(String name, String email, String cellphone, String content, long time) {
            this.name = name;
            this.email = email;
            this.cellphone = cellphone;
            this.content = content;
            this.time = time;
        }
    }

    /** One redeemed gift: its serials (serial, or serial and password), and the shipping or donation note. */
    public static class GiftRecord {
        public final String giftId;
        public final int type;
        public final List<String> serials;
        /** {name, tel, address} for shipped gifts, {name} for donations, empty otherwise. */
        public final org.json.JSONObject note;
        public final int goldpoint;
        public final int silverpoint;
        /** Epoch seconds. */
        public final long time;
        /** Epoch seconds; 0 when the serial does not expire. */
        public final long expireTime;

        public GiftRecord(String giftId, int type, List<String> serials, org.json.JSONObject note, int goldpoint,
                          int silverpoint, long time, long expireTime) {
            this.giftId = giftId;
            this.type = type;
            this.serials = serials;
            this.note = note;
            this.goldpoint = goldpoint;
            this.silverpoint = silverpoint;
            this.time = time;
            this.expireTime = expireTime;
        }
    }

    /** One saved shipping address. */
    public static class Address {
        public final String id;
        public String name;
        public String cellphone;
        public String zipcode;
        public String address;
        /** The default address; a user has at most one. */
        public boolean primary;

        public Address(String id, String name, String cellphone, String zipcode, String address, boolean primary) {
            this.id = id;
            this.name = name;
            this.cellphone = cellphone;
            this.zipcode = zipcode;
            this.address = address;
            this.primary = primary;
        }
    }

    public String id;
    public String fbId;
    public String email = "";
    public boolean emailValided;
    public String cellphone = "";
    public boolean cellphoneValided;
    public boolean hasSetPwd;
    public String nickName = "";
    public String firstName = "";
    public String middleName = "";
    public String lastName = "";
    /** Epoch seconds of the birthday at 00:00 GMT+8 (the app formats it in GMT+8); 0 when unknown. */
    public long birthday;
    /** "1" male, "2" female, "" unknown (the app's codes). */
    public String gender = "";
    public String fromUId = "";
    public long regTime;
    public long lastLogin;
    public String lastIp = "";
    public String affiliateCode;
    public boolean isour;

    public int goldpoint;
    public int silverpoint;
    public int expireGoldpoint;
    public int expireSilverpoint;
    public int donatedGoldpoint;
    public int donatedSilverpoint;
    public int giftCount;
    public int invitedCount;

    /** What the last sign-in sent. */
    public String pushToken = "";
    public String location = "";
    public String platform = "";
    public String platformVersion = "";
    public String platformType = "";
    public String adId = "";

    /** Every token issued to this user (all stay valid). */
    public final List<String> tokens = new ArrayList<>();
    /** Finished missions, oldest first. */
    public final List<MissionRecord> missions = new ArrayList<>();
    /** Days signed in ("yyyy-MM-dd", server-local). */
    public final TreeSet<String> rollcallDays = new TreeSet<>();
    /** Follow-up (kid) missions unlocked for this user. */
    public final Set<String> unlockedMissions = new LinkedHashSet<>();
    /** Gift ids this user may now redeem (granted by missions). */
    public final Set<String> redeems = new LinkedHashSet<>();
    /** Coupon ids this user holds. */
    public final Set<String> coupons = new LinkedHashSet<>();
    public final List<Feedback> feedback = new ArrayList<>();
    /** Redeemed gifts, oldest first. */
    public final List<GiftRecord> gifts = new ArrayList<>();
    /** Saved shipping addresses, oldest first. */
    public final List<Address> addresses = new ArrayList<>();

    /** The token of the latest sign-in, or null. */
    public String token() {
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    public int missionCount() {
        return missions.size();
    }

    /** How many times the mission was finished. */
    public int timesDone(String missionId) {
        int n = 0;
        for (MissionRecord r : missions) {
            if (r.missionId.equals(missionId)) {
                n++;
            }
        }
        return n;
    }

    public boolean doneOn(String missionId, String day) {
        for (MissionRecord r : missions) {
            if (r.missionId.equals(missionId) && r.day.equals(day)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "User{id=" + id + ", fbId=" + fbId + ", gold=" + goldpoint + ", silver=" + silverpoint
                + ", missions=" + missions.size() + ", rollcall=" + rollcallDays + "}";
    }
}
