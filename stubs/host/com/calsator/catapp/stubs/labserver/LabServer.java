/*
 * Stand-in for the calibration lab's server (its Velneo API, getCertificate.php and the certificate files),
 * which CatAPI calls. A small HTTP server on this machine serving the data of stubs/data/lab-server.json and the
 * PDFs under stubs/data/lab-server. Point the app at it with the system property catapp.server = getBaseUrl().
 */
package com.calsator.catapp.stubs.labserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class LabServer {

    private static final String QUERY_PATH = "/velneoapi/vERP_2_dat_dat/v1/_query/";
    private static final String FILES_ROOT = "/lab-server";
    private static final String NOT_FOUND = "NOT_FOUND";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final HttpServer server;
    private final JsonObject data;

    private LabServer(HttpServer server, JsonObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on 127.0.0.1 and the given port (0 = a free one). */
    public static LabServer start(int port) throws IOException {
        JsonObject data;
        try (InputStream in = LabServer.class.getResourceAsStream("/lab-server.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final LabServer labServer = new LabServer(httpServer, data);
        httpServer.createContext("/", exchange -> {
            try {
                labServer.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
        return labServer;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LabServer labServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor del laboratorio en " + labServer.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.equals(QUERY_PATH + "cliente_usuario_pw_app")) {
            authenticateUser(exchange, params(exchange.getRequestURI().getRawQuery()));
        } else if ("GET".equals(exchange.getRequestMethod()) && path.equals(QUERY_PATH + "hojas_de_trabajo_app")) {
            workSheets(exchange, params(exchange.getRequestURI().getRawQuery()));
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/getCertificate.php")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            certificatePath(exchange, params(new String(body, StandardCharsets.UTF_8)));
        } else if ("GET".equals(exchange.getRequestMethod()) && path.endsWith(".pdf")
                && LabServer.class.getResource(FILES_ROOT + path) != null) {
            try (InputStream in = LabServer.class.getResourceAsStream(FILES_ROOT + path)) {
                send(exchange, 200, "application/pdf", in.readAllBytes());
            }
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // The customer's companies (with their keys) for the user and password, no "personas" for an unknown pair
    private void authenticateUser(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!data.get("api_key").getAsString().equals(params.get("api_key"))) {
            refuse(exchange, 401);
            return;
        }
        JsonObject answer = new JsonObject();
        JsonArray personas = new JsonArray();
        for (JsonElement user : data.getAsJsonArray("usuarios")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("usuario").getAsString().equals(params.get("param[usuario]"))
                    && u.get("pw").getAsString().equals(params.get("param[pw]"))) {
                for (JsonElement id : u.getAsJsonArray("empresas")) {
                    JsonObject company = company(id.getAsString()).deepCopy();
                    company.remove("hojas_de_trabajo");
                    personas.add(company);
                }
            }
        }
        answer.addProperty("count", personas.size());
        answer.addProperty("total_count", personas.size());
        if (personas.size() > 0) {
            answer.add("personas", personas);
        }
        sendJson(exchange, answer);
    }

    // The company's work sheets issued between the two dates, for the company's velneo key
    private void workSheets(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject company = company(params.get("param[cliente]"));
        if (company == null || !company.get("api_velneo").getAsString().equals(params.get("api_key"))) {
            refuse(exchange, 403);
            return;
        }
        Date from;
        Date to;
        try {
            from = parseDate(params.get("param[fecha1]"));
            to = parseDate(params.get("param[fecha2]"));
        } catch (ParseException | NullPointerException e) {
            send(exchange, 400, "text/plain", "Bad date".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray sheets = new JsonArray();
        for (JsonElement sheet : company.getAsJsonArray("hojas_de_trabajo")) {
            try {
                Date issued = parseDate(sheet.getAsJsonObject().get("fecha_emision").getAsString());
                if (!issued.before(from) && !issued.after(to)) {
                    sheets.add(sheet);
                }
            } catch (ParseException | NullPointerException e) {
                // A sheet without an issue date is not issued yet
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count", sheets.size());
        answer.addProperty("total_count", sheets.size());
        answer.add("hojas_de_trabajo", sheets);
        sendJson(exchange, answer);
    }

    // getCertificate.php: the path of the certificate where its PDF exists, NOT_FOUND otherwise
    private void certificatePath(HttpExchange exchange, Map<String, String> params) throws IOException {
        boolean knownKey = false;
        for (JsonElement company : data.getAsJsonArray("empresas")) {
            knownKey |= company.getAsJsonObject().get("api_apache").getAsString().equals(params.get("key"));
        }
        if (!knownKey) {
            refuse(exchange, 403);
            return;
        }
        String certificate = params.getOrDefault("path", "") + params.getOrDefault("issue", "") + "/"
                + params.getOrDefault("file", "");
        JsonObject answer = new JsonObject();
        URL pdf = LabServer.class.getResource(FILES_ROOT + certificate);
        answer.addProperty("path", certificate.endsWith(".pdf") && pdf != null ? certificate : NOT_FOUND);
        sendJson(exchange, answer);
    }

    private JsonObject company(String id) {
        for (JsonElement company : data.getAsJsonArray("empresas")) {
            if (company.getAsJsonObject().get("contador").getAsString().equals(id)) {
                return company.getAsJsonObject();
            }
        }
        return null;
    }

    private static Date parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(date);
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void refuse(HttpExchange exchange, int code) throws IOException {
        send(exchange, code, "application/json; charset=utf-8",
                "{\"error\":\"api_key no valida\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
