/*
 * Stand-in for the sticker template web server (TemplateService.webUrl), used by the tests and the
 * start class. An HTTP server on 127.0.0.1 that serves the files of a folder (by default
 * stubs/templates, whose stickit/ holds version, <category>/index.json and the template folders).
 * The app reaches it through the JVM's http.proxyHost / http.proxyPort settings: a proxied request
 * carries the full URL, and only its path is used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class TemplateServer {

    private final File root;
    private HttpServer server;

    public TemplateServer() {
        this(new File("stubs/templates"));
    }

    public TemplateServer(File root) {
        this.root = root;
    }

    /**
     * Listens on a free loopback port; getPort() tells which.
     */
    public TemplateServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Like a usual web server, repeated slashes count as one.
                String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
                File file = new File(root, path);
                byte[] body = null;
                if (exchange.getRequestMethod().equals("GET") && !path.contains("..") && file.isFile())
                    body = Files.readAllBytes(file.toPath());
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
