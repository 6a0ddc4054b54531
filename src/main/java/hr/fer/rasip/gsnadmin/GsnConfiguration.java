/*
 * Reads and writes the GSN server settings in conf/gsn.xml under the GSN root. getParameters
 * returns the name, author, email, description and port text, plus the storage element's user,
 * password, url and driver attributes, as one flat JSON object. SetConfiguration parses incoming
 * JSON through DatabaseConfiguration and GsnConfigurationInfo and sets the same nodes. It writes
 * the result to configAdmin/gsn.xml and then copies that over conf/gsn.xml.
 */
package hr.fer.rasip.gsnadmin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class GsnConfiguration 
{
    ServletContext context;
    private String pathToGsnXml;
    
    public GsnConfiguration(ServletContext context)
    {
        this.context = context;
        // The path is fixed at construction, and both methods read the same file.
        this.pathToGsnXml = context.getInitParameter("pathToGsnRoot")+"/conf/gsn.xml";
    }
    
    public void SetConfiguration(String inputJson) throws Exception
    {
        DatabaseConfiguration dbConfig = new DatabaseConfiguration(inputJson);
        GsnConfigurationInfo gsnConfigInfo = new GsnConfigurationInfo(inputJson);

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(pathToGsnXml);
        
        // The first element with each tag name in document order is used. A missing one makes
        // item(0) null and throws before anything is written.
        Node name = doc.getElementsByTagName("name").item(0);
        name.setTextContent(gsnConfigInfo.getName());
        
        Node author = doc.getElementsByTagName("author").item(0);
        author.setTextContent(gsnConfigInfo.getAuthor());
        
        Node email = doc.getElementsByTagName("email").item(0);
        email.setTextContent(gsnConfigInfo.getEmail());
                
        Node description = doc.getElementsByTagName("description").item(0);
        description.setTextContent(gsnConfigInfo.getDescription());
        
        Node port = doc.getElementsByTagName("port").item(0);
        port.setTextContent(gsnConfigInfo.getPort());
        
        Node storage = doc.getElementsByTagName("storage").item(0);
        // setTextContent on an attribute node replaces its value. Each attribute must already
        // exist, since getNamedItem returns null otherwise.
        NamedNodeMap attrs = storage.getAttributes();

        attrs.getNamedItem("user").setTextContent(dbConfig.getUser());
        
        attrs.getNamedItem("password").setTextContent(dbConfig.getPassword());
                
        attrs.getNamedItem("url").setTextContent(dbConfig.getUrl());
        
        // If getDriver matches none of the four cases, the driver attribute is written as an empty
        // string.
        String driverString = "";
        
        switch(dbConfig.getDriver())
        {
            case H2:
                driverString = "org.h2.Driver";
                break;
            case MySql:
                driverString = "com.mysql.jdbc.Driver";
                break;
            case Oracle:
                driverString = "oracle.jdbc.driver.OracleDriver";
                break;
            case Postgre:
                driverString = "org.postgresql.Driver";
                break;
        }
        
        attrs.getNamedItem("driver").setTextContent(driverString); 

        // write the content into xml file
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // A Transformer with no stylesheet copies the DOM unchanged to the output file.
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);
        File newFile = new File(context.getInitParameter("pathToGsnRoot")+"/configAdmin/gsn.xml");
        StreamResult result = new StreamResult(newFile);

        transformer.transform(source, result);
        // The copy runs only after transform succeeds, so a failed serialization leaves
        // conf/gsn.xml as it was.
        Files.copy(Paths.get(newFile.getCanonicalPath()), Paths.get(pathToGsnXml), StandardCopyOption.REPLACE_EXISTING);
    }
    
    public JSONObject getParameters() throws Exception
    {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(pathToGsnXml);
        JSONObject result = new JSONObject();
        
        // getTextContent joins the text of all descendants of the element.
        result.put("name", doc.getElementsByTagName("name").item(0).getTextContent());
        result.put("author", doc.getElementsByTagName("author").item(0).getTextContent());
        result.put("email", doc.getElementsByTagName("email").item(0).getTextContent());
        result.put("description", doc.getElementsByTagName("description").item(0).getTextContent());
        result.put("port", doc.getElementsByTagName("port").item(0).getTextContent());
        
        Node storage = doc.getElementsByTagName("storage").item(0);
        // getNodeValue gives the attribute's value; the same four storage attributes written by
        // SetConfiguration must be present here.
        result.put("user", storage.getAttributes().getNamedItem("user").getNodeValue());
        result.put("password", storage.getAttributes().getNamedItem("password").getNodeValue());
        result.put("url", storage.getAttributes().getNamedItem("url").getNodeValue());
        result.put("driver", storage.getAttributes().getNamedItem("driver").getNodeValue());        

        return result;
    }
}
