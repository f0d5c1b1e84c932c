package de.alvitix.codebase.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Liest ein XML-Dokument in einen Baum von XmlObject-Instanzen ein.
 * 
 */
public class XmlParser {

	/**
	 * Parsed ein XML-Dokument und gibt sein Wurzelelement zurück.
	 * 
	 * @param inputStream
	 *            Der Stream mit dem XML-Dokument
	 * @return Das Wurzelelement als XmlObject
	 * @throws Exception
	 *             Wenn der Stream nicht gelesen oder das XML nicht geparsed werden kann
	 */
	public static XmlObject parseXml(InputStream inputStream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// CDATA-Abschnitte werden mit dem umgebenden Text zu einem Textknoten zusammengefasst.
		factory.setCoalescing(true);
		factory.setIgnoringComments(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(inputStream);
		return toXmlObject(document.getDocumentElement());
	}

	/**
	 * Wandelt ein DOM-Element mit allen Unterelementen in ein XmlObject um.
	 */
	private static XmlObject toXmlObject(Element element) {
		String name = element.getLocalName();
		if (name == null) {
			name = element.getNodeName();
		}

		List<XmlObject> childs = new ArrayList<XmlObject>();
		StringBuilder text = new StringBuilder();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				childs.add(toXmlObject((Element) node));
			} else if ((node.getNodeType() == Node.TEXT_NODE) || (node.getNodeType() == Node.CDATA_SECTION_NODE)) {
				// Nur der direkte Text des Elements, der Text der Unterelemente gehört zu diesen.
				text.append(node.getNodeValue());
			}
		}

		// Ein Element ohne Unterelemente liefert null, wie es die Aufrufer (DicoUtils) erwarten.
		return new XmlObject(name, text.toString().trim(), childs.isEmpty() ? null : childs);
	}
}
