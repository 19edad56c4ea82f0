package server;

import static server.TalkSGServer.err;
import static server.TalkSGServer.ok;
import static server.TalkSGServer.payload;

import org.bson.BasicBSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The stub server's identity commands: device init, registration and OTP, name, user info, device
 * update, deregistration; the pending-item queue (get_unack, del_unack); and the reports it only stores.
 */
class Identity {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(TalkSGServer s) {
        Store st = s.store;

        // init: skey and di go back RSA-encrypted (textbook RSA, as the app decrypts with NoPadding).
        s.on("init", r -> {
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(r.get("dev_pub_key"))));
            String skey = Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE);
            return ok("skey", rsa(key, skey), "di", rsa(key, st.next("d")), "urls", s.url());
        });

        // register: an OTP made for this request goes out by "SMS" (the outbox and the log).
        s.on("register", r -> {
            String phone = r.get("country_code", "") + r.get("phone", "");
            if (r.get("phone", "").isEmpty()) {
                return err(1, "Registration failed: no mobile number.");
            }
            if (st.userByMobile(phone) != null && !"Y".equals(r.get("force"))) {
                return err(25, "This number is registered on another device.");
            }
            String otp = String.format("%03d", RANDOM.nextInt(1000));
            st.otps.put(phone, otp);
            st.smsOutbox.add(phone + ": Your TalkSG code is " + otp);
            System.out.println("[sms] " + phone + ": Your TalkSG code is " + otp);
            return ok();
        });

        s.on("verify_otp", r -> {
            String phone = r.get("contact_id");
            String otp = st.otps.get(phone);
            if (otp == null || !otp.equals(r.get("otp"))) {
                return err(2, "The OTP is wrong. Please try again.");
            }
            st.otps.remove(phone);
            Store.User u = st.userByMobile(phone);
            if (u == null && r.user != null && r.user.mobile.startsWith("mob_")) {
                // a legacy account verifies its first mobile: the account keeps its id, name and data
                u = r.user;
                u.mobile = phone;
            } else if (u == null) {
                u = st.newUser(phone);
            }
            s.directory.joined(u);
            for (Store.User v : st.users.values()) {
                if (v.book.contains(phone)) {
                    // tell those who have the number in their address book that it is registered
                    StringBuilder reg = new StringBuilder();
                    for (String n : v.book) {
                        reg.append(st.userByMobile(n) == null ? "" : (reg.length() > 0 ? "," : "") + n);
                    }
                    st.piggy(v, "chk_reg_recip", TalkSGServer.b64(new BasicBSONObject("recip", reg.toString())));
                }
            }
            return userReply(s, u);
        });

        s.on("enter_name", r -> {
            r.user.name = r.get("name");
            return ok();
        });

        s.on("get_user_info", r -> {
            for (String id : r.get("contact_ids", "").split(",")) {
                Store.User u = st.userByMobile(id.trim());
                if (u != null) {
                    return userReply(s, u);
                }
            }
            return err(1, "No user with these numbers.");
        });

        s.on("update_device", r -> {
            r.user.deviceToken = r.get("device_token");
            return ok();
        });

        s.on("deregister", r -> {
            st.users.remove(r.user.userId);
            s.directory.left(r.user);
            return ok();
        });

        s.on("get_unack", r -> {
            BasicBSONObject reply = ok("en_orgs", s.directory.enOrgs(r.user), "url_upload", s.imgUrl());
            if (!s.directory.enOrgs(r.user).isEmpty()) {
                reply.put("subreq_admin_count", s.directory.subreqCount(r.user));
            }
            st.page(r.user, reply);
            return reply;
        });

        s.on("del_unack", r -> {
            for (String ref : r.get("msgRef", "").split(",")) {
                r.user.unack.remove(ref.trim());
            }
            return ok();
        });

        for (String report : new String[] {"feedback", "crash_report", "flight_record", "report_issue", "recv_late_unack"}) {
            s.on(report, r -> {
                st.reports.add(report + ": " + r.p);
                return ok();
            });
        }
    }

    /**
     * In the Base64 form: the OTP screen reuses one handler for every try, and only this form sets
     * its err_code again (to 0) after a refused code.
     */
    private static BasicBSONObject userReply(TalkSGServer s, Store.User u) {
        return payload(new BasicBSONObject("err_code", 0).append("user_id", u.userId).append("name", u.name)
                .append("options", u.options).append("mobile", u.mobile).append("en_orgs", s.directory.enOrgs(u)));
    }

    /** Textbook RSA (no padding) of an ASCII text, Base64. */
    private static String rsa(RSAPublicKey key, String text) {
        BigInteger m = new BigInteger(1, text.getBytes(StandardCharsets.UTF_8));
        byte[] c = m.modPow(key.getPublicExponent(), key.getModulus()).toByteArray();
        byte[] out = new byte[(key.getModulus().bitLength() + 7) / 8];
        int n = Math.min(c.length, out.length);
        System.arraycopy(c, c.length - n, out, out.length - n, n);
        return Base64.getEncoder().encodeToString(out);
    }
}
