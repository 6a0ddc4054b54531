/*
 * Reads the server settings from JSON object text once, in the constructor, and keeps them as
 * strings behind read-only getters.
 */
package hr.fer.rasip.gsnadmin;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** The server part of a configuration request: name, author, email, description and port. */
public class GsnConfigurationInfo 
{
    private String name;
    private String author;
    private String email;
    private String description;
    private String port;

    public GsnConfigurationInfo(String inputJson) throws Exception
    {
        // Malformed text throws a ParseException, and a top level that is not an object throws a
        // ClassCastException.
        JSONObject json = (JSONObject) new JSONParser().parse(inputJson);
        // Each cast throws if the key holds a non-string such as a number; a missing key leaves
        // the field null.
        this.name = (String) json.get("name");
        this.author = (String) json.get("author");
        this.email = (String) json.get("email");
        this.description = (String) json.get("description");
        // String.valueOf accepts a number too: a JSON 22001 parses as a Long and becomes "22001",
        // while a missing key becomes the text "null".
        this.port = String.valueOf(json.get("port"));
    }

    public String getName()
    {
        return name;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getEmail()
    {
        return email;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPort()
    {
        return port;
    }
}
