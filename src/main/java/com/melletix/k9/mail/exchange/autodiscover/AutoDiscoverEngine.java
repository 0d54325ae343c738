/*
 * Finds Exchange ActiveSync settings for a mail address by trying four steps in order. The first
 * is an HTTPS POST to the address's domain, the second the same POST to its autodiscover
 * subdomain, the third a plain-HTTP GET whose 302 points to an HTTPS endpoint, and the fourth an
 * HTTPS endpoint taken from a DNS SRV record. The first step that yields a 200, 302 or 401
 * response goes to handleResponse, which follows 302s, parses a 200 body into a Bundle through
 * AutodiscoverResponseXMLParserHandler, or reports failed authentication on 401. All requests
 * share one static HttpClient, which setUpHttpClient rebuilds at the start of discoverSettings. An
 * untrusted server chain is recorded in TrustManagerFactory and reaches the caller as an
 * SSLException from discoverSettings.
 */
package com.melletix.k9.mail.exchange.autodiscover;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.TrustManagerFactory;
import com.melletix.k9.mail.transport.TrustedSocketFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AutoDiscoverEngine {

    /**
     * Static and shared by every engine instance; each request method reads it, so setUpHttpClient
     * must have run first, and each rebuild replaces it for all instances.
     */
    private static HttpClient httpClient;
    /**
     * Counts 302 redirects followed by tryHttpRedirect and handleResponse together, including
     * those in recursive calls; it is never reset, so the tenth redirect seen by one engine
     * instance ends the search with null.
     */
    private int redirectCount = 0;

    /**
     * Automatic redirects are off so that every 302 reaches the code, which checks the Location
     * target's certificate before sending credentials there; a failure to build the TLS socket
     * factory becomes a MessagingException.
     */
    private static void setUpHttpClient(String domain) throws MessagingException
    {
        HttpParams httpParams = new BasicHttpParams();

        // Don't handle redirects -- return them to the caller.
        httpParams.setBooleanParameter("http.protocol.handle-redirects", false);

        // Connection timeout of 20 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

        // Allows at most 4 pooled connections per route.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRoute() {
            @Override
            public int getMaxForRoute(HttpRoute route) {
                return 4;
            }
        });

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        try {
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // HTTPS uses the app's TrustedSocketFactory, created with the mail domain, on port
            // 443.
            schemeRegistry.register(new Scheme("https", new TrustedSocketFactory("", domain, true /* secure */), 443));
        } catch (NoSuchAlgorithmException e) {
            MLog.error("mySecureMail", "NoSuchAlgorithmException in getHttpClient: " + e);
            throw new MessagingException("NoSuchAlgorithmException in getHttpClient: " + e);
        } catch (KeyManagementException e) {
            MLog.error("mySecureMail", "KeyManagementException in getHttpClient: " + e);
            throw new MessagingException("KeyManagementException in getHttpClient: " + e);
        }

        // And create a ClientConnectionManager that will reuse those; host names are looked up
        // through the DNS server of the setting autodiscoverDnsServer when set
        final Resolver resolver = settingResolver();
        // The connection operator is replaced only when a DNS server is configured; with no
        // setting, host names resolve the default way.
        ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry) {
            @Override
            protected ClientConnectionOperator createConnectionOperator(SchemeRegistry registry) {
                return resolver == null ? super.createConnectionOperator(registry)
                        : new DefaultClientConnectionOperator(registry, new DnsResolver() {
                    @Override
                    public InetAddress[] resolve(String host) throws UnknownHostException {
                        // An IPv4 literal such as a Location host given as an address is returned
                        // directly, with no DNS query.
                        if (Address.isDottedQuad(host))
                            return new InetAddress[] { Address.getByAddress(host) };
                        try {
                            Lookup lookup = new Lookup(host, Type.A);
                            lookup.setResolver(resolver);
                            Record[] records = lookup.run();
                            // Lookup.run returns null when it finds no A records, which is mapped
                            // to UnknownHostException so the connection fails like any unknown
                            // host.
                            if (records == null)
                                throw new UnknownHostException(host);
                            InetAddress[] addresses = new InetAddress[records.length];
                            // Every record can be cast to ARecord because the lookup asks only for
                            // Type.A.
                            for (int i = 0; i < records.length; i++)
                                addresses[i] = ((ARecord) records[i]).getAddress();
                            return addresses;
                        } catch (TextParseException e) {
                            throw new UnknownHostException(host);
                        }
                    }
                });
            }
        };

        // Shutting down the previous client's connection manager releases its pooled connections
        // before the new client replaces it.
        if (httpClient != null)
            httpClient.getConnectionManager().shutdown();
        httpClient = new DefaultHttpClient(ccm, httpParams);
    }

    /** The DNS server of the setting "autodiscoverDnsServer" ("host:port"), null when unset. */
    private static Resolver settingResolver() {
        // Read from shared preferences on every call, so a changed setting takes effect at the
        // next client rebuild or SRV step.
        String dnsServer = Preferences.getPreferences(K9.app).getSharedPreferences().getString("autodiscoverDnsServer", null);
        if (dnsServer == null)
            return null;
        String[] hostPort = dnsServer.split(":");
        // A value with no colon uses port 53, while ":5353" after the host gives port 5353; a
        // non-numeric port makes parseInt throw.
        return new SimpleResolver(new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 53));
    }

    /**
     * Returns the parser's Bundle, a Bundle with AuthResult false on 401, or null when no step
     * gets a usable response or the redirect limit is hit. Throws SSLException when a server chain
     * is untrusted and has not yet been offered to the user.
     */
    public Bundle discoverSettings(String alias, String userName, String password) throws SSLException, MessagingException {
        String domain = alias.substring(alias.indexOf("@") + 1);
        if (!userName.contains("\\")) // that is a mail address or a short name without domain
            userName = alias;

        // Each path through the body returns or throws, so the body runs once per call.
        while (true) {
            try {
                // Rebuilt on each call, including calls made again from parseResponse for a
                // Redirect element.
                setUpHttpClient(domain);

                HttpResponse response = null;
                // First step
                response = tryDomainUrl(alias, domain, userName, password);
                if (response == null) {
                    // Second step
                    response = tryAutodiscoverSubdomain(alias, domain, userName, password);
                    if (response == null) {
                        // Third step
                        response = tryHttpRedirect(alias, domain, userName, password);
                        if (response == null) {
                            // Fourth step
                            response = trySrvLookup(alias, domain, userName, password);
                            if (response == null)
                                return null;
                        }
                    }
                }
                // Fifth step
                return handleResponse(response, alias, domain, userName, password);
            } catch (AutodiscoverException e) {
                // the server's certificate chain is not trusted
                throw (SSLException) e.getCause();
            }
        }
    }

    private HttpResponse tryDomainUrl(String alias, String domain, String userName, String password)  throws AutodiscoverException {
        String autoDiscoverUrl = String.format("https://%s/autodiscover/autodiscover.xml", domain);
        return sendAutodiscoverRequest(autoDiscoverUrl, alias, userName, password);
    }

    private HttpResponse tryAutodiscoverSubdomain(String alias, String domain, String userName, String password)  throws AutodiscoverException {
        String autoDiscoverUrl =  String.format("https://autodiscover.%s/autodiscover/autodiscover.xml", domain);
        return sendAutodiscoverRequest(autoDiscoverUrl, alias, userName, password);
    }

    /**
     * Sends a plain-HTTP GET without credentials and uses only a 302 that carries a Location
     * header. Credentials are posted to that location only if it is HTTPS and its chain passes
     * validateUrlSslCertificate; otherwise the result is null.
     */
    private HttpResponse tryHttpRedirect(String alias, String domain, String userName, String password)  throws AutodiscoverException {
        HttpResponse response = null;
        try {
            String serverUrl = String.format("http://autodiscover.%s/autodiscover/autodiscover.xml", domain);
            HttpGet httpGet = new HttpGet(serverUrl);
            httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);
            HttpResponse resp = httpClient.execute(httpGet);

            if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                Header[] hs = resp.getHeaders(("location"));
                if (hs.length > 0) {
                    // Shares the counter with handleResponse; once it passes 9 the step gives up
                    // with null.
                    redirectCount++;
                    if (redirectCount > 9)
                        return response;
                    String url = hs[0].getValue();
                    // A non-HTTPS Location fails this check, so credentials are never posted over
                    // plain HTTP.
                    if (validateUrlSslCertificate(url)) {
                        response = sendAutodiscoverRequest(url, alias, userName, password);
                    }
                }
            }
        }
        catch (SSLException e) {
            // When the app's TrustManagerFactory has recorded a chain, the code compares it with
            // the imported chain. A match means the user was already shown it, so both are cleared
            // and the step quietly returns null. Otherwise the chain is stored as imported and an
            // AutodiscoverException is thrown, which discoverSettings rethrows as SSLException.
            // With no recorded chain, the exception is swallowed.
            if (TrustManagerFactory.getLastCertChain() != null)
            {
                if (TrustManagerFactory.getImportedCertChain() != null && Arrays.equals(TrustManagerFactory.getLastCertChain(), TrustManagerFactory.getImportedCertChain()))
                {
                    // this chain was offered to the user already
                    TrustManagerFactory.setImportedCertChain(null);
                    TrustManagerFactory.setLastCertChain(null);
                } else {
                    // the setup screen offers the untrusted chain to the user, who may accept it
                    TrustManagerFactory.setImportedCertChain(TrustManagerFactory.getLastCertChain());
                    throw new AutodiscoverException(e);
                }
            }
        } catch (IOException e) {
            // Connection errors are only logged; the null response lets discoverSettings go on to
            // the SRV step.
            MLog.error("Autodiscover", "IOException while connecting to server in third step", e);
        } catch (IllegalArgumentException e) {
            MLog.error("Autodiscover", "IllegalArgumentException while connecting to server in third step", e);
        }
        return response;
    }

    /**
     * Picks a server from the "_autodiscover._tcp.<domain>" SRV records and posts to it only if
     * its HTTPS certificate validates; returns null when there are no records, the name is
     * invalid, or validation fails.
     */
    private HttpResponse trySrvLookup(String alias, String domain, String userName, String password)  throws AutodiscoverException {
        try {
            String srvName = "_autodiscover._tcp." + domain;
            Lookup lookup = new Lookup(srvName, Type.SRV);
            Resolver resolver = settingResolver();
            // Without a configured DNS server, dnsjava's default resolver is used.
            if (resolver != null)
                lookup.setResolver(resolver);
            Record[] records = lookup.run();
            if (records != null && records.length > 0) {
                // Sorted by ascending priority; Arrays.sort on objects is stable, so equal
                // priorities keep DNS order.
                Arrays.sort(records, new SrvPriorityComparator());
                int n = 0;
                // Counts the records sharing the lowest priority: for priorities [0, 0, 5] the
                // walk stops at the 5, leaving n = 2.
                int priority = ((SRVRecord) records[0]).getPriority();
                while (n < records.length) {
                    int p = ((SRVRecord) records[n]).getPriority();
                    if (p > priority)
                        break;
                    n++;
                    priority = p;
                }

                // Only the lowest-priority records go on to weight selection.
                Record[] srvRecords = Arrays.copyOfRange(records, 0, n);
                if (srvRecords != null && srvRecords.length > 0) {
                    // Sorted by descending weight. The walk counts the leading records with the
                    // top weight: weights [50, 50, 10] stop at the 10 with i = 2, so one of the
                    // first two records is chosen at random.
                    Arrays.sort(srvRecords, new SrvWeightComparator());
                    int i = 0;
                    int weight = 0;
                    while (i < srvRecords.length) {
                        int w = ((SRVRecord) srvRecords[i]).getWeight();
                        if (w < weight) break;
                        i++;
                        weight = w;
                    }
                    // all records were walked through without a drop in weight
                    if (i >= srvRecords.length)
                        i = 0;
                    SRVRecord selectedRecord;
                    if (i == 0) selectedRecord = (SRVRecord) srvRecords[i];
                    else {
                        Random random = new Random();
                        // nextInt(i) yields 0 to i-1, i.e. only records carrying the top weight.
                        int rnd = random.nextInt(i);
                        selectedRecord = (SRVRecord) srvRecords[rnd];
                    }
                    // "mail.example.com." becomes "mail.example.com".
                    String serverName = selectedRecord.getTarget().toString().replaceFirst("\\.$", "");  // destroy final '.'
                    int srvport = selectedRecord.getPort();
                    String host = String.format("https://%s:%d/autodiscover/autodiscover.xml", serverName, srvport);
                    if (validateUrlSslCertificate(host)) {
                        return sendAutodiscoverRequest(host, alias, userName, password);
                    }
                }
            }
        } catch (TextParseException e) {
            // Thrown when the SRV name is not a valid DNS name; the step then returns null.
            MLog.error(MLog.getTag(this), "TextParseException while extracting SRV record");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Handles the status. A 302 is counted and its Location followed only when it is HTTPS and
     * trusted, by posting again and recursing. A 200 body is parsed, and a 401 yields AuthResult
     * false. The result is null for other statuses, a missing Location header, an untrusted target
     * or an empty follow-up.
     */
    private Bundle handleResponse(HttpResponse response, String alias, String domain, String userName, String password) throws AutodiscoverException {
        Bundle result = null;
        MLog.debug(MLog.getTag(this), "Autodiscover fifthStep");

        int status = response.getStatusLine().getStatusCode();
        if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
            redirectCount++;
            // The tenth redirect makes the count exceed 9 and ends discovery with null.
            if (redirectCount > 9)
                return null;
            Header[] hs = response.getHeaders(("location"));
            if (hs.length > 0) {
                String url = hs[0].getValue();
                if (validateUrlSslCertificate(url)) {
                    HttpResponse httpResponse = sendAutodiscoverRequest(url, alias, userName, password);
                    if (httpResponse != null)
                        result = handleResponse(httpResponse, alias, domain, userName, password);
                }
            }
        } else if (status == HttpStatus.SC_OK) {
            result = parseResponse(response, userName, password);
        } else if (status == HttpStatus.SC_UNAUTHORIZED) {
            result = createAuthFailedResult();
        }
        return result;
    }

    /**
     * The parser sets AuthResult true when parsing completes, so callers tell bad credentials
     * apart from success by this flag.
     */
    private Bundle createAuthFailedResult() {
        Bundle result = new Bundle();
        result.putBoolean("AuthResult", false);
        return result;
    }

    /**
     * Opens its own HttpsURLConnection, outside the shared HttpClient, trusting only the platform
     * CA store. It reads the server's chain, reorders it, trims it, and returns true only when
     * checkServerTrusted accepts it. A non-HTTPS URL or any exception gives false.
     */
    private boolean validateUrlSslCertificate(String url) {
        MLog.debug(MLog.getTag(this), "Autodiscover validateURLSslCertificate");
        if (!url.startsWith("https"))
            return false;

         try {
            final javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            // Before Ice Cream Sandwich a "BKS" store is used; later releases use
            // "AndroidCAStore", which holds the system-installed CA certificates.
            KeyStore caStore = (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    ? KeyStore.getInstance("BKS")
                    : KeyStore.getInstance("AndroidCAStore");
            // load(null, null) initializes the store without reading a file or checking a
            // password.
            caStore.load(null, null);
            tmf.init(caStore);

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            URL u = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
            SSLSocketFactory factory = ctx.getSocketFactory();
            conn.setSSLSocketFactory(factory);
            // The handshake checks the chain against the same store; an untrusted chain throws
            // SSLException, an IOException, which is caught below and gives false.
            conn.connect();
            Certificate[] certChain = conn.getServerCertificates();
            conn.disconnect();
            X509Certificate[] cc = new X509Certificate[certChain.length];
            for (int i = 0; i < certChain.length; i++) {
                cc[i] = (X509Certificate) certChain[i];
            }

            int len = cc.length;
            // Example: a chain sent as [leaf, root, intermediate] is fixed at n = 0 by swapping
            // the intermediate into index 1; at n = 1 the root already sits at index 2, and at n =
            // 2 the walk ends with len = 3.
            if (cc.length > 1) {
                // re-order the certificates so that every certificate is
                // directly followed by the certificate of its issuer.

                int n = 0;
                do {
                    if (n + 1 >= cc.length)
                        break;
                    X509Certificate issuerDN = cc[n];
                    boolean moved = false;
                    for (int i = n + 1; i < cc.length; i++) {
                        X509Certificate subjectDN = cc[i];
                        if (issuerDN.getIssuerDN().equals(subjectDN.getSubjectDN()))
                        {
                            // if this is already the next certificate, just
                            // continue to the next, otherwise move it to the
                            // next position in the chain
                            if (i != n+1)
                            {
                                X509Certificate tmp = cc[i];
                                cc[i] = cc[n+1];
                                cc[n+1] = tmp;
                            }
                            moved = true;
                            break;
                        }
                    }
                    if (!moved)
                        // we didn't find the issuer - the chain ends here
                        break;
                    n++;
                } while (true);
                // len counts only the certificates linked from the leaf by issuer; a certificate
                // that issued none of them falls past len and is dropped.
                len = n+1;

                // drop the last certificate if it is self-signed and expired
                X509Certificate last = cc[len-1];
                Date now = new Date();
                if ((last.getSubjectDN().equals(last.getIssuerDN())) &&
                        now.after(last.getNotAfter()))
                    len--;
            }

            // copy the certificates into the right size array
            X509Certificate[] certs = new X509Certificate[len];
            for (int i = 0; i < len; i++)
                certs[i] = cc[i];

            // Uses the first X509TrustManager from the same factory, built on the same CA store as
            // the connection.
            X509TrustManager tm = getX509TrustManager(tmf.getTrustManagers());
            if (tm != null) {

                try {
                    tm.checkServerTrusted(
                            certs, javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
                    return true;
                } catch (CertificateException ce) {
                    MLog.error("Autodiscover", "CertificateException while validating certs");
                    ce.printStackTrace();
                }
            }

            return false;
        } catch (IllegalStateException ie) {
            MLog.error("Autodiscover", "IllegalStateException while validating certs. Probably on Android 4.0.3");
            ie.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            MLog.error("Autodiscover", "IOException while validating certs");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            MLog.error("Autodiscover", "KeyManagementException while validating certs");
            e.printStackTrace();
        } catch (KeyStoreException | CertificateException e) {
            MLog.error("Autodiscover", "KeyStoreException while validating certs");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the first X509TrustManager in the array, or null when the array is null or holds
     * none.
     */
    private X509TrustManager getX509TrustManager(TrustManager[] managers) {
        X509TrustManager r = null;
        if (managers != null) {
            for (TrustManager i : managers) {
                if (i instanceof X509TrustManager) {
                    r = (X509TrustManager) i;
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Posts the ActiveSync Autodiscover request for alias with Basic authentication. Only 200, 302
     * and 401 responses are returned; other statuses and I/O errors give null, and an untrusted
     * chain not yet offered throws AutodiscoverException.
     */
    private HttpResponse sendAutodiscoverRequest(String autoDiscoverUrl, String alias, String userName, String password) throws AutodiscoverException {
        HttpResponse resp = null;
        String query = String.format(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006\">" +
                        "<Request>" +
                        "<EMailAddress>%s</EMailAddress>" +
                        "<AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006</AcceptableResponseSchema>" +
                        "</Request>" +
                        "</Autodiscover>",
                TextUtils.htmlEncode(alias));
        try {
            MLog.debug(MLog.getTag(this), "Autodiscover sendAutodiscoverRequest");
            HttpPost post = new HttpPost(autoDiscoverUrl);
            StringEntity inputEntity = new StringEntity(query);
            inputEntity.setContentType("text/xml");
            post.setEntity(inputEntity);

            // These 10-second socket and connect timeouts are written into the shared client's
            // parameters, replacing the 20-second connect timeout for every later request on that
            // client.
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
            httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", false);

            // NO_WRAP keeps the Base64 on one line, since a line break would end the header.
            String auth = userName + ":" + password;
            post.setHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

            resp = httpClient.execute(post);
            int status = resp.getStatusLine().getStatusCode();
            // Any other status is treated as no answer, so the calling step returns null and the
            // next step runs.
            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_MOVED_TEMPORARILY && status != HttpStatus.SC_UNAUTHORIZED)
                resp = null;
        } catch (SSLException e) {
            if (TrustManagerFactory.getLastCertChain() != null)
            {
                if (TrustManagerFactory.getImportedCertChain() != null && Arrays.equals(TrustManagerFactory.getLastCertChain(), TrustManagerFactory.getImportedCertChain()))
                {
                    // this chain was offered to the user already
                    TrustManagerFactory.setImportedCertChain(null);
                    TrustManagerFactory.setLastCertChain(null);
                } else {
                    // the setup screen offers the untrusted chain to the user, who may accept it
                    TrustManagerFactory.setImportedCertChain(TrustManagerFactory.getLastCertChain());
                    throw new AutodiscoverException(e);
                }
            }
        } catch (IOException e) {
            MLog.error("Autodiscover", "IOException while sending request");
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Parses the response body. It returns the handler's Bundle, or the result of a fresh
     * discoverSettings call when the body names a Redirect; parsing or setup errors give null, and
     * an untrusted chain raised during a redirected search throws AutodiscoverException.
     */
    private Bundle parseResponse(HttpResponse response, String userName, String password) throws AutodiscoverException {
        Bundle result = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // do not resolve external entities of the server response
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            AutodiscoverResponseXMLParserHandler handler = new AutodiscoverResponseXMLParserHandler();
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(response.getEntity().getContent()));
            String newUrl = handler.getRedirectUrl();
            if (newUrl != null) {
                // in this case we didn't get a result, but an address that we have to call again
                result = discoverSettings(newUrl, userName, password);
            } else {
                result = handler.getResult();
            }


        } catch (SSLException e) {
            if (TrustManagerFactory.getLastCertChain() != null)
            {
                if (TrustManagerFactory.getImportedCertChain() != null && Arrays.equals(TrustManagerFactory.getLastCertChain(), TrustManagerFactory.getImportedCertChain()))
                {
                    // this chain was offered to the user already
                    TrustManagerFactory.setImportedCertChain(null);
                    TrustManagerFactory.setLastCertChain(null);
                } else {
                    // the setup screen offers the untrusted chain to the user, who may accept it
                    TrustManagerFactory.setImportedCertChain(TrustManagerFactory.getLastCertChain());
                    throw new AutodiscoverException(e);
                }
            }
        } catch (ParserConfigurationException e) {
            MLog.error("Autodiscover", "ParserConfigurationException while parsing server response");
            e.printStackTrace();
        } catch (SAXException e) {
            MLog.error("Autodiscover", "SAXException while parsing server response");
            e.printStackTrace();
        } catch (IOException e) {
            MLog.error("Autodiscover", "IOException while parsing server response");
            e.printStackTrace();
        } catch (MessagingException e) {
            // A MessagingException from rebuilding the client in the redirected search is logged
            // and yields null.
            MLog.error("Autodiscover", "IOException while parsing server response");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Non-static inner class; carries the SSLException of a not-yet-offered untrusted chain up to
     * discoverSettings.
     */
    @SuppressWarnings("serial")
    class AutodiscoverException extends Exception
    {
        public AutodiscoverException(Exception e)
        {
            super(e);
        }
    }

    /**
     * Raw Comparator that casts to SRVRecord; it is used only on the results of a Type.SRV lookup.
     */
    class SrvPriorityComparator implements Comparator
    {
        SrvPriorityComparator()
        {
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareByPriority((Record)o1, (Record)o2);
        }

        // sorts by ascending priority
        public int compareByPriority(Record first, Record second)
        {
            SRVRecord firstSrv = (SRVRecord)first;
            SRVRecord secondSrv = (SRVRecord)second;
            // Equal priorities compare as 0, which lets the stable sort keep their DNS order.
            return firstSrv.getPriority() < secondSrv.getPriority()? -1 : firstSrv.getPriority() > secondSrv.getPriority() ? 1 : 0;
        }
    }

    /**
     * Raw Comparator that puts higher SRV weights first, so trySrvLookup can count the leading
     * top-weight records.
     */
    class SrvWeightComparator implements Comparator
    {
        SrvWeightComparator()
        {
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareByWeight((Record)o1, (Record)o2);
        }

        // sorts by descending weight
        public int compareByWeight(Record first, Record second)
        {
            SRVRecord firstSrv = (SRVRecord)first;
            SRVRecord secondSrv = (SRVRecord)second;
            return firstSrv.getWeight() > secondSrv.getWeight() ? -1 : firstSrv.getWeight() < secondSrv.getWeight() ? 1 : 0;
        }
    }
}
