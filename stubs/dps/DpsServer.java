/*
 * Stand-in for the tokens' DPS/OOBA server, a remote service of the token issuer. An HTTP server on
 * 127.0.0.1 at a free port: it issues registration links for the tokens it knows, registers a device
 * (its FCM id and RSA public key) and answers with the token (seed encrypted with that key), takes a
 * new FCM id, unregisters a serial and records approve or deny for a sid. Answers are
 * {"code":0,...}, or another code with "msg": 1 bad request, 2 unknown sid, 3 unknown serial,
 * 4 unknown device, 5 already answered. It sends no pushes.
 */
package dps;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DpsServer {
    public final String projectId = "dps-stand-in", projectNumber = "100000000001";
    public final String companyId = "1", companyName = "Example Company";

    private static final int MAX_BODY = 65536;

    private static final class Tok {
        String name, seed, suite, device;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Tok> tokens = new HashMap<>();          // serial -> token
    private final Map<String, String> links = new HashMap<>();        // registration sid -> serial
    private final Map<String, String[]> devices = new HashMap<>();    // device id -> {FCM id, public key}
    private final Map<String, String> requests = new HashMap<>();     // request sid -> serial
    private final Map<String, String> answers = new HashMap<>();      // request sid -> "Y" or "N"

    public DpsServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String ackUrl() {
        return url() + "/ooba/ack";
    }

    /** serial: digits; seed: 18 digits with its checksum digits. */
    public synchronized void addToken(String name, String serial, String seed, String suite) {
        Tok t = new Tok();
        t.name = name;
        t.seed = seed;
        t.suite = suite == null ? "" : suite;
        tokens.put(serial, t);
    }

    /**
     * A VIEW URI for the token: the seed RC4-encrypted with the authorization code ac, with ac
     * itself if withAc, and with sid, pn and regurl (a new registration sid) if ooba.
     */
    public synchronized String link(String serial, String ac, boolean withAc, boolean ooba) throws Exception {
        Tok t = tokens.get(serial);
        if (t == null)
            throw new IllegalArgumentException("unknown serial " + serial);
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(ac.getBytes(StandardCharsets.UTF_8)), "ARCFOUR"));
        String seed = Base64.getEncoder().encodeToString(rc4.doFinal(t.seed.getBytes(StandardCharsets.US_ASCII)));
        StringBuilder sb = new StringBuilder(url()).append("/token?tn=").append(enc(t.name)).append("&sn=").append(enc(serial))
                .append("&seed=").append(enc(seed)).append("&suite=").append(enc(t.suite));
        if (withAc)
            sb.append("&ac=").append(enc(ac));
        if (ooba) {
            String sid = newSid();
            links.put(sid, serial);
            sb.append("&sid=").append(sid).append("&pn=").append(projectNumber).append("&regurl=").append(enc(url() + "/ooba/register"));
        }
        return sb.toString();
    }

    /** A new approve-or-deny request for the serial; its answer is posted to ackUrl() with this sid. */
    public synchronized String newRequest(String serial) {
        String sid = newSid();
        requests.put(sid, serial);
        return sid;
    }

    /** "Y", "N", or null while unanswered. */
    public synchronized String answer(String sid) {
        return answers.get(sid);
    }

    public synchronized boolean isRegistered(String serial) {
        Tok t = tokens.get(serial);
        return t != null && t.device != null;
    }

    /** The FCM id of the device that the serial is registered to, or null. */
    public synchronized String fcmId(String serial) {
        return isRegistered(serial) ? devices.get(tokens.get(serial).device)[0] : null;
    }

    private String newSid() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        byte[] out;
        if (path.equals("/logo.png")) { // the company's logo: a placeholder beside this file
            out = Files.readAllBytes(Paths.get("stubs/dps/company_logo.png"));
            ex.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            JsonObject answer;
            if (!"POST".equals(ex.getRequestMethod()) || !path.matches("/ooba/(register|update|unregister|ack)")) {
                status = 404;
                answer = reply(1, "Not found");
            } else {
                JsonObject in = null;
                try {
                    in = JsonParser.parseString(new String(ex.getRequestBody().readNBytes(MAX_BODY), StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    // answered as a bad request
                }
                answer = in == null ? reply(1, "Bad request") : process(path.substring(6), in);
            }
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject process(String op, JsonObject in) {
        String sid = str(in, "sid"), device = str(in, "deviceId"), fcm = str(in, "regId");
        switch (op) {
            case "register": {
                String serial = links.get(sid), key = str(in, "publicKey");
                if (serial == null)
                    return reply(2, "Unknown sid");
                if (!projectNumber.equals(str(in, "pn")) || key == null || device == null || fcm == null)
                    return reply(1, "Bad request");
                Tok t = tokens.get(serial);
                String seed;
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
                    seed = Base64.getEncoder().encodeToString(rsa.doFinal(t.seed.getBytes(StandardCharsets.US_ASCII)));
                } catch (Exception e) {
                    return reply(1, "Bad public key");
                }
                links.remove(sid);
                devices.put(device, new String[]{fcm, key});
                t.device = device;
                JsonObject r = reply(0, "OK"), company = new JsonObject();
                r.addProperty("tn", t.name);
                r.addProperty("sn", serial);
                r.addProperty("seed", seed);
                r.addProperty("suite", t.suite);
                r.addProperty("dps_url", url());
                r.addProperty("projectID", projectId);
                r.addProperty("projectNumber", projectNumber);
                r.addProperty("regId", fcm);
                company.addProperty("companyId", companyId);
                company.addProperty("companyName", companyName);
                company.addProperty("companyLogoName", "logo.png");
                company.addProperty("companyLogoUrl", url() + "/logo.png");
                r.add("company", company);
                return r;
            }
            case "update": {
                String[] d = devices.get(device);
                if (d == null)
                    return reply(4, "Unknown device");
                if (fcm == null)
                    return reply(1, "Bad request");
                d[0] = fcm;
                return reply(0, "OK");
            }
            case "unregister": {
                Tok t = tokens.get(str(in, "sn"));
                if (t == null || t.device == null || !t.device.equals(device))
                    return reply(3, "Unknown serial");
                t.device = null;
                return reply(0, "OK");
            }
            default: { // ack
                String r = str(in, "response");
                if (!requests.containsKey(sid))
                    return reply(2, "Unknown sid");
                if (!"Y".equals(r) && !"N".equals(r))
                    return reply(1, "Bad request");
                if (answers.containsKey(sid))
                    return reply(5, "Already answered");
                answers.put(sid, r);
                return reply(0, "OK");
            }
        }
    }

    private static String str(JsonObject in, String name) {
        return in.has(name) && in.get(name).isJsonPrimitive() ? in.get(name).getAsString() : null;
    }

    private static JsonObject reply(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }
}
