/*
 * Part of the stand-in for the FootPoint app's backend server (see StubServer). Not part of the
 * app: it only exists so that the tests and the local start have a server to talk to.
 *
 * One account as the stand-in server keeps it. The fields are public so that tests can read (and,
 * to set up a case, change) them; the server changes them only while holding its own lock.
 */
package com.dornetix.footPoint.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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

    /** One saved shipping address. */
    public static class Address {
        public final String id;
        public String name;
        public String address;
        public String cellphone;
        public String zipcode;
        public boolean primary;

        public Address(String id) {
            this.id = id;
        }
    }

    /**
     * One gift redeemed: its serials (a second one is the password), the expiry (types 1-3), and
     * the shipping (type 4: name, tel, address; shipped once it has a serial) or the donation
     * name (type 5, in noteName).
     */
    public static class GiftRecord {
        public final String giftId;
        /** Epoch seconds. */
        public final long time;
        public final int goldpoint;
        public final int silverpoint;
        public final List<String> serials = new ArrayList<>();
        /** Epoch seconds; 0 when the gift does not expire. */
        public long expireTime;
        public String noteName = "";
        public String noteTel = "";
        public String noteAddress = "";
        public boolean shipped;

        public GiftRecord(String giftId, long time, int goldpoint, int silverpoint) {
            this.giftId = giftId;
            this.time = time;
            this.goldpoint = goldpoint;
            this.silverpoint = silverpoint;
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
    /** The inviter's id once this user entered an invite code, else "". */
    public String fromUId = "";
    /** When the invite code was entered (epoch seconds), and what it brought the inviter. */
    public long invitedTime;
    public int byGoldpoint;
    public int bySilverpoint;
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
    /** Coupons this user has used: coupon id to the code shown as its barcode. */
    public final Map<String, String> usedCoupons = new LinkedHashMap<>();
    /** Activation (redeem) codes this user has entered, as typed in upper case. */
    public final Set<String> redeemCodes = new LinkedHashSet<>();
    public final List<Feedback> feedback = new ArrayList<>();
    /** Gifts redeemed, oldest first (add them with addGift). */
    public final List<GiftRecord> gifts = new ArrayList<>();
    /** News ids this user has opened (newsPlay). */
    public final Set<String> readNews = new LinkedHashSet<>();
    /** Saved shipping addresses, oldest first; at most one is primary. */
    public final List<Address> addresses = new ArrayList<>();
    /** Numbers the next address id. */
    public int addressSeq;
    /** The verification code last sent to the cellphone ("SMS"), or null. */
    public String cellphoneAuthcode;

    /** The token of the latest sign-in, or null. */
    public String token() {
        return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
    }

    /** Keeps a redeemed gift and counts it (gift_count). */
    public void addGift(GiftRecord gift) {
        gifts.add(gift);
        giftCount++;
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
