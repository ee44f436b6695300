package com.calsator.catapp.nfc.signature.m2m;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.CertIOException;
import org.spongycastle.operator.ContentSigner;

/**
 * Builds M2M certificates from a TBS certificate builder, with an
 * (ExtensionsGenerator) extension generator for the TBSCertificate extensions.
 */
public class M2MCertificateBuilder
{
    private M2MTBSCertificateBuilder		tbsGen;
    private ExtensionsGenerator         extGenerator;
 
    public M2MCertificateBuilder(M2MTBSCertificateBuilder tbs)
    {
    	tbsGen = tbs;
        extGenerator = new ExtensionsGenerator();
    }
 
    public M2MCertificateBuilder(
        M2MName issuer,
        BigInteger                      serial,
        Date                            startDate,
        long                    		validityPeriod,      
        M2MName                          	subject,
        SubjectPublicKeyInfo keyInfo,
        String							caAlgorithm,
        String							pubKeyAlgorithm)
    {
    	tbsGen = new M2MTBSCertificateBuilder();
        tbsGen.setSerialNumber(new DEROctetString(serial.toByteArray()));
        tbsGen.setIssuer(issuer);
        tbsGen.setValidFrom(startDate);
        tbsGen.setValidDuration(validityPeriod);
        tbsGen.setSubject(subject);
        
        tbsGen.setCAAlgorithm(caAlgorithm);
        
        if (pubKeyAlgorithm == null)
        	tbsGen.setSubjectPublicKeyInfo(keyInfo);
        else {
        	tbsGen.setPubKeyAlgorithm(pubKeyAlgorithm);        
        	tbsGen.setSubjectPublicKey(keyInfo);        
        }
        
        extGenerator = new ExtensionsGenerator();
    }
    
    public M2MCertificateBuilder addExtension(
        ASN1ObjectIdentifier  oid,
        boolean              critical,
        ASN1Encodable        value)
        throws CertIOException
    {      
        try
        {
            extGenerator.addExtension(oid, critical, value);
        }
        catch (IOException e)
        {
            throw new CertIOException("cannot encode extension: " + e.getMessage(), e);
        }
        
        return this;
    }

    /**
     * Signs the DER encoding of the given object with the given signer.
     *  
     * @return the signature bytes
     */
    public static byte[] generateSig(
    	    ContentSigner sigGen,
    	    ASN1Encodable tbs)
    	    throws IOException
    	{
    	           	OutputStream sOut2 = sigGen.getOutputStream();		
    				DEROutputStream	dOut2 = new DEROutputStream(sOut2);
    	        	dOut2.writeObject(tbs);
    	        	sOut2.close();
    	        	
    				byte[] sig = sigGen.getSignature();
    				
    	            return sig;
    	}
 
    // Stub: constructing the M2M certificate with a signer is not implemented.
    private static byte[] generateStructure(
    	    ContentSigner sigGen,
    	    ASN1Encodable asn1TBS,
    	    byte[] unsignedData)
    	{
    	        return null;
    	}
 
    /**
     * Assembles an M2M certificate from a TBS certificate and a signature.
     */
    public static M2MCertificate generateStructure(
    		M2MTBSCertificate			asTBS,
    	    byte[] unsignedData)
    	{
    	      byte[]  sig;
    	      sig = unsignedData;
    	      return generateStructure(asTBS, sig, null);
	    }
 
    public static M2MCertificate generateStructure(
    		M2MTBSCertificate			asTBS,
    	    byte[] unsignedData,
    	    byte[] reconstructionData)
    	{
    	      byte[]  sig;
    	      sig = unsignedData;

	    				ASN1EncodableVector v;
		    			
					    v = new ASN1EncodableVector();

					    v.add(new DERTaggedObject(false, 0, asTBS));
					    v.add(new DERTaggedObject(false, 1, new DEROctetString(sig)));
		
					    // Get all data and assemble M2M certificate. 
					    
					    return M2MCertificate.getInstance(new DERSequence(v), reconstructionData);
	    	}    
  
  public static M2MCertificate generateStructureWithSig(
  		M2MTBSCertificate			asTBS,
  	byte[] 	sig	)
  
  	{
      ASN1EncodableVector v;

      v = new ASN1EncodableVector();
     
      v.add(new DERTaggedObject(false, 0, asTBS));
      
      v.add(new DERTaggedObject(false, 1, new DEROctetString(sig)));
      return M2MCertificate.getInstance(new DERSequence(v), null);
  }
  
  
   /**
     * Generates a certificate holding only the builder's minimum fields
     * plus the subject public key.
     * 
     * @return M2M own certificate structure
     */
    public static M2MCertificate generateMinimalStructureWithSig(
    		M2MTBSCertificateBuilder tbsCertGen,
    	    byte[] signature)
    {
    	ASN1OctetString publicKey = tbsCertGen.getPublicKey(); 
    	tbsCertGen.setMinimumFields();
    	tbsCertGen.setPublicKey(publicKey);
    	
        M2MTBSCertificate		tbsCert;
        
        tbsCert = tbsCertGen.generateTBSCertificate();
        
        return generateStructureWithSig(tbsCert, signature);
        
    }
    
    /**
     * Generates an implicit certificate holding only the builder's minimum fields
     * plus the issuer and the CA algorithm and its parameters, which are also
     * set on the resulting certificate.
     * 
     * @return M2M own certificate structure
     */
   public static M2MCertificate generateMinimalImplicitStructureWithSig(
    		M2MTBSCertificateBuilder tbsCertGen,
    	    byte[] signature,
    	    byte[] reconstructionData)
    {
        M2MTBSCertificate		tbsCert;
        M2MCertificate	certStructure;
        
        // Keep Algorithm OID information 
    	M2MName issuer = tbsCertGen.getIssuer();
    	ASN1ObjectIdentifier caAlgOID = tbsCertGen.getCAAlgorithmOID();
        ASN1OctetString caAlgParams = tbsCertGen.getCAAlgParams();
    
        tbsCertGen.setMinimumFields();
        
        // Add back in just the issuer and the CA Algorithm 
        
        tbsCertGen.setIssuer(issuer);
        tbsCertGen.setCAAlgorithm(caAlgOID);
        tbsCertGen.setCAAlgParams(caAlgParams);

        tbsCert = tbsCertGen.generateTBSCertificate();
        
        certStructure = generateStructure(tbsCert, signature, reconstructionData);
        
        // Add CA Algorithm 
        
        certStructure.setIssuer(issuer);
        certStructure.setCAAlgorithm(caAlgOID);
        certStructure.setCAAlgParams(caAlgParams);
        
        return certStructure;

    }
    
    /**
     * retrieve the M2MTBS object for this builder
     * 
     */
    public M2MTBSCertificateBuilder getTBSCertificateBuilder() {
    	return tbsGen;
    }
    
    /**
     * Returns the TBS certificate to be signed, including any added extensions.
     * 
     * @return M2M own TBS certificate object
     */
    public M2MTBSCertificate getTBSECDSACertificate()
    {
        M2MName	    issuer;
        ASN1ObjectIdentifier caAlgorithmOID;
        
        issuer = tbsGen.getIssuer();
        caAlgorithmOID = tbsGen.getCAAlgorithmOID();
        
        
        if (issuer == null) 
        	throw new IllegalStateException("Issuer must be present to generate signature.");
        if (caAlgorithmOID == null)
        	throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
        if (!extGenerator.isEmpty()) {
        	tbsGen.setExtensions(extGenerator.generate());
        }
        
        return tbsGen.generateTBSCertificate();
    }
    
    
    /**
     * Returns the TBS certificate to be signed, reduced to the minimum fields
     * plus the issuer, the CA algorithm and its parameters and the public key.
     * 
     * @return M2M own TBS certificate object
     */
    public M2MTBSCertificate getTBSMinimalECDSACertificate()
    {
        M2MName	    issuer;
        ASN1ObjectIdentifier caAlgorithmOID;
        ASN1OctetString	caAlgorithmParameters;
        ASN1OctetString publicKey;
        
        issuer = tbsGen.getIssuer();
        caAlgorithmOID = tbsGen.getCAAlgorithmOID();
        caAlgorithmParameters = tbsGen.getCAAlgParams();
        publicKey = tbsGen.getPublicKey();
        
        
        if (issuer == null) 
        	throw new IllegalStateException("Issuer must be present to generate signature.");
        if (caAlgorithmOID == null)
        	throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
        if (!extGenerator.isEmpty()) {
        	tbsGen.setExtensions(extGenerator.generate());
        }

        tbsGen.setMinimumFields();
        
        // Add back in just the issuer, the CA Algorithm and the public key 
        
        tbsGen.setIssuer(issuer);
        tbsGen.setCAAlgorithm(caAlgorithmOID);
        
        tbsGen.setCAAlgParams(caAlgorithmParameters);
        
        tbsGen.setPublicKey(publicKey);
        
        return tbsGen.generateTBSCertificate();
    }

    
    /**
     * Returns the explicit portion of the implicit certificate, without the subject public key.
     * 
     * @return M2M own TBS certificate object
     */
    public M2MTBSCertificate getTBSImplicitCertificate()
    {
        M2MName	    issuer;
        ASN1ObjectIdentifier caAlgorithmOID;
        
        issuer = tbsGen.getIssuer();
        caAlgorithmOID = tbsGen.getCAAlgorithmOID();
        
        
        if (issuer == null) 
        	throw new IllegalStateException("Issuer must be present to generate signature.");
        if (caAlgorithmOID == null)
        	throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
        
        tbsGen.clearSubjectPublicKey();
        
        return tbsGen.generateTBSCertificate();
    }
    
    /**
     * Returns the explicit portion of the implicit certificate 
     * This only has a subset of the TBS fields:
     * the minimum fields plus the issuer and the CA algorithm and its parameters.
     * 
     * @return M2M own TBS certificate object
     */
    public M2MTBSCertificate getTBSMinimalImplicitCertificate()
    {
        M2MName	    issuer;
        ASN1ObjectIdentifier caAlgorithmOID;
        ASN1OctetString	caAlgorithmParameters;
        
        issuer = tbsGen.getIssuer();
        caAlgorithmOID = tbsGen.getCAAlgorithmOID();
        caAlgorithmParameters = tbsGen.getCAAlgParams();
        
        if (issuer == null) 
        	throw new IllegalStateException("Issuer must be present to generate signature.");
        if (caAlgorithmOID == null)
        	throw new IllegalStateException("CAAlgorithm must be present to generate signature.");
        
        tbsGen.setMinimumFields();
        
        tbsGen.setIssuer(issuer);
        tbsGen.setCAAlgorithm(caAlgorithmOID);
        
        tbsGen.setCAAlgParams(caAlgorithmParameters);
        
        return tbsGen.generateTBSCertificate();
    }
    
   
    /**
     * Returns the implicit portion of the certificate   
     * 
     * The subject public key fields are removed before the TBS certificate is generated.  
     * 
     * @return M2M own TBS certificate object
     */
    public M2MTBSCertificate getImplicitTBSCertificate()
    {
        M2MName	    issuer;
        ASN1ObjectIdentifier caAlgorithmOID;
        
        issuer = tbsGen.getIssuer();
        caAlgorithmOID = tbsGen.getCAAlgorithmOID();
        
        if (issuer == null) 
        	throw new IllegalStateException("Issuer must be present to generate key reconstruction data.");
        if (caAlgorithmOID == null)
        	throw new IllegalStateException("CAAlgorithm OID data must be present to generate key reconstruction data.");
        
        tbsGen.clearSubjectPublicKey();  // Remove the Subject Public Key
  	
        return tbsGen.generateTBSCertificate();
    }
}
