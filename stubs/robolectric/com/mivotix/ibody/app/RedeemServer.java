/* Stand-in for the vendor's redeem server, which PurchaseViewActivity asks and which can't be had here. It
 * listens where the setting R.string.redeem_server points (this machine), says the redeem offer is open
 * (redeems/ilw_ok.php answers "ok") and, as a code server's stand-in must, refuses every code. */
package com.mivotix.ibody.app;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class RedeemServer {

    /** Starts the server; stop it with stop(0). */
    public static HttpServer start(Context context) throws IOException {
        URI base = URI.create(context.getString(R.string.redeem_server));
        HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            String asked = exchange.getRequestURI().getPath().substring(base.getPath().length());
            byte[] answer = (asked.equals("redeems/ilw_ok.php") ? "ok" : "INVALID").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
