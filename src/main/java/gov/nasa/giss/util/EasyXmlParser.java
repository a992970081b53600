/*
 * Builds a JDOM Document from an input stream with DTD validation off, external DTD loading and
 * external general and parameter entities turned off, and entity references left unexpanded.
 */
package gov.nasa.giss.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;

/**
 * Parses XML into a JDOM document with a non-validating parser that
 * never fetches external DTDs or entities.
 */
public final class EasyXmlParser {

   /**
    * Parses an XML stream. The stream is not closed.
    * @param is The XML input
    * @return The parsed document
    * @throws NullPointerException if {@code is} is null
    * @throws IOException if the stream cannot be read
    * @throws JDOMException if the text is not well-formed XML
    */
   public static Document parseDocument(InputStream is) throws IOException, JDOMException {
      // A null stream means a missing resource to callers such as PropertyList, which expect an
      // NPE for it.
      Objects.requireNonNull(is, "XML input stream cannot be null.");
      // Checks well-formedness only; no DTD validation is done.
      SAXBuilder builder = new SAXBuilder(XMLReaders.NONVALIDATING);
      // Entity references stay as reference nodes in the document instead of being replaced by
      // their text.
      builder.setExpandEntities(false);
      // These Xerces and SAX features stop the parser from reading a referenced DTD or external
      // entity.
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return builder.build(is);
   }

   private EasyXmlParser() {}
}
