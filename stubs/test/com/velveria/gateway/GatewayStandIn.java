/*
 * Stand-in for the tele-health gateway, an outside server that cannot be had here. It takes the
 * records UploadRecordService posts (form fields, one record a request, as the README states),
 * keeps them, and answers "resultCode,systemId": 200 with a new system id for a device whose
 * account is mapped, 2002 for one whose is not. Started on its own:
 *   java -cp target/test-classes com.velveria.gateway.GatewayStandIn PORT [DEVICE_ID ...]
 */
package com.velveria.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatewayStandIn {

    public static final String PATH = "/gateway";

    private final HttpServer mServer;
    private final Set<String> mMappedDevices = Collections.synchronizedSet(new HashSet<String>());
    private final List<Map<String, String>> mRecords = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public GatewayStandIn(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PATH, this::handle);
    }

    public static void main(String[] args) throws IOException {
        GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]));
        gateway.mapAccount(Arrays.copyOfRange(args, 1, args.length));
        gateway.start();
        System.out.println("Gateway stand-in: " + gateway.getUrl());
    }

    /** Devices whose records are taken; others are refused with 2002. */
    public void mapAccount(String... deviceIds) {
        mMappedDevices.addAll(Arrays.asList(deviceIds));
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /** The records taken, in the order they came. */
    public List<Map<String, String>> getRecords() {
        synchronized (mRecords) {
            return new ArrayList<Map<String, String>>(mRecords);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> record = parse(readBody(exchange.getRequestBody()));
        String answer;
        if (!"POST".equals(exchange.getRequestMethod()) || !record.containsKey("MEDICAL_RECORD_ID")) {
            answer = "4006,";
        } else if (!mMappedDevices.contains(record.get("DEVICE_ID"))) {
            answer = "2002,";
        } else {
            synchronized (mRecords) {
                mRecords.add(record);
                answer = "200," + mRecords.size();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }
}
