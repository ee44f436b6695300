package com.calsator.catapp.nfc.signature.m2m;

import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.List;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;

public class M2MChainVerifier {

	CertificateFactory fact;		
	
	public M2MChainVerifier() {
		 try {
			 fact = CertificateFactory.getInstance("X.509", "SC");
		 } catch (Exception e) {
			 System.out.println("Cert Factory Problem");
			 e.printStackTrace();
		 }
	}
	
	// pulls the first cert of the chain to see if it has a public key of its own
	// if not, call the next-up in the chain
	// when we have one all the way up the chain, walk back down the chain deriving all the links.
	// return the end point's public key.
	private static PublicKey getChainPubKey(List<byte[]> m2mChainList) throws Exception {
		
		byte[] msgByteArray;
		
		int length = m2mChainList.size();
		
		if (length < 1)
			return null;
		
		M2MCertificate m2mCert = M2MCertificate.parse(m2mChainList.get(0));
		PublicKey pubKey = m2mCert.getPublicKey();
		M2MTBSCertificate tbsCert = m2mCert.getTBSCertificate();
		
		if (m2mCert.getIssuer() != null)
		{// Not an implicit certificate
			msgByteArray = tbsCert.toString().getBytes().clone();
		}else 
		{// Implicit certificate. Reconstruction of TBS data is necessary.
			if (length == 1 )
				return null;		
			 M2MTBSCertificateBuilder tbsBldr = new M2MTBSCertificateBuilder(tbsCert);
			 tbsBldr.setSerialNumber(m2mCert.getSerialNumber());
			 tbsBldr.setSubject(m2mCert.getSubject());
			 tbsBldr.setIssuer(M2MCertificate.parse(m2mChainList.get(1)).getSubject());
			 msgByteArray = tbsBldr.generateTBSCertificate().toString().getBytes().clone();
		}
		
		if (pubKey != null)
		{// End-point - just return the public key
			if ( m2mCert.verify((length == 1) ? pubKey : getChainPubKey(m2mChainList.subList(1, length))) )
				return pubKey;
			else
				return null;
		}else 
		{ //  no public key - recurse up the chain
			if (length == 1)
				// non-valid certificate
				return null;
			
			PublicKey signPubKey = getChainPubKey(m2mChainList.subList(1, length));
			return m2mCert.reconstructPublicKey(signPubKey);
		}
	}
	
	// Walks the chain from the root down, verifying or reconstructing each M2M certificate's public key.
	public SuperiorCertData chainedVerifyHelper(List<byte[]> m2mChainList, StringBuilder sb) throws Exception {
		M2MCertificate m2mCert;
		SuperiorCertData caDat;
		ASN1ObjectIdentifier tempOID;
		PublicKey tmpPubKey;
		
		if (m2mChainList == null || m2mChainList.isEmpty())
			return null;

		int size = m2mChainList.size();
		byte[][] m2mChain = m2mChainList.toArray(new byte[size][]);
				
		caDat = new SuperiorCertData();

		for (int i = 0; size > i; i++) {

			byte[] bTemp = m2mChain[size - i - 1];
			int itemp = 0xFF & bTemp[0];				
			
			if (itemp == 116 ) {
				// It's an M2M Cert			
				 m2mCert = M2MCertificate.parse(bTemp);
				 try {
					 // first verify its validity
					 m2mCert.checkValidity();				 
					 
					 // then use the info from its predecessor to fill anything potentially missing
					 if (m2mCert.getCAAlgorithm() == null)
						m2mCert.setCAAlgorithm(caDat.getPubKeyAlgorithm());
					 if (m2mCert.getCAAlgParams() == null && caDat.getPKAlgParams() != null)
						 m2mCert.setCAAlgParams(caDat.getPKAlgParams());
					 if (m2mCert.getIssuer() == null)
						 m2mCert.setIssuer(caDat.getSubject());					
					 
					 // if no public key, we try to reconstruct it.
					 if (m2mCert.getPublicKey() == null) {
						tmpPubKey = m2mCert.reconstructPublicKey(caDat.getPublicKey());
						caDat.setPublicKey(tmpPubKey);						
					 } else { // if it does have a public key and it's not the first in the chain, 
						 // try to verify using the pub key of the predecessor
						tmpPubKey = m2mCert.getPublicKey(); 
						 if (i == 0) {
							 sb.append("Skipping Cert 0 (root) " + "\n");						 
						 } else 
						 if (m2mCert.verify(caDat.getPublicKey()) == false) {
							sb.append("Cert Failed Verification: " + i + "\n");						
							return null;
						 }
						// if we get here, we are either the initial or we have successfully verified 
						caDat.setPublicKey(tmpPubKey);						 
					 }
					// now we have verified it - so we can take all it's data and pass it forward.
					caDat.setSubject(m2mCert.getSubject());
					
					tempOID = m2mCert.getPubKeyAlgorithm();
					if (tempOID != null)
						caDat.setPubKeyAlgorithm(tempOID);

					ASN1OctetString pkData = m2mCert.getPKAlgParams();
					if (pkData != null) 
						caDat.setPKAlgParams(pkData);

				 }
				catch (Exception e) 
				{ 	System.out.println("Exception checking validity.");
					e.printStackTrace();
					sb.append("Exception checking validity for cert with Serial Number: " + m2mCert.getSerialNumber() + "\n");
					return null;
				}
			
			} // end of if type M2M certificate
		
		} // end of for loop

		// All things considered if we got here it's a success. (anything that didn't work - returned an error)
		return caDat;
	}
	
	public boolean chainedVerify(List<byte[]> m2mChain, StringBuilder sb) throws Exception {
		SuperiorCertData certInfo;
				
		certInfo = chainedVerifyHelper(m2mChain, sb);
		
		if (certInfo != null) 
		{
			return true;
		}
		return false;
	}
	
	
	public boolean chainedSignatureVerify(byte[] digest, String digestAlgorithm, byte[] signature, List<byte[]> m2mChain, StringBuilder sb) throws Exception {
		SuperiorCertData certInfo;
		Signature sig;

		boolean result = false;
		
		certInfo = chainedVerifyHelper(m2mChain, sb);
		
		if (certInfo == null) {
			sb.append("Chain Verification Failed" + "\n");				
			return false;
		}
			
		sig = Signature.getInstance(digestAlgorithm, "SC");

		// if we made it to here then our chain has been successfully checked
		// should now try to verify the actual signature with the end entity's key.
		
		PublicKey pubKey = certInfo.getPublicKey();
		
		if (pubKey == null) {
			sb.append("No End Entity Public Key" + "\n");				
			return false;
		}
		
		sig.initVerify(pubKey);
		sig.update(digest);
				
		result = sig.verify(signature);
		
		return result;
	}
	
}
