/*
 * Stand-in for the game's download server (https://app2.downloader.example/app_download?), which
 * can't be had here. It runs in-process on loopback and answers from the files of one folder:
 * GET /app_download?app_id=&code=&sign= gives {"code":0,...} when there is no <app_id>.zip,
 * {"code":103,...} when an <app_id>.sign file's text differs from sign, else {"code":200,"data":
 * {"size":<zip bytes>,"referer":"<URL-encoded zip URL>"}}. GET /files/<app_id>.zip serves the zip,
 * from byte N with 206 for "Range: bytes=N-".
 */
package com.mitanor.downloadzip.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class DownloadServer {
    private final File folder;
    private final HttpServer server;

    public DownloadServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app_download", this::answerInfo);
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    /**
     * The address to put in the downloadzip.server property, e.g. http://127.0.0.1:41234.
     */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String appId = query.get("app_id");
        File zip = new File(folder, appId + ".zip");
        File sign = new File(folder, appId + ".sign");
        String body;
        if (!zip.isFile()) {
            body = "{\"code\":0,\"msg\":\"No resources are available for this game.\"}";
        } else if (sign.isFile() && !new String(Files.readAllBytes(sign.toPath()), StandardCharsets.UTF_8).trim().equals(query.get("sign"))) {
            body = "{\"code\":103,\"msg\":\"This build is not authorised, please install the official version.\"}";
        } else {
            String referer = URLEncoder.encode(getUrl() + "/files/" + zip.getName(), "UTF-8");
            body = "{\"code\":200,\"data\":{\"size\":" + zip.length() + ",\"referer\":\"" + referer + "\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Sends the file in 1 KB pieces 25 ms apart, as over a slow link, so that progress and pause
     * can be seen.
     */
    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        long from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, file.length() - from);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = exchange.getResponseBody();
        try {
            in.seek(from);
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                out.flush();
                Thread.sleep(25);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            in.close();
            out.close();
        }
    }
}
