/*
 * End-to-end tests that run App in a child JVM inside a JUnit temporary folder, with its
 * signServer and tspServer system properties pointed at a local HTTP server started from
 * stubs/SignServer.java. startStub runs once for the class: it picks a free port, starts that
 * server and fetches the certificate chain with a form POST. The tests that write local
 * certificate files share that chain, and so does assertLta, which trusts its third entry. Each
 * test builds blank PDFs with PDFBox, runs App, and checks the printed output and the resulting
 * <name>_MD_Exact_Copy.pdf. target/classes and target/lib must be built first, because both are on
 * the child classpath.
 */
package galteza.dmaked.pde.sch.dssSign;

import static org.junit.jupiter.api.Assertions.*;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Runs App as its user does, as a separate java process, against the stand-in of stubs/. */
class AppTest {
	/**
	 * Uses the launcher of the JVM running the tests, so both child processes run on the same Java
	 * installation.
	 */
	static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	/**
	 * The JVM expands a trailing "*" classpath entry to every jar in that folder; the relative
	 * path makes the tests depend on running from the project root.
	 */
	static final String LIB = new File("target/lib").getAbsolutePath() + File.separator + "*";
	static Process stub;
	static String server;
	/**
	 * Base64 DER certificates in the order the server lists them: user, intermediate, root.
	 */
	static JSONArray chain;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		int port = freePort();
		server = "http://localhost:" + port;
		stub = stub(port, "");
		HttpURLConnection c = (HttpURLConnection) new URL(server + "/Sign/Api/Certificates").openConnection();
		// Enabling output turns the request into a POST carrying the credentials as a form body.
		c.setDoOutput(true);
		c.getOutputStream().write("Username=alice&Password=secret".getBytes(StandardCharsets.US_ASCII));
		try (InputStream in = c.getInputStream()) {
			// If the credentials are rejected, the reply has no "Certificates" key, so
			// getJSONArray throws and every test in the class fails at setup.
			chain = new JSONObject(new String(DSSUtils.toByteArray(in), StandardCharsets.UTF_8)).getJSONArray("Certificates");
		}
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	@Test
	void signsWithTheServiceChain() throws Exception {
		// The OTP must match the one passed to the server in stub, and the output name is the
		// input base name plus _MD_Exact_Copy.
		run(server, "alice", "secret", "123456", pdf("doc.pdf", 1));
		assertLta(dir.resolve("doc_MD_Exact_Copy.pdf"));
	}

	@Test
	void signsWithTheLocalChain() throws Exception {
		Files.createDirectories(dir.resolve("certs"));
		String[] names = { "alice.cer", "alice_inter_.cer", "alice_root_.cer" };
		// Entry i of the chain is written under names[i], so user, intermediate and root each get
		// their own file.
		for (int i = 0; i < 3; i++)
			Files.write(dir.resolve("certs").resolve(names[i]), Base64.getDecoder().decode(chain.getString(i)));
		String out = run(server, "alice", "secret", "123456", pdf("doc.pdf", 1));
		// The message confirms App read the certificates from these files rather than from the
		// service.
		assertTrue(out.contains("Λήψη Πιστοποιητικών από αρχεία"), out);
		assertLta(dir.resolve("doc_MD_Exact_Copy.pdf"));
	}

	@Test
	void placesTheVisibleSignature() throws Exception {
		// Asking for page 2 at x 100 must put the sized widget on page index 1 at x 100.0; with
		// only "1" it defaults to page index 0 at x 72.0.
		run(server, "alice", "secret", "123456", pdf("two.pdf", 2), "1", "2", "100", "200");
		assertEquals("1 100.0", widget(dir.resolve("two_MD_Exact_Copy.pdf")));
		run(server, "alice", "secret", "123456", pdf("one.pdf", 2), "1");
		assertEquals("0 72.0", widget(dir.resolve("one_MD_Exact_Copy.pdf")));
	}

	@Test
	void refuses() throws Exception {
		assertTrue(run(server, "alice", "secret", "123456").contains("Απαιτούνται περισσότερα ορίσματα"));
		assertTrue(run(server, "alice", "secret", "123456", "none.pdf").contains("Το αρχείο εισόδου δε βρέθηκε"));
		// A wrong OTP must be reported and must leave no signed copy behind.
		String out = run(server, "alice", "secret", "000000", pdf("doc.pdf", 1));
		assertTrue(out.contains("Προσέξτε το OTP"), out);
		assertFalse(Files.exists(dir.resolve("doc_MD_Exact_Copy.pdf")));

		int port = freePort();
		Process revoked = stub(port, "revoked");
		try {
			// Reuses the doc.pdf written to this test's folder a few lines above.
			out = run("http://localhost:" + port, "alice", "secret", "123456", "doc.pdf");
			assertTrue(out.contains("Revoked"), out);
			assertFalse(Files.exists(dir.resolve("doc_MD_Exact_Copy.pdf")));
		} finally {
			// Destroying the process in finally keeps the second server from outliving a failed
			// assertion.
			revoked.destroy();
		}
	}

	static Process stub(int port, String option) throws IOException {
		Process p = new ProcessBuilder(JAVA, "-cp", LIB, new File("stubs/SignServer.java").getAbsolutePath(),
				String.valueOf(port), "alice", "secret", "123456", option)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its first line; null means the process ended before
		// printing anything.
		String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		assertTrue(line != null && line.startsWith("ready"), "stand-in did not start");
		return p;
	}

	static int freePort() throws IOException {
		// Binding port 0 makes the OS choose a free port, which is released when the socket closes
		// so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The program's output, run in the temporary working folder. */
	String run(String url, String... args) throws Exception {
		// UTF-8 stdout lets the Greek messages decode correctly below; the timestamp server shares
		// the signing server's address under /tsa.
		List<String> cmd = new ArrayList<>(Arrays.asList(JAVA, "-Dsun.stdout.encoding=UTF-8", "-DsignServer=" + url,
				"-DtspServer=" + url + "/tsa", "-cp", new File("target/classes").getAbsolutePath() + File.pathSeparator + LIB,
				App.class.getName()));
		cmd.addAll(Arrays.asList(args));
		// The temporary folder is the working directory, so relative file arguments and the output
		// file both resolve there, and stderr is merged into the captured text.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading to end of stream before waitFor keeps a full pipe from stalling the child, and
		// the stream ends only when it exits.
		String out = new String(DSSUtils.toByteArray(p.getInputStream()), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(2, TimeUnit.MINUTES));
		return out;
	}

	String pdf(String name, int pages) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
			doc.save(dir.resolve(name).toFile());
		}
		return name;
	}

	/**
	 * Trusts only the root (chain entry 2), and requires exactly one signature that is PAdES
	 * baseline LTA and passes validation completely.
	 */
	static void assertLta(Path signed) {
		CommonTrustedCertificateSource trusted = new CommonTrustedCertificateSource();
		trusted.addCertificate(DSSUtils.loadCertificateFromBase64EncodedString(chain.getString(2)));
		CommonCertificateVerifier verifier = new CommonCertificateVerifier();
		verifier.setTrustedCertSources(trusted);
		SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(signed.toFile()));
		validator.setCertificateVerifier(verifier);
		SimpleReport report = validator.validateDocument().getSimpleReport();
		assertEquals(1, report.getSignaturesCount());
		assertEquals(SignatureLevel.PAdES_BASELINE_LTA, report.getSignatureFormat(report.getFirstSignatureId()));
		assertEquals(Indication.TOTAL_PASSED, report.getIndication(report.getFirstSignatureId()));
	}

	/** The page index and x of the signature widget that has a size. */
	static String widget(Path signed) throws IOException {
		// Searches pages in order and returns the first annotation whose rectangle has a nonzero
		// width, for example "1 100.0"; it returns "none" if there is no such annotation.
		try (PDDocument doc = PDDocument.load(signed.toFile())) {
			for (int i = 0; i < doc.getNumberOfPages(); i++)
				for (PDAnnotation a : doc.getPage(i).getAnnotations())
					if (a.getRectangle().getWidth() > 0) return i + " " + a.getRectangle().getLowerLeftX();
		}
		return "none";
	}
}
