/* Stand-in for the GSN server's DataField (the server is a host, not rebuilt): a field of a wrapper's output, its name and type. */
package gsn.beans;

public class DataField
{
    private String name;
    private String type;

    public DataField(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }
}
