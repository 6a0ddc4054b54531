package hr.fer.rasip.gsnadmin;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** The storage part of a configuration request: user, password, url and the driver given by its index. */
public class DatabaseConfiguration 
{
    /** In the order of the indexes that GsnConfig.getXml gives out. */
    public enum Driver { H2, MySql, Postgre, Oracle }

    private String user;
    private String password;
    private String url;
    private Driver driver;

    public DatabaseConfiguration(String inputJson) throws Exception
    {
        JSONObject json = (JSONObject) new JSONParser().parse(inputJson);
        this.user = (String) json.get("user");
        this.password = (String) json.get("password");
        this.url = (String) json.get("url");
        this.driver = Driver.values()[Integer.parseInt(String.valueOf(json.get("driver")))];
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public String getUrl()
    {
        return url;
    }

    public Driver getDriver()
    {
        return driver;
    }
}
