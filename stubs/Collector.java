/*
 * Stand-in for the CyreLio collector server, which can't be had here. A single-file program run with
 * the JDK alone: `java stubs/Collector.java [port]` (8080 by default). It listens on 127.0.0.1,
 * prints each request body it receives on its own line and answers 200; the JDK's server puts the
 * Date header on each answer, which carries this machine's clock for the SDK's server time sync.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Collector {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (System.out) {
        System.out.println(body);
        System.out.flush();
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    System.out.println("collector listening on http://127.0.0.1:" + port + "/");
  }
}
