package cz.i.postsignum.tsklient.crypto;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Pomocná třída pro výpočet delší časové informace
 *
 */
public class TimingPolicy {

	   private ASN1Sequence policyID;      // identifies the policy under whose authority the timing metrics are desired
	   private BigTime maxOffset;  // MICROSECONDS
	   private BigTime maxDelay;   // MICROSECONDS

	   /**
	    * Accepts 1 to 3 elements, and the first is read as a SEQUENCE. Optional elements are
	    * recognised by tag, [0] for maxOffset and [1] for maxDelay, so either order parses.
	    * Untagged ones are skipped, a repeated tag keeps the later value and any other tag throws.
	    */
	   public TimingPolicy(ASN1Sequence seq) {
		      if ((seq.size() < 1) || (seq.size() > 3)) {
		    	  throw new IllegalArgumentException("Bad sequence size: " + seq.size());
		      }
		      //   -- beginning of first component  policyID
		      policyID =  ASN1Sequence.getInstance(seq.getObjectAt(0));
		      //   -- beginning of second component    BIG TIME
		      if (seq.size() > 1) {
			      Object o = seq.getObjectAt(1);
			      if (o instanceof ASN1TaggedObject) {
			          ASN1TaggedObject tagged = (ASN1TaggedObject)o;
			          switch (tagged.getTagNo()) {
			              case 0:
			            	  // Explicit tagging: the BigTime SEQUENCE is nested inside the tag,
			            	  // unlike the implicit [0] in SignerAttribute.
			            	  maxOffset =  new BigTime(ASN1Sequence.getInstance(tagged, true)) ;
			                  break;
			              case 1:
			            	  maxDelay =  new BigTime(ASN1Sequence.getInstance(tagged, true)) ;
			                  break;
			              default:
			                  throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
			          }
			      }
		      }
		      //   -- beginning of third component        BIG TIME
		      if (seq.size() > 2) {
			      Object o = seq.getObjectAt(2);
			      if (o instanceof ASN1TaggedObject) {
			          ASN1TaggedObject tagged = (ASN1TaggedObject)o;
			          switch (tagged.getTagNo()) {
			              case 0:
			            	  maxOffset =  new BigTime(ASN1Sequence.getInstance(tagged, true)) ;
			                  break;
			              case 1:
			            	  maxDelay =  new BigTime(ASN1Sequence.getInstance(tagged, true)) ;
			                  break;
			              default:
			                  throw new IllegalArgumentException("unknown tag value " + tagged.getTagNo());
			          }
			      }
		      }
		   }
	   
	   public String toString() {
	       // maxOffset i maxDelay jsou nepovinné, chybějící se vypíše jako "-"
	       return "maxOffset: " + (maxOffset != null ? maxOffset.toFractMsString() + " ms" : "-")
	        + "  maxDelay: " + (maxDelay != null ? maxDelay.toFractMsString() + " ms" : "-");
	   }

}
