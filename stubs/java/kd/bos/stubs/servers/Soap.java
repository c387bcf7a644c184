package kd.bos.stubs.servers;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/** The replacement servers' SOAP reading and writing: the body's operation element, its leaves, an answer envelope. */
public class Soap {
    public static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The request's SOAP envelope, parsed. */
    public static Element envelope(String xml) {
        try {
            Document doc = new SAXReader().read(new StringReader(xml));
            return doc.getRootElement();
        } catch (DocumentException e) {
            throw new IllegalArgumentException("not XML: " + xml, e);
        }
    }

    /** The element of the named part of the envelope (Header or Body), or null. */
    public static Element part(Element envelope, String name) {
        for (Element e : envelope.elements()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /** The first element in the Body: the operation. */
    public static Element operation(String xml) {
        Element body = part(envelope(xml), "Body");
        if (body == null || body.elements().isEmpty()) {
            throw new IllegalArgumentException("no SOAP body operation");
        }
        return body.elements().get(0);
    }

    /** The element's leaf children and below, by local name → trimmed text. */
    public static Map<String, String> leaves(Element element) {
        Map<String, String> leaves = new LinkedHashMap<>();
        for (Element e : element.elements()) {
            if (e.elements().isEmpty()) {
                leaves.put(e.getName(), e.getTextTrim());
            } else {
                leaves.putAll(leaves(e));
            }
        }
        return leaves;
    }

    /** A SOAP 1.1 envelope with the given body content (no Header). */
    public static String answer(String bodyContent) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE_NS
                + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + bodyContent + "</soap:Body></soap:Envelope>";
    }

    /** A SOAP 1.1 fault with that message, answered with HTTP 500. */
    public static ReplacementServer.Failure fault(String message) {
        return new ReplacementServer.Failure(500, answer("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                + escape(message) + "</faultstring></soap:Fault>"));
    }

    /** The text with the XML special characters escaped. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
