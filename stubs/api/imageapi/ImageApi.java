// Stand-in for the image API server, which can't be had here. It holds a catalogue of nail-art
// images and videos made at start by a plain rule, answers GET /items?type=&sortby=&category=&color=&page=
// with that page's 100 items as JSON, and serves a small solid PNG in each item's colour at its
// image URLs (videos' content URLs are not served).
// Start: java stubs/api/imageapi/ImageApi.java [port]   (the app's api_url setting names 8642)
package imageapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import javax.imageio.ImageIO;

public class ImageApi {

    public static final int PORT = 8642;
    static final int IMAGES = 250, VIDEOS = 130, PAGE = 100;
    // The app's colour and category arrays, but "All", which matches any.
    static final String[] COLORS = {"Red", "Pink", "Purple", "Blue", "Black", "White", "Gold"};
    static final int[] RGB = {0xE53935, 0xF48FB1, 0x8E24AA, 0x1E88E5, 0x212121, 0xFAFAFA, 0xFFC107};
    static final String[] CATEGORIES = {"Glitter", "French", "Floral", "Ombre", "Stripes"};

    // Item n is an image below IMAGES, else a video; its colour, category, date (a day number)
    // and popularity follow from n.
    static int type(int n) {
        return n < IMAGES ? 1 : 2;
    }

    static String name(int n) {
        return n + "-" + COLORS[n % COLORS.length] + "-" + CATEGORIES[n % CATEGORIES.length];
    }

    static int date(int n) {
        return n * 53 % 389;
    }

    static int popularity(int n) {
        return n * 31 % 101;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String base = "http://localhost:" + port + "/";
        server.createContext("/items", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            List<Integer> items = new ArrayList<>();
            for (int n = 0; n < IMAGES + VIDEOS; n++) {
                String[] parts = name(n).split("-");
                if (String.valueOf(type(n)).equals(query.get("type"))
                        && ("All".equals(query.get("color")) || parts[1].equals(query.get("color")))
                        && ("All".equals(query.get("category")) || parts[2].equals(query.get("category")))) {
                    items.add(n);
                }
            }
            switch (query.getOrDefault("sortby", "")) {
                case "Newest": items.sort(Comparator.comparingInt(n -> -date(n))); break;
                case "Popular": items.sort(Comparator.comparingInt(n -> -popularity(n))); break;
                case "Random": Collections.shuffle(items); break;
                default: break;
            }
            int page = Integer.parseInt(query.get("page"));
            StringJoiner json = new StringJoiner(",", "[", "]");
            for (int n : items.subList(Math.min(page * PAGE, items.size()), Math.min((page + 1) * PAGE, items.size()))) {
                String content = base + (type(n) == 1 ? "png/" + name(n) + ".png" : "video/" + name(n) + ".mp4");
                json.add("{\"content\":\"" + content + "\",\"thumbnail\":\"" + base + "png/" + name(n) + "-thumb.png\"}");
            }
            send(exchange, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/png/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int n = Integer.parseInt(path.substring("/png/".length(), path.indexOf('-')));
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 32 * 32; i++) {
                image.setRGB(i % 32, i / 32, RGB[n % COLORS.length]);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, "image/png", png.toByteArray());
        });
        server.start();
        return server;
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Image API stand-in on http://localhost:" + port + "/");
    }
}
