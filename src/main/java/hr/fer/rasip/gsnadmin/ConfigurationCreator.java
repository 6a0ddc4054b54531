/*
 * Turns an uploaded wrapper source into a generated descriptor. getAppropriateFile rewrites the
 * source into package "working" under configAdmin/working/ and records its original package.
 * GetOutputStructure compiles that copy with the classpath read from classpath.txt, loads
 * working.<ClassName> from configAdmin/, and calls getOutputFormat and getWrapperName by
 * reflection. It passes the resulting fields to XmlCreator. The class name and original package
 * stay in fields, so callers read them only after GetOutputStructure returns.
 */
package hr.fer.rasip.gsnadmin;

import gsn.beans.DataField;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ConfigurationCreator 
{
    /**
     * Must match the "working" subdirectory in getPathToTemp, because the class loader rooted at
     * configAdmin/ finds working.Foo only at configAdmin/working/Foo.class.
     */
    private String packageName = "working";

    public String getPathToSrc() 
    {
        return context.getInitParameter("pathToGsnRoot") +"/configAdmin/";
    }
    
    private String getPathToTemp() 
    {
        return context.getInitParameter("pathToGsnRoot") +"/configAdmin/working/";
    }
    
    private String originalPackage = "";
    private String _className = "";
    private ServletContext context;
    
    private String getPathToClasspathFile() 
    {
        return context.getInitParameter("pathToGsnRoot") + "/classpath.txt";
    }
    
    public ConfigurationCreator(ServletContext context) 
    {
        this.context = context;
    }
    
    public String getClassName()
    {
        return _className;
    }
    
    public String getOriginalPackage()
    {
        return originalPackage;
    }
    
    public String GetOutputStructure(String path, VirtualSensorOptions virtualSensorOptions) throws Exception 
    {
        JavaCompiler jc = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager sjfm = jc.getStandardFileManager(null, null, null);
        
        File javaFile = getAppropriateFile(path);
        
        Iterable fileObjects = sjfm.getJavaFileObjects(javaFile);
        
        FileInputStream fisTargetFile = new FileInputStream(getPathToClasspathFile());
        // The whole file content becomes the single -classpath value, so classpath.txt must hold
        // just one classpath string.
        String classPath = IOUtils.toString(fisTargetFile, "UTF-8");
        fisTargetFile.close();
        
        String[] options = new String[]{"-classpath",classPath};
        
        // No -d option is passed, so javac writes the class file beside the rewritten source in
        // configAdmin/working/. With a null diagnostic listener, errors go to standard error.
        boolean compiled = jc.getTask(null, null, null, Arrays.asList(options), null, fileObjects).call();
        
        sjfm.close();      
        if (!compiled)
            throw new Exception(javaFile.getName() + " did not compile");
                
        System.out.println("Class has been successfully compiled");
        
        // The class name comes from the file name, so Foo.java must declare class Foo.
        String className = FilenameUtils.getBaseName(javaFile.getName());
        _className = className;
        
        // getPathToSrc ends in "/", which URLClassLoader needs in order to treat the URL as a
        // directory.
        String url = "file:///" + getPathToSrc();
        System.out.println("Url is: " + url);
        URL[] urls = new URL[] { new URL(url) };
        // The context class loader is the parent, so DataField resolves to this application's
        // class. Without that, the DataField[] check in as() would fail.
        URLClassLoader classLoader = new URLClassLoader
            (
                urls,
                Thread.currentThread().getContextClassLoader()
            );  
        
        String fullname = packageName + "."+ className;
        System.out.println("Full name is " + fullname);
        Class clazz = classLoader.loadClass(fullname);
        
        System.out.println("Class has been successfully loaded");
        
        // getDeclaredMethod finds only methods declared in the class itself, not inherited ones.
        // The null parameter list means both methods must take no arguments.
        Method getOutputFormat = clazz.getDeclaredMethod("getOutputFormat", null);
        Method getWrapperName = clazz.getDeclaredMethod("getWrapperName", null);
        
        // The loaded class needs an accessible no-argument constructor.
        Object object = clazz.newInstance();
        
        // Through as(), a result of the wrong type or null becomes null instead of raising
        // ClassCastException.
        DataField[] outputFields = as(DataField[].class, getOutputFormat.invoke(object, null));
        String wrapperName = as(String.class, getWrapperName.invoke(object, null));
        classLoader.close();
        
        if(outputFields != null)
            System.out.println(outputFields[0].getName());
        
        if(wrapperName != null) 
            System.out.println(wrapperName);
                
        XmlCreator xc = new XmlCreator(context);
        // Only the fields, class name and options shape the descriptor; wrapperName is just
        // printed.
        return xc.getXml(outputFields, className, virtualSensorOptions);
    }
    
    public <T> T as(Class<T> t, Object o) 
    {
        // Returns null when o is null or not a T, rather than throwing.
        return t.isInstance(o) ? t.cast(o) : null;
    }
    
    private File getAppropriateFile(String path) throws IOException
    {
        BufferedWriter writer = null;
        File newFile = new File(path);
        String fileName = newFile.getName();
        try 
        {
            System.out.println("Path is: " + path);
            FileInputStream fisTargetFile = new FileInputStream(newFile);
            String targetFileStr = IOUtils.toString(fisTargetFile, "UTF-8");
            fisTargetFile.close();
            // Without DOTALL, "." stops at line ends, so group 3 is the text between "package" and
            // the first ";" on that line; "package gsn.wrappers;" gives "gsn.wrappers".
            String pattern = "(.*)(package)\\s*([^;]*);.*";
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(targetFileStr);
            if(matcher.find())
                originalPackage = matcher.group(3);
            
            // Replaces each line holding a package declaration, including anything after its ";".
            // "package gsn.wrappers;" becomes "package working; import gsn.wrappers.*;", so the
            // copy still sees types from its original package.
            String newString = targetFileStr.replaceAll("(.*)(package)\\s*([^;]*);.*","$2 " + packageName + "; import $3.*;");         
            // Changes the superclass on the first matching line. "public class Foo extends
            // AbstractWrapper {" becomes "public class Foo  extends
            // hr.fer.rasip.gsnadmin.DummyAbstractWrapper {". The text after the whitespace must
            // start with a character from the bracketed class.
            newString = newString.replaceFirst("(.*)(extends AbstractWrapper)\\s*([\\{|implements].*)", "$1 extends hr.fer.rasip.gsnadmin.DummyAbstractWrapper $3");
            // Overwrites any earlier copy of the same file name; FileWriter uses the platform
            // default charset.
            writer = new BufferedWriter(new FileWriter(getPathToTemp() + fileName));   
            writer.write(newString);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (writer != null) 
                    writer.close();
            } catch (IOException e) {}
        }
        // Returns the rewritten copy in configAdmin/working/, not the file at path.
        return new File(getPathToTemp() + fileName);
    }
}
