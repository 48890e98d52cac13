// Stand-in for the maker's account sign-in SDK (not that SDK): phone registration with an SMS code,
// kept in memory. Codes it answers: 0 ok, 130019 phone not 11 digits, 130020 phone registered,
// 110013 password not 6-14 visible ASCII characters, 110012 password of one repeated character,
// 130017 more than 10 SMS codes for a phone in 24 hours, 130003 wrong SMS code, 130004 SMS code
// older than 10 minutes, 1 invalid user name, 110003 user name taken, 110031 empty image code id.
// The SMS code (6 digits) is logged (tag "SapiHelper") and readable with lastSmsCode(phone).
package com.baidu.sapi2;

import android.util.Log;

import com.baidu.sapi2.model.PhoneRegResponse;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SapiHelper {
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long CODE_LIFE = 10 * 60 * 1000L;
    private static final int DAILY_SMS_LIMIT = 10;
    private static final SapiHelper INSTANCE = new SapiHelper();

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "SapiHelper");
        t.setDaemon(true);
        return t;
    });
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Map<String, Long> mCodeTimes = new HashMap<String, Long>();
    private final Map<String, List<Long>> mSendTimes = new HashMap<String, List<Long>>();
    private final Set<String> mPhones = new HashSet<String>();
    private final Set<String> mUserNames = new HashSet<String>();
    private final AtomicInteger mGeneration = new AtomicInteger();

    /** A request's work; answers the code and sets result[0] to its object. */
    private interface Work {
        int run(Object[] result);
    }

    public static SapiHelper getInstance() {
        return INSTANCE;
    }

    /** For tests: the SMS code last sent to the phone, or null. */
    public static String lastSmsCode(String phone) {
        synchronized (INSTANCE) {
            return INSTANCE.mCodes.get(phone);
        }
    }

    /** For tests: forgets all accounts and SMS codes. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.mCodes.clear();
            INSTANCE.mCodeTimes.clear();
            INSTANCE.mSendTimes.clear();
            INSTANCE.mPhones.clear();
            INSTANCE.mUserNames.clear();
            INSTANCE.mGeneration.incrementAndGet();
        }
    }

    /** Drops every pending request: their callbacks are never called. */
    public void cancelRequest() {
        mGeneration.incrementAndGet();
        synchronized (this) {
            // waits out a callback being delivered right now
        }
    }

    public void regDataCheck(SapiCallBack cb, final String phone, final String username,
            final String password) {
        submit(cb, result -> {
            if (!isPhone(phone)) return 130019;
            if (mPhones.contains(phone)) return 130020;
            if (username != null && mUserNames.contains(username)) return 110003;
            return checkPassword(password);
        });
    }

    public void getSmsCode(SapiCallBack cb, String phone) {
        getSmsCode(cb, phone, null, null);
    }

    /** Sends a new 6-digit SMS code to the phone (the image code arguments are not asked for). */
    public void getSmsCode(SapiCallBack cb, final String phone, String vcodeStr, String verifyCode) {
        submit(cb, result -> {
            if (!isPhone(phone)) return 130019;
            long now = System.currentTimeMillis();
            List<Long> times = mSendTimes.get(phone);
            if (times == null) {
                times = new ArrayList<Long>();
                mSendTimes.put(phone, times);
            }
            times.removeIf(t -> now - t > DAY);
            if (times.size() >= DAILY_SMS_LIMIT) return 130017;
            times.add(now);
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mCodes.put(phone, code);
            mCodeTimes.put(phone, now);
            Log.i("SapiHelper", "SMS code for " + phone + ": " + code);
            return 0;
        });
    }

    /** Answers the address of the image code named by vcodeStr. */
    public void getVerifyImg(SapiCallBack cb, final String vcodeStr) {
        submit(cb, result -> {
            if (vcodeStr == null || vcodeStr.length() == 0) return 110031;
            result[0] = "http://img.example/sapi/verify?vcodestr=" + vcodeStr;
            return 0;
        });
    }

    /** Registers the phone when smsCode is the one last sent to it; answers a PhoneRegResponse. */
    public void phoneReg(SapiCallBack cb, final String phone, final String smsCode,
            final String username, final String password) {
        submit(cb, result -> {
            if (!isPhone(phone)) return 130019;
            if (username != null && !username.matches("[\\w\\u4e00-\\u9fa5]{1,14}")) return 1;
            if (username != null && mUserNames.contains(username)) return 110003;
            if (mPhones.contains(phone)) return 130020;
            int pw = checkPassword(password);
            if (pw != 0) return pw;
            String code = mCodes.get(phone);
            if (code == null || !code.equals(smsCode)) return 130003;
            if (System.currentTimeMillis() - mCodeTimes.get(phone) > CODE_LIFE) return 130004;
            mCodes.remove(phone);
            mCodeTimes.remove(phone);
            mPhones.add(phone);
            if (username != null) mUserNames.add(username);
            PhoneRegResponse response = new PhoneRegResponse();
            response.mBduss = "SAPI-" + phone;
            result[0] = response;
            return 0;
        });
    }

    private static boolean isPhone(String phone) {
        return phone != null && phone.matches("\\d{11}");
    }

    private static int checkPassword(String password) {
        if (password == null || !password.matches("[\\x21-\\x7e]{6,14}")) return 110013;
        if (password.matches("(.)\\1*")) return 110012;
        return 0;
    }

    /** Runs the work on the background thread unless cancelled first, then calls back. */
    private void submit(final SapiCallBack cb, final Work work) {
        final int generation = mGeneration.get();
        mWorker.execute(() -> {
            // Held through the callback, so a cancelRequest() that returned has stopped delivery.
            synchronized (SapiHelper.this) {
                if (generation != mGeneration.get()) return;
                Object[] result = new Object[1];
                int code = work.run(result);
                cb.onEvent(code, result[0]);
            }
        });
    }
}
