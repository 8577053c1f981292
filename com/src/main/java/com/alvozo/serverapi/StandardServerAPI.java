package com.alvozo.serverapi;

import com.alvozo.util.ServiceStopper;
import com.alvozo.util.Stopable;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

/**
 * A standard implimentation of a Remote ServerAPI
 */

public class StandardServerAPI extends ServerAPI implements Stopable {

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening to long.
	 */
	final static long DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;

	/* (non-Javadoc)
	 * @see com.alvozo.serverapi.ServerAPI#createDocumentHandler(Logger logger)
	 */
	public DocumentHandler createDocumentHandler(Logger logger)	throws APIException, Exception {
		return new StandardDocumentHandler(logger);
	}

	/* (non-Javadoc)
	 * @see com.alvozo.serverapi.ServerAPI#createDocumentHandler(Properties properties, Logger logger)
	 */
	public DocumentHandler createDocumentHandler(Properties properties, Logger logger)	throws APIException, Exception {
		return new StandardDocumentHandler(properties, logger, null);
	}

	 
	/* (non-Javadoc)
	 * @see com.alvozo.serverapi.ServerAPI#createDocumentHandler(Properties properties, Logger logger, com.alvozo.serverapi.ClientFile[] clientFiles)
	 */
	public DocumentHandler createDocumentHandler(Properties properties, Logger logger, ClientFile[] clientFiles)
			throws APIException, Exception {
		return new StandardDocumentHandler(properties, logger, clientFiles);
	}
	
	/* (non-Javadoc)
	 * @see com.alvozo.util.Stopable#onServiceStop()
	 */
	public void onServiceStop()
	{
		System.out.println("Stopping Document Handler");
	}

	/* (non-Javadoc)
	 * @see com.alvozo.util.Stopable#timeToWait()
	 */
	public int timeToWait()
	{
		return 0;
	}
	
	public static void main(String[] args) {
		// Get the properties
		Properties properties = new Properties();
		try {
			InputStream propertyfile = ClassLoader.getSystemResourceAsStream("DocumentHandler.properties");
			if (propertyfile != null)
				try {
					properties.load(propertyfile);
				} finally {
					propertyfile.close();
				}
			else
				System.err.println("Unable to load DocumentHandler.properties");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String stopPortText = properties.getProperty("StopPort", "8478");
		// A non-numeric StopPort throws NumberFormatException, which is not caught, so main ends
		// before the server starts.
		int stopPort = (new Integer(stopPortText)).intValue();
		ServiceStopper.checkForShutdown(args, stopPort, "Document Handler");

		// start the server
		try {
			ServerAPI documenthandler = new StandardServerAPI();
			// A separate instance is handed to ServiceStopper; it is not the one that gets
			// exported.
			ServiceStopper.stop(new StandardServerAPI(), stopPort);
			// Scheduled before export, so cleanup is set up even if export later fails.
			ScheduleCacheCleanup();
			
			// The Name of the Document Handler can be overidden by setting the java system property "DocumentHandler.Name"
			documenthandler.export(System.getProperty("DocumentHandler.Name", "DocumentHandler"));
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		System.out.println("Document Handler Started.");
	}

	/**
	 * If we are caching documents then initially clean out all cached document and then schedule cleanup of documents every 
	 * morning at 2:00 am
	 */
	static void ScheduleCacheCleanup(){
		// Get the properties
		Properties properties = new Properties();
		try {
			InputStream propertyfile = ClassLoader.getSystemResourceAsStream("DocumentHandler.properties");
			if (propertyfile != null)
				try {
					properties.load(propertyfile);
				} finally {
					propertyfile.close();
				}
			else
				System.err.println("Unable to load DocumentHandler.properties");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Only the exact, case-sensitive value "true" enables caching.
		String cacheDocumentsAndFonts = properties.getProperty("CacheDocumentsAndFonts", "false");
		
		if (!cacheDocumentsAndFonts.equals("true"))
				return;

		CacheManager nightlyCleanup = new CacheManager(true);
		
		Calendar thisTime =  Calendar.getInstance();
		
		// Daemon timers do not keep the JVM alive on their own.
		Timer immediateMonitor = new Timer(true);

		Date firstRunDate = thisTime.getTime();
		// The first cleanup runs 10 seconds after scheduling.
		firstRunDate.setTime(firstRunDate.getTime() + 10000);
		immediateMonitor.schedule(new CacheManager(false), firstRunDate);
		
		// Sets today at 02:00:00 local time; Calendar.set does not clear the milliseconds field.
		thisTime.set(thisTime.get(Calendar.YEAR), thisTime.get(Calendar.MONTH), thisTime.get(Calendar.DATE), 2, 0, 0);		
		Date dailyFirstRunDate = thisTime.getTime();
		// One day is always added, so a start at 01:00 gives a first daily run at 02:00 tomorrow,
		// not today.
		dailyFirstRunDate.setTime(dailyFirstRunDate.getTime() + DAY_IN_MILLISECONDS);
		Timer dailyMonitor = new Timer(true);		
		// This is a fixed-delay schedule of exactly 24 hours, so runs can drift after late runs
		// and shift by an hour across daylight-saving changes.
		dailyMonitor.schedule(nightlyCleanup, dailyFirstRunDate, DAY_IN_MILLISECONDS);
	}
}
