package cz.i.postsignum.tsklient.crypto;

/**
 * Algoritmy otisku, které aplikace nabízí: název pro JCA a OID pro žádost o razítko.
 */
public enum DigestAlgEnum {
	/**
	 * Names and OIDs must stay unique, because getByName and getByOID return the first constant in
	 * declaration order that matches.
	 */
	SHA_1("SHA-1", "1.3.14.3.2.26"),
	SHA256("SHA-256", "2.16.840.1.101.3.4.2.1");

	private final String name;
	private final String oid;

	private DigestAlgEnum(String name, String oid) {
		this.name = name;
		this.oid = oid;
	}

	public String getName() {
		return name;
	}

	public String getOid() {
		return oid;
	}

	/** Vrací null pro neznámý název. */
	public static DigestAlgEnum getByName(String name) {
		for (DigestAlgEnum da : values()) {
			// The stored name is the receiver of equals, so a null argument returns null instead
			// of throwing.
			if (da.name.equals(name))
				return da;
		}
		return null;
	}

	/** Vrací null pro neznámé OID. */
	public static DigestAlgEnum getByOID(String oid) {
		for (DigestAlgEnum da : values()) {
			if (da.oid.equals(oid))
				return da;
		}
		return null;
	}
}
