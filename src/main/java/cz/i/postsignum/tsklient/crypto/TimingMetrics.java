package cz.i.postsignum.tsklient.crypto;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * Pomocná třída pro výpočet delší časové informace
 *
 */
public class TimingMetrics {
	   private BigTime ntpTime;        //  MICROSECONDS
	   private BigTime offset;         //  MICROSECONDS
	   private BigTime delay;          //  MICROSECONDS
	   private BigTime expiration;     //  MICROSECONDS
	   // LeapDataSet se aktuálně nevyužívá
	   private ASN1Set LeapDataSet;
	   
	   /**
	    * Needs 4 or 5 elements. The first four must be SEQUENCEs of 2 or 3 INTEGERs, else a cast
	    * or size check throws; the optional fifth SET is stored but never printed.
	    */
	   public TimingMetrics(ASN1Sequence seq) {
	      if ((seq.size() < 4) || (seq.size() > 5)) {                 // SEQUENCE (4..5)
	         throw new IllegalArgumentException("Bad sequence size: " + seq.size());
	      }
	      //-- beginning of first component  BigTime
	      ntpTime =  new BigTime((ASN1Sequence)seq.getObjectAt(0));
	      //-- beginning of second component  BigTime
	      offset =  new BigTime((ASN1Sequence)seq.getObjectAt(1));
	      //-- beginning of third component  BigTime
	      delay =  new BigTime((ASN1Sequence)seq.getObjectAt(2));
	      //-- beginning of fourth component  BigTime
	      expiration =  new BigTime((ASN1Sequence)seq.getObjectAt(3));
	      //-- beginning of fifth component  SET OPTIONAL
	      if (seq.size() > 4) {
	          LeapDataSet = ASN1Set.getInstance(seq.getObjectAt(4)) ;
	      }
	   }
	   
	   /**
	    * ntpTime and expiration are printed as dates, offset and delay as signed milliseconds.
	    */
	   public String toString() {
	       return "NTP Time: " + ntpTime.toFullString() + "  offset: " + offset.toFractMsString() +
	        " ms  delay: " + delay.toFractMsString() + " ms  expiration: " + expiration.toFullString();
	   }



}
