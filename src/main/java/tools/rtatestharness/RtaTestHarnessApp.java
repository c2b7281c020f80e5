package tools.rtatestharness;

import javafx.application.Application;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtaTestHarnessApp {
	private static Logger logger = LoggerFactory.getLogger(RtaTestHarnessApp.class);
	
	/**
	 * Runs at class load, before main, so logging is configured before the first log call.
	 * configureAndWatch also reloads the file when it changes.
	 */
	static // used to initialize the log4j logging system
	{
		PropertyConfigurator.configureAndWatch("config/tools/rtatestharness/rtatestapp.log4j.properties");
	}
	
	/**
	 * @param args An array of String arguments passed in from the command prompt
	 */
	public static void main(String[] args) {
		if(logger.isDebugEnabled())logger.debug("Starting Test Harness");
		
		try{
			Application.launch(RtaTestHarnessAppImpl.class, args);
		}catch(Exception e){
			logger.error("Launch failed because " + e.getMessage(), e);
		}

		// launch returns only once the JavaFX application has exited. The normal path ends in
		// shutdownApp's System.exit, so reaching this line means that path was skipped.
		if(logger.isWarnEnabled()) logger.warn("Shutting down the Test Harness application from the main method. Why was the shutdownApp() method not invoked?");

		System.exit(0);
	}
}
