// Stand-in for the till's LAN core: the StoreCore HTTP server that a waiter or cashier terminal
// reaches at host:port, and that the cashier's native core (libpelnoza_v5_pos_lib) runs. Plain
// http on all of the machine's addresses, the till's LAN address among them, with only the /lan
// routes the app calls: health, pairing codes, the peer list and approval, device registration,
// paired device login, the staff roster and scan monitoring. Pairing state lives in memory for as long as the instance lives.
//
// Run on its own (for the waiter): java -cp target/classes com.pelnoza.stubs.LanCoreStandIn 9275 [storeName]
package com.pelnoza.stubs;

import static com.pelnoza.stubs.StandInHttp.RANDOM;
import static com.pelnoza.stubs.StandInHttp.answer;
import static com.pelnoza.stubs.StandInHttp.body;
import static com.pelnoza.stubs.StandInHttp.token;

import com.pelnoza.stubs.StandInHttp.Failure;
import com.pelnoza.stubs.StandInHttp.Json;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The till's LAN core on all of the machine's addresses. One instance per port: {@link #start(int, String)} returns the
 * running one, or starts it again (with its state) after {@link #stop()}.
 */
public final class LanCoreStandIn {

    public static final String DEFAULT_STORE_NAME = "Stand-in Store";

    /** The manager, who approves devices; also signs in with this account or PIN. */
    public static final String MANAGER_ID = "1";
    public static final String MANAGER_USERNAME = "manager";
    public static final String MANAGER_PASSWORD = "manager-pass";
    public static final String MANAGER_PIN = "9999";

    /** A cashier, who signs in on a paired device with this PIN (or account). */
    public static final String CASHIER_ID = "2";
    public static final String CASHIER_USERNAME = "cashier";
    public static final String CASHIER_PASSWORD = "cashier-pass";
    public static final String CASHIER_PIN = "1234";

    /** How long an issued pairing code lets a device register. */
    private static final long CODE_TTL_MS = 10 * 60 * 1000L;

    private static final Map<Integer, LanCoreStandIn> RUNNING = new HashMap<>();

    private static final class Staff {
        final String id, name, role, username, password, pin;

        Staff(String id, String name, String role, String username, String password, String pin) {
            this.id = id;
            this.name = name;
            this.role = role;
            this.username = username;
            this.password = password;
            this.pin = pin;
        }
    }

    private static final class Code {
        final String token;
        final long expiresAt;

        Code(String token, long expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Peer {
        final String peerId, name, clientHost, secret;
        final long registeredAt;
        String status;

        Peer(String peerId, String name, String clientHost, String secret, String status) {
            this.peerId = peerId;
            this.name = name;
            this.clientHost = clientHost;
            this.secret = secret;
            this.status = status;
            this.registeredAt = System.currentTimeMillis();
        }
    }

    private int port;
    private final String storeName;
    private final List<Staff> staff = new ArrayList<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    /** Session token to the role of the staff member it belongs to. */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<String> scanEvents = new ArrayList<>();
    private final String managerToken;
    private HttpServer server;

    private LanCoreStandIn(int port, String storeName) {
        this.port = port;
        this.storeName = storeName;
        staff.add(new Staff(MANAGER_ID, "Manager", "manager", MANAGER_USERNAME, MANAGER_PASSWORD, MANAGER_PIN));
        staff.add(new Staff(CASHIER_ID, "Cashier", "cashier", CASHIER_USERNAME, CASHIER_PASSWORD, CASHIER_PIN));
        managerToken = token();
        sessions.put(managerToken, "manager");
    }

    /**
     * Starts the core on [port] of every address under [storeName] (null: {@link #DEFAULT_STORE_NAME}),
     * or returns the one already on that port, started again if it was stopped. Port 0 takes a
     * free port ({@link #port()}).
     */
    public static synchronized LanCoreStandIn start(int port, String storeName) throws IOException {
        LanCoreStandIn core = RUNNING.get(port);
        if (core == null) {
            core = new LanCoreStandIn(port, storeName == null || storeName.isEmpty() ? DEFAULT_STORE_NAME : storeName);
        }
        core.start();
        RUNNING.put(core.port, core);
        return core;
    }

    /** The core started on [port], running or stopped; null when none was. */
    public static synchronized LanCoreStandIn get(int port) {
        return RUNNING.get(port);
    }

    /** Stops the core on [port], keeping its state for a later start. */
    public static synchronized void stop(int port) {
        LanCoreStandIn core = RUNNING.get(port);
        if (core != null) core.stop();
    }

    /** Listens again on the same port, with the same pairings and sessions. */
    public synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/lan/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lan-core-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        server = http;
        port = http.getAddress().getPort();
    }

    /** Stops answering; the port is free again at once. */
    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    public synchronized int port() {
        return port;
    }

    public String storeName() {
        return storeName;
    }

    /** A manager session token, as the page holds after a manager signed in on the till. */
    public String managerToken() {
        return managerToken;
    }

    /** Issues a four-digit pairing code, as POST /lan/pairing/code does. */
    public synchronized String issueCode() {
        return issue().get("code").toString();
    }

    /** The pairing status of [peerId] (pending_approval, approved, rejected); null when unknown. */
    public synchronized String peerStatus(String peerId) {
        Peer peer = peers.get(peerId);
        return peer == null ? null : peer.status;
    }

    /** The bodies of the scan events received, oldest first. */
    public synchronized List<String> scanEvents() {
        return new ArrayList<>(scanEvents);
    }

    private Map<String, Object> issue() {
        String code;
        do {
            code = String.format("%04d", RANDOM.nextInt(10_000));
        } while (codes.containsKey(code));
        String token = token();
        long expiresAt = System.currentTimeMillis() + CODE_TTL_MS;
        codes.put(code, new Code(token, expiresAt));
        Map<String, Object> out = ok();
        out.put("code", code);
        out.put("pin", code);
        out.put("token", token);
        out.put("expires_at", expiresAt);
        return out;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, Object> out;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            String raw = body(exchange);
            Object parsed = raw.trim().isEmpty() ? null : new Json(raw).value();
            @SuppressWarnings("unchecked")
            Map<String, Object> body = parsed instanceof Map ? (Map<String, Object>) parsed : new HashMap<>();
            synchronized (this) {
                if (method.equals("GET") && path.equals("/lan/health")) {
                    out = ok();
                    out.put("service", "pelnoza-pos");
                    out.put("store_name", storeName);
                    out.put("port", port);
                } else if (method.equals("POST") && path.equals("/lan/monitoring/scan-events")) {
                    scanEvents.add(raw);
                    out = ok();
                } else if (method.equals("POST") && path.equals("/lan/pairing/register")) {
                    out = register(body, exchange.getRequestHeaders().getFirst("Host"));
                } else if (method.equals("POST") && path.equals("/lan/auth/device-login")) {
                    out = deviceLogin(body);
                } else if (method.equals("POST") && path.equals("/lan/auth/roster")) {
                    out = roster(body);
                } else if (path.equals("/lan/pairing/code") || path.startsWith("/lan/pairing/peers")) {
                    out = managerCall(method, path, body, exchange.getRequestHeaders().getFirst("Authorization"));
                } else {
                    throw new Failure(404, "not_found", "No such route");
                }
            }
        } catch (Failure f) {
            status = f.status;
            out = new LinkedHashMap<>();
            out.put("ok", false);
            if (f.code != null) out.put("code", f.code);
            out.put("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = new LinkedHashMap<>();
            out.put("ok", false);
            out.put("error", "Bad request");
        }
        answer(exchange, status, Json.write(out));
    }

    /** Pairing codes and the peer list: a manager session only. */
    private Map<String, Object> managerCall(String method, String path, Map<String, Object> body, String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ")
            ? authorization.substring("Bearer ".length()).trim() : "";
        if (!"manager".equals(sessions.get(token))) {
            throw new Failure(403, "pairing_manager_required", "A manager session is required");
        }
        if (method.equals("POST") && path.equals("/lan/pairing/code")) return issue();
        if (method.equals("GET") && path.equals("/lan/pairing/peers")) {
            List<Object> list = new ArrayList<>();
            for (Peer peer : peers.values()) list.add(peerJson(peer));
            Map<String, Object> out = ok();
            out.put("peers", list);
            return out;
        }
        if (method.equals("POST") && path.startsWith("/lan/pairing/peers/")) {
            String peerId = URLDecoder.decode(path.substring("/lan/pairing/peers/".length()), StandardCharsets.UTF_8);
            Peer peer = peers.get(peerId);
            if (peer == null) throw new Failure(404, "peer_not_found", "No such device");
            String status = string(body, "status");
            if (!status.equals("approved") && !status.equals("rejected")) {
                throw new Failure(400, "peer_status_invalid", "Status must be approved or rejected");
            }
            peer.status = status;
            Map<String, Object> out = ok();
            out.put("peer", peerJson(peer));
            return out;
        }
        throw new Failure(404, "not_found", "No such route");
    }

    /**
     * A device registers with a code this core issued (and its token, when it came in a pairing
     * link). The code is used up; the device waits for a manager's approval. The same device
     * registering again with its approved secret stays approved.
     */
    private Map<String, Object> register(Map<String, Object> body, String hostHeader) {
        String pin = string(body, "pin");
        String token = string(body, "token");
        String peerId = string(body, "device_id");
        String secret = string(body, "device_secret");
        Code code = codes.get(pin);
        if (code == null || code.expiresAt < System.currentTimeMillis()
            || (!token.isEmpty() && !token.equals(code.token))) {
            throw new Failure(403, null, "Pairing code is not valid");
        }
        if (peerId.isEmpty() || secret.length() < 32 || secret.length() > 128) {
            throw new Failure(400, null, "Device id and secret are required");
        }
        codes.remove(pin);
        Peer known = peers.get(peerId);
        String status = known != null && known.status.equals("approved") && known.secret.equals(secret)
            ? "approved" : "pending_approval";
        peers.put(peerId, new Peer(peerId, string(body, "name"), string(body, "client_host"), secret, status));
        Map<String, Object> out = ok();
        out.put("status", status);
        out.put("peer_id", peerId);
        String host = hostHeader == null ? "127.0.0.1" : hostHeader.replaceFirst(":[0-9]+$", "");
        out.put("host", host);
        out.put("port", port);
        return out;
    }

    /** Sign-in on an approved device: an account (username, password) or a cashier PIN. */
    private Map<String, Object> deviceLogin(Map<String, Object> body) {
        approvedPeer(body);
        Staff who = null;
        String cashierId = string(body, "cashier_id");
        for (Staff s : staff) {
            boolean match = cashierId.isEmpty()
                ? s.username.equals(string(body, "username")) && s.password.equals(string(body, "password"))
                : s.id.equals(cashierId) && s.pin.equals(string(body, "pin"));
            if (match) who = s;
        }
        if (who == null) throw new Failure(401, null, "Sign-in was not accepted");
        String token = token();
        sessions.put(token, who.role);
        Map<String, Object> out = ok();
        out.put("token", token);
        out.put("staff", staffJson(who));
        return out;
    }

    private Map<String, Object> roster(Map<String, Object> body) {
        approvedPeer(body);
        List<Object> list = new ArrayList<>();
        for (Staff s : staff) list.add(staffJson(s));
        Map<String, Object> out = ok();
        out.put("staff", list);
        return out;
    }

    private void approvedPeer(Map<String, Object> body) {
        Peer peer = peers.get(string(body, "peer_id"));
        if (peer == null || !peer.secret.equals(string(body, "device_secret"))) {
            throw new Failure(403, null, "This device is not paired");
        }
        if (!peer.status.equals("approved")) throw new Failure(403, null, "This device is not approved");
    }

    private static Map<String, Object> peerJson(Peer peer) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("peer_id", peer.peerId);
        out.put("name", peer.name);
        out.put("client_host", peer.clientHost);
        out.put("status", peer.status);
        out.put("registered_at", peer.registeredAt);
        return out;
    }

    private static Map<String, Object> staffJson(Staff s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", s.id);
        out.put("name", s.name);
        out.put("role", s.role);
        return out;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ok", true);
        return out;
    }

    private static String string(Map<String, Object> body, String key) {
        Object v = body.get(key);
        return v == null ? "" : v.toString();
    }

    /** java ... LanCoreStandIn [port] [storeName]: runs until killed; prints the manager token. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9275;
        LanCoreStandIn core = start(port, args.length > 1 ? args[1] : null);
        System.out.println("LAN core stand-in on port " + core.port() + " store=" + core.storeName());
        System.out.println("manager token: " + core.managerToken());
        System.out.println("pairing code: " + core.issueCode());
    }
}
