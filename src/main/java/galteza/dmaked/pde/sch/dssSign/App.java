/*
 * Signs a PDF at the PAdES baseline LTA level by computing the hash locally and having a remote
 * signing service produce the raw signature value. main reads the credentials, one-time code and
 * file path from the arguments. It loads the certificate chain from three local files, or
 * downloads it through getCertificates when any file is missing. It then sets revocation sources,
 * an optional visible signature box and a timestamp source, hashes the DSS data-to-sign, sends the
 * hash through sendHash and embeds the returned value. The same parameters object must be complete
 * before getDataToSign and then be reused unchanged for signDocument.
 */
package galteza.dmaked.pde.sch.dssSign;

import eu.europa.esig.dss.alert.ExceptionOnStatusAlert;
import eu.europa.esig.dss.alert.LogOnStatusAlert;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.DSSFileFont;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.service.NonceSource;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.TimestampDataLoader;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.awt.Color;
import java.awt.FontFormatException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.event.Level;

/**
 * Εφαρμογή για υπογραφή αρχείου pdf.
 * Αρχικοποίηση παραμέτρων και υπογραφής στο κυρίως πρόγραμμα.
 * Η μέθοδος sendHash στέλνει το hash του pdf στον server και επιστρέφει την υπογραφή.
 * Η μέθοδος getCertificates επιστρέφει τα πιστοποιητικά για το username/password.
 */
public class App 
{
    /**
     * Runs the whole signing flow once and writes the signed copy. Any exception from DSS or HTTP
     * is left to propagate out of main.
     */
    public static void main( String[] args ) throws IOException, NoSuchAlgorithmException, URISyntaxException, FontFormatException, CertificateEncodingException
    {
    	System.out.println("Αριθμός ορισμάτων :"+args.length);
    	
    	// With fewer than four arguments the program prints usage and exits with status 0.
    	if (args.length<4) {
    		System.out.println("Απαιτούνται περισσότερα ορίσματα εισόδου. Τουλάχιστον 4. Uname Pass OTP filename");  
    		System.exit(0); 
        }
    	
    	String username = args[0], password = args[1], OTP = args[2];
        String filetoSign= args[3];
        // Drops the last four characters, which assumes a ".pdf"-style extension: "in/report.pdf"
        // gives "in/report", so the output becomes "in/report_MD_Exact_Copy.pdf". A path shorter
        // than four characters throws StringIndexOutOfBoundsException.
        String  filetoSignNoExt=  filetoSign.substring(0, filetoSign.length()-4);
 
		File file = new File(filetoSign);
        // FileDocument throws for a missing file, so the file itself is checked first.
        if (!file.exists()) {
        		System.out.println("Το αρχείο εισόδου δε βρέθηκε");  
        		System.exit(0); 
        }   
        FileDocument toSignDocument = new FileDocument(file);
        System.out.println("Ρύθμιση παραμέτρων υπογραφής");
        PAdESSignatureParameters parameters = new PAdESSignatureParameters();
        parameters.setSignatureLevel(SignatureLevel.PAdES_BASELINE_LTA);
        // Must stay in step with the SHA-256 MessageDigest used below, since the service signs a
        // hash this code computes rather than the data itself.
        parameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
        
        List<CertificateToken> certificateChain = new ArrayList<CertificateToken>();
        CertificateToken certToken;
        
        CommonCertificateVerifier commonCertificateVerifier = new CommonCertificateVerifier();                                      // Create an instance of a certificate verifier
        commonCertificateVerifier.setCheckRevocationForUntrustedChains(true);
        // Missing revocation data, a revoked certificate or an invalid timestamp abort signing
        // with an exception, while uncovered proof of existence only logs a warning.
        commonCertificateVerifier.setAlertOnMissingRevocationData(new ExceptionOnStatusAlert());
        commonCertificateVerifier.setAlertOnUncoveredPOE(new LogOnStatusAlert(Level.WARN));
        commonCertificateVerifier.setAlertOnRevokedCertificate(new ExceptionOnStatusAlert());
        commonCertificateVerifier.setAlertOnInvalidTimestamp(new ExceptionOnStatusAlert());
        
        
		PAdESService service = new PAdESService(commonCertificateVerifier);	
		service.setPdfObjFactory(new PdfBoxNativeObjectFactory());

		
		System.out.println("Λήψη Πιστοποιητικών");
		
		// Τοπικά αρχεία πιστοποιητικών: του χρήστη, ενδιάμεσο και ριζικό
		File certFile = new File("certs"+File.separator+username+".cer");
		File interCertFile = new File("certs"+File.separator+username+"_inter_.cer"); 
		File rootCertFile = new File("certs"+File.separator+username+"_root_.cer"); 

		// If even one of the three files is missing, the whole chain is downloaded. The downloaded
		// certificates are not written to these files.
		if (!certFile.exists() || !interCertFile.exists() || ! rootCertFile.exists() ) {
			String certsValue = getCertificates(username,password);
			JSONObject obj = new JSONObject(certsValue);
			JSONArray certsArray = obj.getJSONArray("Certificates"); //πίνακας πολλαπλών πιστοποιητικών
			for (int i=0;i<certsArray.length();i++) {
				certToken = DSSUtils.loadCertificateFromBase64EncodedString(certsArray.getString(i));
				certificateChain.add(certToken);
				// The first array entry is taken as the signing certificate, and the rest keep the
				// order the service returns.
				if (i==0) parameters.setSigningCertificate(certToken);
			}
		}
		else { 
			System.out.println("Λήψη Πιστοποιητικών από αρχεία");
			// Chain order is signing, intermediate, root, matching the download case where index 0
			// is the signer.
			certToken = DSSUtils.loadCertificate(certFile);
			certificateChain.add(certToken);
			parameters.setSigningCertificate(certToken);
			
			certToken = DSSUtils.loadCertificate(interCertFile);   
			certificateChain.add(certToken);
			certToken = DSSUtils.loadCertificate(rootCertFile);   
			certificateChain.add(certToken);
	
		}

		System.out.println("Καθορισμός Πιστοποιητικών υπογραφής");
        parameters.setCertificateChain(certificateChain);      // Set the certificate chain in parameters
        // Reserves space in the PDF for the signature container, which must fit within it.
        parameters.setContentSize(16000);
        parameters.setFilter("Adobe.PPKMS");
        
        System.out.println("Καθορισμός ελέγχων ανάκλησης πιστοποιητικών");
        OnlineCRLSource crlS = new OnlineCRLSource();
        OnlineOCSPSource ocspS = new OnlineOCSPSource();
        // Reads indexes 0 and 1, so the chain needs at least the signer and its issuer, or an
        // IndexOutOfBoundsException is thrown.
        crlS.getRevocationToken(parameters.getCertificateChain().get(0), parameters.getCertificateChain().get(1));
        ocspS.getRevocationToken(parameters.getCertificateChain().get(0), parameters.getCertificateChain().get(1));
		// These sources sit on the verifier the service already holds, so they are used when
		// signDocument gathers revocation data for the LT and LTA levels.
		commonCertificateVerifier.setCrlSource(crlS);
		commonCertificateVerifier.setOcspSource(ocspS);
        
        // A fifth argument "1" adds a visible box. Only exactly eight arguments override page and
        // position, so with five to seven the defaults page 1 at (72,72) apply.
        if (args.length>4) {
            if (args[4].equals("1")) {	
            	Integer signPage=1, signPositionX=72, signPositionY=72;
            	if (args.length==8) {
            		System.out.println("Λήψη θέσης υπογραφής");
            		signPage=Integer.parseInt(args[5]);
            		signPositionX=Integer.parseInt(args[6]); //72px=1 in
            		signPositionY=Integer.parseInt(args[7]); //72px=1 in
            	}
	        	System.out.println("Εισαγωγή ορατής υπογραφής");
	        	SignatureImageParameters imageParameters = new SignatureImageParameters();
	        	SignatureFieldParameters fieldParameters = new SignatureFieldParameters();
	        	fieldParameters.setOriginX(signPositionX);
	        	fieldParameters.setOriginY(signPositionY);
	        	// Box of 144 by 100 points, two inches wide at 72 points per inch.
	        	fieldParameters.setWidth(144f);
	        	fieldParameters.setHeight(100f);
	            fieldParameters.setPage(signPage);
	        	imageParameters.setFieldParameters(fieldParameters);
	
	        	SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
	        	// The font is read from the classpath root, so Calibri.ttf must be packaged with
	        	// the application.
	        	InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("Calibri.ttf");
	        	DSSFileFont font = new DSSFileFont(is);
	            font.setSize(10);
	        	X500Name x500name = new JcaX509CertificateHolder(parameters.getSigningCertificate().getCertificate()).getSubject();
	        	// Takes the first CN of the signing certificate's subject. A subject without a CN
	        	// yields an empty array, and index 0 then throws.
	        	RDN cn = x500name.getRDNs(BCStyle.CN)[0];
	        	textParameters.setFont(font);
	        	textParameters.setText("Ακριβές Αντίγραφο \n Ψηφιακά Υπογεγραμμένο από \n" + IETFUtils.valueToString(cn.getFirst().getValue()));
	        	textParameters.setTextColor(Color.BLACK);
	        	textParameters.setBackgroundColor(Color.WHITE);
	        	textParameters.setPadding(20f);
	     
	        	imageParameters.setTextParameters(textParameters);
	        	parameters.setImageParameters(imageParameters);
            }else System.out.println("Χωρίς Εισαγωγή ορατής υπογραφής "+args[4]); 
        }
        
		System.out.println("Προετοιμασία για κατακερματισμό pdf");		
        // Returns the bytes the signature must cover, built from the document and the parameters
        // set so far. Changing parameters after this point would make the later signature not
        // match.
        ToBeSigned dataToSign = service.getDataToSign(toSignDocument, parameters);
      
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Only the 32-byte digest leaves the machine, Base64-encoded as 44 characters.
        byte[] hashdocument = digest.digest(dataToSign.getBytes());
        String encodedHash =  Base64.getEncoder().encodeToString(hashdocument);
        
      	System.out.println("Καθορισμός παραμέτρων χρονοσήμανσης");
    	// The system property tspServer, for example passed as -DtspServer=..., overrides the
    	// default timestamp server.
    	String tspServer = System.getProperty("tspServer", "https://tss.adacom.com/qtss");
        
        
		OnlineTSPSource tspSource = new OnlineTSPSource(tspServer);
        tspSource.setDataLoader(new TimestampDataLoader());
        tspSource.setNonceSource(new NonceSource() {
			@Override
			public BigInteger getNonce() {
				return BigInteger.TEN;
			}
        });
        // Must be set before signDocument, which needs timestamps to reach the LTA level.
        service.setTspSource(tspSource);
        
        
		System.out.println("Αποστολή για ψηφιακή υπογραφή");
        String sigValueJson = sendHash(username, password, encodedHash, OTP);
		JSONObject obj = new JSONObject(sigValueJson);
		// The reply must be JSON with a boolean Success, otherwise org.json throws a
		// JSONException.
		Boolean sigRes = obj.getBoolean("Success");
		// A refused signature exits with status 0 after hinting that the one-time code may be
		// wrong.
		if (!sigRes) {
			System.out.println("Σφάλμα στη λήψη της υπογραφής απο Server. Προσέξτε το OTP");  
			System.exit(0);
		}
        String sigValue = obj.getJSONObject("Data").getString("Signature");
        byte[] decodedBytes = Base64.getDecoder().decode(sigValue);
        
        System.out.println("Δημιουργία πεδίου υπογραφής");
        // The algorithm comes from the signing key type and SHA256, for example RSA_SHA256 for an
        // RSA key. The service's signature must match that algorithm.
        SignatureValue signatureValue = new SignatureValue(parameters.getSignatureAlgorithm(), decodedBytes);   
        
		System.out.println("Ενσωμάτωση υπογραφής");
        // Embeds the signature, adds the timestamp and revocation data, and raises any exceptions
        // configured on the verifier's alerts.
        DSSDocument signedDocument = service.signDocument(toSignDocument, parameters, signatureValue);
        
        signedDocument.save(filetoSignNoExt+"_MD_Exact_Copy.pdf");
        System.out.println("signature created succesfully");
         
    }
   
    /**
     * POSTs the credentials, one-time code and Base64 hash as form parameters to SignBuffer and
     * returns the raw response body. The base URL comes from the signServer property. Runtime
     * exceptions end the process with status 2, while IOException propagates to main.
     */
    private static String sendHash(String username, String password, String encodedHash, String OTP) throws URISyntaxException, ClientProtocolException, IOException {
    	CloseableHttpClient httpclient = HttpClients.createDefault();
    	String s;
    	try {
    		HttpUriRequest httppost = RequestBuilder.post()
    				.setUri(new URI(System.getProperty("signServer", "https://sapi.mindigital-shde.gr")+"/Sign/Api/SignBuffer"))
    				.addParameter("Username", username)
    				.addParameter("Password", password)
    				.addParameter("SignPassword", OTP)
    				.addParameter("BufferToSign", encodedHash).build();
    		
    		CloseableHttpResponse response = httpclient.execute(httppost);
    		try {
    			s = EntityUtils.toString(response.getEntity());
    		} finally {
    			// The response is closed even if reading the body fails, and the client is closed
    			// by the outer finally.
    			response.close();
    		}
    		
    	} 	catch (RuntimeException e) { 
       		System.out.println("Σφάλμα στην δημιουργία της υπογραφής. sendHash ");  
       		System.exit(2);
       		// Never reached, but the compiler does not know System.exit stops execution and would
       		// otherwise see s as unassigned.
       		return("error at signature creation");
    	}finally {
    		httpclient.close();
    	}
    	
    	return s;
    }
    
    /**
     * Same request pattern as sendHash against the Certificates endpoint, without a one-time code.
     * Runtime exceptions exit with status 3.
     */
    private static String getCertificates(String username, String password) throws URISyntaxException, ClientProtocolException, IOException {
    	CloseableHttpClient httpclient = HttpClients.createDefault();
    	String s;
    	try {
    		HttpUriRequest httppost = RequestBuilder.post()
    				.setUri(new URI(System.getProperty("signServer", "https://sapi.mindigital-shde.gr")+"/Sign/Api/Certificates"))
    				.addParameter("Username", username)
    				.addParameter("Password", password)
    				.build();
    		
    		CloseableHttpResponse response = httpclient.execute(httppost);
    		try {
    			// The body is expected to be JSON with a "Certificates" array of Base64 strings,
    			// parsed by main.
    			s = EntityUtils.toString(response.getEntity());
    		} finally {
    			response.close();
    		}
    		
    	} 	catch (RuntimeException e) { 
       		System.out.println("Σφάλμα στη λήψη των πιστοποιητικών. getCertificates"); 
       		System.exit(3);
       		return("error at certificate download");
    	}finally {
    		httpclient.close();
    	}
    	
    	return s;
    }
    
}
