// Stands in for the cloud the till and the waiter app talk to (ConfigStore DEFAULT_CLOUD_BASE and
// the setup screens' default cloud hosts): the activation, till sign-in / sign-up / bind / PIN
// reset routes and the waiter join routes that ActivationClient, PhoneOnboardingClient and
// WaiterJoinClient call, over HTTPS on 127.0.0.2. The licence parts always refuse as for a store
// without a licence (409 store.license_unavailable), so no run gets a licence token. Sign-in issues
// challenges and tickets for the stand-in's own stores: a ticket reaches the stores of the phone or
// account it was issued to. A waiter join is answered with the LAN core stand-in the test names.
// The host names reach it through -Djdk.net.hosts.file=target/stub-hosts, its certificate is
// trusted through -Djavax.net.ssl.trustStore=target/stub-trust.jks; build/stub-certs.sh makes both
// and the server's key store target/stub-server.jks.
//
// Run on its own: java -cp target/classes com.pelnoza.stubs.CloudStandIn [port] [keyStore] [password]
package com.pelnoza.stubs;

import static com.pelnoza.stubs.StandInHttp.RANDOM;
import static com.pelnoza.stubs.StandInHttp.answer;
import static com.pelnoza.stubs.StandInHttp.body;
import static com.pelnoza.stubs.StandInHttp.httpsServer;
import static com.pelnoza.stubs.StandInHttp.token;

import com.pelnoza.stubs.StandInHttp.Failure;
import com.pelnoza.stubs.StandInHttp.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The cloud on 127.0.0.2 (target/stub-hosts points the code's default cloud hosts there, and the
 * update server stand-in has 127.0.0.1:443). Port 443 serves the default cloud hosts; any other
 * port is reached by setting ConfigStore cloud_base to {@link #baseUrl()}.
 */
public final class CloudStandIn implements AutoCloseable {

    /** The stand-in's stores, each owned by one phone; the password account owns both. */
    public static final long STORE_ID = 7001L;
    public static final String STORE_NAME = "Stand-in Store";
    private static final String OWNER_PHONE = "+66812345678";
    public static final long SECOND_STORE_ID = 7002L;
    public static final String SECOND_STORE_NAME = "Stand-in Store 2";
    private static final String SECOND_OWNER_PHONE = "+66898765432";
    public static final String BRAND_NAME = "Stand-in Brand";

    /** The account for password sign-in. */
    public static final String USERNAME = "owner";
    public static final String PASSWORD = "owner-pass";

    /** Employees whose PIN reset-pin changes: the owners (the default) and a cashier. */
    public static final long OWNER_ID = 1L;
    public static final long CASHIER_ID = 2L;
    public static final long SECOND_OWNER_ID = 3L;

    /** The request path of the OTP route, as PhoneOnboardingClient builds it. */
    public static final String OTP_PATH = "/api/public/till/";

    private static final String LICENSE_UNAVAILABLE = "store.license_unavailable";

    private static final class Employee {
        final long id, storeId;
        final String name;
        String pin;

        Employee(long id, long storeId, String name, String pin) {
            this.id = id;
            this.storeId = storeId;
            this.name = name;
            this.pin = pin;
        }
    }

    private final HttpsServer server;
    private final Map<Long, String> stores = new LinkedHashMap<>();
    /** Store id to the owner's phone. */
    private final Map<Long, String> ownerPhones = new HashMap<>();
    private final Map<Long, Employee> employees = new LinkedHashMap<>();
    /** Open OTP challenges: challenge to {phone, code}. */
    private final Map<String, String[]> challenges = new HashMap<>();
    /** Tickets: ticket to the phone or account it was issued to. */
    private final Map<String, String> tickets = new HashMap<>();
    /** Join requests: request id to store id. */
    private final Map<String, Long> joins = new HashMap<>();
    private String lastOtpCode;
    private String joinStatus = "approved";
    private String tillHost = "127.0.0.1";
    private int tillPort = 9275;
    private String tillCode;

    private CloudStandIn(HttpsServer server) {
        this.server = server;
        stores.put(STORE_ID, STORE_NAME);
        stores.put(SECOND_STORE_ID, SECOND_STORE_NAME);
        ownerPhones.put(STORE_ID, OWNER_PHONE);
        ownerPhones.put(SECOND_STORE_ID, SECOND_OWNER_PHONE);
        employees.put(OWNER_ID, new Employee(OWNER_ID, STORE_ID, "Owner", "1111"));
        employees.put(CASHIER_ID, new Employee(CASHIER_ID, STORE_ID, "Cashier", "1234"));
        employees.put(SECOND_OWNER_ID, new Employee(SECOND_OWNER_ID, SECOND_STORE_ID, "Owner 2", "2222"));
    }

    /** Starts on 127.0.0.2:443 with target/stub-server.jks (password changeit). */
    public static CloudStandIn start() throws Exception {
        return start(new File("target/stub-server.jks"), "changeit", 443);
    }

    /** Starts on 127.0.0.2:[port] (0: a free port) serving the key pair in [keyStore]. */
    public static CloudStandIn start(File keyStore, String password, int port) throws Exception {
        HttpsServer server = httpsServer(keyStore, password, "127.0.0.2", port);
        CloudStandIn standIn = new CloudStandIn(server);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The cloud base to store as ConfigStore cloud_base when not on 443. */
    public String baseUrl() {
        return "https://127.0.0.2:" + port();
    }

    /** The code of the last OTP sent (the SMS the phone would get); null before any. */
    public synchronized String lastOtpCode() {
        return lastOtpCode;
    }

    /** The current PIN of an employee; null when the stand-in holds no such employee. */
    public synchronized String pin(long employeeId) {
        Employee e = employees.get(employeeId);
        return e == null ? null : e.pin;
    }

    /** The till a join request is approved for: the LAN core stand-in's host, port and code. */
    public synchronized void setTill(String host, int port, String code) {
        tillHost = host;
        tillPort = port;
        tillCode = code;
    }

    /**
     * How join requests are answered: approved (the default; pending until {@link #setTill} gave
     * a code), pending, rejected or expired.
     */
    public synchronized void setJoinStatus(String status) {
        joinStatus = status;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String out;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, null, "POST only");
            @SuppressWarnings("unchecked")
            Map<String, Object> body = (Map<String, Object>) new Json(body(exchange)).value();
            synchronized (this) {
                out = route(exchange.getRequestURI().getRawPath(), body);
            }
        } catch (Failure f) {
            status = f.status;
            out = "{\"ok\":false" + (f.code == null ? "" : ",\"code\":" + Json.write(f.code))
                    + ",\"error\":" + Json.write(f.getMessage()) + "}";
        } catch (RuntimeException e) {
            status = 400;
            out = "{\"ok\":false,\"error\":\"Bad request\"}";
        }
        answer(exchange, status, out);
    }

    /** One route; answers the "data" object of a 200, or throws a {@link Failure}. */
    private String route(String path, Map<String, Object> body) {
        switch (path) {
            case "/api/store-sync/activate":
            case "/api/public/till/signup":
            case "/api/public/till/bind":
                throw new Failure(409, LICENSE_UNAVAILABLE, "The store has no licence");
            case OTP_PATH: {
                String phone = string(body, "phone");
                if (!phone.matches("\\+66[6-9][0-9]{8}")) throw new Failure(400, null, "Bad phone");
                String challenge = token();
                lastOtpCode = String.format("%06d", RANDOM.nextInt(1_000_000));
                challenges.put(challenge, new String[] {phone, lastOtpCode});
                System.out.println("cloud stand-in: SMS to " + phone + ": " + lastOtpCode);
                return data("\"challenge\":" + Json.write(challenge) + ",\"expires_in\":300");
            }
            case "/api/public/till/verify": {
                String[] sent = challenges.get(string(body, "challenge"));
                if (sent == null || !sent[0].equals(string(body, "phone")) || !sent[1].equals(string(body, "code"))) {
                    throw new Failure(401, null, "Wrong or expired code");
                }
                challenges.remove(string(body, "challenge"));
                return signedIn(sent[0]);
            }
            case "/api/public/till/password-verify":
                if (!USERNAME.equals(string(body, "username")) || !PASSWORD.equals(string(body, "password"))) {
                    throw new Failure(401, null, "Wrong account or password");
                }
                return signedIn(USERNAME);
            case "/api/public/till/reset-pin": {
                long storeId = ownedStore(body);
                String pin = string(body, "pin");
                if (!pin.matches("[0-9]{4}")) throw new Failure(400, null, "Bad PIN");
                Employee who = null;
                for (Employee e : employees.values()) {
                    boolean match = body.containsKey("employee_id")
                            ? e.id == number(body, "employee_id") : e.id == ownerOf(storeId);
                    if (match && e.storeId == storeId) who = e;
                }
                if (who == null) throw new Failure(403, null, "No such employee in this store");
                who.pin = pin;
                return data("\"pin_changed\":true,\"employee_name\":" + Json.write(who.name));
            }
            case "/api/public/waiter/stores": {
                return data("\"stores\":[" + storeList(ticket(body), ",\"nearby\":false") + "]");
            }
            case "/api/public/waiter/join": {
                long storeId = ownedStore(body);
                String requestId = token();
                joins.put(requestId, storeId);
                return data("\"request_id\":" + Json.write(requestId));
            }
            case "/api/public/waiter/join/status": {
                ticket(body);
                if (!joins.containsKey(string(body, "request_id"))) throw new Failure(404, null, "No such request");
                if (joinStatus.equals("approved") && tillCode == null) return data("\"status\":\"pending\"");
                if (!joinStatus.equals("approved")) return data("\"status\":" + Json.write(joinStatus));
                return data("\"status\":\"approved\",\"host\":" + Json.write(tillHost) + ",\"port\":" + tillPort
                        + ",\"code\":" + Json.write(tillCode));
            }
            default:
                throw new Failure(404, null, "No such route");
        }
    }

    /** A new ticket for [owner] and its stores, as verify and password-verify answer. */
    private String signedIn(String owner) {
        String ticket = token();
        tickets.put(ticket, owner);
        return data("\"ticket\":" + Json.write(ticket) + ",\"stores\":[" + storeList(owner, "") + "]");
    }

    /** The phone or account the body's ticket was issued to. */
    private String ticket(Map<String, Object> body) {
        String owner = tickets.get(string(body, "ticket"));
        if (owner == null) throw new Failure(401, null, "Sign in again");
        return owner;
    }

    /** The body's store_id, refused unless the ticket's phone or account owns that store. */
    private long ownedStore(Map<String, Object> body) {
        String owner = ticket(body);
        long storeId = number(body, "store_id");
        if (!owns(owner, storeId)) throw new Failure(403, null, "Not allowed in this store");
        return storeId;
    }

    private boolean owns(String owner, long storeId) {
        return stores.containsKey(storeId) && (USERNAME.equals(owner) || owner.equals(ownerPhones.get(storeId)));
    }

    private String storeList(String owner, String more) {
        StringBuilder list = new StringBuilder();
        for (Map.Entry<Long, String> s : stores.entrySet()) {
            if (!owns(owner, s.getKey())) continue;
            if (list.length() > 0) list.append(',');
            list.append(storeJson(s.getKey(), s.getValue(), more));
        }
        return list.toString();
    }

    private static long ownerOf(long storeId) {
        return storeId == STORE_ID ? OWNER_ID : storeId == SECOND_STORE_ID ? SECOND_OWNER_ID : -1L;
    }

    private static String storeJson(long id, String name, String more) {
        return "{\"store_id\":" + id + ",\"store_name\":" + Json.write(name)
                + ",\"brand_name\":" + Json.write(BRAND_NAME) + more + "}";
    }

    private static String data(String fields) {
        return "{\"ok\":true,\"data\":{" + fields + "}}";
    }

    private static String string(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v == null ? "" : v.toString();
    }

    private static long number(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v instanceof Long ? (Long) v : -1L;
    }

    /** java ... CloudStandIn [port] [keyStore] [password]: runs until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File keyStore = new File(args.length > 1 ? args[1] : "target/stub-server.jks");
        CloudStandIn cloud = start(keyStore, args.length > 2 ? args[2] : "changeit", port);
        System.out.println("cloud stand-in on " + cloud.baseUrl());
        Thread.currentThread().join();
    }
}
