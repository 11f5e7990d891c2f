// Stand-in for the call filter's server, which can't be had here. It serves the db*.zdata files
// that a folder holds at each request as zzdata.zip, and prints each blocked-call report it gets.
// Run with the JDK alone: java stubs/ZdataServer.java 8080 stubs/data
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZdataServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/zzdata.zip", exchange -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                File[] files = folder.listFiles((dir, name) -> name.startsWith("db") && name.endsWith(".zdata"));
                for (File file : files == null ? new File[0] : files) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                }
            }
            System.out.println("served zzdata.zip");
            send(exchange, bytes.toByteArray());
        });
        server.createContext("/block", exchange -> {
            System.out.println("report: " + exchange.getRequestURI().getQuery());
            send(exchange, new byte[0]);
        });
        server.start();
        System.out.println("serving " + folder + " on port " + args[0]);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
