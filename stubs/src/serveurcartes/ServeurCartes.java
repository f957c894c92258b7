package serveurcartes;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the map server at urlBretagne, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers GET /NAME with the bytes of the file NAME in a folder, 404 when there is
 * none. Start: java stubs/src/serveurcartes/ServeurCartes.java PORT FOLDER
 */
public class ServeurCartes {

	public static HttpServer lancer(int port, File rep) throws Exception {
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext("/", echange -> {
			File f = new File(rep, new File(echange.getRequestURI().getPath()).getName());
			if (!echange.getRequestMethod().equals("GET") || !f.isFile()) {
				echange.sendResponseHeaders(404, -1);
			} else {
				echange.sendResponseHeaders(200, f.length());
				try (InputStream is = new FileInputStream(f); OutputStream os = echange.getResponseBody()) {
					is.transferTo(os);
				}
			}
			echange.close();
		});
		serveur.start();
		return serveur;
	}

	public static void main(String[] args) throws Exception {
		HttpServer s = lancer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serveur de cartes sur http://127.0.0.1:" + s.getAddress().getPort() + " (" + args[1] + ")");
	}
}
