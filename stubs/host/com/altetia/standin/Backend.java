package com.altetia.standin;

import com.altetia.constant.VPHOConstant;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the HTTP backend that VPHOHttpManager posts to: the registration service
 * (service/addsmsclient?type=phonemobile|pin|profiledata|ivr). A small server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) on a free port. The accounts it creates are the stack stand-in's users
 * (StackServer.account), so the stack logs them on. It "sends" the PIN by SMS, or reads it out in a phone call, by
 * keeping those texts per number, where the host and the tests read them. Other services of the backend add their
 * path with handle(path, service): the price and product services are PriceBackend's. start() points
 * VPHOConstant's registration, price and product URLs at it.
 */
public final class Backend {
    /** A service behind one path: given the query's type and the form fields, it answers the reply body. */
    public interface Service {
        String answer(String type, Map<String, String> form);
    }

    /** The key the client signs each request with (syspass = MD5 hex of the number and this key). */
    static final String SYS_PASS_KEY = "SYS_PASS_KEY_PLACEHOLDER";
    /** How long a PIN stays valid. */
    static final long PIN_LIFETIME = 30 * 60 * 1000L;
    /** The languages the PIN call can speak. */
    static final List<String> CALL_LANGUAGES = Arrays.asList("en", "de", "it", "fr", "es");

    static final int RC_OK = 0;
    static final int RC_WRONG_PIN = 1;
    static final int RC_PHONE_IN_REG_PIN = 99880;
    static final int RC_NO_DEVICE_ID = 99973;
    static final int RC_SYSPASS = 99974;
    static final int RC_PIN_EXPIRED = 99977;
    static final int RC_NO_REG_PIN = 99978;
    static final int RC_USER_EXISTS = 99980;
    static final int RC_PHONE_FORMAT = 99986;
    static final int RC_CALL_NO_LANGUAGE = 77772;

    /** A number being verified: its PIN, when it was made, the country given. */
    private static class Registration {
        String pin;
        long madeAt;
        String country;
    }

    private static Backend sBackend;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "backend stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private final Map<String, List<String>> sms = new ConcurrentHashMap<>();
    private final Map<String, List<String>> calls = new ConcurrentHashMap<>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(threads);
        handle("/service/addsmsclient", this::registration);
        server.start();
    }

    /** Starts the backend (once per test) and points the app's registration URLs at it. */
    public static synchronized Backend start() {
        if (sBackend == null) {
            try {
                sBackend = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException("the backend stand-in can't listen on 127.0.0.1", e);
            }
            String service = sBackend.url("/service/addsmsclient?type=");
            VPHOConstant.REGISTRATION_VERIFY_PHONE_URL_RELEASE = service + "phonemobile";
            VPHOConstant.REGISTRATION_VERIFY_PIN_URL_RELEASE = service + "pin";
            VPHOConstant.REGISTRATION_VERIFY_NAME_URL_RELEASE = service + "profiledata";
            VPHOConstant.REGISTRATION_REQUEST_IVR_URL_RELEASE = service + "ivr";
            PriceBackend prices = new PriceBackend();
            sBackend.handle("/service/callprice", prices);
            sBackend.handle("/service/productsmanager", prices);
            VPHOConstant.CALLING_OUT_CHECK_PRICE_URL_RELEASE = sBackend.url("/service/callprice?type=getpricebyphone");
            VPHOConstant.CALLING_OUT_GET_PRODUCT_LIST_URL_RELEASE = sBackend.url("/service/productsmanager?type=getproductslist");
        }
        return sBackend;
    }

    static synchronized void stop() {
        if (sBackend != null) {
            sBackend.server.stop(0);
            sBackend.threads.shutdownNow();
            sBackend = null;
        }
    }

    /** The URL of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a path: a POST of form fields, answered with status 200 and the service's body. */
    public void handle(String path, Service service) {
        server.createContext(path, exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = form(query == null ? "" : query);
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = service.answer(params.get("type"), form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    // ---- what the phone of a number received: for the host and the tests ----

    /** The PIN the number is being verified with, or null. */
    public String pin(String number) {
        Registration registration = registrations.get(number);
        return registration == null ? null : registration.pin;
    }

    /** The SMS texts sent to the number, oldest first. */
    public List<String> sms(String number) {
        return new ArrayList<>(sms.getOrDefault(number, new ArrayList<>()));
    }

    /** What the PIN calls to the number said, oldest first. */
    public List<String> calls(String number) {
        return new ArrayList<>(calls.getOrDefault(number, new ArrayList<>()));
    }

    /** Lets the time pass after which the number's PIN is no longer valid. */
    public void outlivePin(String number) {
        registrations.get(number).madeAt -= PIN_LIFETIME;
    }

    // ---- the registration service ----

    private String registration(String type, Map<String, String> form) {
        if ("phonemobile".equals(type)) {
            return sendPin(form);
        } else if ("pin".equals(type)) {
            return verifyPin(form);
        } else if ("profiledata".equals(type)) {
            return profile(form);
        } else if ("ivr".equals(type)) {
            return callPin(form);
        }
        return rc(RC_WRONG_PIN);
    }

    /** Step 1 (and "send the SMS again"): makes the number's PIN, or keeps a valid one, and sends it by SMS. */
    private synchronized String sendPin(Map<String, String> form) {
        String number = form.get("phoneMobile");
        if (number == null || !number.matches("\\+[1-9][0-9]{8,14}")) {
            return rc(RC_PHONE_FORMAT);
        }
        if (!signed(form, number)) {
            return rc(RC_SYSPASS);
        }
        if (empty(form.get("deviceId"))) {
            return rc(RC_NO_DEVICE_ID);
        }
        Registration registration = registrations.get(number);
        boolean pending = registration != null && valid(registration);
        if (!pending) {
            registration = new Registration();
            registration.pin = String.format("%04d", random.nextInt(10000));
            registration.madeAt = System.currentTimeMillis();
            registrations.put(number, registration);
        }
        if (!empty(form.get("country"))) {
            registration.country = form.get("country");
        }
        sms.computeIfAbsent(number, n -> new CopyOnWriteArrayList<>()).add("Your VPHO PIN: " + registration.pin);
        if (StackServer.get().user(vname(number)) != null) {
            return rc(RC_USER_EXISTS);
        }
        return pending ? rc(RC_OK) + "&addinfo=" + RC_PHONE_IN_REG_PIN : rc(RC_OK);
    }

    /** Step 2: checks the PIN; creates the account (or finds the number's) and gives its login. */
    private synchronized String verifyPin(Map<String, String> form) {
        String number = form.get("phoneMobile");
        if (number == null || !signed(form, number)) {
            return rc(RC_SYSPASS);
        }
        Registration registration = registrations.get(number);
        if (registration == null) {
            return rc(RC_NO_REG_PIN);
        }
        if (!valid(registration)) {
            return rc(RC_PIN_EXPIRED);
        }
        if (!registration.pin.equals(form.get("pin"))) {
            return rc(RC_WRONG_PIN);
        }
        registrations.remove(number);
        boolean known = StackServer.get().user(vname(number)) != null;
        StackCore.User user = StackServer.get().account(number, registration.country);
        user.columns[12] = number;
        String login = "&username=" + user.vname() + "&password=" + user.password;
        if (known && !empty(user.columns[2]) && !empty(user.columns[3])) {
            return rc(RC_USER_EXISTS) + login + "&firstName=" + user.columns[2] + "&lastName=" + user.columns[3];
        }
        return rc(known ? RC_USER_EXISTS : RC_OK) + login;
    }

    /** Step 3: stores the account's first and last name (and country). */
    private String profile(Map<String, String> form) {
        String number = form.get("mobileNumber");
        if (number == null || !signed(form, number)) {
            return rc(RC_SYSPASS);
        }
        StackCore.User user = StackServer.get().user(vname(number));
        if (user == null) {
            return rc(RC_NO_REG_PIN);
        }
        if (empty(form.get("firstName")) || empty(form.get("lastName"))) {
            return rc(RC_WRONG_PIN);
        }
        synchronized (user) {
            user.columns[2] = form.get("firstName").trim();
            user.columns[3] = form.get("lastName").trim();
            if (!empty(form.get("country"))) {
                user.columns[5] = form.get("country").toLowerCase();
            }
        }
        return rc(RC_OK);
    }

    /** Step 2's "call me": a phone call to the number reads its PIN out, in the language asked for. */
    private synchronized String callPin(Map<String, String> form) {
        String number = form.get("phoneMobile");
        if (number == null || !signed(form, number)) {
            return rc(RC_SYSPASS);
        }
        Registration registration = registrations.get(number);
        if (registration == null) {
            return rc(RC_NO_REG_PIN);
        }
        if (!valid(registration)) {
            return rc(RC_PIN_EXPIRED);
        }
        if (!CALL_LANGUAGES.contains(form.get("language"))) {
            return rc(RC_CALL_NO_LANGUAGE);
        }
        calls.computeIfAbsent(number, n -> new CopyOnWriteArrayList<>())
                .add("[" + form.get("language") + "] Your PIN is " + String.join(" ", registration.pin.split("")));
        return rc(RC_OK);
    }

    private boolean valid(Registration registration) {
        return System.currentTimeMillis() - registration.madeAt < PIN_LIFETIME;
    }

    private static String vname(String number) {
        return "VN" + number.replace("+", "");
    }

    private static String rc(int code) {
        return "rc=" + code;
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static boolean signed(Map<String, String> form, String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((value + SYS_PASS_KEY).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(form.get("syspass"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
