/*
 * Serves the virtual sensor archive over REST at "archive". GET lists the .xml files in the
 * archive directory as a JSON object. POST reads a JSON body with "name" and "mode" and moves that
 * descriptor into or out of the archive through Archive.
 */
package hr.fer.rasip.gsnadmin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Path("archive")
public class ArchiveResource 
{
    @Context
    private UriInfo context;
    
    @Context
    ServletContext servletContext;
    
    public String getPathForArchive()
    {
        // Builds the same directory as Archive's pathToArchive, so the listing shows exactly what
        // Archive moves there.
        return servletContext.getInitParameter("pathToGsnRoot")+"/virtual-sensors/archive/";
    }

    /** Lists the archived virtual sensor XML descriptors. */
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getArchivedXml() throws Exception
    {
        List<String> results = new ArrayList<String>();

        File[] files = new File(getPathForArchive()).listFiles();
        // listFiles returns null when the directory is missing or unreadable; treating that as
        // empty makes the response "{}" instead of an error.
        if (files == null)
            files = new File[0];

        JSONObject obj = new JSONObject();

        for (File file : files)
        {
            // The extension comparison is case-sensitive, so "a.XML" is not listed.
            if (file.isFile() && FilenameUtils.getExtension(file.getAbsolutePath()).equals("xml"))
            {
                results.add(file.getName());
                System.out.println(file.getName());
                // Each name is both key and value, so a.xml and b.xml give
                // {"a.xml":"a.xml","b.xml":"b.xml"}; json-simple's JSONObject is a HashMap, so key
                // order is not fixed.
                obj.put(file.getName(), file.getName());
            }
        }
        for(int i = 0 ; i < results.size() ; ++i)
        {
            System.out.println(results.get(i));
        }
        return obj.toJSONString();
    }
       
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public void putXml(String json) throws Exception
    {
        JSONParser parser = new JSONParser();
        JSONObject jsonObj = (JSONObject) parser.parse(json);
        String name = (String)jsonObj.get("name");
        String mode = (String)jsonObj.get("mode");
        Archive archiveManager = new Archive(servletContext);
        
        // mode is the string "true" to archive or "false" to restore; any other string does
        // nothing. The name reaches Archive unchanged and is checked there.
        if(mode.equals("true"))
            archiveManager.ArchiveVirtualSensor(name);
        else if(mode.equals("false"))
            archiveManager.UnArchiveVirtualSensor(name);
    }
}
