/*
 * Stand-in for the remote JavaVite API, which cannot be reached here; it is not the real API.
 * Usage: java stubs/ApiServer.java <data folder> <port>
 * Listens on 127.0.0.1 only and serves, under /jvv-api/, the routes that the launcher calls, computed at each request
 * from <data>/apps.csv (id;version;version_type;jar_file;isLauncher) and <data>/apps_versions_types.csv
 * (id;version_type), each with a header line; the files of <data>/apps/ and <data>/launchers/ are served under
 * /jvv-api/files/. An unknown id or route answers 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class ApiServer {

	public static void main(String[] args) throws IOException {
		Path data = Paths.get(args[0]);
		int port = Integer.parseInt(args[1]);
		String base = "http://127.0.0.1:" + port + "/jvv-api/";
		
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/jvv-api/", exchange -> {
			String route = exchange.getRequestURI().getPath().substring("/jvv-api/".length());
			try {
				byte[] body = answer(data, base, route.split("/"));
				if(body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
			} catch (IOException e) {
				System.out.println(e);
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Stand-in API listening on " + base);
	}
	
	/**
	 * The body answered to a route, or null when the route or the id is unknown
	 */
	static byte[] answer(Path data, String base, String[] route) throws IOException {
		String json = null;
		
		if(route.length == 1 && route[0].equals("test")) {
			json = "{\"success\": true}";
		} else if(route.length == 2 && route[0].equals("resources-paths") && (route[1].equals("apps") || route[1].equals("launchers"))) {
			json = "{\"remote_basepath\": \"" + base + "files/" + route[1] + "/\"}";
		} else if(route.length == 3 && route[0].equals("files") && (route[1].equals("apps") || route[1].equals("launchers"))) {
			Path file = data.resolve(route[1]).resolve(route[2]);
			return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		} else if(route.length == 2 && (route[0].equals("apps") || route[0].equals("apps-versions-types"))) {
			boolean apps = route[0].equals("apps");
			List<String[]> rows = Files.readAllLines(data.resolve(apps ? "apps.csv" : "apps_versions_types.csv")).stream()
				.skip(1).filter(line -> !line.isBlank()).map(line -> line.split(";")).collect(Collectors.toList());
			
			if(route[1].equals("ids")) {
				json = rows.stream().map(row -> "{\"id\": " + row[0] + "}").collect(Collectors.joining(", ", "[", "]"));
			}
			for(String[] row : rows) {
				if(!row[0].equals(route[1])) continue;
				if(apps) {
					json = String.format("{\"id\": %s, \"version\": \"%s\", \"version_type\": %s, \"jar_file\": \"%s\", \"isLauncher\": %s}", (Object[]) row);
				} else {
					json = String.format("{\"id\": %s, \"version_type\": \"%s\"}", (Object[]) row);
				}
			}
		}
		
		return json == null ? null : json.getBytes(StandardCharsets.UTF_8);
	}

}
