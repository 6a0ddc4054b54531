/*
 * Serves the "modify" REST path for virtual-sensor descriptor files kept in virtual-sensors/ under
 * the pathToGsnRoot init parameter. GET lists the XML file names, and POST rewrites a descriptor's
 * predicates through XmlCreator. PUT drops the sensor's database table and deletes its descriptor.
 * POST and PUT pass client-supplied file names through descriptPath before reading or writing the
 * file.
 */
package hr.fer.rasip.gsnadmin;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;

@Path("modify")
public class ModifyResource  {

    @Context
    private UriInfo context;
    
    @Context
    ServletContext servletContext;
    
    public String getPathForDescript() {
		return servletContext.getInitParameter("pathToGsnRoot") + "/virtual-sensors/";
	}

    /**
     * Resolves a client-supplied name inside the descriptor directory by comparing canonical
     * paths. Names such as "../x.xml" or "." that land outside the directory or on the directory
     * itself raise IllegalArgumentException. The returned string is the plain, uncanonicalised
     * join.
     */
    private String descriptPath(String name) throws IOException {
        File base = new File(getPathForDescript()).getCanonicalFile();
        File target = new File(getPathForDescript() + name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base))
            throw new IllegalArgumentException("Invalid path: " + name);
        return getPathForDescript() + name;
    }

    /**
     * Lists the XML descriptions of the virtual sensors.
     * @return JSON object with the file names
     */
    @GET
    @Produces("application/json")
    public String getXml() {
        List<String> results = new ArrayList<String>();
        File[] files = new File(getPathForDescript()).listFiles();
        //If this pathname does not denote a directory, then listFiles() returns null.
        JSONObject obj = new JSONObject();
        // Only regular files whose extension is exactly lowercase "xml" are kept, so "A.XML" is
        // skipped. Each name maps to itself in the JSON object, so the client reads the keys.
        for (File file : files) {
            if (file.isFile() && FilenameUtils.getExtension(file.getAbsolutePath()).equals("xml")) {
                results.add(file.getName());
                System.out.println(file.getName());
                obj.put(file.getName(), file.getName());
                }
        }
        for(int i = 0; i < results.size(); i++) {
            System.out.println(results.get(i));
        }
        return obj.toJSONString();
    }

    @POST
    @Consumes("application/json")
    public void modifyExistingXml(String json) throws Exception {
        System.out.println("Json is:\n" + json);
        JSONParser parser = new JSONParser();
        // Expects an object with a "path" file name relative to virtual-sensors/ and a
        // "parameters" array of name, value and parent entries.
        JSONObject jsonObj = (JSONObject) parser.parse(json);
    	new XmlCreator(servletContext).setParameters(descriptPath((String)jsonObj.get("path")), (JSONArray)jsonObj.get("parameters"));
    	return;
    }
    
    @PUT
    @Consumes("application/text")
    public void deleteSensor(String path) throws Exception {
    	String descriptFile = descriptPath(path);
    	GsnConfiguration gc = new GsnConfiguration(servletContext);
    	// The database driver, url, user and password are read from the stored configuration JSON.
    	JSONObject parameters = gc.getParameters();
      	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// no external entities
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(descriptFile);
		// Loads the JDBC driver class by name before DriverManager is asked for a connection.
		Class.forName((String)parameters.get("driver"));
		try (Connection conn = DriverManager.getConnection((String)parameters.get("url"),(String)parameters.get("user"), (String)parameters.get("password"))) {
			// a sensor that never ran has no table to drop
			try {
	  		Statement stmt = conn.createStatement();
	      
	  		// The table name is the first virtual-sensor element's name attribute lowercased, so
	  		// "TempRabbit" becomes "DROP TABLE temprabbit".
	  		String tableName = doc.getElementsByTagName("virtual-sensor").item(0).getAttributes().getNamedItem("name").getNodeValue().toLowerCase();
	  		String sql = "DROP TABLE "+ tableName;
      
	  		// only plain identifiers are used as a table name
	  		if (tableName.matches("\\w+"))
	  			stmt.executeUpdate(sql);
			} catch(Exception e) {}
		}

		// Reached whether or not the drop succeeded, since errors inside the inner block are
		// swallowed; the connection is already closed at this point.
		File file = new File(descriptFile);
		file.delete();
    }
}
