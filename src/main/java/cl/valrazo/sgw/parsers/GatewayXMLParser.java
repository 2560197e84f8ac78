/*
 * A SAX handler that turns an XML document into a ParsedRequest. parse runs the parser with this
 * object as the callback; startElement creates the request at <message> and clears the text
 * buffer, characters accumulates text, and endElement copies the trimmed text into the field named
 * by the closing tag. The handler keeps its buffer, root flag and request between callbacks, so
 * each instance serves one document.
 */
package cl.valrazo.sgw.parsers;

import cl.valrazo.sgw.entities.requests.ParsedRequest;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GatewayXMLParser extends DefaultHandler {

	private String text = "";
	private boolean isRootElement = true;
	/**
	 * Despite its name, this holds the first element to close: for
	 * <message><user>a</user></message> it becomes "user".
	 */
	public String rootElement = "";

	private ParsedRequest entry = null;

	public ParsedRequest parse(InputStream is) throws Exception {
		try {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// No resolver entidades ni DTD externos
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser xmlParser = spf.newSAXParser();
		xmlParser.parse(is, this);
		} catch (SAXException | ParserConfigurationException | IOException se) {
			throw se;
		}
		return entry;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text = "";
		switch (qName) {
		case "message":
			entry = new ParsedRequest();
			break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may report an element's text in several chunks, for example around an entity.
		text = text + new String(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		text = text.trim();
		if (isRootElement) {
			rootElement = qName;
			isRootElement = false;
		}

		// Any closing tag that comes before a <message> start fails the parse, so <message> must
		// open before the first element closes; a second <message> replaces the earlier request.
		if (entry == null) {
			throw new SAXException("Tag message no encontrado");
		}
		switch (qName) {
		case "user":
			entry.setUser(text);
			break;
		case "service":
			entry.setService(text);
			break;
		case "passwd":
			entry.setPassword(text);
			break;
		case "from":
			entry.setFrom(text);
			break;
		case "to":
			entry.setTo(text);
			break;
		case "text":
			entry.setText(text);
			break;
		}
	}
}
