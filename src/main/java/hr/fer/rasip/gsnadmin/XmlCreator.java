/*
 * Builds and edits virtual-sensor XML descriptors with the DOM API. getXml fills a template from
 * ConfigurationCreator's source directory with a class name, two queries and output fields, and
 * saves the result beside the template. getParameters and setParameters form a round trip. The
 * first turns every predicate element into a JSON entry, and the second rebuilds predicates from
 * such entries and saves the file in place.
 */
package hr.fer.rasip.gsnadmin;

import gsn.beans.DataField;

import java.io.File;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlCreator {

	/**
	 * Both names are resolved against ConfigurationCreator.getPathToSrc(). The suffix is appended
	 * to the class name, so class "Temp" is written to "TempSensor.xml".
	 */
	private String templatePath = "XmlTemplate.xml";
	private String virtualSensorExtensions = "Sensor.xml";
	
	private ServletContext context;
	
	public XmlCreator(ServletContext context){
		this.context = context;
	}

	public String getXml(DataField[] dataFields, String className,
			VirtualSensorOptions options) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		ConfigurationCreator cc = new ConfigurationCreator(context);
		Document doc = docBuilder.parse(cc.getPathToSrc() + templatePath);

		// Izmjenim virtualni senzor i wrapper samo

		setAttribute(doc, "virtual-sensor", "name", className);
		setAttribute(doc, "address", "wrapper", className);

		Node virtualSensor = doc.getElementsByTagName("virtual-sensor").item(0);
		NamedNodeMap nameAttr = virtualSensor.getAttributes();
		Node nodeAttr = nameAttr.getNamedItem("name");
		nodeAttr.setTextContent(className);

		NodeList queriesNodes = doc.getElementsByTagName("query");

		System.out.println("Sql source query is: " + options.getSqlQuerySource());
		System.out.println("Sql wrapper query is "
				+ options.getSqlQueryWrapper());
		// Only non-empty queries replace template text. The second query element takes the source
		// query and the first takes the wrapper query, so the template must hold at least two
		// query elements when a source query is given.
		if (!options.getSqlQuerySource().isEmpty())
			queriesNodes.item(1).setTextContent(options.getSqlQuerySource());
		if (!options.getSqlQueryWrapper().isEmpty())
			queriesNodes.item(0).setTextContent(options.getSqlQueryWrapper());

		Node output = doc.getElementsByTagName("output-structure").item(0);
		// Each DataField becomes a field element with name and type attributes, appended after
		// whatever the first output-structure element already holds.
		for (int i = 0; i < dataFields.length; i++) {
			Element newData = doc.createElement("field");
			newData.setAttribute("name", dataFields[i].getName());
			newData.setAttribute("type", dataFields[i].getType());
			output.appendChild(newData);
		}
		// write the content into xml file
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		File targetFile = new File(cc.getPathToSrc() + className
				+ virtualSensorExtensions);
		StreamResult result = new StreamResult(targetFile);
		transformer.transform(source, result);

		System.out.println("Done");
		return targetFile.getAbsolutePath();
	}

	/**
	 * Changes an attribute of the first element with the given tag. The element and the attribute
	 * must both exist, otherwise a null node is dereferenced.
	 */
	private void setAttribute(Document doc, String element, String attr,
			String newValue) {
		Node elementNode = doc.getElementsByTagName(element).item(0);
		NamedNodeMap attrNodeMap = elementNode.getAttributes();
		Node nodeAttr = attrNodeMap.getNamedItem(attr);
		nodeAttr.setTextContent(newValue);
	}

	// putanja od xml-a kojeg mjenjamo
	public String getParameters(String path) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		// no external entities
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(path);
		NodeList predicateNodes = doc.getElementsByTagName("predicate");
		JSONArray array = new JSONArray();
		// Each predicate yields an entry built from its parent's tag, its key attribute and its
		// text. For example, a LATITUDE predicate holding 45.8 under addressing gives parent
		// "addressing", name "LATITUDE", value "45.8".
		for (int i = 0; i < predicateNodes.getLength(); i++) {
			JSONObject obj = new JSONObject();
			NamedNodeMap keyAttr = predicateNodes.item(i).getAttributes();
			Node nodeAttr = keyAttr.getNamedItem("key");
			obj.put("parent", predicateNodes.item(i).getParentNode()
					.getNodeName());
			obj.put("name", nodeAttr.getTextContent());
			obj.put("value", predicateNodes.item(i).getTextContent());
			array.add(obj);
		}
		return array.toJSONString();
	}

	public String setParameters(String path, JSONArray array) throws Exception {
		System.out.println("Path is :" + path);
		DocumentBuilderFactory docFactory = DocumentBuilderFactory
				.newInstance();
		// no external entities
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(path);
		// uzeti address(i addressing)
		Node addressing = doc.getElementsByTagName("addressing").item(0);
		// Clearing every child node, text and comments included, of the first address and
		// addressing elements makes the array the complete new predicate set for those two.
		// Predicates under any other parent are appended to, not replaced.
		Node address = doc.getElementsByTagName("address").item(0);
		// obrisi sve podnodove
		removeChilds(address);
		removeChilds(addressing);
		for (int i = 0; i < array.size(); i++) {
			// Each entry's parent names a tag whose first element receives the new predicate. A
			// tag absent from the document leaves parent null, and the append fails.
			JSONObject obj = (JSONObject) array.get(i);
			// dohvatiti parent i stavit u njega novo dijete s kljucem i
			// vrijednosti iz postojece liste
			Node parent = doc.getElementsByTagName((String) obj.get("parent"))
					.item(0);
			Element newChild = doc.createElement("predicate");
			newChild.setAttribute("key", (String) obj.get("name"));
			newChild.setTextContent((String) obj.get("value"));
			parent.appendChild(newChild);
		}

		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		// The result overwrites the file that was read, and the empty string returned carries no
		// information.
		StreamResult result = new StreamResult(new File(path));

		transformer.transform(source, result);
		return "";
	}

	/**
	 * Removes the first child repeatedly until none are left, which empties the node whatever its
	 * number of children.
	 */
	private static void removeChilds(Node node) {
		while (node.hasChildNodes())
			node.removeChild(node.getFirstChild());
	}

}
