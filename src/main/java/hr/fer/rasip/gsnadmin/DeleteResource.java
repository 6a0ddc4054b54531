/*
 * Serves "delete": POST takes a descriptor name relative to virtual-sensors/ and parses that XML.
 * It drops the database table named after the virtual-sensor element's name attribute, connecting
 * with the storage settings from gsn.xml, and then deletes the descriptor file.
 */
package hr.fer.rasip.gsnadmin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.simple.JSONObject;
import org.w3c.dom.Document;

@Path("delete")
public class DeleteResource 
{
    @Context
    private UriInfo context;
    
    @Context
    ServletContext servletContext;

    /** Creates a new instance of DeleteResource */
    public DeleteResource()
    {
    }

    public String getPathForDescript()
    {
        return servletContext.getInitParameter("pathToGsnRoot")+"/virtual-sensors/";
    }
    
    @POST
    @Consumes("application/text")
    public void deleteSensor(String path) throws Exception
    {
        System.out.println("Path is" + path);
        
        GsnConfiguration gc= new GsnConfiguration(servletContext);
        JSONObject parameters = gc.getParameters();
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // The name is checked before anything is parsed or deleted.
        String fullPath = resolveWithin(getPathForDescript(), path);
        Document doc = docBuilder.parse(fullPath);
        
        // Loads the JDBC driver class named in gsn.xml so DriverManager can serve the URL.
        Class.forName((String)parameters.get("driver"));
        // A failure to connect propagates out of this method, so the descriptor file is then kept.
        try (Connection conn = DriverManager.getConnection((String)parameters.get("url"), (String)parameters.get("user"), (String)parameters.get("password"))) {
            // a sensor that never ran has no table to drop
            try {
                Statement stmt = conn.createStatement();
                // The table name is the sensor's name attribute in lower case, so name="Temp1"
                // drops table temp1. Any error in these steps is swallowed, and the file is still
                // deleted.
                String sql = "DROP TABLE " + doc.getElementsByTagName("virtual-sensor").item(0).getAttributes().getNamedItem("name").getNodeValue().toLowerCase();
                stmt.executeUpdate(sql);
            } catch (Exception e) {}
        }
        
        File file = new File(fullPath);
        // The boolean result of delete is ignored, so a file that could not be removed goes
        // unreported.
        file.delete();
    }

    /**
     * Same containment check as in Archive: the normalized result must lie strictly inside base,
     * and the raw concatenation is returned.
     */
    private static String resolveWithin(String base, String name)
    {
        java.nio.file.Path basePath = java.nio.file.Paths.get(base).toAbsolutePath().normalize();
        java.nio.file.Path resolved = basePath.resolve(name).normalize();
        if (!resolved.startsWith(basePath) || resolved.equals(basePath))
            throw new IllegalArgumentException("Invalid path: " + name);
        return base + name;
    }

    /**
     * Accepts XML and ignores it.
     */
    @PUT
    @Consumes("application/xml")
    public void putXml(String content)
    {
    }    
    
   }
