/*
 * Moves a virtual sensor file between the GSN root's virtual-sensors directory and its archive
 * subdirectory, in either direction. Each move checks the given name against both bases with
 * resolveWithin before touching the disk, and a file already at the target is replaced.
 */
package hr.fer.rasip.gsnadmin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;

public class Archive 
{
    private String pathToArchive;
    
    private String pathToVirtualSensors;
    
    public Archive(ServletContext context)
    {
        this.pathToArchive = context.getInitParameter("pathToGsnRoot") + "/virtual-sensors/archive/";
        this.pathToVirtualSensors= context.getInitParameter("pathToGsnRoot") + "/virtual-sensors/";
    }
    
    public void ArchiveVirtualSensor(String path) throws Exception
    {
        Path source = Paths.get(resolveWithin(pathToVirtualSensors, path));
        Path target = Paths.get(resolveWithin(pathToArchive, path));
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
   
    public void UnArchiveVirtualSensor(String path) throws Exception
    {
        Path source = Paths.get(resolveWithin(pathToArchive, path));
        Path target = Paths.get(resolveWithin(pathToVirtualSensors, path));
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String resolveWithin(String base, String name)
    {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path resolved = basePath.resolve(name).normalize();
        // Rejects a name whose normalized result leaves the base or names the base itself. For
        // example, base /g/virtual-sensors/ with name "../gsn.xml" normalizes to /g/gsn.xml, which
        // does not start with the base, so an IllegalArgumentException is thrown.
        if (!resolved.startsWith(basePath) || resolved.equals(basePath))
            throw new IllegalArgumentException("Invalid path: " + name);
        // Returns the plain concatenation rather than the normalized path; this relies on the base
        // ending in "/".
        return base + name;
    }

}
