// Stand-in for the cloud PBX (test-only): starts its web API (HTTPS, /webapi) and its SIP side over one store.
//
// In-process:  Pbx pbx = Pbx.start("/tmp/x.json", 0, 0);   // 0 = any free port; sipPort -1 = no SIP side
//              pbx.host() is what the user types as the web-API host (https://localhost:PORT),
//              pbx.baseUrl() = host() + "/webapi", pbx.store() for set-up, pbx.stop().
// Standalone:  java -cp <classes>:<gson.jar> pbx.Pbx DATA_FILE [HTTPS_PORT] [SIP_PORT]
//              (a missing DATA_FILE starts as a copy of the seed stubs/pbx/pbx-data.json)
//
// Certificates (made once; the CA keys are not kept):
//   openssl req -x509 -newkey rsa:2048 -nodes -keyout ca1.key -out ca1.crt -days 9000 -sha256 \
//     -subj "/O=Mobilelk test/CN=Mobilelk Test Root CA" -addext "basicConstraints=critical,CA:TRUE" \
//     -addext "keyUsage=critical,keyCertSign,cRLSign"                          -> src/main/assets/ca1.crt
//   openssl req -newkey rsa:2048 -nodes -keyout sub.key -out sub.csr -subj "/O=Mobilelk test/CN=Mobilelk Test Sub CA"
//   openssl x509 -req -in sub.csr -CA ca1.crt -CAkey ca1.key -CAcreateserial -out sub.crt -days 9000 -sha256 \
//     -extfile <(printf "basicConstraints=critical,CA:TRUE,pathlen:0\nkeyUsage=critical,keyCertSign,cRLSign\n")
//                                                                              -> src/main/assets/Russian Trusted Sub CA.cer
//   openssl req -newkey rsa:2048 -nodes -keyout localhost.key -out localhost.csr -subj "/O=Mobilelk test/CN=localhost"
//   openssl x509 -req -in localhost.csr -CA ca1.crt -CAkey ca1.key -CAcreateserial -out localhost.crt -days 9000 -sha256 \
//     -extfile <(printf "basicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\nsubjectAltName=DNS:localhost,IP:127.0.0.1\n")
//   openssl pkcs12 -export -in localhost.crt -inkey localhost.key -certfile ca1.crt -name localhost \
//     -out localhost.p12 -passout pass:pbxpass                                 -> stubs/pbx/localhost.p12
package pbx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import pbx.sip.SipServer;

public class Pbx {
    public static final String KEYSTORE = "stubs/pbx/localhost.p12", KEYSTORE_PASSWORD = "pbxpass";
    public static final String SEED = "stubs/pbx/pbx-data.json", CA = "src/main/assets/ca1.crt";

    private Store store;
    private WebApiServer web;
    private SipServer sip;
    private int httpsPort, sipPort = -1;

    /** Starts both sides on loopback; a port 0 takes any free port, sipPort -1 leaves the SIP side off. */
    public static Pbx start(String dataFile, int httpsPort, int sipPort) throws IOException {
        Pbx p = new Pbx();
        p.store = new Store(new File(dataFile));
        p.web = new WebApiServer(p.store);
        p.httpsPort = p.web.start("127.0.0.1", httpsPort, serverSsl());
        if (sipPort >= 0) {
            p.sip = new SipServer(p.store);
            p.sipPort = p.sip.start("127.0.0.1", sipPort);
        }
        return p;
    }

    public void stop() {
        web.stop();
        if (sip != null) sip.stop();
    }

    /** What the user types as the web-API host; the app adds "/webapi". */
    public String host() { return "https://localhost:" + httpsPort; }
    public String baseUrl() { return host() + "/webapi"; }
    public int sipPort() { return sipPort; }
    public Store store() { return store; }
    public WebApiServer web() { return web; }
    public SipServer sip() { return sip; }

    /** Copies the seed data file (two users in domain "localhost") to target. */
    public static void copySeed(File target) throws IOException {
        Files.copy(projectFile(SEED).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    static SSLContext serverSsl() throws IOException {
        try (InputStream in = new FileInputStream(projectFile(KEYSTORE))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A file of the project: system property pbx.root, else the working directory, else above this class's code. */
    static File projectFile(String rel) {
        String root = System.getProperty("pbx.root");
        if (root != null) return new File(root, rel);
        File f = new File(rel).getAbsoluteFile();
        if (f.exists()) return f;
        try {
            File dir = new File(Pbx.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile())
                if (new File(dir, rel).exists()) return new File(dir, rel);
        } catch (Exception ignored) { }
        return f;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: pbx.Pbx DATA_FILE [HTTPS_PORT] [SIP_PORT]");
            System.exit(2);
        }
        File data = new File(args[0]);
        if (!data.exists()) copySeed(data);
        Pbx p = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8443, args.length > 2 ? Integer.parseInt(args[2]) : 5060);
        System.out.println("PBX web API " + p.baseUrl() + " (type host " + p.host() + "), SIP 127.0.0.1:" + p.sipPort() + ", data " + data);
        Runtime.getRuntime().addShutdownHook(new Thread(p::stop));
        new CountDownLatch(1).await();
    }
}
