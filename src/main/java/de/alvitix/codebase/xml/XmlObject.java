package de.alvitix.codebase.xml;

import java.util.List;

/**
 * Ein Element eines geparsten XML-Dokuments mit Name, Textinhalt und Unterelementen.
 * 
 */
public class XmlObject {

	private String name;
	private String value;
	private List<XmlObject> childs;

	public XmlObject(String name, String value, List<XmlObject> childs) {
		this.name = name;
		this.value = value;
		this.childs = childs;
	}

	/**
	 * Gibt den Namen des Elements zurück (ohne Namespace-Präfix).
	 * 
	 * @return Der Name des Elements
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gibt den Textinhalt des Elements zurück, ohne führende und folgende Leerzeichen.
	 * 
	 * @return Der Text des Elements, nie null
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Gibt die Unterelemente in der Reihenfolge des Dokuments zurück.
	 * 
	 * @return Die Liste der Unterelemente oder null, wenn das Element keine Unterelemente hat
	 */
	public List<XmlObject> getChilds() {
		return childs;
	}
}
