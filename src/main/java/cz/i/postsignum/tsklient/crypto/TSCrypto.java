/*
 * Creates, sends and checks RFC 3161 time-stamps for a data file, and prints what a stamp
 * contains. stamp hashes the file, writes the encoded request beside it, and, when a TSA URL is
 * given, POSTs it and stores the returned token. verify reads that stored file, either as a full
 * TimeStampResponse or as bare CMS, compares the imprint with a fresh hash of the file, and builds
 * a PKIX path to the trust store loaded by init. Call init first, because it sets up the trust
 * store and registers the BouncyCastle provider. tokenString reads the token and response kept by
 * the last stamp or verify call.
 */
package cz.i.postsignum.tsklient.crypto;

import cz.i.postsignum.tsklient.Model;
import cz.i.postsignum.tsklient.util.Base64Tools;
import cz.i.postsignum.tsklient.util.Byte2Hex;
import cz.i.postsignum.tsklient.util.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.GenTimeAccuracy;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.x509.X509Attribute;
import org.bouncycastle.x509.X509V2AttributeCertificate;

public class TSCrypto {
	/**
	 * Returned by stamp in offline mode instead of a PKI status. The value lies outside the range
	 * 0..5 that a TSA can return, so callers can tell the two apart.
	 */
	public static final int STAMP_REQ_CREATED = 999;
	/**
	 * Trust anchors for path building. It stays null until init runs, and PKIXBuilderParameters
	 * would reject it then.
	 */
	private KeyStore cacerts;
	private TimeStampToken token;
	private Provider provider;
	/**
	 * Resource key describing why the last private verify failed. It is null before any verify
	 * call and is not cleared on success.
	 */
	private String errorMsgRBKey;
	/**
	 * Set by setIsTimeStampResponse. When true, tokenString also prints the status and failure
	 * info from timeStampResponse.
	 */
	private boolean isTimeStampResponse;
	private TimeStampResponse timeStampResponse;

	public String getErrorMsgRBKey() {
		return errorMsgRBKey;
	}

	public void init(String anchorFile) throws IOException,	GeneralSecurityException {
		// Turns on fetching CRLs from the CRL distribution points of certificates in the SUN PKIX
		// validator. Only the CRLverify branch of verify relies on this.
		System.setProperty("com.sun.security.enableCRLDP", "true");

		provider = new BouncyCastleProvider();
		// tokenString asks for a CertStore from provider "BC", and verify passes this provider to
		// signer.verify, so both depend on this registration.
		Security.addProvider(provider);

		cacerts = KeyStore.getInstance("JKS", "SUN");
		FileInputStream fis = new FileInputStream(anchorFile);
		// With a null password the keystore loads without its integrity check.
		cacerts.load(fis, null); // Heslo je nepovinné
		fis.close();
	}

	
	/*
	 * Metoda Pro daný soubor a daný algortimus spočítá otisk
	 */
	private byte[] getFileDigestData(String file, DigestAlgEnum digestAlg) throws NoSuchAlgorithmException, IOException {
		// Hashes the whole file in 8 KB reads with the JCA algorithm named by digestAlg. The
		// resulting bytes are what a TSA compares against the messageImprint.
		MessageDigest md = MessageDigest.getInstance(digestAlg.getName());
		DigestInputStream dstream = new DigestInputStream(new FileInputStream(file), md);
		byte[] buff = new byte[8192];
		// čtení přes DigestInputStream započítá do otisku celý obsah souboru
		while (dstream.read(buff) != -1) {
		}
		md = dstream.getMessageDigest();
		byte[] data = md.digest();
		dstream.close();
		return data;
	}
	
	

	/**
	 * Returns the server's PKIStatus (0 or 1 on success) or STAMP_REQ_CREATED when tsaURL is null.
	 * A status of 2 or more raises GeneralSecurityException. The .tsq file is written first, so it
	 * exists even in offline mode or when the network step fails.
	 */
	public int stamp(String file, DigestAlgEnum digestAlg, URL tsaURL, Model model) throws IOException,TSPException, GeneralSecurityException {
		byte[] data = getFileDigestData(file, digestAlg);
		
		Random random = new Random();
		// A 16-bit nonce, uniform over 0..65535. validate below checks that the response echoes
		// it.
		BigInteger nonce = new BigInteger(16, random);
		TimeStampRequestGenerator tsrng = new TimeStampRequestGenerator();
		if (model != null) {
			// certReq asks the TSA to include its signing certificate. verify looks for that
			// certificate inside the token.
			tsrng.setCertReq(model.cfg.getCertReq());
		}
		TimeStampRequest tsreq = tsrng.generate(digestAlg.getOid(), data, nonce);
		OutputStream buf = new BufferedOutputStream(new FileOutputStream(Utils.getTSQFilename(file)));
		buf.write(tsreq.getEncoded());
		buf.close();

		int result = STAMP_REQ_CREATED;
		TimeStampResponse tsresp = null;
		
		// Pokud nemáme zadanou adresu TA, pak pracujeme v offline režimu a žádosti o časové razítko nebude zasláno
		if (tsaURL != null) {
			HttpURLConnection conn = (HttpURLConnection) tsaURL.openConnection();
			// Both timeouts are in milliseconds, so the connect and the read each wait at most 10
			// seconds.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);

			// Set the appropriate HTTP method and headers.
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("POST");

			//set auth with name and password
			if (model != null && !model.cfg.isUseCertAuth()) {
				// Basic auth is sent only when certificate auth is off and neither the user nor
				// the password is blank. The header is "Basic " plus Base64 of "user:password" in
				// the platform charset.
				if (model.cfg.getAuthUser().trim().length() > 0 &&
						model.cfg.getAuthPassword().trim().length() > 0) {
					String userPassword = model.cfg.getAuthUser() + ":" + model.cfg.getAuthPassword();
					String encoding = Base64Tools.toBase64(userPassword.getBytes());
					conn.setRequestProperty ("Authorization", "Basic " + encoding);
				}
			}			
			conn.setRequestProperty("Content-Type", "application/timestamp-query");

			// Get the output stream to write to
			OutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(tsreq.getEncoded());
			// Opening the input stream completes the POST and reads the server's reply.
			InputStream is = conn.getInputStream();
			tsresp = new TimeStampResponse(is);
			result = tsresp.getStatus();
			// Throws TSPException when the response does not match the request, for example a
			// different nonce or message imprint.
			tsresp.validate(tsreq);

			// Statuses 0 (granted) and 1 (grantedWithMods) pass. Higher values are rejection,
			// waiting or revocation notices.
			if (result >= 2) {
				throw new GeneralSecurityException("Server returned pkiStatus=" + result);
			}

			token = tsresp.getTimeStampToken();
			// Only the token is saved to the .tsr file, not the whole response. verify therefore
			// accepts both layouts.
			buf = new BufferedOutputStream(new FileOutputStream(Utils.getTSRFilename(file)));
			buf.write(token.getEncoded());
			buf.close();
		}

		return result;
	}

	// metoda nastaví v proměnné isTimeStampResponse,
	// zda jde o .tsr response nebo o .tsr CMS
	private void setIsTimeStampResponse(String file) throws TSPException, IOException, CMSException {
		// Probes the .tsr file by parsing it as a TimeStampResponse. Any exception counts as "not
		// a response", and the file is then treated as bare CMS SignedData in verify.
		String tsrFile = Utils.getTSRFilename(file);
		FileInputStream is = null;
		try {
			is = new FileInputStream(tsrFile);
			new TimeStampResponse(is);
			isTimeStampResponse = true;
		} catch (Exception e) {
			isTimeStampResponse = false;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Returns false on an unknown digest algorithm, an imprint mismatch or no matching TSA
	 * certificate. A path that cannot be built or a revoked certificate throws instead. The .tsr
	 * file is opened twice, once by the probe and once here.
	 */
	public boolean verify(String dataFile, boolean CRLverify) throws TSPException, IOException, CMSException, GeneralSecurityException {

		setIsTimeStampResponse(dataFile);
		FileInputStream is = null;
		try {
			is = new FileInputStream(Utils.getTSRFilename(dataFile));
			CMSSignedData cmsSignedData = null;
			
			if (isTimeStampResponse) {
				// Kept in a field so that tokenString can print its status and failInfo later.
				timeStampResponse = new TimeStampResponse(is);
				TimeStampToken timeStampToken = timeStampResponse.getTimeStampToken();
				cmsSignedData = new CMSSignedData(timeStampToken.getEncoded());
			} else {
				cmsSignedData = new CMSSignedData(is);
			}
			
			return verify(dataFile, cmsSignedData, CRLverify);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}
	
	private boolean verify(String file, CMSSignedData data, boolean CRLverify) throws GeneralSecurityException, TSPException, CMSException, IOException {
		// Set up front, so every false return reports the generic key unless the digest mismatch
		// below overwrites it.
		errorMsgRBKey = "TX_verifyStampError";
                
		SignerInformationStore signers = data.getSignerInfos();
		Collection col = signers.getSigners();
		Iterator it = col.iterator();
		// Only the first signer is checked. it.next() throws NoSuchElementException when there is
		// no signer.
		SignerInformation signer = (SignerInformation) it.next();
		// Replaces any token left by stamp, so tokenString then shows the verified one.
		token = new TimeStampToken(data);
		TimeStampTokenInfo tsinfo = token.getTimeStampInfo();
                
		String daOID = tsinfo.getMessageImprintAlgOID();
		DigestAlgEnum digestAlg = DigestAlgEnum.getByOID(daOID);
		// neznámý algoritmus otisku nelze ověřit
		if (digestAlg == null) {
			return false;
		}
		byte[] digestDataFile = getFileDigestData(file, digestAlg);
		byte[] digestDataTSR = tsinfo.getMessageImprintDigest();

		// Ověříme, že v TSR souboru jsme měli stejný digest jako v DATA souboru 
		if (!Arrays.equals(digestDataFile, digestDataTSR)) {
			errorMsgRBKey = "TX_verifyStampDigestError";
			return false;
		}

		CertStore store = token.getCertificatesAndCRLs("Collection", "SUN");
		X509CertSelector constraints = new X509CertSelector();

		Set<String> extendedKeyUsages = new HashSet<String>();
		// id-kp-timeStamping. Only certificates marked for time-stamping are accepted as the TSA
		// certificate.
		extendedKeyUsages.add("1.3.6.1.5.5.7.3.8");
		constraints.setExtendedKeyUsage(extendedKeyUsages);
		// -2 makes the selector match only end-entity certificates, which excludes the CA
		// certificates carried in the token.
		constraints.setBasicConstraints(-2);

		Collection certs = store.getCertificates(constraints);

		boolean result = false;
		if (certs.size() == 0) {
			return false;
		}

		// Each candidate overwrites result, so with several matching certificates only the last
		// signature check decides the return value.
		for (Object c : certs) {
			X509Certificate cert = (X509Certificate) c;

			X509CertSelector targetConstraints = new X509CertSelector();
			targetConstraints.setSubject(cert.getSubjectX500Principal());
			PKIXBuilderParameters params = new PKIXBuilderParameters(
					cacerts, targetConstraints);
			// Validity is judged at the stamp's genTime rather than now, so a TSA certificate that
			// has since expired still verifies.
			params.setDate(tsinfo.getGenTime());
			params.addCertStore(store);

			// The path is built without revocation checks. They are applied below only when
			// CRLverify is set, by re-enabling revocation on the same params.
			params.setRevocationEnabled(false);
			CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX", "SUN");
			CertPath cp = cpb.build(params).getCertPath();

			// kontrola revokace sestaveného řetězce, jen pokud je zadán příznak CRLverify
			if (CRLverify) {
				params.setRevocationEnabled(true);
				CertPathValidator cpv = CertPathValidator.getInstance("PKIX", "SUN");
				// Throws CertPathValidatorException when a certificate in the path is revoked or
				// its CRL cannot be checked.
				cpv.validate(cp, params);
			}
			result = signer.verify(cert, provider);
		}
		return result;
	}
	
    /**
     * Needs token to be set by stamp or verify, otherwise getTimeStampInfo fails with a null
     * token. The text contains TSTInfo fields, then attribute certificates, then every certificate
     * in the token.
     */
    public String tokenString() throws GeneralSecurityException, CMSException {
	String result = "";

	// jen přídavné informace ze TimeStampResponse, pokud nejde o TimeStampToken
	if (isTimeStampResponse) {
		result += "Status: " + timeStampResponse.getStatus() + "\n";
	    PKIFailureInfo failInfo = timeStampResponse.getFailInfo();
	    if (failInfo != null) {
	    	result += "Fail Info: " + failInfo.getString() + "\n";
	    }
	    result += "\n";
	}

	// OID atributů Timing Metrics a Timing Policy
	String idTimingMetrics = "1.3.6.1.4.1.601.10.4.1";
	String idTimingPolicy = "1.3.6.1.4.1.601.10.4.2";

	result += "Obsah časového razítka - TSTInfo: \n";
	TimeStampTokenInfo tsinfo = token.getTimeStampInfo();
        GeneralName tsa = tsinfo.getTsa();
        // The TSA name is optional in TSTInfo, so both it and its inner name are checked.
        if (tsa != null && tsa.getName() != null) {
            result += "        TSA: " + X509Name.getInstance(tsa.getName()) + "\n";
        }
	String daOID = tsinfo.getMessageImprintAlgOID();
	// Unknown algorithms are printed as their raw OID.
	String da = DigestAlgEnum.getByOID(daOID) != null ? 
			DigestAlgEnum.getByOID(daOID).toString() : daOID;
	result += "        Digest algorithm: " + da + "\n";
	result += "        Digest: " + Byte2Hex.toHexString(tsinfo.getMessageImprintDigest()) + "\n";
	Date cas = tsinfo.getGenTime();
	result += "        Timestamp: " + cas.toString() + "\n";
	
	GenTimeAccuracy acc = tsinfo.getGenTimeAccuracy();
	if (acc != null) {
	    result += "        Accuracy: " + acc.toString() + " s\n";
	}
        
	BigInteger nonce = tsinfo.getNonce();
	if (nonce != null) {
	   result += "        Nonce: " + nonce.toString() + "\n";
	}
	
	BigInteger serial = tsinfo.getSerialNumber();
	result += "        SerialNumber: " + serial.toString() + "\n";
	String policy = tsinfo.getPolicy();
	if (policy != null) {
	    result += "        Policy: " + policy.toString() + "\n";
	}

        result += "-----------------------------------------------------\n\n";

        // Získáme CMS data z TimeStampToken
	CMSSignedData data = token.toCMSSignedData();
		// Atributní certifikáty ze SignedData a z atributu SignerAttribute
		try {
			Vector certs = new Vector();
			// The SignedData is parsed again from raw DER because the certificates SET keeps
			// attribute certificates as tagged entries. Plain certificates are untagged sequences
			// and are skipped by the instanceof test.
			SignedData sdata = new SignedData(
					(ASN1Sequence)ASN1Sequence.fromByteArray(
							data.getContentInfo().getContent().getDERObject().getEncoded()));

			ASN1Set pkcs7certs = sdata.getCertificates();
			if (pkcs7certs != null) {
				for (int i = 0; i < pkcs7certs.size(); i++) {
					ASN1Object certObject = (ASN1Object) pkcs7certs.getObjectAt(i);
					if (certObject instanceof DERTaggedObject) {
						DERTaggedObject tagged = (DERTaggedObject) certObject;
						certs.add(new X509V2AttributeCertificate(tagged.getObject().getDERObject().getEncoded()));
					}
				}
				// Bereme jen prvního podepisovatele
				SignerInformationStore signers = data.getSignerInfos();
				Collection col = signers.getSigners();
				Iterator it = col.iterator();
				SignerInformation signer = (SignerInformation) it.next();

				// Pokud je přítomen atribut SignerAttribute, přidáme jeho atributní certifikát
				AttributeTable sattrs = signer.getSignedAttributes();
				Attribute attr = sattrs.get(new DERObjectIdentifier(
						SignerAttribute.oid));
				if (attr != null) {
					// Only the first value of the SignerAttribute attribute is decoded.
					SignerAttribute sattr = new SignerAttribute(ASN1Sequence
							.getInstance(attr.getAttrValues().getObjectAt(0)));
					if (sattr.getCertifiedAttributes() != null) {
						certs.add(sattr.getCertifiedAttributes());
					}
				}
				int size = certs.size();
				result += "Attribute certificates: " + size + "\n";
				for (Object c : certs) {
					X509V2AttributeCertificate attcert = (X509V2AttributeCertificate) c;

					// Only the first holder name and the first issuer name are printed.
					Principal[] holder = attcert.getHolder().getEntityNames();
					Principal[] issuer = attcert.getIssuer().getPrincipals();
					result += "        Attribute certificate holder:  " + holder[0].toString() + "\n";
					result += "        Attribute certificate issuer:  " + issuer[0].toString() + "\n";
					result += "        Not before:  " + attcert.getNotBefore().toString() + "\n";
					result += "        Not after:  " + attcert.getNotAfter().toString() + "\n";

					// Timing Metrics i Timing Policy zahrneme, pokud jsou přítomné
					X509Attribute[] attrs = attcert.getAttributes();
					for (int index = 0; index < attrs.length; index++) {
						String oid = attrs[index].getOID();
						if (oid.equals(idTimingMetrics)) {
						    // Only the first value of each attribute is decoded. TimingMetrics
						    // parsing throws IllegalArgumentException when the sequence does not
						    // have 4 to 5 elements.
						    ASN1Sequence sequence = ASN1Sequence.getInstance(attrs[index].getValues()[0]);
						    TimingMetrics metrics = new TimingMetrics(sequence);
						    result += "        Timing Metrics:  " + metrics.toString() + "\n";
						}
						if (oid.equals(idTimingPolicy)) {
						    ASN1Sequence sequence = ASN1Sequence.getInstance(attrs[index].getValues()[0]);
						    TimingPolicy timingPolicy = new TimingPolicy(sequence);
						    result += "        Timing Policy:  " + timingPolicy.toString() + "\n";
						}
					}
					result += "-----------------------------------------------------\n\n";
					
				}
			}
		} catch (IOException e) {
			// Wrapped so that callers only need to handle GeneralSecurityException and
			// CMSException.
			throw new GeneralSecurityException(e);
		}

		CertStore store = token.getCertificatesAndCRLs("Collection", "BC");
		X509CertSelector constraints = new X509CertSelector();
		// An empty selector matches every certificate in the token, CA certificates included, not
		// only the signer's.
		Collection certs = store.getCertificates(constraints);
		
		int size = certs.size();
		result += "Signing certificates: " + size + "\n";
		for (Object c : certs) {
			result += c.toString() + "\n";
			result += "-----------------------------------------------------\n\n";
		}
		return result;
	}

	/* Testování */
	public static void main(String[] argv) throws Exception {
		// Manual run. It stamps online and verifies without a CRL check, prints the token, and
		// then stamps offline. That last call only writes the .tsq file and prints
		// STAMP_REQ_CREATED.
		URL tserver = new URL("http://time.trustport.cz:8000/");

		TSCrypto crypto = new TSCrypto();
		crypto.init("_store/cacerts.new");

		System.out.println("Stamper: "+crypto.stamp("_data/abc.bin", DigestAlgEnum.SHA256, tserver, null));
		System.out.println("Verifier: "+crypto.verify("_data/abc.bin", false));
		System.out.println(crypto.tokenString());
		System.out.println( "==================================================================");
		System.out.println("Stamper: "	+ crypto.stamp("_data/abc2.bin", DigestAlgEnum.SHA256, null, null));
	}
}
