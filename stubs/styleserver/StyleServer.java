package styleserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the neural style server (a renderer, not rebuilt here), on 127.0.0.1.
 * POST /<sessionId>/<styleName>/<packageId> with a JPEG keeps it as the session's photo; with "nopic" the kept one is used.
 * The answer is that photo as a JPEG of the same size, blended with a colour and inverted or not by the style's number.
 * "nopic" for an unknown session answers 200 with no picture; a style name that is not "style" and a number, 404.
 * A GET answers the config "127.0.0.1,<port>,0".
 * Start: java stubs/styleserver/StyleServer.java 8080
 */
public class StyleServer {
    private static final Pattern STYLE = Pattern.compile("style(\\d+)");
    private final HttpServer server;
    private final Map<String, BufferedImage> photos = new ConcurrentHashMap<>();
    /** "<styleName> photo" or "<styleName> nopic" for each style request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public StyleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if ("GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, ("127.0.0.1," + port() + ",0").getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] path = exchange.getRequestURI().getPath().split("/");
            Matcher style = STYLE.matcher(path.length == 4 ? path[2] : "");
            if (!style.matches()) {
                reply(exchange, 404, new byte[0]);
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean nopic = "nopic".equals(new String(body, StandardCharsets.UTF_8));
            requests.add(path[2] + (nopic ? " nopic" : " photo"));
            BufferedImage sent = nopic ? null : ImageIO.read(new ByteArrayInputStream(body));
            if (sent != null) {
                photos.put(path[1], sent);
            }
            BufferedImage photo = photos.get(path[1]);
            if (photo == null) {
                reply(exchange, 200, "no photo for this session".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(stylize(photo, Integer.parseInt(style.group(1))), "jpg", jpeg);
            reply(exchange, 200, jpeg.toByteArray());
        }
    }

    static BufferedImage stylize(BufferedImage photo, int style) {
        int tint = style * 0x9E3779 & 0xFFFFFF, invert = style % 2 == 0 ? 0 : 0xFFFFFF;
        BufferedImage out = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int rgb = photo.getRGB(x, y);
                int blended = ((rgb & 0xFEFEFE) >> 1) + ((tint & 0xFEFEFE) >> 1);
                out.setRGB(x, y, blended ^ invert);
            }
        }
        return out;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StyleServer server = new StyleServer(Integer.parseInt(args[0]));
        System.out.println("Style server stand-in on http://127.0.0.1:" + server.port() + "/ (config: /config.inf)");
    }
}
