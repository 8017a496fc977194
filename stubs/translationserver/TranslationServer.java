package translationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the translation server that HiTranslator posts to: a small HTTP server on this
 * machine's loopback address. It takes HiTranslator's JSON ("from", "to", "text", "k") and answers
 * with "code", "message" and, on success, "result.text", translated by Debian's apertium (a mode
 * such as eng-spa). The same language on both sides gives the text back; a missing key or a pair
 * that apertium has no mode for gives an error answer without a result.
 */
public final class TranslationServer {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public TranslationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/translate";
    }

    /**
     * How many requests have reached the server.
     */
    public int getRequestCount() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        byte[] body;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = translate(request.optString("from"), request.optString("to"),
                    request.optString("text"), request.optString("k")).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | InterruptedException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject translate(String from, String to, String text, String key)
            throws JSONException, IOException, InterruptedException {
        if (key.isEmpty()) {
            return error(401, "missing key");
        }
        if (from.equals(to)) {
            return success(text);
        }
        String mode;
        try {
            mode = new Locale(from).getISO3Language() + "-" + new Locale(to).getISO3Language();
        } catch (MissingResourceException e) {
            return error(400, "unsupported language pair " + from + "-" + to);
        }
        Process apertium = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start();
        try (OutputStream in = apertium.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(apertium.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (apertium.waitFor() != 0) {
            return error(400, "unsupported language pair " + from + "-" + to + ": " + output);
        }
        return success(output);
    }

    private static JSONObject success(String translation) throws JSONException {
        return new JSONObject().put("code", 0).put("message", "ok")
                .put("result", new JSONObject().put("text", translation));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }
}
