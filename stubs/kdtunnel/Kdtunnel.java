/*
 * Stand-in for the live tunnel's engine, a Go library (libgojni.so) that can't be had here. It
 * keeps the engine's entry points that KdVpnLive calls and carries streams for real: a relay on
 * 127.0.0.1 that fetches each request from its origin, Range requests included. A relay path is
 * /<scheme>/<host[:port]>/<path>[?query] and stands for <scheme>://<host[:port]>/<path>[?query].
 */
package kdtunnel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class Kdtunnel {
    private static ServerSocket relais;

    private Kdtunnel() {
    }

    /** Starts the relay if it is not running and answers its port. */
    public static synchronized long demarrer() throws IOException {
        if (relais == null || relais.isClosed()) {
            ServerSocket serveur = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            relais = serveur;
            Thread accueil = new Thread(() -> {
                while (!serveur.isClosed()) {
                    try {
                        Socket client = serveur.accept();
                        Thread t = new Thread(() -> relayer(client), "kdtunnel-flux");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException fin) {
                        return;
                    }
                }
            }, "kdtunnel");
            accueil.setDaemon(true);
            accueil.start();
        }
        return relais.getLocalPort();
    }

    public static synchronized boolean enMarche() {
        return relais != null && !relais.isClosed();
    }

    public static synchronized void arreter() {
        if (relais != null) {
            try {
                relais.close();
            } catch (IOException ignored) {
            }
            relais = null;
        }
    }

    private static void relayer(Socket client) {
        try (Socket s = client) {
            BufferedReader entree = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] ligne = entree.readLine().split(" ");
            String methode = ligne[0];
            String[] chemin = ligne[1].substring(1).split("/", 3);
            URL origine = new URL(chemin[0] + "://" + chemin[1] + "/" + (chemin.length > 2 ? chemin[2] : ""));
            HttpURLConnection amont = (HttpURLConnection) origine.openConnection();
            amont.setRequestMethod(methode);
            for (String h = entree.readLine(); h != null && !h.isEmpty(); h = entree.readLine()) {
                int deuxPoints = h.indexOf(':');
                String nom = h.substring(0, deuxPoints).trim();
                if (nom.equalsIgnoreCase("Range") || nom.equalsIgnoreCase("User-Agent") || nom.equalsIgnoreCase("Accept")) {
                    amont.setRequestProperty(nom, h.substring(deuxPoints + 1).trim());
                }
            }
            int code = amont.getResponseCode();
            StringBuilder reponse = new StringBuilder("HTTP/1.1 " + code + " " + amont.getResponseMessage() + "\r\n");
            for (String nom : new String[] {"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"}) {
                String valeur = amont.getHeaderField(nom);
                if (valeur != null) {
                    reponse.append(nom).append(": ").append(valeur).append("\r\n");
                }
            }
            reponse.append("Connection: close\r\n\r\n");
            OutputStream sortie = s.getOutputStream();
            sortie.write(reponse.toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream corps = code >= 400 ? amont.getErrorStream() : amont.getInputStream();
            if (corps != null && !methode.equals("HEAD")) {
                corps.transferTo(sortie);
            }
            sortie.flush();
        } catch (Exception coupure) {
            // client parti ou origine injoignable : la connexion se ferme
        }
    }
}
