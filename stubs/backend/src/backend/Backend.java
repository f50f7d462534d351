/*
 * Stand-in for the app's backend (registration, settings, balance, billing, rates), written from
 * the app's callers; keeps its state in memory.
 *
 * Listens on 127.0.0.1, port 80 (http) and 443 (https), with the same handlers on both, and routes
 * by the last path segment, so every host name and folder the app uses reaches it. Every reply is
 * XML: <array><string>..</string>..</array>, the list ServerApi.xmlToList returns. For the account
 * endpoints the first element is the status (ServerApi's codes; 0 = success).
 *
 * As a program (JDK single-file source launch, runs until killed):
 *   java stubs/backend/src/backend/Backend.java --keystore target/backend/server.p12
 *       [--password changeit] [--country "United States,1"] [--rates stubs/backend/rates.csv]
 *       [--sip-server sip.server.example] [--promotion 0.25] [--http-port 80] [--https-port 443]
 * In-process: Backend.start(args...) binds and returns once listening; Backend.stop() closes both
 * servers. A start after a stop begins with fresh state.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    static final String USAGE = "usage: java stubs/backend/src/backend/Backend.java --keystore FILE.p12"
            + " [--password changeit] [--country \"Name,prefix\"] [--rates stubs/backend/rates.csv]"
            + " [--sip-server sip.server.example] [--promotion 0.25] [--http-port 80] [--https-port 443]";

    // Status codes, as ServerApi names them.
    static final String OK = "0";
    static final String ERR_INCORRECT_NUMBER = "1";
    static final String ERR_USER_DOESNT_EXIST = "2";
    static final String ERR_USER_ALREADY_EXISTS = "3";
    static final String ERR_BILLING = "6";
    static final String ERR_UPDATE_EMAIL = "7";
    static final String ERR_PWD = "8";
    static final String ERR_CREDIT = "9";
    static final String ERR_UDID = "10";

    /** init2.php price plans: 1 before the first payment, 2 after it, 999 for an unserved prefix. */
    static final String PLAN_NEW = "1";
    static final String PLAN_PAID = "2";
    static final String PLAN_UNSUPPORTED = "999";

    /** A number may be corrected once, and only with at least this much credit. */
    static final BigDecimal CHANGE_NUMBER_MIN_BALANCE = new BigDecimal("3");
    static final int MIN_DIGITS = 6;
    static final int MAX_DIGITS = 15;
    static final long FIRST_INTERNAL_ID = 100001;
    static final int PASSWORD_LENGTH = 8;
    static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    static final int MAX_BODY = 1 << 20;

    /**
     * getcountry.php: example address ranges (the documentation ranges) and the country reply for
     * each, "country,prefix" with the app's country names. Loopback gets the --country option.
     */
    static final Map<String, String> ADDRESS_COUNTRIES = new LinkedHashMap<>();
    static {
        ADDRESS_COUNTRIES.put("192.0.2.0/24", "United States,1");
        ADDRESS_COUNTRIES.put("198.51.100.0/24", "United Kingdom,44");
        ADDRESS_COUNTRIES.put("203.0.113.0/24", "Italy,39");
        ADDRESS_COUNTRIES.put("2001:db8::/32", "Germany,49");
    }

    private static Backend running;

    // ---- program and in-process entry points ----

    public static void main(String[] args) throws Exception {
        Backend b;
        try {
            start(args);
            b = running;
        } catch (IllegalArgumentException e) {
            System.err.println("backend: " + e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("backend: cannot listen: " + e);
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop, "backend-shutdown"));
        System.out.println("backend listening on http://127.0.0.1:" + b.http.getAddress().getPort()
                + " and https://127.0.0.1:" + b.https.getAddress().getPort());
        new CountDownLatch(1).await();
    }

    /** Binds both servers with fresh state and returns once they listen. */
    public static synchronized void start(String... args) throws IOException, GeneralSecurityException {
        if (running != null)
            throw new IllegalStateException("backend already running; call stop() first");
        Options options = Options.parse(args);
        Backend b = new Backend(options);
        b.listen();
        running = b;
    }

    /** Closes both servers at once; their ports are free when this returns. Does nothing if stopped. */
    public static synchronized void stop() {
        Backend b = running;
        running = null;
        if (b != null)
            b.close();
    }

    // ---- options ----

    static final class Options {
        String keystore;
        String password = "changeit";
        String country;          // "Name,prefix" for loopback callers of getcountry.php, or null
        String rates = "stubs/backend/rates.csv";
        String sipServer = "sip.server.example";
        BigDecimal promotion = new BigDecimal("0.25");
        int httpPort = 80;
        int httpsPort = 443;

        static Options parse(String... args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                String name = args[i];
                String value;
                int eq = name.indexOf('=');
                if (name.startsWith("--") && eq > 0) {
                    value = name.substring(eq + 1);
                    name = name.substring(0, eq);
                } else {
                    if (i + 1 >= args.length)
                        throw new IllegalArgumentException("missing value for " + name);
                    value = args[++i];
                }
                switch (name) {
                    case "--keystore" -> o.keystore = value;
                    case "--password" -> o.password = value;
                    case "--country" -> o.country = checkCountry(value);
                    case "--rates" -> o.rates = value;
                    case "--sip-server" -> o.sipServer = value;
                    case "--promotion" -> o.promotion = checkAmount(name, value);
                    case "--http-port" -> o.httpPort = checkPort(name, value);
                    case "--https-port" -> o.httpsPort = checkPort(name, value);
                    default -> throw new IllegalArgumentException("unknown option " + name);
                }
            }
            if (o.keystore == null || o.keystore.isEmpty())
                throw new IllegalArgumentException("--keystore is required");
            return o;
        }

        static String checkCountry(String v) {
            int comma = v.indexOf(',');
            if (comma <= 0 || comma != v.lastIndexOf(',') || !v.substring(comma + 1).matches("[0-9]+"))
                throw new IllegalArgumentException("--country must be \"Name,prefix\", e.g. \"United States,1\": " + v);
            return v.substring(0, comma).trim() + "," + v.substring(comma + 1);
        }

        static BigDecimal checkAmount(String name, String v) {
            try {
                BigDecimal d = new BigDecimal(v.trim());
                if (d.signum() >= 0)
                    return d;
            } catch (NumberFormatException e) {
                // reported below
            }
            throw new IllegalArgumentException(name + " must be a non-negative amount: " + v);
        }

        static int checkPort(String name, String v) {
            try {
                int p = Integer.parseInt(v);
                if (p >= 0 && p <= 65535)
                    return p;
            } catch (NumberFormatException e) {
                // reported below
            }
            throw new IllegalArgumentException(name + " must be a port number: " + v);
        }
    }

    // ---- state ----

    /** One account, keyed by its phone number; init2.php's per-account settings are its fields. */
    static final class Account {
        String phone;
        final String password;
        final long internalId;
        BigDecimal balance;
        boolean paid;
        boolean numberCorrected;
        String email = "";
        String appVersion = "";
        String phoneModel = "";
        String country = "";
        final Set<String> udids = new HashSet<>();

        boolean blockAni = false;
        boolean playBeep = true;
        boolean showMessage = false;
        String messageText = "";
        String messageUrl = "";
        boolean earnTapjoy = true;
        boolean earnSSads = true;
        boolean earnLanbedex = true;

        Account(String phone, String password, long internalId, BigDecimal balance) {
            this.phone = phone;
            this.password = password;
            this.internalId = internalId;
            this.balance = balance;
        }
    }

    /** One rates row: country, region (calling code for a country's main row, else a word), prefix, price in cents. */
    record Rate(String country, String region, String prefix, String cents) {
        String line() {
            return country + "," + region + "," + prefix + "," + cents;
        }
    }

    /** A recharge that was credited, kept so a TID is credited only once. */
    record Purchase(String tid, String phone, BigDecimal amount, String signedData, String signature) {
    }

    private final Options options;
    private final List<Rate> rates;
    private final Map<String, Account> accountsByPhone = new HashMap<>();
    private final Map<String, Account> accountsByUdid = new HashMap<>();
    private final Map<String, Purchase> purchasesByTid = new HashMap<>();
    private long nextInternalId = FIRST_INTERNAL_ID;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Function<Request, List<String>>> endpoints = new HashMap<>();

    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    private Backend(Options options) throws IOException {
        this.options = options;
        this.rates = readRates(Path.of(options.rates));
        endpoints.put("new_user2.php", this::newUser);
        endpoints.put("init2.php", this::initialSettings);
        endpoints.put("get_balance.php", this::balance);
        endpoints.put("verupdate1.php", this::versionUpdate);
        endpoints.put("change_num.php", this::changeNumber);
        endpoints.put("billing_recharge_a.php", this::recharge);
        endpoints.put("update_email.php", this::updateEmail);
        endpoints.put("rats.php", this::prices);
        endpoints.put("getcountry.php", this::country);
    }

    static List<Rate> readRates(Path file) throws IOException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            throw new IllegalArgumentException("rates file not found: " + file.toAbsolutePath());
        }
        List<Rate> result = new ArrayList<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split(",", -1);
            boolean ok = f.length == 4;
            for (int i = 0; ok && i < 4; i++) {
                f[i] = f[i].trim();
                ok = !f[i].isEmpty();
            }
            ok = ok && f[2].matches("[0-9]+");
            if (ok) {
                try {
                    ok = new BigDecimal(f[3]).signum() >= 0;
                } catch (NumberFormatException e) {
                    ok = false;
                }
            }
            if (!ok)
                throw new IllegalArgumentException(file + ":" + (n + 1)
                        + ": expected \"country,region,prefix,price-in-cents\": " + line);
            result.add(new Rate(f[0], f[1], f[2], f[3]));
        }
        return List.copyOf(result);
    }

    // ---- servers ----

    private void listen() throws IOException, GeneralSecurityException {
        SSLContext ssl = serverContext(Path.of(options.keystore), options.password.toCharArray());
        AtomicInteger threadNumber = new AtomicInteger();
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-" + threadNumber.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, options.httpPort), 50);
            http.createContext("/", this::handle);
            http.setExecutor(executor);
            https = HttpsServer.create(new InetSocketAddress(loopback, options.httpsPort), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.setExecutor(executor);
            http.start();
            https.start();
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    static SSLContext serverContext(Path keystore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        } catch (NoSuchFileException e) {
            throw new IllegalArgumentException("keystore not found: " + keystore.toAbsolutePath()
                    + " (create it with: bash stubs/backend/certs.sh DIR)");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void close() {
        if (http != null)
            http.stop(0);
        if (https != null)
            https.stop(0);
        if (executor != null)
            executor.shutdownNow();
    }

    /** What a handler sees: the merged query and form parameters, and the caller's address. */
    record Request(Map<String, String> params, InetAddress remote) {
        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
            Function<Request, List<String>> endpoint = endpoints.get(name);
            if (endpoint == null) {
                sendText(ex, 404, "not found: " + path + "\n");
                return;
            }
            Map<String, String> params = new HashMap<>();
            try {
                parseForm(ex.getRequestURI().getRawQuery(), params);
                byte[] body = readBody(ex);
                if (body == null) {
                    sendText(ex, 413, "request body too large\n");
                    return;
                }
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            } catch (IllegalArgumentException e) {
                sendText(ex, 400, "bad form: " + e.getMessage() + "\n");
                return;
            }
            List<String> reply;
            try {
                synchronized (this) {
                    reply = endpoint.apply(new Request(params, ex.getRemoteAddress().getAddress()));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                sendText(ex, 500, "internal error\n");
                return;
            }
            byte[] xml = toXml(reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml");
            ex.sendResponseHeaders(200, xml.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(xml);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readNBytes(MAX_BODY + 1);
            return body.length > MAX_BODY ? null : body;
        }
    }

    private static void sendText(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** application/x-www-form-urlencoded, UTF-8; a later value of a name replaces an earlier one. */
    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String toXml(List<String> items) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><array>");
        for (String s : items)
            sb.append("<string>").append(escape(s)).append("</string>");
        return sb.append("</array>").toString();
    }

    /** XML text escape; characters XML 1.0 does not allow become U+FFFD. */
    static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        s.codePoints().forEach(c -> {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> {
                    boolean allowed = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                            || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
                    sb.appendCodePoint(allowed ? c : 0xFFFD);
                }
            }
        });
        return sb.toString();
    }

    // ---- helpers shared by the endpoints ----

    /** SipClientApplication.calcTip: digits weighted 7, 3, 7, ..., sum * 3 + 5371; null if phone has a non-digit. */
    static String calcTip(String phone) {
        int sum = 0;
        boolean seven = true;
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (c < '0' || c > '9')
                return null;
            sum += (c - '0') * (seven ? 7 : 3);
            seven = !seven;
        }
        return String.valueOf(sum * 3 + 5371);
    }

    static boolean tipMatches(String phone, String tip) {
        String expected = calcTip(phone);
        return expected != null && expected.equals(tip.trim());
    }

    static boolean isValidNumber(String phone) {
        return phone.length() >= MIN_DIGITS && phone.length() <= MAX_DIGITS && calcTip(phone) != null;
    }

    /** Balances go out with 2 to 4 decimals: "0.25", "10.00", "1.2345". */
    static String money(BigDecimal v) {
        BigDecimal s = v.setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
        if (s.scale() < 2)
            s = s.setScale(2);
        return s.toPlainString();
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private String newPassword() {
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++)
            sb.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        return sb.toString();
    }

    /** True when some rates row's prefix column starts with the given prefix. */
    private boolean servesPrefix(String prefix) {
        for (Rate r : rates)
            if (r.prefix().startsWith(prefix))
                return true;
        return false;
    }

    private static List<String> status(String code) {
        return List.of(code);
    }

    // ---- endpoints (called with this instance locked) ----

    /**
     * new_user2.php. newuser=1 registers `phone`: [0, pwd, user, internal id, promotion]; 1 bad
     * number or tip, 3 phone registered, 10 udid used by another phone. newuser=0 logs in: [0, pwd,
     * user, internal id, "0"]; 1 bad tip, 2 unknown user, 8 wrong password.
     */
    private List<String> newUser(Request rq) {
        String phone = rq.get("phone").trim();
        String udid = rq.get("udid").trim();
        String newUser = rq.get("newuser").trim();
        if (newUser.equals("1")) {
            if (!isValidNumber(phone) || !tipMatches(phone, rq.get("tip")))
                return status(ERR_INCORRECT_NUMBER);
            if (accountsByPhone.containsKey(phone))
                return status(ERR_USER_ALREADY_EXISTS);
            if (!udid.isEmpty() && accountsByUdid.containsKey(udid))
                return status(ERR_UDID);
            Account a = new Account(phone, newPassword(), nextInternalId++, options.promotion);
            a.country = rq.get("country");
            a.phoneModel = rq.get("phonemodel");
            a.appVersion = rq.get("app");
            a.email = rq.get("email");
            accountsByPhone.put(phone, a);
            if (!udid.isEmpty()) {
                a.udids.add(udid);
                accountsByUdid.put(udid, a);
            }
            return List.of(OK, a.password, a.phone, String.valueOf(a.internalId), money(options.promotion));
        }
        if (newUser.equals("0")) {
            if (!tipMatches(phone, rq.get("tip")))
                return status(ERR_INCORRECT_NUMBER);
            Account a = accountsByPhone.get(phone);
            if (a == null)
                return status(ERR_USER_DOESNT_EXIST);
            if (!a.password.equals(rq.get("pwd")))
                return status(ERR_PWD);
            if (!udid.isEmpty() && !accountsByUdid.containsKey(udid)) {
                a.udids.add(udid);
                accountsByUdid.put(udid, a);
            }
            return List.of(OK, a.password, a.phone, String.valueOf(a.internalId), "0");
        }
        return status(ERR_INCORRECT_NUMBER);
    }

    /**
     * init2.php: [0, "-", "-", price plan, balance, SIP server, show local price, block ANI, play
     * beep, show message, message text, message url, earn Tapjoy, earn SSads, earn Lanbedex,
     * change-number state, paid ("0" once paid, else "1")]; 1 bad tip, 2 unknown user.
     */
    private List<String> initialSettings(Request rq) {
        String phone = rq.get("phone").trim();
        if (!tipMatches(phone, rq.get("tip")))
            return status(ERR_INCORRECT_NUMBER);
        Account a = accountsByPhone.get(phone);
        if (a == null)
            return status(ERR_USER_DOESNT_EXIST);
        boolean served = servesPrefix(rq.get("prefix").trim());
        String plan = !served ? PLAN_UNSUPPORTED : a.paid ? PLAN_PAID : PLAN_NEW;
        return List.of(OK, "-", "-", plan, money(a.balance), options.sipServer, flag(served),
                flag(a.blockAni), flag(a.playBeep), flag(a.showMessage), a.messageText, a.messageUrl,
                flag(a.earnTapjoy), flag(a.earnSSads), flag(a.earnLanbedex),
                a.numberCorrected ? "1" : "0", a.paid ? "0" : "1");
    }

    /** get_balance.php: [0, balance]; 1 bad tip, 2 unknown user. */
    private List<String> balance(Request rq) {
        String phone = rq.get("phone").trim();
        if (!tipMatches(phone, rq.get("tip")))
            return status(ERR_INCORRECT_NUMBER);
        Account a = accountsByPhone.get(phone);
        if (a == null)
            return status(ERR_USER_DOESNT_EXIST);
        return List.of(OK, money(a.balance));
    }

    /** verupdate1.php: stores `ver` (and the phone model); [0]; 1 bad tip, 2 unknown user. */
    private List<String> versionUpdate(Request rq) {
        String phone = rq.get("phone").trim();
        if (!tipMatches(phone, rq.get("tip")))
            return status(ERR_INCORRECT_NUMBER);
        Account a = accountsByPhone.get(phone);
        if (a == null)
            return status(ERR_USER_DOESNT_EXIST);
        a.appVersion = rq.get("ver");
        if (!rq.get("phonemodel").isEmpty())
            a.phoneModel = rq.get("phonemodel");
        return status(OK);
    }

    /**
     * change_num.php: moves the account from `phone` to `newphone`, once: [0, newphone]; 1 bad tip
     * or bad new number, 2 unknown user or newphone taken, 9 already corrected or balance under 3.
     */
    private List<String> changeNumber(Request rq) {
        String phone = rq.get("phone").trim();
        String newPhone = rq.get("newphone").trim();
        if (!tipMatches(phone, rq.get("tip")))
            return status(ERR_INCORRECT_NUMBER);
        Account a = accountsByPhone.get(phone);
        if (a == null)
            return status(ERR_USER_DOESNT_EXIST);
        if (a.numberCorrected || a.balance.compareTo(CHANGE_NUMBER_MIN_BALANCE) < 0)
            return status(ERR_CREDIT);
        if (!isValidNumber(newPhone))
            return status(ERR_INCORRECT_NUMBER);
        if (accountsByPhone.containsKey(newPhone))
            return status(ERR_USER_DOESNT_EXIST);
        accountsByPhone.remove(phone);
        a.phone = newPhone;
        a.numberCorrected = true;
        accountsByPhone.put(newPhone, a);
        return List.of(OK, a.phone);
    }

    /**
     * billing_recharge_a.php: credits `amount` for a new TID and marks the account paid: [0,
     * balance]; 1 bad tip, 2 unknown user, 6 TID seen before, empty, or a bad amount.
     */
    private List<String> recharge(Request rq) {
        String phone = rq.get("phone").trim();
        if (!tipMatches(phone, rq.get("tip")))
            return status(ERR_INCORRECT_NUMBER);
        Account a = accountsByPhone.get(phone);
        if (a == null)
            return status(ERR_USER_DOESNT_EXIST);
        String tid = rq.get("TID").trim();
        if (tid.isEmpty() || purchasesByTid.containsKey(tid))
            return status(ERR_BILLING);
        BigDecimal amount;
        try {
            amount = new BigDecimal(rq.get("amount").trim());
        } catch (NumberFormatException e) {
            return status(ERR_BILLING);
        }
        if (amount.signum() <= 0)
            return status(ERR_BILLING);
        purchasesByTid.put(tid, new Purchase(tid, a.phone, amount, rq.get("sigd"), rq.get("sig")));
        a.balance = a.balance.add(amount);
        a.paid = true;
        return List.of(OK, money(a.balance));
    }

    /** update_email.php: stores a valid email: [0]; 1 bad tip, 2 unknown user, 7 invalid email. */
    private List<String> updateEmail(Request rq) {
        String phone = rq.get("phone").trim();
        if (!tipMatches(phone, rq.get("tip")))
            return status(ERR_INCORRECT_NUMBER);
        Account a = accountsByPhone.get(phone);
        if (a == null)
            return status(ERR_USER_DOESNT_EXIST);
        String email = rq.get("email").trim();
        if (!EMAIL.matcher(email).matches())
            return status(ERR_UPDATE_EMAIL);
        a.email = email;
        return status(OK);
    }

    /** rats.php: one "country,region,prefix,price-in-cents" per rates row, no status element. */
    private List<String> prices(Request rq) {
        List<String> rows = new ArrayList<>(rates.size());
        for (Rate r : rates)
            rows.add(r.line());
        return rows;
    }

    /** getcountry.php: ["country,prefix"] for the caller's address, or [""] when unknown. */
    private List<String> country(Request rq) {
        String c = countryFor(rq.remote(), options.country);
        return List.of(c == null ? "" : c);
    }

    /** The "country,prefix" reply for an address: loopback gets loopbackCountry, else ADDRESS_COUNTRIES; null if unknown. */
    public static String countryFor(InetAddress addr, String loopbackCountry) {
        if (addr == null)
            return null;
        if (addr.isLoopbackAddress())
            return loopbackCountry;
        for (Map.Entry<String, String> e : ADDRESS_COUNTRIES.entrySet())
            if (inRange(addr, e.getKey()))
                return e.getValue();
        return null;
    }

    static boolean inRange(InetAddress addr, String cidr) {
        int slash = cidr.indexOf('/');
        byte[] net;
        try {
            net = InetAddress.getByName(cidr.substring(0, slash)).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalStateException(cidr, e);
        }
        int bits = Integer.parseInt(cidr.substring(slash + 1));
        byte[] a = addr.getAddress();
        if (a.length != net.length)
            return false;
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((a[i / 8] & mask) != (net[i / 8] & mask))
                return false;
        }
        return true;
    }
}
