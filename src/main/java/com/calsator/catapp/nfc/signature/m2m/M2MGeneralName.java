/*
 * Wraps one name value as an implicitly tagged DER object whose tag picks its form. The checking
 * constructor validates the value's type and size against the tag, and `getInstance` wraps tagged
 * objects it receives. `toPlainText` prints the tag number and the value.
 */
package com.calsator.catapp.nfc.signature.m2m;

import java.util.Hashtable;

import org.spongycastle.asn1.ASN1Choice;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERTaggedObject;

public class M2MGeneralName 
  extends DERTaggedObject
  implements ASN1Choice
{
  /**
   * These tag numbers are the implicit tags written before the value. `NameLookup` also uses them
   * as keys.
   */
  public static final int	RFC822_NAME					= 0;
  public static final int 	DNS_NAME					= 1;
  public static final int	DIRECTORY_NAME				= 2;
  public static final int   URI							= 3;
  public static final int	IPADDRESS					= 4;
  public static final int	REGISTERED_ID				= 5;
  
  // Maps tag numbers to their GeneralName field names.
  
  public static final Hashtable<Integer,String>	NameLookup			= new Hashtable<Integer,String>();
  
  static {
	  NameLookup.put(RFC822_NAME,"rfc822Name");	  
	  NameLookup.put(DNS_NAME,"dNSName");
	  NameLookup.put(DIRECTORY_NAME,"directoryName");
	  NameLookup.put(URI,"uniformResourceIdentifier");
	  NameLookup.put(IPADDRESS,"iPAddress");
	  NameLookup.put(REGISTERED_ID,"registeredId");
  }
  
  public M2MGeneralName(int tag, ASN1Encodable obj)
  {
      // With `explicit` set to false the tag replaces the value's own tag. The superclass call has
      // to come first, so the checks below run only after it has been built.
      super(false, tag, obj);

      boolean hasIAData = obj instanceof DERIA5String;
      // An IP address is any octet string of at most 16 bytes. A 4-byte or 16-byte value passes,
      // and a 17-byte one is rejected.
      boolean hasFormatOctal = (obj instanceof DEROctetString) &&
      		(((DEROctetString)obj).getOctets().length <= 16);
      boolean		hasObjFormat = obj instanceof ASN1ObjectIdentifier;

      switch (tag) {
      case RFC822_NAME:
          // The limit counts the characters of the IA5 string's `toString`. A value of 128
          // characters is accepted and one of 129 throws.
          if (!hasIAData || (obj.toString().length() > 128))
             throw new IllegalArgumentException("Illegal RFC822_NAME");
          break;
      case DNS_NAME:
          if (!hasIAData || (obj.toString().length() > 128))
             throw new IllegalArgumentException("Illegal DNS Name");
          break;
      case DIRECTORY_NAME:
          if (!(obj instanceof M2MName))
             throw new IllegalArgumentException("Illegal Directory Name");
          break;
      case URI:
          if (!hasIAData || (obj.toString().length() > 128))
             throw new IllegalArgumentException("Illegal URI");
          break;        
      case IPADDRESS:
          if (!hasFormatOctal)
             throw new IllegalArgumentException("Illegal IP Address");
          break;
      case REGISTERED_ID:
          if (!hasObjFormat)
             throw new IllegalArgumentException("Illegal Registered ID");
          break;
      // Any tag outside 0 to 5 is rejected, so only the six named forms can be built here.
      default: 
          throw new IllegalArgumentException("Unknown GeneralName TagNo Value");
      }
  }
  
  
  public M2MGeneralName(ASN1TaggedObject asn1)
  {
      // This constructor copies the tag and inner object without any of the type or length checks
      // above.
      super(asn1.getTagNo(), asn1.getObject());
      System.out.println("tagNo: " + asn1.getTagNo());
   }

  public static M2MGeneralName getInstance(
      Object  obj)
  {
      // A null argument returns null, and an existing instance is returned unchanged.
      if (obj == null || obj instanceof M2MGeneralName)
      {
          return (M2MGeneralName)obj;
      }

      if (obj instanceof ASN1TaggedObject)
      {
          return new M2MGeneralName((ASN1TaggedObject)obj);
      }

      throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
  }

  public static M2MGeneralName getInstance(
      ASN1TaggedObject obj,
      boolean          explicit)
  {
      // The `explicit` flag is ignored. The inner object is passed on, so it must itself be a
      // tagged object or the lookup throws.
      return M2MGeneralName.getInstance(obj.getObject());
   }

  
  /**
   * Produce a plain text version of this GeneralName object
   * @return plain text String object
   */
   
  public String toPlainText()
  {
      StringBuffer			buffer = new StringBuffer();  
      
      toPlainText(buffer,0);
      
      return buffer.toString();
  }
  
  public StringBuffer toPlainText(StringBuffer buffer, int indentLevel)
  {
  	// Each entry takes one indented line, for example "[1] " followed by the value's `toString`
  	// and the platform line separator.
  	FormattingUtils.indent(buffer, indentLevel).append("[" + getTagNo() + "] ").append(getObject().toString()).append(System.getProperty("line.separator"));
  	return buffer;
  }
 }
