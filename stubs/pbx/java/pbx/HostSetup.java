// Test host set-up for the PBX web API stand-in: makes the JVM that runs the app (Robolectric's host) behave like
// a device that has the project CA installed, without touching the app's code:
//  - the default SSLContext / HttpsURLConnection socket factory trust src/main/assets/ca1.crt besides the JDK's CAs
//    (hostname verification stays as it is);
//  - https connections accept PATCH, and take a request body for DELETE/PUT/POST/PATCH without setDoOutput(true),
//    as Android's HttpURLConnection does (the JDK's refuses both).
// install() is idempotent and may be called from every test. The URL stream handler factory can be set once per JVM,
// so that part is guarded by a system property (shared by Robolectric's per-SDK class loaders) and uses JDK types only.
package pbx;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import sun.misc.Unsafe;

/**
 * Makes https in this JVM trust the project CA alongside the JDK's default CAs, and route https
 * URLs through a wrapper connection. install() rebuilds the default SSLContext and socket factory
 * on every call, then replaces the https URL handler only once per JVM. Each Conn forwards to a
 * JDK connection, and changes only setRequestMethod and getOutputStream. Both of those rely on
 * forceMethod, which writes the private method field through Unsafe.
 */
public final class HostSetup {
    private static final String MARK = "pbx.hostsetup.handler";

    private HostSetup() { }

    public static void install() {
        synchronized ("pbx.HostSetup") { // an interned literal: one lock for every class loader
            try {
                trustProjectCa();
                if (System.getProperty(MARK) == null) {
                    URL probe = new URL("https://localhost/");
                    // The JDK handler is read from the probe URL before the factory is installed,
                    // so Handler can still open plain JDK connections through it.
                    URLStreamHandler jdk = (URLStreamHandler) U.getObject(probe, U.objectFieldOffset(URL.class.getDeclaredField("handler")));
                    // Returning null for other protocols leaves their JDK default handlers in
                    // place.
                    URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Handler(jdk) : null);
                    System.setProperty(MARK, "installed");
                }
            } catch (Exception e) {
                throw new IllegalStateException("host set-up failed", e);
            }
        }
    }

    private static void trustProjectCa() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        try (InputStream in = new FileInputStream(Pbx.projectFile(Pbx.CA))) {
            ks.setCertificateEntry("ca1", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        X509TrustManager ca = trustManager(ks), sys = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                sys.checkClientTrusted(chain, authType);
            }
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    ca.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // The JDK's default trust is consulted only when the project CA rejects the
                    // chain, so the server stays trusted either way.
                    sys.checkServerTrusted(chain, authType);
                }
            }
            public X509Certificate[] getAcceptedIssuers() {
                X509Certificate[] a = ca.getAcceptedIssuers(), b = sys.getAcceptedIssuers(), r = new X509Certificate[a.length + b.length];
                System.arraycopy(a, 0, r, 0, a.length);
                System.arraycopy(b, 0, r, a.length, b.length);
                return r;
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[]{both}, null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    private static X509TrustManager trustManager(KeyStore ks) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private static final Unsafe U;
    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            U = (Unsafe) f.get(null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Sets the method of a JDK connection past its check, and of the inner connection the https one hands to. */
    private static void forceMethod(HttpURLConnection c, String method) throws ProtocolException {
        try {
            long off = U.objectFieldOffset(HttpURLConnection.class.getDeclaredField("method"));
            U.putObject(c, off, method);
            for (Class<?> k = c.getClass(); k != null; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers()) && HttpURLConnection.class.isAssignableFrom(f.getType())) {
                        Object inner = U.getObject(c, U.objectFieldOffset(f));
                        if (inner != null) U.putObject(inner, off, method);
                    }
        } catch (NoSuchFieldException e) {
            throw new ProtocolException("cannot set " + method + ": " + e);
        }
    }

    static final class Handler extends URLStreamHandler {
        private final URLStreamHandler jdk;
        Handler(URLStreamHandler jdk) { this.jdk = jdk; }
        @Override protected URLConnection openConnection(URL u) throws IOException {
            return new Conn((HttpsURLConnection) new URL(null, u.toExternalForm(), jdk).openConnection());
        }
        @Override protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return new Conn((HttpsURLConnection) new URL(null, u.toExternalForm(), jdk).openConnection(p));
        }
        @Override protected int getDefaultPort() { return 443; }
    }

    /** The JDK's https connection with Android's method rules. */
    static final class Conn extends HttpsURLConnection {
        private final HttpsURLConnection d;
        Conn(HttpsURLConnection d) { super(d.getURL()); this.d = d; }

        @Override public void setRequestMethod(String m) throws ProtocolException {
            // The JDK's setRequestMethod throws ProtocolException for PATCH. Here POST passes that
            // check, then forceMethod overwrites the stored method, so getRequestMethod reports
            // PATCH.
            if ("PATCH".equals(m)) { d.setRequestMethod("POST"); forceMethod(d, "PATCH"); } else d.setRequestMethod(m);
        }
        @Override public OutputStream getOutputStream() throws IOException {
            String m = d.getRequestMethod();
            // The JDK's getOutputStream throws ProtocolException while doOutput is false. For
            // these four methods doOutput is switched on first instead, as on Android.
            if (!d.getDoOutput() && (m.equals("POST") || m.equals("PUT") || m.equals("PATCH") || m.equals("DELETE"))) d.setDoOutput(true);
            return d.getOutputStream();
        }

        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public String getHeaderField(String n) { return d.getHeaderField(n); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public String getContentEncoding() { return d.getContentEncoding(); }
        @Override public int getContentLength() { return d.getContentLength(); }
        @Override public long getContentLengthLong() { return d.getContentLengthLong(); }
        @Override public long getDate() { return d.getDate(); }
        @Override public long getExpiration() { return d.getExpiration(); }
        @Override public long getLastModified() { return d.getLastModified(); }
        @Override public long getHeaderFieldDate(String n, long def) { return d.getHeaderFieldDate(n, def); }
        @Override public Object getContent() throws IOException { return d.getContent(); }
        @Override public Permission getPermission() throws IOException { return d.getPermission(); }
        @Override public URL getURL() { return d.getURL(); }
        @Override public void setDoInput(boolean b) { d.setDoInput(b); }
        @Override public boolean getDoInput() { return d.getDoInput(); }
        @Override public void setDoOutput(boolean b) { d.setDoOutput(b); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setUseCaches(boolean b) { d.setUseCaches(b); }
        @Override public boolean getUseCaches() { return d.getUseCaches(); }
        @Override public void setAllowUserInteraction(boolean b) { d.setAllowUserInteraction(b); }
        @Override public boolean getAllowUserInteraction() { return d.getAllowUserInteraction(); }
        @Override public void setIfModifiedSince(long t) { d.setIfModifiedSince(t); }
        @Override public long getIfModifiedSince() { return d.getIfModifiedSince(); }
        @Override public void setConnectTimeout(int t) { d.setConnectTimeout(t); }
        @Override public int getConnectTimeout() { return d.getConnectTimeout(); }
        @Override public void setReadTimeout(int t) { d.setReadTimeout(t); }
        @Override public int getReadTimeout() { return d.getReadTimeout(); }
        @Override public void setRequestProperty(String k, String v) { d.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { d.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return d.getRequestProperty(k); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setInstanceFollowRedirects(boolean b) { d.setInstanceFollowRedirects(b); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setFixedLengthStreamingMode(int n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { d.setFixedLengthStreamingMode(n); }
        @Override public void setChunkedStreamingMode(int n) { d.setChunkedStreamingMode(n); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return d.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return d.getLocalPrincipal(); }
        @Override public void setHostnameVerifier(HostnameVerifier v) { d.setHostnameVerifier(v); }
        @Override public HostnameVerifier getHostnameVerifier() { return d.getHostnameVerifier(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory f) { d.setSSLSocketFactory(f); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return d.getSSLSocketFactory(); }
        @Override public String toString() { return d.toString(); }
    }
}
