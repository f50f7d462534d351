/*
 * Stand-in for the app's backend (registration, settings, balance, billing, rates), written from
 * the app's callers; keeps its state in memory.
 *
 * Listens on 127.0.0.1, port 80 (http) and 443 (https), with the same handlers on both, and routes
 * by the last path segment, so every host name and folder the app uses reaches it. Every reply is
 * XML: <array><string>..</string>..</array>, the list ServerApi.xmlToList returns. For the account
 * endpoints the first element is the status (ServerApi's codes; 0 = success).
 *
 * Runs until killed; the tests (AppTestBase) start it as:
 *   java -cp target/test-classes backend.Backend --keystore target/backend/server.p12
 *       [--password changeit] [--country "United States,1"] [--rates stubs/backend/rates.csv]
 *       [--sip-server sip.server.example] [--message "text every account is shown"] [--message-url URL]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    // Status codes, as ServerApi names them.
    static final String OK = "0", ERR_INCORRECT_NUMBER = "1", ERR_USER_DOESNT_EXIST = "2",
            ERR_USER_ALREADY_EXISTS = "3", ERR_BILLING = "6", ERR_UPDATE_EMAIL = "7", ERR_PWD = "8",
            ERR_CREDIT = "9", ERR_UDID = "10";

    static final BigDecimal PROMOTION = new BigDecimal("0.25");
    static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    /** getcountry.php: documentation address ranges and their "country,prefix" reply; loopback gets --country. */
    static final Map<String, String> ADDRESS_COUNTRIES = Map.of(
            "192.0.2.0/24", "United States,1",
            "198.51.100.0/24", "United Kingdom,44",
            "203.0.113.0/24", "Italy,39",
            "2001:db8::/32", "Germany,49");

    static String storePassword = "changeit", keystore, country, rates = "stubs/backend/rates.csv",
            sipServer = "sip.server.example", message = "", messageUrl = "";
    static List<String> rateRows;

    static final class Account {
        String phone, password;
        long internalId;
        BigDecimal balance = PROMOTION;
        boolean paid, numberCorrected;
        String appVersion = "", email = "";
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final Set<String> udids = new HashSet<>(), tids = new HashSet<>(); // seen udids and TIDs
    static long nextInternalId = 100001;
    static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (value == null ? "" : args[i]) {
                case "--keystore" -> keystore = value;
                case "--password" -> storePassword = value;
                case "--country" -> country = value;
                case "--rates" -> rates = value;
                case "--sip-server" -> sipServer = value;
                case "--message" -> message = value;
                case "--message-url" -> messageUrl = value;
                default -> usage();
            }
        }
        if (keystore == null)
            usage();
        rateRows = Files.readAllLines(Path.of(rates)).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();

        char[] pw = storePassword.toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(keystore), pw), pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        Executor pool = Executors.newCachedThreadPool();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : List.of(http, https)) {
            s.createContext("/", Backend::handle);
            s.setExecutor(pool);
            s.start();
        }
        System.out.println("backend listening on http://127.0.0.1:80 and https://127.0.0.1:443");
        // the servers' threads keep the program running until it is killed
    }

    static void usage() {
        System.err.println("usage: backend.Backend --keystore FILE.p12 [--password PASSWORD]"
                + " [--country \"Name,prefix\"] [--rates FILE.csv] [--sip-server HOST] [--message TEXT] [--message-url URL]");
        System.exit(2);
    }

    // ---- HTTP ----

    /** The merged query and form parameters (a missing one reads ""), and the caller's address. */
    record Request(Map<String, String> params, InetAddress remote) {
        String get(String name) {
            return params.getOrDefault(name, "");
        }
    }

    interface Endpoint {
        List<String> reply(Request rq) throws Exception;
    }

    /** Ends a request with a reply that is just this status code. */
    static final class Failure extends RuntimeException {
        Failure(String code) {
            super(code);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Endpoint endpoint = switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "new_user2.php" -> Backend::newUser;
            case "init2.php" -> Backend::initialSettings;
            case "get_balance.php" -> Backend::balance;
            case "verupdate1.php" -> Backend::versionUpdate;
            case "change_num.php" -> Backend::changeNumber;
            case "billing_recharge_a.php" -> Backend::recharge;
            case "update_email.php" -> Backend::updateEmail;
            case "rats.php" -> rq -> rateRows;
            case "getcountry.php" -> rq -> List.of(Objects.requireNonNullElse(countryFor(rq.remote(), country), ""));
            default -> null;
        };
        if (endpoint == null) {
            send(ex, 404, "not found: " + path + "\n");
            return;
        }
        Map<String, String> params = new HashMap<>();
        try {
            parseForm(ex.getRequestURI().getRawQuery(), params);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "bad form: " + e.getMessage() + "\n");
            return;
        }
        List<String> reply;
        try {
            synchronized (Backend.class) {
                reply = endpoint.reply(new Request(params, ex.getRemoteAddress().getAddress()));
            }
        } catch (Failure f) {
            reply = List.of(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "internal error\n");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><array>");
        for (String s : reply)
            xml.append("<string>").append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;").replace("'", "&apos;")).append("</string>");
        send(ex, 200, xml.append("</array>").toString());
    }

    /** 200 is the XML reply; any other code, a line of text. */
    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml" : "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** application/x-www-form-urlencoded; a later value of a name replaces an earlier one. */
    static void parseForm(String form, Map<String, String> into) {
        if (form == null)
            return;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty())
                into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
    }

    // ---- helpers ----

    /** True if phone is all digits and tip is SipClientApplication.calcTip(phone): digits weighted 7, 3, 7, ..., sum * 3 + 5371. */
    static boolean tipMatches(String phone, String tip) {
        if (!phone.matches("[0-9]*"))
            return false;
        int sum = 0;
        for (int i = 0; i < phone.length(); i++)
            sum += (phone.charAt(i) - '0') * (i % 2 == 0 ? 7 : 3);
        return tip.trim().equals(String.valueOf(sum * 3 + 5371));
    }

    static boolean isValidNumber(String phone) {
        return phone.matches("[0-9]{6,15}");
    }

    /** The account `phone` names; fails with 1 if `tip` does not match it, 2 if there is none. */
    static Account account(Request rq) {
        String phone = rq.get("phone").trim();
        if (!tipMatches(phone, rq.get("tip")))
            throw new Failure(ERR_INCORRECT_NUMBER);
        Account a = accounts.get(phone);
        if (a == null)
            throw new Failure(ERR_USER_DOESNT_EXIST);
        return a;
    }

    /** Balances go out with 2 to 4 decimals: "0.25", "10.00", "1.2345". */
    static String money(BigDecimal v) {
        BigDecimal s = v.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
        return (s.scale() < 2 ? s.setScale(2) : s).toPlainString();
    }

    // ---- endpoints (called with Backend.class locked) ----

    /**
     * new_user2.php. newuser=1 registers `phone`: [0, pwd, user, internal id, "0.25"]; 1 bad
     * number or tip, 3 phone registered, 10 udid used by another phone. newuser=0 logs in: [0, pwd,
     * user, internal id, "0"]; 1 bad tip, 2 unknown user, 8 wrong password.
     */
    static List<String> newUser(Request rq) {
        String phone = rq.get("phone").trim();
        String udid = rq.get("udid").trim();
        String newUser = rq.get("newuser").trim();
        Account a;
        if (newUser.equals("1")) {
            if (!isValidNumber(phone) || !tipMatches(phone, rq.get("tip")))
                return List.of(ERR_INCORRECT_NUMBER);
            if (accounts.containsKey(phone))
                return List.of(ERR_USER_ALREADY_EXISTS);
            if (udids.contains(udid))
                return List.of(ERR_UDID);
            a = new Account();
            a.phone = phone;
            a.password = "";
            for (int i = 0; i < 8; i++)
                a.password += PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length()));
            a.internalId = nextInternalId++;
            accounts.put(phone, a);
        } else if (newUser.equals("0")) {
            a = account(rq);
            if (!a.password.equals(rq.get("pwd")))
                return List.of(ERR_PWD);
        } else {
            return List.of(ERR_INCORRECT_NUMBER);
        }
        if (!udid.isEmpty())
            udids.add(udid);
        return List.of(OK, a.password, a.phone, String.valueOf(a.internalId),
                newUser.equals("1") ? money(PROMOTION) : "0");
    }

    /**
     * init2.php: [0, "-", "-", price plan, balance, SIP server, show local price, block ANI, play
     * beep, show message, message text, message url, earn Tapjoy, earn SSads, earn Lanbedex,
     * change-number state, paid ("0" once paid, else "1")]; 1 bad tip, 2 unknown user. The plan is
     * 1 before the first payment, 2 after it, 999 when no rates row's prefix starts with `prefix`.
     */
    static List<String> initialSettings(Request rq) {
        Account a = account(rq);
        String prefix = rq.get("prefix").trim();
        boolean served = rateRows.stream().anyMatch(r -> r.split(",")[2].startsWith(prefix));
        String plan = !served ? "999" : a.paid ? "2" : "1";
        return List.of(OK, "-", "-", plan, money(a.balance), sipServer, served ? "1" : "0",
                "0", "1", message.isEmpty() ? "0" : "1", message, messageUrl, "1", "1", "1", a.numberCorrected ? "1" : "0", a.paid ? "0" : "1");
    }

    /** get_balance.php: [0, balance]; 1 bad tip, 2 unknown user. */
    static List<String> balance(Request rq) {
        return List.of(OK, money(account(rq).balance));
    }

    /** verupdate1.php: stores `ver`: [0]; 1 bad tip, 2 unknown user. */
    static List<String> versionUpdate(Request rq) {
        account(rq).appVersion = rq.get("ver");
        return List.of(OK);
    }

    /**
     * change_num.php: moves the account from `phone` to `newphone`, once: [0, newphone]; 1 bad tip
     * or bad new number, 2 unknown user or newphone taken, 9 already corrected or balance under 3.
     */
    static List<String> changeNumber(Request rq) {
        Account a = account(rq);
        String newPhone = rq.get("newphone").trim();
        if (a.numberCorrected || a.balance.compareTo(new BigDecimal(3)) < 0)
            return List.of(ERR_CREDIT);
        if (!isValidNumber(newPhone))
            return List.of(ERR_INCORRECT_NUMBER);
        if (accounts.containsKey(newPhone))
            return List.of(ERR_USER_DOESNT_EXIST);
        accounts.remove(a.phone);
        a.phone = newPhone;
        a.numberCorrected = true;
        accounts.put(newPhone, a);
        return List.of(OK, a.phone);
    }

    /**
     * billing_recharge_a.php: credits `amount` for a new TID and marks the account paid: [0,
     * balance]; 1 bad tip, 2 unknown user, 6 TID seen before, empty, or a bad amount.
     */
    static List<String> recharge(Request rq) {
        Account a = account(rq);
        String tid = rq.get("TID").trim();
        BigDecimal amount = BigDecimal.ZERO;
        try {
            amount = new BigDecimal(rq.get("amount").trim());
        } catch (NumberFormatException e) {
            // not a number: stays 0, so 6
        }
        if (tid.isEmpty() || tids.contains(tid) || amount.signum() <= 0)
            return List.of(ERR_BILLING);
        tids.add(tid);
        a.balance = a.balance.add(amount);
        a.paid = true;
        return List.of(OK, money(a.balance));
    }

    /** update_email.php: [0] for a valid email; 1 bad tip, 2 unknown user, 7 invalid email. */
    static List<String> updateEmail(Request rq) {
        Account a = account(rq);
        String email = rq.get("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+"))
            return List.of(ERR_UPDATE_EMAIL);
        a.email = email;
        return List.of(OK);
    }

    /** The "country,prefix" for an address: loopback gets loopbackCountry, else ADDRESS_COUNTRIES; null if unknown. */
    static String countryFor(InetAddress addr, String loopbackCountry) throws IOException {
        if (addr.isLoopbackAddress())
            return loopbackCountry;
        for (Map.Entry<String, String> e : ADDRESS_COUNTRIES.entrySet())
            if (inRange(addr, e.getKey()))
                return e.getValue();
        return null;
    }

    static boolean inRange(InetAddress addr, String cidr) throws IOException {
        String[] p = cidr.split("/");
        byte[] net = InetAddress.getByName(p[0]).getAddress(), a = addr.getAddress();
        if (a.length != net.length)
            return false;
        for (int i = 0; i < Integer.parseInt(p[1]); i++)
            if (((a[i / 8] ^ net[i / 8]) & (0x80 >> i % 8)) != 0)
                return false;
        return true;
    }
}
