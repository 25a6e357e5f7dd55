package com.altetia.standin;

import com.altetia.util.StringUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the backend's price and product services (part of the HTTP backend, see Backend):
 * {@code callprice?type=getpricebyphone} answers the price per minute of a number from the rate table by number
 * prefix in stubs/data/callrates.txt (the longest prefix that matches; rc 99111, rate not available, when none does),
 * and {@code productsmanager?type=getproductslist} answers the product list of stubs/data/products.txt to an account
 * the stack stand-in knows. Requests are checked with their syspass/regpass as the client makes them.
 */
public class PriceBackend implements HttpHandler {
    /** The rc the client names ERRORCODE_RATENOTAVAILABLE. */
    static final int RC_RATE_NOT_AVAILABLE = 99111;
    static final int RC_REFUSED = 1;

    private final List<String[]> rates = rows("stubs/data/callrates.txt");
    private final List<String[]> products = rows("stubs/data/products.txt");

    private static List<String[]> rows(String path) {
        try {
            List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
            return lines.subList(1, lines.size()).stream().filter(line -> !line.isEmpty()).map(line -> line.split("\t"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new IllegalStateException("the price backend's " + path + " can't be read", e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String type = decode(exchange.getRequestURI().getRawQuery()).getOrDefault("type", "");
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.endsWith("/callprice") && type.equals("getpricebyphone")) {
            body = price(form);
        } else if (path.endsWith("/productsmanager") && type.equals("getproductslist")) {
            body = products(form);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "rc=0&dollarPerMinute=<rate>" for a "+<digits>" number whose prefix the table has. */
    private String price(Map<String, String> form) {
        String number = form.getOrDefault("phoneMobile", "");
        if (!number.matches("\\+\\d+") || !StringUtil.getSysPass(number).equals(form.get("syspass"))) {
            return "rc=" + RC_REFUSED;
        }
        String[] best = null;
        for (String[] rate : rates) {
            if (number.startsWith(rate[0]) && (best == null || rate[0].length() > best[0].length())) {
                best = rate;
            }
        }
        if (best == null) {
            return "rc=" + RC_RATE_NOT_AVAILABLE;
        }
        return "rc=0&" + form.getOrDefault("answertype", "dollarPerMinute") + "=" + best[1];
    }

    /** {"rc":0,"elements":[{"prodId","prodName","price","purchaseType"}…]} for an account of the stack stand-in. */
    private String products(Map<String, String> form) {
        String regCode = form.getOrDefault("regCode", "");
        if (StackServer.get().user(regCode) == null || !StringUtil.getSysPass(regCode).equals(form.get("regpass"))) {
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

    private static Map<String, String> decode(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return values;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
