/*
 * Serves GSN server settings at "config". GET returns gsn.xml's settings as JSON with the JDBC
 * driver class replaced by a numeric code. POST hands a JSON body to GsnConfiguration, which
 * rewrites gsn.xml.
 */
package hr.fer.rasip.gsnadmin;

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

import org.json.simple.JSONObject;

/**
 * REST Web Service
 */
@Path("config")
public class GsnConfig 
{
    @Context
    private UriInfo context;
    
    @Context
    ServletContext servletContext;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getXml() throws Exception
    {
        GsnConfiguration gc = new GsnConfiguration(servletContext);
        JSONObject json = gc.getParameters();
        // Codes: H2 is "0", MySQL "1", PostgreSQL "2" and Oracle "3". Any other driver class is
        // returned unchanged as its class name.
        if(json.get("driver").equals("org.h2.Driver"))
        {
            json.put("driver", "0");
        } else if(json.get("driver").equals("com.mysql.jdbc.Driver"))
        {
            json.put("driver", "1");
        } else if(json.get("driver").equals("oracle.jdbc.driver.OracleDriver"))
        {
            json.put("driver", "3");
        } else if(json.get("driver").equals("org.postgresql.Driver"))
        {
            json.put("driver", "2");
        }
        return json.toJSONString();
    }
       
    /**
     * Accepts XML and ignores it.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_XML)
    public void putXml(String content)
    {
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/text")
    public String UpdateConfig(String inputJson) throws Exception
    {
        GsnConfiguration gc = new GsnConfiguration(servletContext);
        gc.SetConfiguration(inputJson);
        // The response body is always empty; errors surface as exceptions.
        return "";
    } 
}
