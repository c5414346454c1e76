// Stand-in for Google sign-in (the OAuth installed-app flow) and Google Drive v3 (files.list of
// folders by name, resumable files.create), so the backup's upload runs on this machine only.
// Run: java stubs/DriveStandIn.java <port> <folder>. The sub-folders of <folder> are the Drive
// folders, each with its name as its id; an uploaded file is written into its parent folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DriveStandIn
{
    private static final String QUOTED = "\"((?:[^\"\\\\]|\\\\.)*)\"";

    private static final Set<String> codes = ConcurrentHashMap.newKeySet();

    private static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

    private static final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static Path root;

    private static int port;

    private record Upload(Path target, ByteArrayOutputStream content)
    {
    }

    public static void main(String[] args) throws IOException
    {
        port = Integer.parseInt(args[0]);

        root = Paths.get(args[1]);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

        server.createContext("/o/oauth2/auth", DriveStandIn::authorize);

        server.createContext("/token", DriveStandIn::token);

        server.createContext("/drive/v3/files", exchange -> { if(signedIn(exchange)) listFolders(exchange); });

        server.createContext("/upload/drive/v3/files", exchange -> { if(signedIn(exchange)) upload(exchange); });

        server.start();

        System.out.println("Drive stand-in on http://localhost:" + port + "/ serving " + root.toAbsolutePath());
    }

    /** The browser's part: the user approves at once, and is sent back with a new code. */
    private static void authorize(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());

        String state = query.containsKey("state") ? "&state=" + URLEncoder.encode(query.get("state"), UTF_8) : "";

        // redirect_uri is used as given, whereas Google only redirects to a URI registered for the
        // client.
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + issue(codes) + state);

        respond(exchange, 302, "");
    }

    /** Trades a code (once) or a refresh token that this stand-in issued for a new access token. */
    private static void token(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));

        boolean byCode = "authorization_code".equals(form.get("grant_type"));

        // Only the code or refresh token is checked here. Google's token endpoint also checks the
        // client id and secret.
        if(byCode ? !codes.remove(form.get("code")) : !refreshTokens.contains(form.get("refresh_token")))
        {
            respond(exchange, 400, "{\"error\":\"invalid_grant\"}");

            return;
        }

        String refresh = byCode ? ",\"refresh_token\":\"" + issue(refreshTokens) + "\"" : "";

        // Access tokens here never expire despite expires_in, whereas Google rejects them once
        // that hour has passed.
        respond(exchange, 200, "{\"access_token\":\"" + issue(accessTokens) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600" + refresh + "}");
    }

    private static void listFolders(HttpExchange exchange) throws IOException
    {
        // Only the first name='...' term of q is read, and terms such as mimeType or trashed are
        // ignored. At most one folder is returned, where Drive lists every folder matching the
        // whole query, even several with the same name.
        Matcher name = Pattern.compile("name='((?:[^'\\\\]|\\\\.)*)'").matcher(form(exchange.getRequestURI().getRawQuery()).get("q"));

        Path folder = name.find() ? folder(unescape(name.group(1))) : null;

        respond(exchange, 200, "{\"files\":[" + (folder == null ? "" : file(folder)) + "]}");
    }

    /** The POST starts a resumable session; each PUT adds a chunk, and the last writes the file. */
    private static void upload(HttpExchange exchange) throws IOException
    {
        InputStream content = exchange.getRequestBody();

        byte[] body = ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(content) : content).readAllBytes();

        if(exchange.getRequestMethod().equals("POST"))
        {
            String metadata = new String(body, UTF_8);

            Matcher name = Pattern.compile("\"name\"\\s*:\\s*" + QUOTED).matcher(metadata);

            Matcher parent = Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*" + QUOTED).matcher(metadata);

            Path folder = parent.find() ? folder(unescape(parent.group(1))) : null;

            if(folder == null || !name.find())
            {
                respond(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"parent folder not found\"}}");

                return;
            }

            String id = UUID.randomUUID().toString();

            uploads.put(id, new Upload(folder.resolve(Paths.get(unescape(name.group(1))).getFileName()), new ByteArrayOutputStream()));

            exchange.getResponseHeaders().set("Location", "http://localhost:" + port + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);

            respond(exchange, 200, "");

            return;
        }

        String id = form(exchange.getRequestURI().getRawQuery()).get("upload_id");

        Upload upload = uploads.get(id);

        String range = exchange.getRequestHeaders().getFirst("Content-Range");

        upload.content().write(body);

        int received = upload.content().size();

        if(received < Long.parseLong(range.substring(range.indexOf('/') + 1)))
        {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));

            respond(exchange, 308, "");

            return;
        }

        uploads.remove(id);

        Files.write(upload.target(), upload.content().toByteArray());

        respond(exchange, 200, file(upload.target()));
    }

    /** The sub-folder of the root with exactly this name, or null. */
    private static Path folder(String name) throws IOException
    {
        try(Stream<Path> folders = Files.list(root))
        {
            return folders.filter(f -> Files.isDirectory(f) && f.getFileName().toString().equals(name)).findFirst().orElse(null);
        }
    }

    private static boolean signedIn(HttpExchange exchange) throws IOException
    {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");

        if(authorization != null && accessTokens.contains(authorization.replaceFirst("^Bearer ", "")))
        {
            return true;
        }

        respond(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"invalid credentials\"}}");

        return false;
    }

    private static String file(Path path)
    {
        String relative = root.relativize(path).toString();

        return "{\"id\":\"" + escape(relative) + "\",\"name\":\"" + escape(path.getFileName().toString()) + "\"}";
    }

    private static String issue(Set<String> issued)
    {
        String value = UUID.randomUUID().toString();

        issued.add(value);

        return value;
    }

    private static Map<String, String> form(String encoded)
    {
        Map<String, String> values = new HashMap<>();

        for(String pair : (encoded == null ? "" : encoded).split("&"))
        {
            String[] parts = pair.split("=", 2);

            values.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
        }

        return values;
    }

    private static String unescape(String quoted)
    {
        return quoted.replaceAll("\\\\(.)", "$1");
    }

    private static String escape(String text)
    {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");

        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);

        exchange.getResponseBody().write(bytes);

        exchange.close();
    }
}
