package com.seldario.small;

import java.util.regex.Pattern;

/**
 * Input rules: a phone is 1 and ten more digits, a password 8 to 30 letters or digits, a code (SMS
 * code or trade password) 6 to 10 digits.
 */
public class MatchUtils {
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final Pattern PASS = Pattern.compile("[a-zA-Z0-9]{8,30}");
    private static final Pattern CODE = Pattern.compile("\\d{6,10}");

    public static boolean matchPhone(String phone) {
        return PHONE.matcher(phone).matches();
    }

    public static boolean matchPass(String pass) {
        return PASS.matcher(pass).matches();
    }

    public static boolean matchCode(CharSequence code) {
        return CODE.matcher(code).matches();
    }
}
