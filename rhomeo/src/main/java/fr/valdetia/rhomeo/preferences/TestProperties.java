package fr.valdetia.rhomeo.preferences;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * Standalone entry point that reads the "password" key from a properties file and prints it.
 */
public class TestProperties {
    
    
	public static void main(String[] args) throws GeneralSecurityException  {
	
	    Properties prop = new Properties();
	    FileInputStream input = null;
	
	    // The path is relative to the working directory. Any IOException, including a missing
	    // file, is printed and main returns normally.
	    try {
	        // Local storage of the properties file with the password (relative path from the main directory of the program)
	        input = new FileInputStream("src/main/resources/Pass2.properties");
	
	        // load a properties file
	        prop.load(input);
	
	        String password = prop.getProperty("password");

	        System.out.println(password);
	
	    } catch(IOException e) {
	        e.printStackTrace();
	    }
	}
}
