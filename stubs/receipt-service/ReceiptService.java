/*
 * Stand-in for the expense web service that COMDATAMain.UploadReceipt calls (SOAP 1.1, namespace
 * http://comdata.tacinsight.com). It checks the account it was started with, stores each receipt
 * in DIR (receipt-N.jpg, and line N of receipts.txt: receiptDate, amount, notes, tenantID and
 * username, tab-separated) and answers an empty UploadReceiptResult, or an error text.
 * Run: java stubs/receipt-service/ReceiptService.java PORT COMPANY USERNAME PASSWORD DIR
 */
package receiptservice;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class ReceiptService {
	static final String NS = "http://comdata.tacinsight.com";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3], new File(args[4]));
	}

	public static HttpServer start(int port, String company, String username, String password, File dir)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/CEMSSync/ComdataMobile.asmx", exchange -> {
			// String.valueOf turns a missing SOAPAction header into the text "null", so it fails
			// the comparison below instead of throwing. The quotes that SOAP 1.1 clients put
			// around the action are stripped before comparing.
			String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
			// Any request that is not a POST with the UploadReceipt action gets status 400 and no
			// body.
			if (!"POST".equals(exchange.getRequestMethod()) || !action.equals(NS + "/UploadReceipt")) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			String result;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Namespace awareness is required, or getElementsByTagNameNS below finds nothing.
				factory.setNamespaceAware(true);
				Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
				String[] names = { "receiptDate", "amount", "notes", "tenantID", "username", "password", "picture" };
				String[] fields = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					// Only the first matching element counts. A missing element makes item(0)
					// null, and the resulting exception ends in the 500 reply.
					fields[i] = request.getElementsByTagNameNS(NS, names[i]).item(0).getTextContent();
				}
				// A refusal is still a 200 reply carrying its text. Only parse or storage failures
				// give 500.
				result = store(fields, company, username, password, dir);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
				return;
			}
			byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
					+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><UploadReceiptResponse"
					+ " xmlns=\"" + NS + "\"><UploadReceiptResult>" + result
					+ "</UploadReceiptResult></UploadReceiptResponse></soap:Body></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length is the UTF-8 byte count, which is what sendResponseHeaders needs.
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	/** Stores the receipt and answers "", or answers why it was refused. */
	static synchronized String store(String[] fields, String company, String username, String password, File dir)
			throws IOException {
		// Indexes 3, 4 and 5 are tenantID, username and password, checked against the values given
		// to start.
		if (!fields[3].equals(company) || !fields[4].equals(username) || !fields[5].equals(password)) {
			return "Invalid company, username or password.";
		}
		byte[] picture;
		try {
			// The MIME decoder accepts line breaks inside the Base64 text. Undecodable text
			// becomes an empty array, so it is rejected by the JPEG check below.
			picture = Base64.getMimeDecoder().decode(fields[6]);
		} catch (IllegalArgumentException e) {
			picture = new byte[0];
		}
		// JPEG data starts with the bytes FF D8.
		if (picture.length < 3 || (picture[0] & 0xff) != 0xff || (picture[1] & 0xff) != 0xd8) {
			return "The picture is not a JPEG.";
		}
		dir.mkdirs();
		File list = new File(dir, "receipts.txt");
		int n = list.exists() ? Files.readAllLines(list.toPath()).size() + 1 : 1;
		Files.write(new File(dir, "receipt-" + n + ".jpg").toPath(), picture);
		// The password (index 5) and the picture are not written to the list.
		Files.write(list.toPath(), (String.join("\t", fields[0], fields[1], fields[2], fields[3], fields[4]) + "\n")
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "";
	}
}
