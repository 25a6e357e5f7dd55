package com.altetia.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's price and product services, served by Backend:
 * {@code service/callprice?type=getpricebyphone} answers the price per minute of a number from the rate table by
 * number prefix in stubs/data/callrates.txt (the longest prefix that matches; rc 99111, rate not available, when none
 * does), and {@code service/productsmanager?type=getproductslist} answers the product list of
 * stubs/data/products.txt to an account of the stack stand-in. Each request must be signed as the client signs it
 * (syspass of the number, regpass of the account).
 */
public class PriceBackend implements Backend.Service {
    /** The rc the client names ERRORCODE_RATENOTAVAILABLE. */
    static final int RC_RATE_NOT_AVAILABLE = 99111;
    static final int RC_REFUSED = 1;

    private static final List<String[]> RATES = StackCore.rows("stubs/data/callrates.txt");
    private final List<String[]> products = StackCore.rows("stubs/data/products.txt");

    /** The dollars a minute the rate table gives the number by its longest prefix, or null when no prefix matches. */
    static String rate(String number) {
        String[] best = null;
        for (String[] rate : RATES) {
            if (number.startsWith(rate[0]) && (best == null || rate[0].length() > best[0].length())) {
                best = rate;
            }
        }
        return best == null ? null : best[1];
    }

    @Override
    public String answer(String type, Map<String, String> form) {
        if ("getpricebyphone".equals(type)) {
            return price(form);
        } else if ("getproductslist".equals(type)) {
            return products(form);
        }
        return "rc=" + RC_REFUSED;
    }

    /** "rc=0&dollarPerMinute=<rate>" for a "+<digits>" number whose prefix the table has. */
    private String price(Map<String, String> form) {
        String number = form.getOrDefault("phoneMobile", "");
        if (!number.matches("\\+\\d+") || !sysPass(number).equals(form.get("syspass"))) {
            return "rc=" + RC_REFUSED;
        }
        String rate = rate(number);
        if (rate == null) {
            return "rc=" + RC_RATE_NOT_AVAILABLE;
        }
        return "rc=0&" + form.getOrDefault("answertype", "dollarPerMinute") + "=" + rate;
    }

    /** {"rc":0,"elements":[{"prodId","prodName","price","purchaseType"}…]} for an account of the stack stand-in. */
    private String products(Map<String, String> form) {
        String regCode = form.getOrDefault("regCode", "");
        if (StackServer.get().user(regCode) == null || !sysPass(regCode).equals(form.get("regpass"))) {
            return "{\"rc\":" + RC_REFUSED + ",\"elements\":[]}";
        }
        StringBuilder json = new StringBuilder("{\"rc\":0,\"elements\":[");
        for (int i = 0; i < products.size(); i++) {
            String[] product = products.get(i);
            json.append(i == 0 ? "" : ",").append("{\"prodId\":").append(quote(product[0])).append(",\"prodName\":")
                    .append(quote(product[1])).append(",\"price\":").append(quote(product[2]))
                    .append(",\"purchaseType\":").append(quote(product[3])).append('}');
        }
        return json.append("]}").toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** The signature the client makes: MD5 hex of the value and the shared key. */
    private static String sysPass(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((value + Backend.SYS_PASS_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
