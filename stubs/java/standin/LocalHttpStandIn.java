// Base of the local HTTP stand-ins of outside servers (ModrinthStandIn, MojangStandIn): a JDK
// HTTP server on 127.0.0.1 at a free port, its base address, and how a response is sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

abstract class LocalHttpStandIn implements AutoCloseable {

  protected final HttpServer server;

  protected LocalHttpStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  }

  /** Base address to hand the plugin in its setting. */
  public String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /** Sends {@code body} with {@code code}; an empty body is sent as none. */
  protected static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
    // HttpServer takes length 0 as chunked; -1 means no body.
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
