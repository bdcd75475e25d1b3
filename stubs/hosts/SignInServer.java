/*
 * Serves a small HTTP API on localhost from the constructor onward: the synchronized handler
 * parses each request URI, picks its branch by path, and writes one JSON body in UTF-8, turning a
 * thrown StatusException into its own HTTP code and status and any other exception into 400 with
 * status 1001. Guests are created per device_id in memory maps and later looked up by user id and
 * token. The static page method fetches a URL and passes its body to the bridge as success when
 * the response code is below 300, otherwise as failure.
 */
package hosts;

import android.net.Uri;

import com.miviza.snsplussdk.snssdk.dialog.WebDialog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in server and its web page, on localhost at the port the caller picks (0:
 * any free one). Users live in memory. /init answers game_url, country and ip; /login signs the
 * device's guest in (LOID "4"); /api exchanges a stored user id and token for the user and takes
 * the logout; /bind binds the guest (LOID "1"). Errors carry a status: 5001 unknown user or token,
 * 5003 already bound, 1001 a bad request.
 */
public class SignInServer implements HttpHandler {
    /** The country the server places the device in; "false" where the game is not offered. */
    public String country = "TW";
    private final HttpServer server;
    private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    private final Map<String, String> guestOfDevice = new HashMap<String, String>();

    public SignInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Uri uri = Uri.parse(url() + exchange.getRequestURI());
        String reply;
        int code = 200;
        try {
            switch (uri.getPath()) {
                case "/init":
                    if (uri.getQueryParameter("game_id") == null || uri.getQueryParameter("version") == null) {
                        throw new IllegalArgumentException("game_id and version are required");
                    }
                    reply = new JSONObject().put("game_url", url() + "/game").put("country", country)
                            .put("ip", exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
                    break;
                case "/login":
                    reply = guest(uri).toString();
                    break;
                case "/api":
                    reply = api(new JSONObject(read(exchange.getRequestBody()))).toString();
                    break;
                case "/bind":
                    JSONObject user = user(uri.getQueryParameter("user_id"), uri.getQueryParameter("token"));
                    if (!user.getString("LOID").equals("4")) throw new StatusException(409, "5003", "already bound");
                    reply = user.put("LOID", "1").toString();
                    break;
                default:
                    throw new StatusException(404, "1001", "no such page");
            }
        } catch (StatusException e) {
            code = e.code;
            reply = "{\"status\":\"" + e.status + "\",\"msg\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            code = 400;
            reply = "{\"status\":\"1001\",\"msg\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The device's guest, made on its first login. */
    private JSONObject guest(Uri uri) throws JSONException {
        String device = uri.getQueryParameter("device_id");
        if (device == null || uri.getQueryParameter("client_id") == null) {
            throw new IllegalArgumentException("client_id and device_id are required");
        }
        if (!guestOfDevice.containsKey(device)) {
            String id = String.valueOf(1000 + users.size());
            users.put(id, new JSONObject().put("UserID", id).put("Token", UUID.randomUUID().toString()).put("LOID", "4")
                    .put("OpenId", "open-" + id).put("UserMail", "").put("Nickname", "Guest " + id)
                    .put("Name", "Guest " + id).put("LoginName", "guest" + id));
            guestOfDevice.put(device, id);
        }
        return new JSONObject(users.get(guestOfDevice.get(device)).toString())
                .put("redirect_uri", uri.getQueryParameter("redirect_uri"));
    }

    private JSONObject api(JSONObject request) throws JSONException, StatusException {
        switch (request.optString("response_type")) {
            case "exchange_token":
                return user(request.optString("user_id"), request.optString("token"));
            case "logout":
                return new JSONObject().put("response_type", "logout").put("result", "ok");
            default:
                throw new IllegalArgumentException("unknown response_type");
        }
    }

    private JSONObject user(String id, String token) throws JSONException, StatusException {
        JSONObject user = users.get(id);
        if (user == null || !user.getString("Token").equals(token)) {
            throw new StatusException(401, "5001", "user or token is invalid");
        }
        return user;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        return bytes.toString("UTF-8");
    }

    /**
     * The page's part: loads the URL that the dialog opened and hands the reply to the dialog's
     * JavaScript bridge, a failure when the server answers with an error.
     */
    public static void page(String url, WebDialog.Bridge bridge) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        boolean ok = conn.getResponseCode() < 300;
        String reply = read(ok ? conn.getInputStream() : conn.getErrorStream());
        if (ok) {
            bridge.onSuccess(reply);
        } else {
            bridge.onFail(reply);
        }
    }

    private static class StatusException extends Exception {
        final int code;
        final String status;

        StatusException(int code, String status, String msg) {
            super(msg);
            this.code = code;
            this.status = status;
        }
    }
}
