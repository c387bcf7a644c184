package kd.bos.util;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/** Stand-in for the platform's SAXReaderUtil: dom4j readers with external entities off. */
public class SAXReaderUtil {
    public static SAXReader getSAXReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (org.xml.sax.SAXException e) {
            throw new IllegalStateException(e);
        }
        return reader;
    }

    public static Document parseText(String xml) throws DocumentException {
        return getSAXReader().read(new StringReader(xml));
    }
}
