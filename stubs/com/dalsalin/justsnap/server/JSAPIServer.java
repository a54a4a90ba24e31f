/*
 * Replacement for the JustSnap API server, which can't be had: keeps users, posts, votes,
 * complaints and images in memory and answers the calls of JSAPI.JSAPIService.
 * Run: mvn -q compile exec:java@server [-Dexec.args=PORT] (8080 by default, where the app's
 * api_base_url points).
 */
package com.dalsalin.justsnap.server;

import com.dalsalin.justsnap.api.JSAPI;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class JSAPIServer implements HttpHandler {
    private static final int PAGE_SIZE = 10;
    private static final Pattern POST_ACTION = Pattern.compile("/posts/(\\d+)/(like|complain)");
    private static final Pattern RESIZE = Pattern.compile("/resize/(\\d+)x(\\d+)/images/(\\d+)\\.jpg");

    private static final class User {
        final String token = UUID.randomUUID().toString();
        final Map<Integer, Integer> votes = new HashMap<>();
        final Map<Integer, String> complaints = new HashMap<>();
    }

    private static final class Image {
        int id;
        int width;
        int height;
        String url;
        String avgColor;
        transient BufferedImage pixels;
    }

    private static final class Post {
        int id;
        String uniqueKey;
        Date createdAt;
        Image image;
    }

    private final Gson gson = new GsonBuilder().setDateFormat(JSAPI.DATE_FORMAT).create();
    private final Map<String, User> users = new HashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final HttpServer server;

    private JSAPIServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static JSAPIServer start(int port) throws IOException {
        return new JSAPIServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("JustSnap API server on http://localhost:" + port + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        User user = users.get(exchange.getRequestHeaders().getFirst("From"));
        if (user == null) {
            user = new User();
            users.put(user.token, user);
        }
        exchange.getResponseHeaders().set("From", user.token);
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher postAction = POST_ACTION.matcher(path);
        Matcher resize = RESIZE.matcher(path);
        try {
            if (method.equals("GET") && path.equals("/feed")) {
                feed(exchange, user, Integer.parseInt(query.getOrDefault("page", "1")));
            } else if (method.equals("POST") && path.equals("/posts")) {
                createPost(exchange, user, body, query.get("uniqueKey"));
            } else if (method.equals("GET") && resize.matches()) {
                resize(exchange, Integer.parseInt(resize.group(3)),
                        Integer.parseInt(resize.group(1)), Integer.parseInt(resize.group(2)));
            } else if (method.equals("POST") && postAction.matches()) {
                postAction(exchange, user, Integer.parseInt(postAction.group(1)), postAction.group(2),
                        params(new String(body, StandardCharsets.UTF_8)));
            } else if (method.equals("POST") && path.equals("/push-token")) {
                Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
                System.out.println("push-token from " + user.token + ": systemType=" + form.get("systemType")
                        + " token=" + form.get("token") + " oneSignalId=" + form.get("oneSignalId"));
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                sendText(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            sendText(exchange, 400, String.valueOf(e));
        }
    }

    private void feed(HttpExchange exchange, User user, int page) throws IOException {
        List<Post> visible = new ArrayList<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            if (!user.complaints.containsKey(posts.get(i).id)) {
                visible.add(posts.get(i));
            }
        }
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(visible.size(), page * PAGE_SIZE); i++) {
            data.add(view(visible.get(i), user));
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        sendJson(exchange, answer);
    }

    private void createPost(HttpExchange exchange, User user, byte[] body, String uniqueKey) throws IOException {
        BufferedImage pixels = ImageIO.read(new ByteArrayInputStream(body));
        if (pixels == null || uniqueKey == null) {
            sendText(exchange, 400, "A JPEG body and a uniqueKey are needed");
            return;
        }
        long red = 0, green = 0, blue = 0;
        for (int y = 0; y < pixels.getHeight(); y++) {
            for (int x = 0; x < pixels.getWidth(); x++) {
                int rgb = pixels.getRGB(x, y);
                red += (rgb >> 16) & 0xFF;
                green += (rgb >> 8) & 0xFF;
                blue += rgb & 0xFF;
            }
        }
        long count = (long) pixels.getWidth() * pixels.getHeight();
        Post post = new Post();
        post.id = posts.size() + 1;
        post.uniqueKey = uniqueKey;
        long last = posts.isEmpty() ? 0 : posts.get(posts.size() - 1).createdAt.getTime();
        post.createdAt = new Date(Math.max(System.currentTimeMillis(), last + 1));
        post.image = new Image();
        post.image.id = post.id;
        post.image.width = pixels.getWidth();
        post.image.height = pixels.getHeight();
        post.image.url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + post.id + ".jpg";
        post.image.avgColor = String.format("%02X%02X%02X", red / count, green / count, blue / count);
        post.image.pixels = pixels;
        posts.add(post);
        sendJson(exchange, view(post, user));
    }

    private void resize(HttpExchange exchange, int imageId, int width, int height) throws IOException {
        if (imageId < 1 || imageId > posts.size()) {
            sendText(exchange, 404, "No such image");
            return;
        }
        BufferedImage pixels = posts.get(imageId - 1).image.pixels;
        double scale = Math.min(width > 0 ? (double) width / pixels.getWidth() : 1,
                height > 0 ? (double) height / pixels.getHeight() : 1);
        BufferedImage scaled = new BufferedImage(Math.max(1, (int) Math.round(pixels.getWidth() * scale)),
                Math.max(1, (int) Math.round(pixels.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(pixels, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", jpeg);
        send(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    private void postAction(HttpExchange exchange, User user, int postId, String action, Map<String, String> form)
            throws IOException {
        if (postId < 1 || postId > posts.size()) {
            sendText(exchange, 404, "No such post");
            return;
        }
        if (action.equals("like")) {
            user.votes.put(postId, "1".equals(form.get("positive")) ? 1 : -1);
        } else {
            user.complaints.put(postId, form.get("type"));
        }
        sendJson(exchange, view(posts.get(postId - 1), user));
    }

    private JsonObject view(Post post, User user) {
        int likes = 0, dislikes = 0;
        for (User other : users.values()) {
            int vote = other.votes.getOrDefault(post.id, 0);
            likes += vote > 0 ? 1 : 0;
            dislikes += vote < 0 ? 1 : 0;
        }
        JsonObject json = gson.toJsonTree(post).getAsJsonObject();
        json.addProperty("likesCount", likes);
        json.addProperty("dislikesCount", dislikes);
        json.addProperty("myLike", user.votes.getOrDefault(post.id, 0));
        return json;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
