package cz.i.postsignum.tsklient.crypto;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.x509.X509V2AttributeCertificate;

/**
 * Třída umožňující načíst časové informace zabalené v podepsaném atributu
 * konkrétního podepisovatele.
 * 
 * <pre>
 * ClaimedAttributes    ::= SEQUENCE OF Attribute 
 * CertifiedAttributes  ::= SEQUENCE OF AttributeCertificate 
 * 
 * SignerAttribute      ::= SEQUENCE { 
 *                               claimedAttributes   [0] IMPLICIT ClaimedAttributes OPTIONAL 
 *                               certifiedAttributes [1] IMPLICIT CertifiedAttributes OPTIONAL}
 * </pre>
 * 
 */
public class SignerAttribute {
	private ASN1Sequence ClaimedAttributes;
	private X509V2AttributeCertificate CertifiedAttributes;
	
	/**
	 * Oidentifikátor pro SignerAttributes
	 */
	public static String oid = "1.2.840.113549.1.9.16.2.18";

	/**
	 * Konstruuje strukturu SignerAttributes (včetně CertifiedAttributes ve tvaru 
     * X509V2AttributeCertificate z bouncycastle)
	 */
	@SuppressWarnings("unchecked")
	public SignerAttribute(ASN1Sequence seq) throws IOException {
		// One or two elements are recognised by tag number rather than position, so either order
		// parses. Untagged elements are skipped, a repeated tag keeps the later value, and a tag
		// other than 0 or 1 throws.
		if ((seq.size() < 1) || (seq.size() > 2)) {                 // SEQUENCE (1..2)
			throw new IllegalArgumentException("Bad sequence size: " + seq.size());
		}
		// beginning of first OPTIONAL component
		Object o = seq.getObjectAt(0);
		if (o instanceof ASN1TaggedObject) {
			ASN1TaggedObject tagged = (ASN1TaggedObject) o;
			switch (tagged.getTagNo()) {
			case 0:
				// [0] is implicitly tagged, so the tag itself is read as the SEQUENCE.
				ClaimedAttributes = ASN1Sequence.getInstance(tagged, false);
				break;
			case 1:
				// Only one attribute certificate is built from the tagged content, not a sequence
				// of them.
				this.CertifiedAttributes = 
					new X509V2AttributeCertificate(tagged.getObject().getEncoded());
				break;
			default:
				throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
			}
			// end of first OPTIONAL component
		}
		// beginning of second OPTIONAL component
		if (seq.size() > 1) {
			o = seq.getObjectAt(1);
			if (o instanceof ASN1TaggedObject) {
				ASN1TaggedObject tagged = (ASN1TaggedObject) o;
				switch (tagged.getTagNo()) {
				case 0:
					ClaimedAttributes = ASN1Sequence.getInstance(tagged, false);
					break;
				case 1:
					this.CertifiedAttributes = 
						new X509V2AttributeCertificate(tagged.getObject().getEncoded());
					break;
				default:
					throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
				}
				// end of second OPTIONAL component
			}
		}
	}
	
	/**
	 * Returns null when no [1] element was present.
	 */
	public X509V2AttributeCertificate getCertifiedAttributes() throws IOException {
		return this.CertifiedAttributes;
	}
}
