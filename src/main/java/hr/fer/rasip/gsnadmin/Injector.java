/*
 * Installs a sensor wrapper into a source tree rooted at the servlet context's pathToGsnRoot init
 * parameter. InjectFiles copies the wrapper source into src/ under its package directories and
 * copies the descriptor into virtual-sensors/. It then registers the class in
 * conf/wrappers.properties and returns the descriptor's new path. Each path is rebuilt from the
 * init parameter on every call.
 */
package hr.fer.rasip.gsnadmin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;

public class Injector {

	public String pathToGsnRoot = "F:\\gsn\\gsn-rasip\\";
	private ServletContext context;
	
	public String getPathForWrapper(){
		return context.getInitParameter("pathToGsnRoot") + "/src/";
	}
	
	public String getPathForDescript() {
		return context.getInitParameter("pathToGsnRoot") + "/virtual-sensors/";
	}

	public String getPathForWrapperConfig() {
		return context.getInitParameter("pathToGsnRoot") + "/conf/wrappers.properties";
	}
	
	public Injector(ServletContext context){
		this.context = context;
	}

	public String InjectFiles(File wrapper, File descriptionFile,
			String packageName, String className) throws Exception {
			// ime paketa wrappera odreduje direktorij pod src/
			String path =  packageName.replace(".", "/");
			path = getPathForWrapper() + path + "/";
			System.out.println("Path is " + path + wrapper.getName());
			Path wrapperSource = Paths.get(wrapper.getCanonicalPath());
			Path wrapperTarget = Paths.get(path+wrapper.getName());
			// Files.copy fails if the package directory does not already exist, and
			// REPLACE_EXISTING overwrites a wrapper of the same name.
			Files.copy(wrapperSource, wrapperTarget, StandardCopyOption.REPLACE_EXISTING);
			Files.copy(Paths.get(descriptionFile.getCanonicalPath()), Paths.get(getPathForDescript() + descriptionFile.getName()), StandardCopyOption.REPLACE_EXISTING);
			// The file is opened in append mode; for packageName "a.b" and className "W", the
			// entry written after the separator line is "W=a.b.W".
			Writer output = new BufferedWriter(new FileWriter(getPathForWrapperConfig(), true));
			output.append("\n##############################################\n" + className + "=" + packageName + "." + className);
			output.close();
			return getPathForDescript() + descriptionFile.getName();
	}
}
