/*
 * Stands in for the outside servers the app calls at fixed addresses (reached here through the
 * "serverHost" setting, e.g. "http://127.0.0.1:8099"), all on one loopback port:
 * - the EET SOAP service (EetUtil.getUrl path): checks the signed request, answers a fresh FIK or eet:Chyba,
 * - the eKasa SOAP 1.2 service (EkasaUtils.getUrlByIdentity path): answers a fresh receipt id or a Fault,
 * - the EET and eKasa licence servers (License, EkasaLicense): always refuse (no premium, level 0),
 * - the About opinion endpoint (ActivityAbout): keeps the text it gets,
 * - the Gmail REST API (GoogleMail): GmailStandIn, mailboxes in memory.
 * Run: java servers.StandInServers [port, default 8099] [file the opinions are appended to]
 * Tests: StandInServers.start(port) (0 = any free port, returns the port), url(), opinions(), issued(), stop().
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServers {
    public static final String EET_PATH = "/eet/services/EETServiceSOAP/v3";
    public static final String EKASA_PATH = "/mdu/soap/services/v2";
    public static final String EET_LICENSE_PATH = "/eet/check_license.php";
    public static final String EKASA_LICENSE_PATH = "/ekasa/check_license_ekasa.php";
    public static final String OPINION_PATH = "/eet/babisje.php";

    private static final String EKASA_NS = "http://financnasprava.sk/ekasa/schema/v2";
    private static final List<String> opinions = new CopyOnWriteArrayList<>();
    private static final List<String> issued = new CopyOnWriteArrayList<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;
    private static ExecutorService executor;
    private static File opinionFile;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8099, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Stand-in servers on " + url());
    }

    public static int start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on 127.0.0.1; returns the port (useful with port 0). */
    public static synchronized int start(int port, File opinionsFile) throws IOException {
        stop();
        opinionFile = opinionsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(EET_PATH, handler(StandInServers::eet));
        server.createContext(EKASA_PATH, handler(StandInServers::ekasa));
        server.createContext(EET_LICENSE_PATH, handler(StandInServers::eetLicense));
        server.createContext(EKASA_LICENSE_PATH, handler(StandInServers::ekasaLicense));
        server.createContext(OPINION_PATH, handler(StandInServers::opinion));
        server.createContext(GmailStandIn.PATH, new GmailStandIn());
        GmailStandIn.clear();
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The value for the app's "serverHost" setting. */
    public static synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Bodies (JSON {text, id}) the About opinion endpoint received. */
    public static List<String> opinions() {
        return opinions;
    }

    /** FIKs and eKasa receipt ids handed out, in order. */
    public static List<String> issued() {
        return issued;
    }

    private interface Answer {
        /** Returns {HTTP status, content type, body}. */
        Object[] answer(String request) throws Exception;
    }

    private static HttpHandler handler(final Answer answer) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Object[] reply;
                try {
                    String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    reply = answer.answer(request);
                } catch (Exception e) {
                    reply = new Object[] {500, "text/plain", "Stand-in server error: " + e};
                }
                byte[] body = ((String) reply[2]).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", reply[1] + "; charset=utf-8");
                exchange.sendResponseHeaders((Integer) reply[0], body.length);
                OutputStream os = exchange.getResponseBody();
                os.write(body);
                os.close();
            }
        };
    }

    /** A request the server refuses: code and text go into the fault. */
    private static class Refusal extends Exception {
        final String code;

        Refusal(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- EET

    private static Object[] eet(String request) throws Exception {
        String fik;
        Element hlavicka;
        String bkp;
        try {
            Document doc = parse(request, "3");
            checkSignature(request, doc, "soap:Body", "4");
            hlavicka = element(doc, "Hlavicka", "3");
            Element data = element(doc, "Data", "3");
            // These attributes are only checked for being present and not blank. Their formats
            // (the uuid_zpravy pattern, the dat_odesl date) are not checked as the EET schema
            // checks them. overeni is ignored, so a message sent in verification mode still gets a
            // FIK here, where EET answers it with code 0 and no FIK.
            require(hlavicka, "3", "uuid_zpravy", "dat_odesl", "prvni_zaslani");
            require(data, "3", "dic_popl", "id_provoz", "id_pokl", "porad_cis", "dat_trzby", "celk_trzba", "rezim");
            // The DIČ is never compared with the certificate that signed the message, which the
            // EET service does.
            if (!data.getAttribute("dic_popl").matches("CZ[0-9]{8,10}"))
                throw new Refusal("6", "DIČ poplatníka má chybnou strukturu: " + data.getAttribute("dic_popl"));
            // cest_sluz, urceno_cerp_zuct and cerp_zuct are amounts in the EET schema too, but
            // they are missing from this list, so their format goes unchecked.
            for (String amount : new String[] {"celk_trzba", "zakl_nepodl_dph", "zakl_dan1", "dan1", "zakl_dan2", "dan2",
                    "zakl_dan3", "dan3", "pouzit_zboz1", "pouzit_zboz2", "pouzit_zboz3"})
                if (data.hasAttribute(amount) && !data.getAttribute(amount).matches("-?[0-9]{1,8}\\.[0-9]{2}"))
                    throw new Refusal("3", "Neplatná částka " + amount + "=\"" + data.getAttribute(amount) + "\"");
            String pkp = element(doc, "pkp", "3").getTextContent().trim();
            bkp = element(doc, "bkp", "3").getTextContent().trim();
            String plain = data.getAttribute("dic_popl") + "|" + data.getAttribute("id_provoz") + "|" + data.getAttribute("id_pokl")
                    + "|" + data.getAttribute("porad_cis") + "|" + data.getAttribute("dat_trzby") + "|" + data.getAttribute("celk_trzba");
            byte[] pkpBytes = verifyPkp(doc, plain, pkp, "8");
            if (!bkp.equalsIgnoreCase(groups(sha1Hex(pkpBytes))))
                throw new Refusal("5", "Neplatný kontrolní bezpečnostní kód poplatníka (BKP)");
        } catch (Refusal r) {
            return new Object[] {500, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                    + "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + esc(r.getMessage()) + "</faultstring>"
                    + "<detail><eet:Chyba xmlns:eet=\"http://fs.mfcr.cz/eet/schema/v3\" kod=\"" + r.code + "\">" + esc(r.getMessage())
                    + "</eet:Chyba></detail></soapenv:Fault></soapenv:Body></soapenv:Envelope>"};
        }
        // 8-4-4-4-12 hex and two more hex digits; never "ff" at the end (that means a test FIK)
        fik = UUID.randomUUID() + "-" + String.format("%02x", random.nextInt(255));
        issued.add(fik);
        return new Object[] {200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<eet:Odpoved xmlns:eet=\"http://fs.mfcr.cz/eet/schema/v3\">"
                + "<eet:Hlavicka uuid_zpravy=\"" + esc(hlavicka.getAttribute("uuid_zpravy")) + "\" bkp=\"" + esc(bkp)
                + "\" dat_prij=\"" + now() + "\"/>"
                + "<eet:Potvrzeni fik=\"" + fik + "\"/></eet:Odpoved></soapenv:Body></soapenv:Envelope>"};
    }

    // ---------------------------------------------------------------- eKasa

    private static Object[] ekasa(String request) throws Exception {
        Element header;
        boolean receipt;
        try {
            Document doc = parse(request, "-2");
            checkSignature(request, doc, "soapenv:Body", "-3");
            header = (Element) doc.getElementsByTagNameNS(EKASA_NS, "Header").item(0);
            if (header == null)
                throw new Refusal("-2", "Chýba element Header");
            // Header and data attributes are only checked for presence; their date and identifier
            // formats are not validated as the eKasa schema validates them.
            require(header, "-2", "RequestDate", "SendingCount", "SwId", "Uuid");
            receipt = doc.getElementsByTagNameNS("*", "RegisterReceiptRequest").getLength() > 0;
            Element data = element(doc, receipt ? "ReceiptData" : "LocationData", "-2");
            require(data, "-2", "CashRegisterCode", "CreateDate", "Dic");
            if (!data.getAttribute("Dic").matches("[0-9]{10}"))
                throw new Refusal("-2", "DIČ má chybnú štruktúru: " + data.getAttribute("Dic"));
            if (receipt) {
                require(data, "-2", "IssueDate", "ReceiptNumber", "ReceiptType", "Amount");
                if (!data.getAttribute("ReceiptType").matches("PD|ND|VK|VY|UF"))
                    throw new Refusal("-2", "Neplatný typ dokladu: " + data.getAttribute("ReceiptType"));
                for (String amount : new String[] {"Amount", "BasicVatAmount", "ReducedVatAmount", "TaxBaseBasic",
                        "TaxBaseReduced", "TaxFreeAmount"})
                    if (data.hasAttribute(amount) && !data.getAttribute(amount).matches("-?[0-9]{1,8}(\\.[0-9]{1,2})?"))
                        throw new Refusal("-2", "Neplatná suma " + amount + "=\"" + data.getAttribute(amount) + "\"");
                String pkp = element(doc, "PKP", "-2").getTextContent().trim();
                String okp = element(doc, "OKP", "-2").getTextContent().trim();
                String plain = data.getAttribute("Dic") + "|" + data.getAttribute("CashRegisterCode") + "|"
                        + data.getAttribute("ReceiptType") + "|" + data.getAttribute("ReceiptNumber") + "|"
                        + data.getAttribute("CreateDate") + "|" + data.getAttribute("Amount");
                byte[] pkpBytes = verifyPkp(doc, plain, pkp, "-4");
                if (!okp.equalsIgnoreCase(groups(sha1Hex(pkpBytes))))
                    throw new Refusal("-5", "Neplatný overovací kód podnikateľa (OKP)");
            }
        } catch (Refusal r) {
            return new Object[] {500, "application/soap+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
                    + "<env:Fault EkasaErrorCode=\"" + r.code + "\"><env:Code><env:Value>env:Sender</env:Value></env:Code>"
                    + "<env:Reason><env:Text xml:lang=\"sk\">" + esc(r.getMessage()) + "</env:Text></env:Reason>"
                    + "<env:Detail><ekasa:Description xmlns:ekasa=\"" + EKASA_NS + "\">"
                    + esc(r.getMessage()) + "</ekasa:Description></env:Detail></env:Fault></env:Body></env:Envelope>"};
        }
        String name = receipt ? "RegisterReceiptResponse" : "RegisterLocationResponse";
        String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>"
                + "<ekasa:" + name + " xmlns:ekasa=\"" + EKASA_NS + "\">"
                + "<ekasa:Header ProcessDate=\"" + now() + "\" RequestUuid=\"" + esc(header.getAttribute("Uuid"))
                + "\" Uuid=\"" + UUID.randomUUID() + "\"/>";
        if (receipt) {
            String id = "O-" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
            issued.add(id);
            answer += "<ekasa:ReceiptData Id=\"" + id + "\"/>";
        }
        return new Object[] {200, "application/soap+xml", answer + "</ekasa:" + name + "></env:Body></env:Envelope>"};
    }

    // ---------------------------------------------------------------- licences and opinion

    /** Always refuses: no premium, no support, and no checksum, so nothing it says is taken as a licence. */
    private static Object[] eetLicense(String request) {
        return new Object[] {200, "application/json", "{\"activeFrom\":0,\"supportTo\":0,\"premiumTo\":0,\"lastCheck\":"
                + System.currentTimeMillis() / 1000 + ",\"checkSum\":\"\"}"};
    }

    /** Always refuses: licence level 0. */
    private static Object[] ekasaLicense(String request) {
        return new Object[] {200, "application/json",
                "{\"licenseLevel\":0,\"checkSum\":\"\",\"message\":\"Licence pro tuto pokladnu nebyla nalezena.\"}"};
    }

    private static Object[] opinion(String request) throws IOException {
        opinions.add(request);
        if (opinionFile != null) {
            synchronized (StandInServers.class) {
                try (FileOutputStream out = new FileOutputStream(opinionFile, true)) {
                    out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return new Object[] {200, "text/plain", "OK"};
    }

    // ---------------------------------------------------------------- helpers

    private static Document parse(String xml, String code) throws Refusal {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Refusal(code, "XML zprávu nelze zpracovat: " + e.getMessage());
        }
    }

    private static Element element(Document doc, String localName, String code) throws Refusal {
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        if (list.getLength() == 0)
            throw new Refusal(code, "Chybí element " + localName);
        return (Element) list.item(0);
    }

    private static void require(Element element, String code, String... attributes) throws Refusal {
        for (String attribute : attributes)
            if (element.getAttribute(attribute).trim().isEmpty())
                throw new Refusal(code, "Chybí údaj " + element.getLocalName() + "@" + attribute);
    }

    /**
     * Any X.509 certificate the message carries is accepted as the signer's, with no check of its
     * issuer or validity dates. EET and eKasa only accept certificates issued by their tax
     * administration, so a self-signed test certificate passes here but not there.
     */
    private static X509Certificate certificate(Document doc, String code) throws Refusal {
        try {
            byte[] der = Base64.getMimeDecoder().decode(element(doc, "BinarySecurityToken", code).getTextContent().trim());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Refusal r) {
            throw r;
        } catch (Exception e) {
            throw new Refusal(code, "Neplatný certifikát v BinarySecurityToken");
        }
    }

    /** The digest in SignedInfo must match the body as sent, and SignatureValue must sign SignedInfo as sent. */
    private static void checkSignature(String xml, Document doc, String bodyTag, String code) throws Exception {
        // The digest and the signature are computed over the raw text of the body and of
        // SignedInfo exactly as they appear in the request. There is no canonicalization, and the
        // CanonicalizationMethod, Transforms, DigestMethod and SignatureMethod elements, which XML
        // Signature applies, are ignored. A signature made over the canonical form therefore
        // passes only when that form equals the text as sent. The elements are found by these
        // literal prefixes, so the same XML written with other prefixes is refused.
        int bodyStart = xml.indexOf("<" + bodyTag), bodyEnd = xml.indexOf("</" + bodyTag + ">");
        int infoStart = xml.indexOf("<ds:SignedInfo"), infoEnd = xml.indexOf("</ds:SignedInfo>");
        if (bodyStart < 0 || bodyEnd < 0 || infoStart < 0 || infoEnd < 0)
            throw new Refusal(code, "Chybí podpis zprávy (ds:SignedInfo) nebo tělo zprávy");
        String body = xml.substring(bodyStart, bodyEnd + bodyTag.length() + 3);
        String signedInfo = xml.substring(infoStart, infoEnd + "</ds:SignedInfo>".length());
        String digest = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        if (!digest.equals(element(doc, "DigestValue", code).getTextContent().trim()))
            throw new Refusal(code, "Neplatný podpis zprávy: otisk těla nesouhlasí");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate(doc, code));
        signature.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try {
            valid = signature.verify(Base64.getMimeDecoder().decode(element(doc, "SignatureValue", code).getTextContent().trim()));
        } catch (Exception e) {
            valid = false;
        }
        if (!valid)
            throw new Refusal(code, "Neplatný podpis zprávy");
    }

    /** Returns the PKP bytes after checking they sign the plain text with the message's certificate. */
    private static byte[] verifyPkp(Document doc, String plain, String pkp, String code) throws Exception {
        byte[] pkpBytes;
        boolean valid;
        try {
            pkpBytes = Base64.getMimeDecoder().decode(pkp);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(certificate(doc, code));
            signature.update(plain.getBytes(StandardCharsets.UTF_8));
            valid = signature.verify(pkpBytes);
        } catch (Refusal r) {
            throw r;
        } catch (Exception e) {
            pkpBytes = null;
            valid = false;
        }
        if (!valid)
            throw new Refusal(code, "Podpisový kód (PKP) neodpovídá údajům");
        return pkpBytes;
    }

    private static String sha1Hex(byte[] data) throws Exception {
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(data)));
    }

    /** 40 hex digits as five groups of eight joined by dashes. */
    private static String groups(String hex) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < 40; i += 8)
            parts.add(hex.substring(i, i + 8));
        return String.join("-", parts);
    }

    private static String now() {
        return OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
    }

    /** Escapes XML and writes non-ASCII as character references (the app decodes replies with the default charset). */
    private static String esc(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '&') sb.append("&amp;");
            else if (c == '"') sb.append("&quot;");
            else if (c > 126) sb.append("&#").append((int) c).append(';');
            else sb.append(c);
        }
        return sb.toString();
    }
}
