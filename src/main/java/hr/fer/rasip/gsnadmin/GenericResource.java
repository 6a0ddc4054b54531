/*
 * Serves "generic": GET returns the parameters of one descriptor through XmlCreator. POST saves an
 * uploaded wrapper source in configAdmin/ and runs ConfigurationCreator on it to generate a
 * descriptor. It then hands both files to Injector and writes the submitted parameters into the
 * file Injector returns.
 */
package hr.fer.rasip.gsnadmin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.net.URLDecoder;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * REST Web Service
 */
@Path("generic")

public class GenericResource 
{
    @Context
    private UriInfo context;
    
    @Context
    ServletContext servletContext;

    /** Creates a new instance of GenericResource */
    public GenericResource()
    {
    }

    public String getPathForDescript()
    {
        return servletContext.getInitParameter("pathToGsnRoot")+"/virtual-sensors/";
    }
    
    /** Returns the parameters of the virtual sensor descriptor named by the "path" query parameter. */
     
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getJson() throws Exception
    {
        // false yields the raw, still-encoded value, which is decoded explicitly below.
        String path = context.getQueryParameters(false).getFirst("path");
        
        // Decoding happens before the containment check, so an encoded "..%2F" is checked in its
        // decoded form.
        path = resolveWithin(getPathForDescript(), URLDecoder.decode(path, "UTF-8"));
        
        return new XmlCreator(servletContext).getParameters(path);
    }

    /** PUT method; the content is accepted and ignored.
     * @param content representation for the resource*/
     
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void putJson(String content)
    {
    }    
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/text")
    public String uploadFile(String inputJson) throws Exception
    {
        System.out.println("Json is:\n" + inputJson);
        JSONParser parser = new JSONParser();
        JSONObject jsonObj = (JSONObject) parser.parse(inputJson);
        BufferedWriter writer = null;
        
        ConfigurationCreator cc = new ConfigurationCreator(servletContext);
        String path = resolveWithin(cc.getPathToSrc(), (String)jsonObj.get("fileName"));
        // Overwrites any file of the same name already in configAdmin/.
        writer = new BufferedWriter(new FileWriter(path));
        writer.write((String)jsonObj.get("content"));
        writer.close();
        VirtualSensorOptions options = new VirtualSensorOptions((String)jsonObj.get("sqlWrapperQuery"),(String)jsonObj.get("sqlSourceQuery")); 
        // The returned string is used as a file path and read back below as the response body.
        String result = cc.GetOutputStructure(path, options);  
        System.out.println("Result is there: " + result);
        
        File newFile = new File(result);
        
        FileInputStream fisTargetFile = new FileInputStream(newFile);
        String targetFileStr = IOUtils.toString(fisTargetFile, "UTF-8");
        fisTargetFile.close();
        
        Injector inj = new Injector(servletContext);
        // getOriginalPackage and getClassName are set only by the GetOutputStructure call above,
        // so this call must come after it.
        String newPath = inj.InjectFiles(new File(path), newFile, cc.getOriginalPackage(), cc.getClassName());
        
        // Writes the submitted "parameters" array into the file at the path Injector returned.
        new XmlCreator(servletContext).setParameters(newPath, (JSONArray)jsonObj.get("parameters"));
        
        // Returns the descriptor as it was read before injection and before the parameters were
        // written.
        return targetFileStr;
    }

    private static String resolveWithin(String base, String name)
    {
        java.nio.file.Path basePath = java.nio.file.Paths.get(base).toAbsolutePath().normalize();
        java.nio.file.Path resolved = basePath.resolve(name).normalize();
        if (!resolved.startsWith(basePath) || resolved.equals(basePath))
            throw new IllegalArgumentException("Invalid path: " + name);
        return base + name;
    }
}
