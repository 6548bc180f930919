/*
 * Stand-in for the app's content server (the template list, template packs, background lists and their images): a
 * small HTTPS server on this machine that builds its lists from the image files in its data folder.
 *   templates/<category>/<template>/preview.png      the template's preview (its large and small image)
 *   templates/<category>/<template>/<n>_<kind>.png   its parts in order; kind is background, layer, person, sticker,
 *                                                    filter or font; a person part is the user's photo, so it has no link
 *   backgrounds/<category>/<image>.png               the background store's images
 * GET /templates.json answers the template list, /files/<path> a file of the folder, and any other path the
 * background list (the app hides that address; it is not written here). start() sets the app's "content.server"
 * setting to this server.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServer {
    private static final String[] KINDS = {"background", "layer", "person", "sticker", "filter", "font"};
    private final File data;
    private final HttpsServer server;
    /** Requests answered so far, by path. */
    public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private ContentServer(File data) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("content.keystore", "target/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::answer);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public static ContentServer start(File data) throws Exception {
        ContentServer server = new ContentServer(data);
        System.setProperty("content.server", server.base());
        return server;
    }

    public String base() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body;
        try {
            if (path.startsWith("/files/")) {
                File file = new File(data, path.substring("/files/".length()));
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            } else if (path.equals("/templates.json")) {
                body = templates().toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = backgrounds().toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private JSONObject templates() throws JSONException, IOException {
        JSONArray root = new JSONArray();
        for (File category : list(new File(data, "templates"))) {
            JSONArray images = new JSONArray();
            for (File template : list(category)) {
                JSONArray presets = new JSONArray();
                for (File part : list(template)) {
                    String name = part.getName().replaceFirst("\\.[^.]*$", "");
                    if (name.equals("preview")) {
                        continue;
                    }
                    int type = Arrays.asList(KINDS).indexOf(name.substring(name.indexOf('_') + 1).toLowerCase(Locale.ROOT));
                    JSONArray position = new JSONArray();
                    int[] size = pngSize(part);
                    if (size != null) {
                        position.put(new JSONArray().put(size[0]).put(size[1]));
                    }
                    presets.put(new JSONObject()
                            .put("presetLink", type == 2 ? "" : url(part))
                            .put("type", type)
                            .put("position", position));
                }
                String preview = url(new File(template, "preview.png"));
                images.put(new JSONObject().put("idTemplate", template.getName()).put("hdFormat", preview)
                        .put("webFormat", preview).put("timeInMilliSec", template.lastModified()).put("presets", presets));
            }
            root.put(new JSONObject().put("category", new JSONObject().put("en", category.getName())).put("images", images));
        }
        return new JSONObject().put("root", root);
    }

    private JSONObject backgrounds() throws JSONException {
        JSONArray root = new JSONArray();
        int id = 0;
        for (File category : list(new File(data, "backgrounds"))) {
            JSONArray images = new JSONArray();
            for (File image : list(category)) {
                images.put(new JSONObject().put("idJson", ++id).put("webFormat", url(image)).put("hdFormat", url(image)));
            }
            root.put(new JSONObject().put("category", new JSONObject().put("en", category.getName())).put("images", images));
        }
        return new JSONObject().put("root", root);
    }

    private String url(File file) {
        return base() + "/files/" + data.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static File[] list(File folder) {
        File[] files = folder.listFiles(file -> !file.getName().startsWith("."));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Width and height from a PNG header, or null for any other file. */
    private static int[] pngSize(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] head = new byte[16];
            if (in.read(head) < 16 || head[1] != 'P' || head[2] != 'N' || head[3] != 'G') {
                return null;
            }
            return new int[]{in.readInt(), in.readInt()};
        }
    }
}
