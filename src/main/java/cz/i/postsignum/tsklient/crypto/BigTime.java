package cz.i.postsignum.tsklient.crypto;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;

/**
 * Pomocná třída pro reprezentaci 64bitového času
 *
 */
public class BigTime {
	private DERInteger major;
	private DERInteger fractionalSeconds;
	private DERInteger sign;
	 
	/**
	 * Accepts only 2 or 3 elements; any other size throws IllegalArgumentException. The first two
	 * are required INTEGERs and the third is an optional sign.
	 */
	public BigTime(ASN1Sequence seq) {
		if ((seq.size() < 2) || (seq.size() > 3)) {                 // SEQUENCE (2..3)
			throw new IllegalArgumentException("Bad sequence size: " + seq.size());
		}
		//-beginning of first component - unsigned Integer
		      major =  DERInteger.getInstance(seq.getObjectAt(0));
		//-beginning of second component - unsigned Integer
		      fractionalSeconds =  DERInteger.getInstance(seq.getObjectAt(1));
		//-beginning of sign component - Integer OPTIONAL
		if (seq.size() > 2) {
		      sign =  DERInteger.getInstance(seq.getObjectAt(2));
		}
	}
	
	/**
	 * Vrací hodnotu zlomkové části dělenou 1000 (převod z mikrosekund na ms),
	 * vynásobenou hodnotou sign, pokud je přítomna.
	 * 
	 * @return Vrací string s hodnotou v ms.
	 */
	public String toFractMsString() {
		// major se očekává nulový, nenulovou hodnotu pouze vypíšeme
		if (major.getPositiveValue().longValue() != 0) {
			System.out.println("major isn't 0: " + major.getPositiveValue().longValue());
		}
		// Without a sign element the factor stays 1. Example: fractionalSeconds 1500 with sign -1
		// gives "-1.5".
		double signDouble = 1;
		if (sign != null) {
			signDouble = sign.getValue().doubleValue();
		}
		double ms = fractionalSeconds.getPositiveValue().doubleValue();
		ms = ms / 1000;
		ms = ms * signDouble;
		return String.valueOf(ms);
	}

	
    /**
     * Vrací aktuální objekt ve formě string textu formatovaného 
     * podle defaultního systémového časového pásma
     * 
     * @return Vrací string s naformátovaným časem
     */
	public String toFullString() {
	     final String NTP_DATE_FORMAT = "EEE, MMM dd yyyy HH:mm:ss.SSS z";
		 DateFormat dtf = new SimpleDateFormat(NTP_DATE_FORMAT, Locale.US); 
		 dtf.setTimeZone(TimeZone.getDefault());

		System.out.println(
				"major = " + major + ", " +
			       "fractionalSeconds = " + fractionalSeconds + ", " +
			       "sign = " + sign);
		
		long majorLong = major.getPositiveValue().longValue();
		long fractionalSecondsLong = fractionalSeconds.getPositiveValue().longValue();
		// major fills the upper 32 bits as NTP seconds and fractionalSeconds the lower 32 bits;
		// the two fields stay apart only while fractionalSeconds is below 2^32. Example: major 1
		// with fraction 0 gives 2085978497000 ms, one second past the 2036 base.
		long time = getTime(majorLong << 32 | fractionalSecondsLong);
		Date d = new Date(time);
		return dtf.format(d);
	}
	
	// převod 64bitového NTP času na ms od 1. 1. 1970
	public static long getTime(long ntpTimeValue) 
	{
		// Both bases are epoch milliseconds. 2208988800 s separate 1900 from 1970, and 2^32 s
		// minus that gives 2085978496 s for 2036.
		final long msb0baseTime = 2085978496000L;
		final long msb1baseTime = -2208988800000L;

		long seconds = (ntpTimeValue >>> 32) & 0xFFFFFFFFl;
		// The fraction is in units of 2^-32 s, so 0x80000000 rounds to 500 ms.
		long fraction = ntpTimeValue & 0xFFFFFFFFl;
		// zlomek sekundy (jednotky 2^-32 s) převedeme na ms se zaokrouhlením
		fraction = Math.round(1000D * fraction / 4294967296D);

		/*
		 * The most significant bit (MSB) on the seconds field selects the time base:
		 * if it is set, UTC time is reckoned from 0h 0m 0s UTC on 1 January 1900,
		 * otherwise from 6h 28m 16s UTC on 7 February 2036.
		 */
		long msb = seconds & 0x80000000l;
		// base time is 6h 28m 16s UTC on 7 February 2036
		if (msb == 0) { 
			return msb0baseTime + (seconds * 1000) + (fraction);
			// base time is 0h 0m 0s UTC on 1 January 1900
		} else {
			return msb1baseTime + (seconds * 1000) + (fraction);
		}
	}
}
