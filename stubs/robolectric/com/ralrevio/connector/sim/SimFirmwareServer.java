package com.ralrevio.connector.sim;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the sensor maker's firmware update server, which can't be had here: a small HTTP server on this
 * machine (the JDK's com.sun.net.httpserver). It answers the version query, firmware.php with legacy=0 and the
 * device information in hex (product id first, high byte first) or legacy=1 and the firmware name, with the JSON
 * list of the releases it holds for that product, and serves each release's files, built from its image when
 * asked: directory/name_vendor.version.bin (the image and its CRC-16, low byte first) for DFU bootloaders and
 * directory/name_vendor.version.WFFirmware (a text package: per slot a "; file:" section with the checksum tags of
 * both slots, the load address and the image in hex) for A/B flashers. Point the connector at it with
 * FirmwareChecker2.setFirmwareServer(url()).
 */
public class SimFirmwareServer {

    /** A firmware release it holds; without an image its files are missing. */
    public static final class Release {
        public final int productId;
        public final String name, version;
        public boolean current, beta;
        public byte[] image;

        Release(int productId, String name, String version) {
            this.productId = productId;
            this.name = name;
            this.version = version;
        }

        String path(String type) {
            return "/" + name.toLowerCase(Locale.US) + "/" + name + "_sim." + version + "." + type;
        }
    }

    private final HttpServer http;
    private final List<Release> releases = new CopyOnWriteArrayList<>();
    /** The requests it has had (path and query), oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public SimFirmwareServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Holds a release of that product and firmware name, with an image that starts with its version. */
    public Release release(int productId, String name, String version, boolean current) {
        Release r = new Release(productId, name, version);
        r.current = current;
        r.image = image(version, 100);
        releases.add(r);
        return r;
    }

    /** An image of that size: the version, zero-terminated, then code bytes that differ from version to version. */
    public static byte[] image(String version, int size) {
        byte[] image = new byte[size];
        byte[] v = version.getBytes(UTF_8);
        System.arraycopy(v, 0, image, 0, v.length);
        for (int i = v.length + 1; i < size; i++) {
            image[i] = (byte) (i * 31 + version.hashCode());
        }
        return image;
    }

    /** The A/B package of an image: a section per slot, each with the checksums of both slots. */
    public static String abPackage(byte[] image) {
        int crc = SimSensor.crc16(image);
        StringBuilder sb = new StringBuilder();
        for (String slot : new String[] {"A", "B"}) {
            sb.append("; file: firmware").append(slot).append('\n');
            for (String tag : new String[] {"a:", "b:"}) {
                sb.append(String.format(Locale.US, "; %s %02X %02X\n", tag, crc & 0xFF, crc >> 8));
            }
            sb.append('@').append(Integer.toHexString(slot.equals("A") ? SimFirmware.A_BASE : SimFirmware.B_BASE)).append('\n');
            for (int i = 0; i < image.length; i++) {
                sb.append(String.format(Locale.US, "%02X", image[i] & 0xFF)).append(i % 16 == 15 ? '\n' : ' ');
            }
            sb.append("\nq\n");
        }
        return sb.toString();
    }

    /** The DFU file of an image: the image and its CRC-16, low byte first. */
    public static byte[] dfuFile(byte[] image) {
        int crc = SimSensor.crc16(image);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(image, 0, image.length);
        o.write(crc);
        o.write(crc >> 8);
        return o.toByteArray();
    }

    private void answer(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
        requests.add(query == null ? path : path + "?" + query);
        byte[] body = null;
        if (path.equals("/firmware.php") && query != null) {
            body = versions(query).getBytes(UTF_8);
        } else {
            for (Release r : releases) {
                if (r.image != null && path.equals(r.path("bin"))) {
                    body = dfuFile(r.image);
                } else if (r.image != null && path.equals(r.path("WFFirmware"))) {
                    body = abPackage(r.image).getBytes(UTF_8);
                }
            }
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        x.close();
    }

    /** The releases of the product the query names, as the JSON list the connector parses. */
    private String versions(String query) {
        String deviceInfo = null, deviceName = null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "";
            if (kv[0].equals("device_info")) {
                deviceInfo = value;
            } else if (kv[0].equals("device_name")) {
                deviceName = value;
            }
        }
        List<Release> found = new ArrayList<>();
        for (Release r : releases) {
            if (deviceInfo != null ? deviceInfo.length() >= 4 && Integer.parseInt(deviceInfo.substring(0, 4), 16) == r.productId
                    : r.name.equals(deviceName)) {
                found.add(r);
            }
        }
        JSONArray list = new JSONArray();
        try {
            for (Release r : found) {
                list.put(new JSONObject().put("firmware_name", r.name).put("firmware_directory", r.name.toLowerCase(Locale.US))
                        .put("firmware_vendor", "sim").put("firmware_version", r.version)
                        .put("firmware_comment", "release " + r.version).put("firmware_current_version", r.current)
                        .put("firmware_beta_version", r.beta));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list.toString();
    }
}
