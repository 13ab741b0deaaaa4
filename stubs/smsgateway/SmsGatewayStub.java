/*
 * Stand-in for the SMS gateway server that ApiClient calls (https://sms-api.example/api), which
 * can't be had here. A small in-memory HTTP server on a free port of 127.0.0.1 serving the five
 * calls ApiClient makes. It answers only from what its caller put in: pairing requests, queued
 * messages and pairings dropped.
 */
package smsgateway;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SmsGatewayStub {
    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class).serializeNulls();
    private final Map<String, Map<String, Object>> pairingRequests = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> pairings = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> messages = new LinkedHashMap<>();
    private final HttpServer server;

    public SmsGatewayStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/sms/", this::handle);
        server.start();
    }

    public String baseUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    /** A new pairing request, as the server shows it in its QR code; returns its uuid. */
    public synchronized String addPairingRequest(String serialNumber) {
        Map<String, Object> request = record();
        request.put("serialNumber", serialNumber);
        request.put("phoneName", "");
        request.put("phoneID", "");
        request.put("expired", false);
        pairingRequests.put((String) request.get("uuid"), request);
        return (String) request.get("uuid");
    }

    /** Queues an SMS for the phone of that pairing; returns the message's uuid. */
    public synchronized String queueMessage(String pairingUuid, String phoneNumber, String text) {
        Map<String, Object> message = record();
        message.put("pairingUuid", pairingUuid);
        message.put("phoneNumber", phoneNumber);
        message.put("message", text);
        message.put("sent", false);
        message.put("sentDate", null);
        messages.put((String) message.get("uuid"), message);
        return (String) message.get("uuid");
    }

    /** The server side ends the pairing: it is no longer active. */
    public synchronized void dropPairing(String pairingUuid) {
        pairings.get(pairingUuid).put("active", false);
    }

    public synchronized Map<String, Object> pairingRequest(String uuid) {
        return pairingRequests.get(uuid);
    }

    public synchronized Map<String, Object> pairing(String uuid) {
        return pairings.get(uuid);
    }

    public synchronized Map<String, Object> message(String uuid) {
        return messages.get(uuid);
    }

    private static Map<String, Object> record() {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("uuid", UUID.randomUUID().toString());
        record.put("creationDate", now());
        return record;
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> body = (Map<String, Object>) json.fromJson(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String call = exchange.getRequestURI().getPath().substring("/api/sms".length());
        Object answer;
        synchronized (this) {
            answer = answer(call, body);
        }
        int status = answer instanceof Integer ? (Integer) answer : 200;
        byte[] bytes = json.toJson(status == 200 ? answer : Map.of("status", status)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON answer of a call, or its error status. */
    private Object answer(String call, Map<String, Object> body) {
        switch (call) {
            case "/pairingRequest/accept": {
                Map<String, Object> request = pairingRequests.get(body.get("uuid"));
                if (request == null) return 404;
                if ((Boolean) request.get("expired")) return 409;
                Map<String, Object> pairing = record();
                pairing.put("smsPairingRequestUuid", request.get("uuid"));
                pairing.put("serialNumber", request.get("serialNumber"));
                pairing.put("phoneName", body.get("phoneName"));
                pairing.put("phoneID", body.get("phoneID"));
                pairing.put("active", true);
                pairing.put("lastPing", null);
                pairings.put((String) pairing.get("uuid"), pairing);
                request.put("phoneName", body.get("phoneName"));
                request.put("phoneID", body.get("phoneID"));
                request.put("expired", true);
                request.put("smsPairing", pairing);
                return request;
            }
            case "/pairing/delete": {
                Map<String, Object> pairing = pairings.remove(body.get("uuid"));
                return pairing == null ? (Object) 404 : pairing;
            }
            case "/message/getUnsent": {
                Map<String, Object> pairing = pairings.get(body.get("pairingUuid"));
                if (pairing == null || !(Boolean) pairing.get("active")) return 409;
                List<Object> unsent = new ArrayList<>();
                for (Map<String, Object> message : messages.values()) {
                    if (message.get("pairingUuid").equals(pairing.get("uuid"))
                            && !(Boolean) message.get("sent") && !message.containsKey("errorMessage")) {
                        unsent.add(message);
                    }
                }
                return unsent;
            }
            case "/message/markAsSent":
            case "/message/markAsFailed": {
                Map<String, Object> message = messages.get(body.get("uuid"));
                if (message == null || !message.get("pairingUuid").equals(body.get("pairingUuid"))) return 404;
                if (call.endsWith("Sent")) {
                    message.put("sent", true);
                    message.put("sentDate", now());
                } else {
                    message.put("errorMessage", body.get("errorMessage"));
                }
                return message;
            }
            default:
                return 404;
        }
    }
}
