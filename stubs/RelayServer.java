// Stand-in for the update relay server, which this machine lacks: a loopback HTTP server publishing one release.
// GET /api/check?appId=…&version=…&channel=… answers the JSON that MaterialsUpdater reads; /download/<file> serves the APK.
// java stubs/RelayServer.java <port> <appId> <channel> <version> <apk file> [mandatory] [changelog]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public final class RelayServer {
    /** One release: "<appId> <channel> <version> <apk file> [mandatory] [changelog]". */
    public static final class Release {
        final String appId, channel, version, changelog;
        final File file;
        final boolean mandatory;

        public Release(String spec) {
            String[] fields = spec.split(" ", 6);
            appId = fields[0];
            channel = fields[1];
            version = fields[2];
            file = new File(fields[3]);
            mandatory = fields.length > 4 && Boolean.parseBoolean(fields[4]);
            changelog = fields.length > 5 ? fields[5] : "";
        }

        boolean isUpdateFor(String appId, String channel, String installed) {
            if (!this.appId.equals(appId) || !this.channel.equals(channel)) return false;
            String[] release = version.split("\\."), current = installed.split("\\.");
            for (int index = 0; index < Math.max(release.length, current.length); index++) {
                int value = index < release.length ? Integer.parseInt(release[index]) : 0;
                int currentValue = index < current.length ? Integer.parseInt(current[index]) : 0;
                if (value != currentValue) return value > currentValue;
            }
            return false;
        }

        String sha256() {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static HttpServer start(int port, Release release) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/check", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
            }
            send(exchange, ("{\"updateAvailable\":" + release.isUpdateFor(query.get("appId"), query.get("channel"), query.get("version"))
                    + ",\"mandatory\":" + release.mandatory + ",\"version\":" + quote(release.version)
                    + ",\"changelog\":" + quote(release.changelog) + ",\"fileName\":" + quote(release.file.getName())
                    + ",\"sha256\":" + quote(release.sha256()) + ",\"fileSize\":" + release.file.length()
                    + ",\"downloadUrl\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + release.file.getName())
                    + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/download/", exchange -> send(exchange, Files.readAllBytes(release.file.toPath())));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println("relay: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char current : text.toCharArray()) {
            builder.append(current == '"' || current == '\\' ? "\\" + current : current < ' ' ? String.format("\\u%04x", (int) current) : current);
        }
        return builder.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        Release release = new Release(String.join(" ", args).substring(args[0].length() + 1));
        start(Integer.parseInt(args[0]), release);
        System.out.println("relay stand-in on port " + args[0] + ": " + release.appId + " " + release.channel + " " + release.version);
    }
}
