/*
 * Runs the updater against a local HTTP or HTTPS server and checks the resulting files, output and
 * logs. The test class is its own HttpHandler, so the handler thread and the tests share root,
 * requiredAuthorization and requests. A test points a server at a site folder, sets
 * requiredAuthorization if needed, builds a program folder whose properties name the server's URL,
 * and runs it. It then inspects what the server recorded. The last test drives WebFile directly,
 * with and without a proxy.
 */
package com.valbeza.JExpress.Updater;

import static com.valbeza.JExpress.Updater.UpdaterRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valbeza.net.WebFile;
import com.valbeza.net.WebFileProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 3 and 4: updates from a web server on a free localhost port, through WebFile.
 */
public class WebUpdateTest implements HttpHandler {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds whichever server the test started, HTTP or HTTPS; stop() shuts it after each test, and
     * it stays null when a test starts none.
     */
    HttpServer server;
    File root;
    /**
     * When non-null, any request whose Authorization header differs from this exact value gets
     * 401; null lets every request through.
     */
    String requiredAuthorization;
    /**
     * One entry per request, "path authorization proxyAuthorization", with the word null for a
     * missing header; the server thread adds entries while the test thread reads them.
     */
    List<String> requests = new Vector<String>();

    /** Serves the files under root; 401 without the required Authorization, 404 for a missing file. */
    public void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Recorded before the status is chosen, so rejected requests are counted too.
        requests.add(exchange.getRequestURI().getPath() + " " + authorization + " "
                + exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
        // The request path starts with a slash, and File resolves it under root, so /bin/x maps to
        // root/bin/x.
        File file = new File(root, exchange.getRequestURI().getPath());
        // Authorization is checked first, so a wrong header gives 401 even for a missing file;
        // with required set and the header null the result is 401, and with required null and no
        // file it is 404.
        int code = requiredAuthorization != null && !requiredAuthorization.equals(authorization) ? 401
                : file.isFile() ? 200 : 404;
        byte[] body = code == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
        // A length of -1 tells HttpExchange there is no body, so error replies send none and the
        // empty write adds nothing.
        exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    String serve(File site) throws IOException {
        root = site;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this);
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void anHttpUpdateSendsCredentialsAndShowsWhatsNew() throws Exception {
        File site = site(temp.newFolder("site"), "bin/readme.txt", "v2");
        write(site, "updates/bin/whatsnew.txt", "Version 2.0\n\nA fix\nA change\n");
        requiredAuthorization = "Basic dXNlcjpzZWNyZXQ=";
        // The properties name the local server as the download URL, plus the user name and
        // password the updater must send.
        File program = program(temp.newFolder("program"), "downloadUrl=" + serve(site)
                + "\nuserClasspath=classes\nuserName=user\npassword=secret\nmaxMinsToDownloadFile=1\n",
                "bin/readme.txt", "v1");
        UpdaterRun run = run(program, "UPGRADE", "-Dm2JavaPath=/bin/true");
        assertEquals(run.output, 0, run.exitCode);
        assertEquals("v2", read(new File(program, "bin/readme.txt")));
        // The first line of whatsnew.txt is expected as a LABEL line, and each later non-empty
        // line as a LABEL line prefixed with a dash.
        assertTrue(run.output, run.output.contains("LABEL Version 2.0\n"));
        assertTrue(run.output.contains("LABEL - A fix\n") && run.output.contains("LABEL - A change\n"));
        assertEquals(requests.toString(), 3, requests.size());
        for (String request : requests) {
            // Each request carries the required Authorization and, with no proxy configured, no
            // Proxy-Authorization.
            assertTrue(request, request.endsWith(" Basic dXNlcjpzZWNyZXQ= null"));
        }
    }

    @Test
    public void anHttpsSiteIsReachedOverTls() throws Exception {
        // keytool from the running JRE makes a self-signed RSA key for localhost with a localhost
        // DNS name, so the client's hostname check can pass.
        File keys = new File(temp.getRoot(), "keys.p12");
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "localhost", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
        // The same keystore is the server's key store here and the child's trust store below.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "secret".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // handle reads root, so it is set directly because serve is not used for HTTPS.
        root = site(temp.newFolder("site"), "bin/readme.txt", "v2");
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this);
        https.start();
        server = https;
        File program = program(temp.newFolder("program"),
                "downloadUrl=https://localhost:" + https.getAddress().getPort() + "\n", "bin/readme.txt", "v1");
        // The trust store properties let the child JVM accept the self-signed certificate.
        run(program, "", "-Dm2Headless=true", "-Djavax.net.ssl.trustStore=" + keys, "-Djavax.net.ssl.trustStorePassword=secret");
        assertEquals(log(program, "errors"), "v2", read(new File(program, "bin/readme.txt")));
    }

    @Test
    public void failuresBecomeTheLocalizedMessagesAndErrorLogLines() throws Exception {
        File site = site(temp.newFolder("site"), "bin/readme.txt", "v2");
        requiredAuthorization = "Basic dXNlcjpzZWNyZXQ=";
        // One server covers all three cases; requiredAuthorization and the site's files change
        // between them, and requests keeps growing, so only its first entry is checked.
        String url = serve(site);
        File unauthorized = program(temp.newFolder("401"), "downloadUrl=" + url + "\n", "bin/readme.txt", "v1");
        run(unauthorized, "", "-Dm2Headless=true");
        assertTrue(log(unauthorized, "errors").contains("Bad HTTP return code: 401"));
        assertTrue(log(unauthorized, "errors").contains("The user name or password is missing or wrong."));
        assertTrue(requests.get(0), requests.get(0).endsWith(" null null"));

        requiredAuthorization = null;
        // With the served file removed, the request gets 404, and the local file must stay v1.
        new File(site, "updates/bin/readme.txt").delete();
        File notFound = program(temp.newFolder("404"), "downloadUrl=" + url + "\n", "bin/readme.txt", "v1");
        run(notFound, "", "-Dm2Headless=true");
        assertTrue(log(notFound, "errors").contains("bin/readme.txt: Bad HTTP return code: 404"));
        assertTrue(log(notFound, "errors").contains("Please contact technical support."));
        assertEquals("v1", read(new File(notFound, "bin/readme.txt")));

        // Binding port 0 and then closing the socket yields a port with no listener, so connecting
        // to it is expected to be refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        File refused = program(temp.newFolder("refused"), "downloadUrl=http://localhost:" + closed.getLocalPort() + "\n",
                "bin/readme.txt", "v1");
        run(refused, "", "-Dm2Headless=true");
        assertTrue(log(refused, "errors").contains("HTTP server not available"));
        assertTrue(log(refused, "jupdate").contains("HTTP error updating " + refused.getPath()));
    }

    @Test
    public void webFileReportsProgressAndSendsProxyCredentialsOnlyWhenSet() throws Exception {
        File site = temp.newFolder("site");
        write(site, "data.bin", "0123456789");
        String url = serve(site) + "/data.bin";
        final List<String> calls = new Vector<String>();
        WebFile downloader = new WebFile(null);
        downloader.setWebFileProgress(new WebFileProgress() {
            public void setUrl(URL url) {
                calls.add("url " + url.getPath());
            }

            public void setTotalBytes(long totalBytes) {
                calls.add("total " + totalBytes);
            }

            public void setBytesReceived(long bytesReceived) {
                calls.add("received " + bytesReceived);
            }

            public void setDone(boolean ok) {
                calls.add("done " + ok);
            }
        });
        File file = new File(temp.getRoot(), "data.copy");
        assertTrue(downloader.getFile(url, file));
        assertEquals("Ok", downloader.getStatus());
        // For the 10-byte file the expected order is one url call, a total of 10, exactly one
        // received call of 10, and done true.
        assertEquals("[url /data.bin, total 10, received 10, done true]", calls.toString());
        assertEquals("0123456789", read(file));
        downloader.setProxyUsername("proxy");
        downloader.setProxyPassword("pw");
        // the same server, as the proxy: the header goes to a proxy only
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The JDK's default non-proxy list includes localhost, so it is emptied to make the
        // request go through the proxy.
        System.setProperty("http.nonProxyHosts", "");
        try {
            downloader.getFile(url, file);
        } finally {
            // Cleared in finally so later tests connect directly even if getFile throws.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
        // The first download, made before proxy credentials were set, sent no proxy header. The
        // second, sent through the proxy, carried Proxy-Authorization built from the proxy user
        // name and password.
        assertEquals("/data.bin null null", requests.get(0));
        assertEquals("/data.bin null Basic cHJveHk6cHc=", requests.get(1));
    }
}
