/*
 * STAND-IN: a small RFC 3161 time-stamp authority for trying and testing the client here.
 * It is not the real authority. The tokens are made by BouncyCastle's tsp package.
 */
package tsa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.x509.AttributeCertificateHolder;
import org.bouncycastle.x509.AttributeCertificateIssuer;
import org.bouncycastle.x509.X509Attribute;
import org.bouncycastle.x509.X509V2AttributeCertificateGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Start: java -cp "target/test-classes:target/lib/*" tsa.TsaStub [name=value ...] with the names
 * http (port, 8000), https (port, 8443), store (folder, _store), user and password (Basic
 * authentication on the HTTP listener; none when not given) and clientPassword (client.p12,
 * changeit). Port 0 picks a free port.
 */
public class TsaStub {

	static final String CA_DN = "CN=Stand-in TSA CA, O=Stand-in";
	static final String TSA_DN = "CN=Stand-in TSA, O=Stand-in";
	static final String TSA_POLICY = "0.4.0.2023.1.1";
	static final String TIMING_METRICS = "1.3.6.1.4.1.601.10.4.1";
	static final String TIMING_POLICY = "1.3.6.1.4.1.601.10.4.2";
	static final String SIGNER_ATTRIBUTE = "1.2.840.113549.1.9.16.2.18";
	static final long DAY = 24L * 3600 * 1000;
	/** Seconds from 1900 (NTP era 0) to 1970. */
	static final long NTP_OFFSET = 2208988800L;

	private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private final KeyPair tsaKeys;
	private final X509Certificate tsaCert;
	private final HttpServer http;
	private final HttpsServer https;

	public TsaStub(Properties args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		File store = new File(args.getProperty("store", "_store"));
		store.mkdirs();

		caKeys = newKeys();
		caCert = certificate(CA_DN, caKeys, true, null);
		tsaKeys = newKeys();
		tsaCert = certificate(TSA_DN, tsaKeys, false,
				new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		KeyPair serverKeys = newKeys();
		X509Certificate serverCert = certificate("CN=localhost, O=Stand-in", serverKeys, false,
				new DERSequence(new ASN1Encodable[] { new GeneralName(GeneralName.dNSName, "localhost"),
						new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		KeyPair clientKeys = newKeys();
		X509Certificate clientCert = certificate("CN=Stand-in client, O=Stand-in", clientKeys, false, null);

		// the trust store of the client: the CA, password as SSLUtils.TRUSTSTORE_PSW
		KeyStore trust = KeyStore.getInstance("JKS");
		trust.load(null, null);
		trust.setCertificateEntry("ca", caCert);
		save(trust, new File(store, "trustStore.jks"), "changeit");

		char[] clientPassword = args.getProperty("clientPassword", "changeit").toCharArray();
		KeyStore client = KeyStore.getInstance("PKCS12");
		client.load(null, null);
		client.setKeyEntry("client", clientKeys.getPrivate(), clientPassword, new Certificate[] { clientCert, caCert });
		save(client, new File(store, "client.p12"), new String(clientPassword));

		String host = "127.0.0.1";
		http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(args.getProperty("http", "8000"))), 0);
		HttpContext context = http.createContext("/", this::handle);
		final String user = args.getProperty("user");
		final String password = args.getProperty("password");
		if (user != null) {
			context.setAuthenticator(new BasicAuthenticator("TSA") {
				public boolean checkCredentials(String u, String p) {
					return user.equals(u) && p.equals(password);
				}
			});
		}

		// HTTPS: the server's key, and a client certificate issued by the CA is required
		KeyStore serverKs = KeyStore.getInstance("PKCS12");
		serverKs.load(null, null);
		serverKs.setKeyEntry("server", serverKeys.getPrivate(), clientPassword, new Certificate[] { serverCert, caCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKs, clientPassword);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		https = HttpsServer.create(new InetSocketAddress(host, Integer.parseInt(args.getProperty("https", "8443"))), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		https.createContext("/", this::handle);
		http.start();
		https.start();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getHttpsPort() {
		return https.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	private static KeyPair newKeys() throws GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** A certificate signed by the CA (the CA's own is self-signed); the extension is critical. */
	private X509Certificate certificate(String dn, KeyPair keys, boolean ca, DEREncodable extension) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		long now = System.currentTimeMillis();
		g.setSerialNumber(BigInteger.valueOf(serial.incrementAndGet()));
		g.setIssuerDN(new X500Principal(CA_DN));
		g.setSubjectDN(new X500Principal(dn));
		g.setNotBefore(new Date(now - DAY));
		g.setNotAfter(new Date(now + 3650 * DAY));
		g.setPublicKey(keys.getPublic());
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		if (extension instanceof ExtendedKeyUsage)
			g.addExtension(X509Extensions.ExtendedKeyUsage, true, extension);
		else if (extension != null)
			g.addExtension(X509Extensions.SubjectAlternativeName, false, extension);
		PrivateKey signer = ca ? keys.getPrivate() : caKeys.getPrivate();
		return g.generate(signer, "BC");
	}

	private static void save(KeyStore ks, File f, String password) throws Exception {
		try (OutputStream out = new FileOutputStream(f)) {
			ks.store(out, password.toCharArray());
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			long received = System.nanoTime();
			if (!"POST".equals(ex.getRequestMethod())
					|| !"application/timestamp-query".equals(ex.getRequestHeaders().getFirst("Content-Type"))) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			byte[] reply = respond(new TimeStampRequest(ex.getRequestBody()), received);
			ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** The reply to one request: granted, or rejected for an algorithm not accepted. */
	byte[] respond(TimeStampRequest request, long receivedNanos) throws Exception {
		Date genTime = new Date();
		long delayMicros = (System.nanoTime() - receivedNanos) / 1000;

		// Timing Metrics: ntpTime, offset, delay, expiration (no leap events)
		DERSequence metrics = new DERSequence(new ASN1Encodable[] { ntpTime(genTime.getTime()),
				micros(0), micros(delayMicros), ntpTime(genTime.getTime() + DAY) });
		// Timing Policy: policy ids, maxOffset [0], maxDelay [1]
		DERSequence policy = new DERSequence(new ASN1Encodable[] {
				new DERSequence(new DERObjectIdentifier(TSA_POLICY)),
				new DERTaggedObject(true, 0, micros(1000000)), new DERTaggedObject(true, 1, micros(1000000)) });

		X509V2AttributeCertificateGenerator acg = new X509V2AttributeCertificateGenerator();
		acg.setHolder(new AttributeCertificateHolder(new X509Principal(TSA_DN)));
		acg.setIssuer(new AttributeCertificateIssuer(new X509Principal(CA_DN)));
		acg.setSerialNumber(BigInteger.valueOf(serial.incrementAndGet()));
		acg.setNotBefore(new Date(genTime.getTime() - 60000));
		acg.setNotAfter(new Date(genTime.getTime() + DAY));
		acg.setSignatureAlgorithm("SHA256WithRSAEncryption");
		acg.addAttribute(new X509Attribute(TIMING_METRICS, metrics));
		acg.addAttribute(new X509Attribute(TIMING_POLICY, policy));
		X509AttributeCertificateHolder ac = new X509AttributeCertificateHolder(acg.generate(caKeys.getPrivate(), "BC").getEncoded());

		// SignerAttribute ::= SEQUENCE { certifiedAttributes [1] ... }
		Hashtable<DERObjectIdentifier, Attribute> signed = new Hashtable<DERObjectIdentifier, Attribute>();
		DERObjectIdentifier signerAttr = new DERObjectIdentifier(SIGNER_ATTRIBUTE);
		signed.put(signerAttr, new Attribute(signerAttr,
				new DERSet(new DERSequence(new DERTaggedObject(true, 1, ac.toASN1Structure())))));

		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCert,
				TSPAlgorithms.SHA256, TSA_POLICY, new AttributeTable(signed), null);
		tokens.setTSA(new GeneralName(new X509Name(TSA_DN)));
		tokens.addCertificates(new JcaCertStore(Arrays.asList(tsaCert)));
		tokens.addAttributeCertificates(new CollectionStore(Arrays.asList(ac)));

		Set<String> accepted = new HashSet<String>(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256));
		TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, accepted);
		return responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), genTime, "BC").getEncoded();
	}

	/** BigTime { major, fractionalSeconds }. */
	private static DERSequence bigTime(long major, long fraction) {
		return new DERSequence(new ASN1Encodable[] { new DERInteger(BigInteger.valueOf(major)), new DERInteger(BigInteger.valueOf(fraction)) });
	}

	/** Time as NTP seconds and fraction of 2^-32 s; past 2036 the seconds wrap into era 1. */
	static DERSequence ntpTime(long millis) {
		long seconds = Math.floorDiv(millis, 1000L) + NTP_OFFSET;
		return bigTime(seconds & 0xFFFFFFFFL, (Math.floorMod(millis, 1000L) << 32) / 1000);
	}

	/** A duration in microseconds, as the client's BigTime.toFractMsString reads it. */
	private static DERSequence micros(long micros) {
		return bigTime(0, micros);
	}

	public static void main(String[] argv) throws Exception {
		Properties args = new Properties();
		for (String a : argv) {
			int eq = a.indexOf('=');
			args.setProperty(a.substring(0, eq), a.substring(eq + 1));
		}
		TsaStub tsa = new TsaStub(args);
		System.out.println("Stand-in TSA: http://127.0.0.1:" + tsa.getHttpPort() + "/  https://localhost:"
				+ tsa.getHttpsPort() + "/  trust store and client.p12 in " + args.getProperty("store", "_store"));
	}
}
