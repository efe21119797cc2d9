/*
 * Builds small ASN.1 structures by hand and feeds them to the BigTime, TimingMetrics, TimingPolicy
 * and SignerAttribute constructors. It checks NTP time conversion in both eras, the millisecond
 * text of microsecond offsets, and the reading of the optional policy bounds. It also checks that
 * sequences of the wrong size or with unknown tags are refused with IllegalArgumentException. The
 * helpers seq and bigTime build the DER input, and assertRejected decides what counts as a
 * refusal.
 */
package cz.i.postsignum.tsklient.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.time.Instant;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.junit.Test;

/**
 * The NTP time of BigTime and the structure checks of the timing attributes.
 */
public class TimingAttributesTest {

	private static DERSequence seq(ASN1Encodable... items) {
		return new DERSequence(items);
	}

	/**
	 * Takes any number of values, one DERInteger each in the given order, so tests can also build
	 * BigTimes that are too short or too long.
	 */
	private static DERSequence bigTime(long... values) {
		ASN1Encodable[] items = new ASN1Encodable[values.length];
		for (int i = 0; i < values.length; i++)
			items[i] = new DERInteger(BigInteger.valueOf(values[i]));
		return seq(items);
	}

	@Test
	public void getTimeReadsBothNtpEras() {
		// seconds with the top bit set count from 1900
		assertEquals(0L, BigTime.getTime(2208988800L << 32));
		// 2^31 seconds is the smallest value with the top bit set, so it is still read from 1900:
		// 2^31 s after 1900 is 20 January 1968.
		assertEquals(Instant.parse("1968-01-20T03:14:08Z").toEpochMilli(), BigTime.getTime(0x80000000L << 32));
		// seconds with the top bit clear count from 7 February 2036; the fraction is 2^-32 s
		assertEquals(Instant.parse("2036-02-07T06:28:16.500Z").toEpochMilli(), BigTime.getTime(0x80000000L));
		// 1L << 32 is one whole second with a zero fraction, so it lands one second after the
		// era-1 start, while 0x80000000 in the low half above is half a second.
		assertEquals(Instant.parse("2036-02-07T06:28:17Z").toEpochMilli(), BigTime.getTime(1L << 32));
	}

	@Test
	public void offsetsAreMicrosecondsWithOptionalSign() {
		// The second integer is microseconds, so 1500 is printed as 1.5 ms; a third element of -1
		// makes the printed value negative.
		assertEquals("1.5", new BigTime(bigTime(0, 1500)).toFractMsString());
		assertEquals("-1.5", new BigTime(bigTime(0, 1500, -1)).toFractMsString());
	}

	@Test
	public void timingPolicyReadsTaggedBoundsInEitherOrder() {
		DERSequence ids = seq(new DERObjectIdentifier("0.4.0.2023.1.1"));
		// Tag [1] (maxDelay, 2000 µs) comes before tag [0] (maxOffset, 1000 µs), yet toString
		// still prints maxOffset first.
		TimingPolicy policy = new TimingPolicy(seq(ids,
				new DERTaggedObject(true, 1, bigTime(0, 2000)), new DERTaggedObject(true, 0, bigTime(0, 1000))));
		assertEquals("maxOffset: 1.0 ms  maxDelay: 2.0 ms", policy.toString());
		// both bounds are optional
		assertEquals("maxOffset: -  maxDelay: 2.0 ms", new TimingPolicy(seq(ids, new DERTaggedObject(true, 1, bigTime(0, 2000)))).toString());
		assertEquals("maxOffset: -  maxDelay: -", new TimingPolicy(seq(ids)).toString());
	}

	private static void assertRejected(Runnable parse) {
		try {
			parse.run();
			fail("accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void parsersRejectBadSizesAndUnknownTags() {
		DERSequence t = bigTime(0, 1);
		DERSequence ids = seq(new DERObjectIdentifier("0.4.0.2023.1.1"));
		// Two and three integers are accepted above, so one and four are the sizes just outside
		// that range.
		assertRejected(() -> new BigTime(bigTime(1)));
		assertRejected(() -> new BigTime(bigTime(1, 2, 3, 4)));
		assertRejected(() -> new TimingMetrics(seq(t, t, t)));
		assertRejected(() -> new TimingMetrics(seq(t, t, t, t, seq(), t)));
		// A policy needs at least its policy-id sequence; untagged extras and tags other than 0
		// and 1 are refused.
		assertRejected(() -> new TimingPolicy(seq()));
		assertRejected(() -> new TimingPolicy(seq(ids, t, t, t)));
		assertRejected(() -> new TimingPolicy(seq(ids, new DERTaggedObject(true, 2, t))));
		assertRejected(() -> new TimingPolicy(seq(ids, new DERTaggedObject(true, 0, t), new DERTaggedObject(true, 3, t))));
		// The attribute is refused when empty, with three untagged elements, with tag [2], or when
		// tag [5] follows a tag [0].
		assertRejected(() -> signerAttribute(seq()));
		assertRejected(() -> signerAttribute(seq(t, t, t)));
		assertRejected(() -> signerAttribute(seq(new DERTaggedObject(true, 2, t))));
		assertRejected(() -> signerAttribute(seq(new DERTaggedObject(true, 0, seq()), new DERTaggedObject(true, 5, t))));
	}

	/**
	 * The checked IOException becomes an AssertionError, which assertRejected does not catch, so
	 * an I/O failure fails the test instead of passing as a refusal.
	 */
	private static void signerAttribute(ASN1Sequence seq) {
		try {
			new SignerAttribute(seq);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
