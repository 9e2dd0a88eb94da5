/*
 * Stand-in for the launcher's three servers, on one local HTTP port: the account API (POST
 * /api/<call> with a JSON body; users and game accounts kept in memory, the Telegram bot's codes
 * printed), the game-file server (GET and HEAD of the files under a folder, SAMP/api.json computed
 * from that folder) and the servers API (SAMP/servers.json and SAMP/test.json from the same folder).
 *
 * Start: java -cp <classes> standin.LauncherServer <port> <folder>
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LauncherServer {
    private static final int ACCOUNT_LIMIT = 3;

    private final File root;
    private final Gson gson = new Gson();
    private final Map<String, String> passwords = new HashMap<>();
    // Codes the Telegram bot sent: for registration (user not yet created) and for password reset
    private final Map<String, String> codes = new HashMap<>();
    private final List<Map<String, Object>> gameAccounts = new ArrayList<>();
    private HttpServer server;

    public LauncherServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        LauncherServer server = new LauncherServer(new File(args[1]));
        int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/ serving " + args[1]);
    }

    /** Port 0 takes a free one; returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code the Telegram bot sent this user. */
    public synchronized String codeFor(String username) {
        return codes.get(username);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/") && exchange.getRequestMethod().equals("POST")) {
                Map<?, ?> body;
                try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                    body = gson.fromJson(reader, Map.class);
                }
                Map<String, Object> answer;
                synchronized (this) {
                    answer = account(path.substring(5), body == null ? new HashMap<>() : body);
                }
                send(exchange, answer == null ? 404 : 200, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                file(exchange, path.substring(1));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> account(String call, Map<?, ?> body) {
        String username = text(body, "username");
        switch (call) {
            case "register":
                if (passwords.containsKey(username)) return error("Пользователь уже существует");
                if (text(body, "code").isEmpty()) return error("Отсутствует код");
                return sendCode(username, text(body, "code"));
            case "verify":
                if (passwords.containsKey(username)) return error("Аккаунт уже подтвержден");
                if (!text(body, "code").equals(codes.get(username))) return error("Неверный код");
                codes.remove(username);
                passwords.put(username, text(body, "password"));
                return success();
            case "login":
                if (!passwords.containsKey(username)) return error("User not found");
                if (!passwords.get(username).equals(text(body, "password"))) return error("Неверный пароль");
                return success();
            case "get_user_info": {
                if (!passwords.containsKey(username)) return error("User not found");
                Map<String, Object> answer = success();
                answer.put("username", username);
                List<Map<String, Object>> own = accounts(username, null);
                answer.put("gamenick", own.isEmpty() ? "" : own.get(0).get("gamenick"));
                return answer;
            }
            case "request_reset":
                if (!passwords.containsKey(username)) return error("User not found");
                return sendCode(username, String.format("%06d", new SecureRandom().nextInt(1000000)));
            case "reset_password":
                if (!passwords.containsKey(username)) return error("User not found");
                if (!text(body, "code").equals(codes.get(username))) return error("Неверный код");
                codes.remove(username);
                passwords.put(username, text(body, "new_password"));
                return success();
            case "check_nickname_availability": {
                Map<String, Object> answer = success();
                answer.put("available", findNick(text(body, "gamenick"), text(body, "server")) == null);
                return answer;
            }
            case "check_account_limit": {
                int count = accounts(username, text(body, "server")).size();
                Map<String, Object> answer = success();
                answer.put("count", count);
                answer.put("limit_reached", count >= ACCOUNT_LIMIT);
                return answer;
            }
            case "create_game_account": {
                String server = text(body, "server");
                if (!passwords.containsKey(username)) return error("User not found");
                if (findNick(text(body, "gamenick"), server) != null) return error("Nickname already exists");
                if (accounts(username, server).size() >= ACCOUNT_LIMIT) return error("Limit reached");
                Map<String, Object> account = new LinkedHashMap<>();
                account.put("username", username);
                account.put("gamenick", text(body, "gamenick"));
                account.put("server", server);
                account.put("sex", ((Number) body.get("sex")).intValue());
                account.put("email", text(body, "email"));
                account.put("money", 0);
                account.put("level", 1);
                gameAccounts.add(account);
                return success();
            }
            case "get_user_accounts": {
                if (!passwords.containsKey(username)) return error("User not found");
                Map<String, Object> answer = success();
                answer.put("accounts", accounts(username, text(body, "server")));
                return answer;
            }
            case "check_account": {
                Map<String, Object> answer = new HashMap<>();
                answer.put("exists", passwords.containsKey(username));
                return answer;
            }
            default:
                return null;
        }
    }

    private Map<String, Object> sendCode(String username, String code) {
        codes.put(username, code);
        System.out.println("Telegram bot: code for " + username + ": " + code);
        return success();
    }

    private List<Map<String, Object>> accounts(String username, String server) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> account : gameAccounts) {
            if (account.get("username").equals(username) && (server == null || account.get("server").equals(server))) {
                found.add(account);
            }
        }
        return found;
    }

    private Map<String, Object> findNick(String gamenick, String server) {
        for (Map<String, Object> account : gameAccounts) {
            if (account.get("gamenick").equals(gamenick) && account.get("server").equals(server)) {
                return account;
            }
        }
        return null;
    }

    private static String text(Map<?, ?> body, String key) {
        Object value = body.get(key);
        return value == null ? "" : value.toString();
    }

    private static Map<String, Object> success() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "success");
        return answer;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "error");
        answer.put("message", message);
        return answer;
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        byte[] data;
        if (name.equals("SAMP/api.json")) {
            data = gson.toJson(hashes()).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(root, name);
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            data = read(file);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            send(exchange, 200, data);
        }
    }

    // {relative path: [lowercase SHA-256 hex, size]} of every file under the folder
    private Map<String, Object[]> hashes() throws IOException {
        Map<String, Object[]> hashes = new TreeMap<>();
        collect(root, "", hashes);
        return hashes;
    }

    private void collect(File dir, String prefix, Map<String, Object[]> hashes) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                collect(file, prefix + file.getName() + "/", hashes);
            } else {
                hashes.put(prefix + file.getName(), new Object[]{sha256(read(file)), file.length()});
            }
        }
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
