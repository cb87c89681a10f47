// Stand-in, for this machine only: the remote signing service (/Sign/Api/Certificates, /Sign/Api/SignBuffer),
// the RFC 3161 timestamp server (/tsa) and the CA's CRL (/crl/root, /crl/inter) and OCSP (/ocsp) responders.
// At start it makes an RSA root CA, an intermediate CA, a timestamping and a user certificate in memory.
// Run: java -cp "target/lib/*" stubs/SignServer.java <port> <username> <password> <otp> [revoked]
// With "revoked" the user's certificate is listed as revoked in the CRL and the OCSP answers.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.tsp.*;
import org.json.JSONObject;

/**
 * Serves every path from one handler that dispatches on the request path. Only /Sign/ bodies are
 * parsed as URL-encoded forms, and a caller counts as known only when Username and Password equal
 * the command-line values; SignBuffer also needs SignPassword to equal the OTP. One counter seeded
 * from the clock supplies certificate serials, timestamp serials and CRL numbers. base must be set
 * before issue() runs, because the CRL and OCSP URIs in the certificates are built from it.
 * Unknown paths give 404, any exception gives 500, and each exchange is closed in the finally
 * block.
 */
public class SignServer {
	static final long DAY = 86400000L;
	static String base;
	static long serial = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String username = args[1], password = args[2], otp = args[3];
		boolean revoked = args.length > 4 && args[4].equals("revoked");
		base = "http://localhost:" + port;
		KeyPair rootKey = rsa(), interKey = rsa(), tsaKey = rsa(), userKey = rsa();
		X509Certificate root = issue("CN=Stand-in Root CA", rootKey.getPublic(), null, rootKey, null, true, null);
		X509Certificate inter = issue("CN=Stand-in Intermediate CA", interKey.getPublic(), root, rootKey, "root", true, null);
		X509Certificate tsa = issue("CN=Stand-in TSA", tsaKey.getPublic(), root, rootKey, "root", false, KeyPurposeId.id_kp_timeStamping);
		X509Certificate user = issue("CN=" + username + ",O=Stand-in", userKey.getPublic(), inter, interKey, "inter", false, null);

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			try {
				String path = ex.getRequestURI().getPath();
				byte[] body = ex.getRequestBody().readAllBytes();
				Map<String, String> form = new HashMap<>();
				// Only the signing service's calls are forms; the timestamp and OCSP requests are DER
				if (path.startsWith("/Sign/"))
					for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
						String[] kv = pair.split("=", 2);
						if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
					}
				boolean known = username.equals(form.get("Username")) && password.equals(form.get("Password"));
				Date now = new Date();
				switch (path) {
				case "/Sign/Api/Certificates":
					JSONObject certs = new JSONObject();
					if (known) for (X509Certificate c : new X509Certificate[] { user, inter, root })
						certs.append("Certificates", Base64.getEncoder().encodeToString(c.getEncoded()));
					else certs.put("Message", "Unknown user");
					reply(ex, "application/json", certs.toString().getBytes(StandardCharsets.UTF_8));
					break;
				case "/Sign/Api/SignBuffer":
					JSONObject res = new JSONObject().put("Success", known && otp.equals(form.get("SignPassword")));
					if (res.getBoolean("Success")) {
						// PKCS#1 v1.5 over the SHA-256 DigestInfo of the hash received
						Signature rsa = Signature.getInstance("NONEwithRSA");
						rsa.initSign(userKey.getPrivate());
						rsa.update(new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
								Base64.getDecoder().decode(form.get("BufferToSign"))).getEncoded());
						res.put("Data", new JSONObject().put("Signature", Base64.getEncoder().encodeToString(rsa.sign())));
					}
					reply(ex, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
					break;
				case "/tsa":
					TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
							.build("SHA256withRSA", tsaKey.getPrivate(), tsa), new JcaDigestCalculatorProviderBuilder().build()
							.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.2.3.4.1"));
					gen.addCertificates(new JcaCertStore(Arrays.asList(tsa, root)));
					reply(ex, "application/timestamp-reply", new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
							.generate(new TimeStampRequest(body), BigInteger.valueOf(serial++), now).getEncoded());
					break;
				case "/crl/root":
				case "/crl/inter":
					boolean ofRoot = path.endsWith("root");
					X509v2CRLBuilder crl = new JcaX509v2CRLBuilder(ofRoot ? root : inter, now);
					crl.setNextUpdate(new Date(now.getTime() + DAY));
					crl.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(serial++)));
					if (revoked && !ofRoot) crl.addCRLEntry(user.getSerialNumber(), new Date(now.getTime() - 60000), CRLReason.keyCompromise);
					reply(ex, "application/pkix-crl", crl.build(signer(ofRoot ? rootKey : interKey)).getEncoded());
					break;
				case "/ocsp":
					OCSPReq req = new OCSPReq(body);
					BasicOCSPRespBuilder ocsp = new JcaBasicOCSPRespBuilder(interKey.getPublic(),
							new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1));
					// Each requested ID is judged by its serial alone, with no check of the issuer
					// hashes, and any serial other than the revoked user's is reported good,
					// whereas an RFC 6960 responder may answer unknown for a certificate it did
					// not issue.
					for (Req r : req.getRequestList())
						ocsp.addResponse(r.getCertID(), revoked && r.getCertID().getSerialNumber().equals(user.getSerialNumber())
								? new RevokedStatus(new Date(now.getTime() - 60000), CRLReason.keyCompromise) : CertificateStatus.GOOD,
								now, new Date(now.getTime() + DAY));
					Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
					if (nonce != null) ocsp.setResponseExtensions(new Extensions(nonce));
					reply(ex, "application/ocsp-response", new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
							ocsp.build(signer(interKey), new X509CertificateHolder[] { new JcaX509CertificateHolder(inter) }, now)).getEncoded());
					break;
				default:
					ex.sendResponseHeaders(404, -1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		server.start();
		System.out.println("ready on " + base);
	}

	static void reply(HttpExchange ex, String type, byte[] data) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, data.length);
		ex.getResponseBody().write(data);
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(3072);
		return gen.generateKeyPair();
	}

	static ContentSigner signer(KeyPair key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
	}

	// A certificate for subject, issued by issuer (itself when null); crl names the issuer's CRL on this server
	static X509Certificate issue(String subject, PublicKey pub, X509Certificate issuer, KeyPair issuerKey, String crl,
			boolean ca, KeyPurposeId purpose) throws Exception {
		Date now = new Date();
		X500Name issuerName = issuer == null ? new X500Name(subject) : new JcaX509CertificateHolder(issuer).getSubject();
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
				new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY), new X500Name(subject), pub);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(pub));
		b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKey.getPublic()));
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: purpose != null ? KeyUsage.digitalSignature : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		if (purpose != null) b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
		if (crl != null) b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(new GeneralNames(uri("/crl/" + crl))), null, null) }));
		if (crl != null && !ca && purpose == null) b.addExtension(Extension.authorityInfoAccess, false,
				new AuthorityInformationAccess(AccessDescription.id_ad_ocsp, uri("/ocsp")));
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey)));
	}

	static GeneralName uri(String path) {
		return new GeneralName(GeneralName.uniformResourceIdentifier, base + path);
	}
}
