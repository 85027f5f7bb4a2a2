/*
 * Gives tests an HTTP client for one shared Jetty host on a free port. Each client instance keeps
 * its own cookies, so a sign-in carries over to that instance's later calls. Static helpers
 * compute TOTP codes and read the last mailed code from the file named by the ids.mail.outbox
 * property. Other helpers run SQL on the in-memory H2 database and build servlet objects from
 * dynamic proxies for tests that call code directly.
 */
package com.calvodex.wsmfw.ids;

import com.calvodex.ads.fw.host.HostLauncher;
import com.calvodex.wsmfw.ids.core.client.resource.IDSFilterResources;

import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base32;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

/** A user's client of the host, which is started once for all tests with the example data. */
class HostClient {
    /**
     * Set as the ids.mail.outbox property before the host starts, and lastMailCode reads its last
     * line.
     */
    static final String OUTBOX = "target/test-outbox.txt";
    /**
     * The server is shared by all instances and created lazily in base() under the class lock.
     */
    private static Server server;

    /**
     * Each instance has its own cookie store, so two clients act as two separate sessions.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();
    /**
     * This is the HTTP status of the last request sent through this instance.
     */
    int status;

    /**
     * synchronized, so tests on several threads start the server only once. Port 0 lets the system
     * pick a free port, which is then read back from the first connector.
     */
    static synchronized String base() throws Exception {
        if (server == null) {
            System.setProperty("ids.mail.outbox", OUTBOX);
            server = HostLauncher.start(0, "stubs/example-data.sql");
        }
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static HostClient signedIn(String userName) throws Exception {
        HostClient client = new HostClient();
        // The sign-in's response body is ignored, and later calls rely on the cookies it sets.
        client.post("/login", "user_name", userName);
        return client;
    }

    JSONObject get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + path)).GET());
    }

    JSONObject post(String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params alternate name and value, and only the values are URL-encoded. ("a", "1 2", "b",
        // "x") gives a=1+2&b=x, and an odd count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            form.append(i > 0 ? "&" : "").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    JSONObject postJSON(String path, String body) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + path)).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private JSONObject send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        status = response.statusCode();
        // An empty body becomes an empty object, so a test can still check status, while a body
        // that is not JSON throws.
        return response.body().isEmpty() ? new JSONObject() : new JSONObject(response.body());
    }

    /** The txn_id of a SensitiveResources pre-authentication for the resource. */
    String preAuth(String resource) throws Exception {
        return post("/api/ids/preauth", "module_name", "SensitiveResources", "resource", resource).getString("txn_id");
    }

    /** Signs in, pre-authenticates for the resource and verifies bob's TOTP code. */
    static HostClient bobAfterMFA(String resource, String... extraParams) throws Exception {
        HostClient bob = signedIn("bob");
        // extraParams follow txn_id and the code of the current 30-second step.
        String[] params = {"txn_id", bob.preAuth(resource), "totp", totp(0)};
        bob.post("/api/ids/authenticate", concat(params, extraParams));
        return bob;
    }

    private static String[] concat(String[] first, String[] second) {
        String[] all = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    /**
     * Uses a fixed test secret. A stepsFromNow of -1 or 1 gives the code of the previous or the
     * next window.
     */
    static String totp(long stepsFromNow) throws Exception {
        return totp("JBSWY3DPEHPK3PXP", stepsFromNow);
    }

    /** RFC 6238 code of the Base32 secret, steps of 30 seconds away from now. */
    static String totp(String secret, long stepsFromNow) throws Exception {
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(new Base32().decode(secret), "RAW"));
        // The counter is the number of whole 30-second steps since the epoch plus stepsFromNow,
        // written as 8 big-endian bytes.
        byte[] hash = hmac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + stepsFromNow).array());
        // The low 4 bits of the last hash byte pick where 4 bytes are read. The sign bit is masked
        // off and the number is cut to 6 digits, zero-padded, so 123 becomes 000123.
        int offset = hash[hash.length - 1] & 0xF;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000);
    }

    static String lastMailCode() throws Exception {
        List<String> mails = Files.readAllLines(Paths.get(OUTBOX));
        String mail = mails.get(mails.size() - 1);
        // The code is everything after the first code= in the file's last line, and a missing or
        // empty file throws.
        return mail.substring(mail.indexOf("code=") + 5);
    }

    /** Runs an update on the host's database, or a count when the statement is a SELECT. */
    static long sql(String statement, Object... values) throws Exception {
        // The host is started first. DB_CLOSE_DELAY=-1 keeps the named in-memory database alive
        // between connections.
        base();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:ids;DB_CLOSE_DELAY=-1", "sa", "");
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                prepared.setObject(i + 1, values[i]);
            }
            // Only statements starting with an upper-case SELECT are run as queries, and they
            // return the first column of the first row, so they should be counts. Other statements
            // return the number of rows changed.
            if (!statement.startsWith("SELECT")) {
                return prepared.executeUpdate();
            }
            try (ResultSet result = prepared.executeQuery()) {
                result.next();
                return result.getLong(1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // Every interface method call is passed to answer with the method name and its arguments.
        // A null answer for a method with a primitive return type throws.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args));
    }

    static HttpServletRequest request(Map<String, String> params) {
        Map<String, String[]> parameterMap = new HashMap<>();
        params.forEach((name, value) -> parameterMap.put(name, new String[] {value}));
        // getParameterMap returns all parameters, and any other call returns the parameter named
        // by its first argument. A call with no arguments throws, because args is then null.
        return fake(HttpServletRequest.class, (method, args) -> "getParameterMap".equals(method) ? parameterMap : params.get(args[0]));
    }

    /** Loads WEB-INF/fileName of the web folder as IDSFilter does. */
    static IDSFilterResources loadResources(String webFolder, String fileName) throws Exception {
        // Every ServletContext call returns its first argument resolved under webFolder. The
        // FilterConfig answers getServletContext with that context and every other call with "/" +
        // fileName.
        ServletContext context = fake(ServletContext.class, (method, args) -> Paths.get(webFolder, (String) args[0]).toString());
        return new IDSFilterResources(fake(FilterConfig.class, (method, args) -> "getServletContext".equals(method) ? context : "/" + fileName));
    }
}
