// Stand-in for the single sign-on services, not a real one: the code or ticket names the account it answers with.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class SsoStub {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/", exchange -> {
            String query = "&" + exchange.getRequestURI().getRawQuery();
            String account = URLDecoder.decode(query.replaceFirst(".*?(ticket|code)=([^&]*).*", "$2"), StandardCharsets.UTF_8);
            byte[] body = (exchange.getRequestURI().getPath().startsWith("/cas")
                    ? "<cas:user>" + account + "</cas:user>"
                    : "{\"userid\":\"" + account + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
