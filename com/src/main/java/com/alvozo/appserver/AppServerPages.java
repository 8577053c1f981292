/*
 * Serves a small HTML status site over a plain server socket on a daemon thread. For each
 * connection it parses the method and path from the first request line, writes a bare 200 status
 * line, and routes the path to a page generator. The pages read the shared CoreServersManager and
 * CoreServerInfo objects, locking either the core server list or a single CoreServerInfo while
 * they render, and the update page changes a core server's state. Form posts from the log page are
 * parsed into a Hashtable and applied to FilterSearchProperties before the log is rendered. Search
 * strings go into a recent-searches list that every request shares.
 */
package com.alvozo.appserver;

import com.alvozo.util.Config;
import com.alvozo.util.Log;
import com.alvozo.util.LogEvent;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handles ServerPages requests
 *
 */
class AppServerPages extends Thread {
	/**
	 * Bound once in the constructor and then accepted on forever by run, so the port stays held
	 * for the life of the process.
	 */
	private ServerSocket serverSocket;
	private CoreServersManager coreServersManager;
	/**
	 * Seconds between automatic reloads of the main page; 0 turns the meta refresh off and shows
	 * the refresh-button hint instead.
	 */
	private int refreshTime;
	/**
	 * Search strings, newest first, with no duplicates and at most maxRecentSearches entries; the
	 * list is shared by every core server's log page and shown in the search form's MRU list.
	 */
	private Vector recentSearches;
	/**
	 * When one insertion pushes the list to 21 entries, the entry at index 20 (the oldest) is
	 * dropped.
	 */
	public static final int maxRecentSearches = 20;
	/**
	 * Gets any GET path that none of the earlier routes in processGET match, provided its
	 * checkFilename accepts the path.
	 */
	private UsageReportPage usageReportPage = null;
	
	// format used to format hours, minutes, and seconds, because
	// there always has to be a two digit number printed for these
	// numerals
	private static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	
	/**
	 * Constructor for AppServerPages
	 */
	public AppServerPages(CoreServersManager coreServersManager, Config configFileParser) {
		// Any failure reading "Port" from the config, such as a missing or non-numeric entry,
		// leaves this default in place.
		int ASPort = 9080;
		try {
			ASPort = configFileParser.getInt("Port");
		} catch(Exception ex) {}
		// Same fallback pattern as the port: 15 seconds unless the config supplies a readable
		// value.
		refreshTime = 15;
		try {
			refreshTime = configFileParser.getInt("RefreshTime");
		} catch(Exception ex) {}
		// Only negative values are replaced; a configured 0 is kept and disables auto refresh.
		if(refreshTime < 0)
			refreshTime = 15;
			
		// set resource bundle for strings
		StringManager.setResourceBundle(configFileParser);
		this.coreServersManager = coreServersManager;

		// A daemon thread, so this endless accept loop does not keep the JVM alive on its own.
		setDaemon(true);
		recentSearches = new Vector();
		usageReportPage = new UsageReportPage();

		// set up server port
		try {
			// If the port cannot be bound, the message and stack trace are printed and the whole
			// process exits with status 0 before the thread is ever started.
			serverSocket = new ServerSocket(ASPort);
		} catch(IOException ex) {
			System.out.println("Application server unable" +
				" to connect to port " + ASPort);
			ex.printStackTrace();
			System.exit(0);
		}
	}

	/**
	 * Handles one connection at a time: each request is fully answered and its socket closed
	 * before the next accept. Any exception for one request is printed and the loop continues,
	 * including the one thrown when a client sends no request line.
	 */
	public void run() {
		// handle connection and requests forever
		while(true) {
			// accept connection
			PrintStream printStream;
			BufferedReader in;
			// try-with-resources closes the socket after the page is written; no Content-Length is
			// sent, so the browser sees the end of the body when the connection closes.
			try(Socket client = serverSocket.accept()) {
				printStream = new PrintStream(client.getOutputStream());
				in = new BufferedReader(new InputStreamReader(new DataInputStream(client.getInputStream())));
	
				// handle request
				String req;
				String url;
				int start;
				
				// determine request type and url
				req = in.readLine();
				StringBuffer sb = new StringBuffer();
				// Copies the characters after the first '/' up to the next whitespace. For
				// example, "GET /coreserver3.log HTTP/1.1" gives "coreserver3.log", and "GET /
				// HTTP/1.1" gives "", which selects the main page. A query string stays part of
				// url.
				start = req.indexOf("/") + 1;
				while(!Character.isWhitespace(req.charAt(start))) {
					sb.append(req.charAt(start));
					start += 1;
				}
				url = sb.toString();
				url = url.trim();		
		
				/*
				 * Note: The following response line and blank line is
				 * always sent back after a server request, so the browser
				 * knows how to handle the next part of the response.
				 */
				printStream.println("HTTP/1.1 200 OK");
				// No headers follow the status line, so the HTML body starts right after this
				// blank line. A path that no handler matches still gets the 200 line, with an
				// empty body.
				printStream.println("");
		
				// check to see if GET request
				if(req.startsWith("GET"))
					processGET(url,printStream);					
				
				// check to see if POST request
				if(req.startsWith("POST"))
					processPOST(url,printStream,in);
			} catch(Exception ex) {
				// there was an error accepting connection
				System.out.println("Error accepting connection");
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Handles a GET ServerPages request.
	 */
	private void processGET(String url, PrintStream outputStream) throws
				IOException {
		// determine which page will be needed
		if((url.equals("")) || (url.equals("index"))) {
			// show main page
			GET_showMainPage(outputStream);
		} else if((url.startsWith("coreserver") || (url.startsWith("alllogfiles"))) && (url.endsWith(".log"))) {
			// request for core server log file
			// get ID, then show log file
			String id = url.substring(0,url.length()-4);
			// Drops the 4-character ".log" suffix: "coreserver7.log" becomes "coreserver7", and
			// "alllogfiles.log" becomes "alllogfiles", which selects the aggregate view. The null
			// form makes setSearchAndFilter clear both search and filter, so a GET shows the log
			// unfiltered.
			showCoreServerLog(id,outputStream,null);
		} else if(url.endsWith("update")) {
			// update core server status in database
			// get ID, then update core server status
			String id = url.substring(0,url.length()-7);
			// Drops the 7-character ".update" suffix, e.g. "coreserver7.update" becomes
			// "coreserver7". This test comes before the plain "coreserver" prefix test, so update
			// links are not taken for detail pages.
			showCoreServerUpdate(id, outputStream);
		} else if(url.startsWith("coreserver")) {
			// request for core server information
			GET_showCoreServer(url, outputStream);
		} else if(usageReportPage.checkFilename(url)) {
			// Last route; usage report file names are served only when no core server route
			// matched first.
			usageReportPage.showPage(url, outputStream);
		}
	}
	
	/**
	 * Handles a POST ServerPages request.
	 */
	private void processPOST(String url, PrintStream outputStream, BufferedReader reader)
					throws IOException {
		String req;
		// Stays 0 if no Content-Length header arrives. In that case no body is read and the form
		// ends up empty rather than null, so setSearchAndFilter treats the post as a filter submit
		// with every filter off.
		int contentLength = 0;
		// read request until blank line, get content length
		while((req = reader.readLine()) != null) {
			// check for blank line
			if(req.equals(""))
				break;
			// read contents of request
			if(req.startsWith("Content-Length:")) {
				// The header name is matched case-sensitively; a non-numeric length throws
				// NumberFormatException, which run's catch reports.
				String contentStr = req.substring("Content-Length:".length());
				contentLength = Integer.parseInt(contentStr.trim());
			}
		}
		
		// read in the form parameters
		StringBuffer sb = new StringBuffer();
		// Reads the body as characters, one per declared unit of length. This matches for the
		// URL-encoded ASCII bodies that this class's own forms produce.
		for(int i = 0; i < contentLength; i++) {
			sb.append((char)reader.read());
		}
		
	    String msg = sb.toString();
	    // Splits into pairs on '&', then each pair on '='. For example,
	    // "searchFor=abc%20d&matchCase=true" gives {searchFor="abc%20d", matchCase="true"}. Values
	    // stay URL-encoded; only searchFor is decoded later.
	    StringTokenizer tokenizer = new StringTokenizer(msg,"&");
	    String parameter;
	    String name;
	    String value;
	    // The count is taken before the loop so that it runs exactly once per pair token;
	    // StringTokenizer skips empty tokens, so "a=1&&b=2" yields two pairs.
	    int count = tokenizer.countTokens();
	    StringTokenizer nv;
	    Hashtable form = new Hashtable();
	    
	    // go through the form data and write remaining variables
	    while(count-- > 0) {
	    	name = null;
	    	value = null;
	    	parameter = tokenizer.nextToken();
	    	nv = new StringTokenizer(parameter,"=");
	    	try {
	    		// A token made only of '=' characters has no name and is skipped; "x=" and "=x"
	    		// both produce name "x" with value "", because the tokenizer skips leading
	    		// delimiters.
	    		name = nv.nextToken();
	    	} catch(NoSuchElementException ex) {
	    		name = null;
	    	}
	    	if(name != null) {
	    		try {
	    			value = nv.nextToken();
	    		} catch(NoSuchElementException ex) {
	    			value = "";
	    		}
	    		// A later duplicate name overwrites an earlier one. After parsing, only a POST to
	    		// a ".log" path renders a page; other POST paths get just the status line.
	    		form.put(name,value);
	    	}
	    }
	    
	    // determine page by url
	    if(url.endsWith(".log"))
	    	showCoreServerLog(url.substring(0,url.length()-4), outputStream, form);
	}
	
	/**
	 * Handles GET requests and shows the default page.
	 */
	private void GET_showMainPage(PrintStream stream) throws IOException {
		// Captured once so that every running time on the page is measured from the same instant.
		Date now = new Date();
		
		List coreServers;
		CoreServerInfo coreServerInfo;
		// show main page
		stream.println("<HTML><HEAD>\n<TITLE>Brightfield ViewCaf\u00e9 Application Server Page</TITLE>");
		// The meta refresh tag is emitted only for positive refresh times, matching the text
		// chosen below.
		if(refreshTime > 0)
			stream.println("<META HTTP-EQUIV=\"refresh\" CONTENT=\"" + refreshTime + "\">");
		jsOpenWindow(stream);
		stream.println("</HEAD>\n<BODY BGCOLOR=\"#E0E0E0\">\n<TABLE BORDER=\"1\" WIDTH=\"100%\">");
		stream.println("<TR><TD ALIGN=CENTER COLSPAN=8 BGCOLOR=\"#A5DE94\"><FONT SIZE=5><B>" +
					  getStr("AS.Title.title", "Brightfield Thin Client Application Server Page *") + "</B></FONT>" +
					  "<BR>" +
					  "<FONT SIZE=3>");
		if(refreshTime > 0)
			stream.print(getStr("AS.Title.refresh_time","This page is refreshed automatically every") + " " + refreshTime +
						   " " + getStr("AS.Title.seconds", "seconds"));
		else {
			stream.print(getStr("AS.Title.refresh_button",
				"Click on your browser refresh button to update this page"));
		}
		stream.println("</FONT><BR>");
		stream.println("<FONT SIZE=2>\n<A HREF=\"javascript:openWindow('alllogfiles.log')\"><B>" +
					getStr("CSO.view_log_file", "View log file") +
					"</B></A>");
		// The usage report link is shown only when the manager's billing flag is set; its target
		// is the name Report supplies, which processGET then hands to usageReportPage.
		if(coreServersManager.getBillingReportFlag() == true) 
		stream.println("&nbsp&nbsp|&nbsp&nbsp<A HREF=\"javascript:openWindow('" + 
				Report.getFileName() + "')\"><B>" +
					getStr("AS.view_usage_report", "View usage report") +
					"</B></A>");
		
		stream.print("</FONT></TD></TR>");
		stream.println("<TR><TH><FONT SIZE=2>" + getStr("AS.Name", "Name") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("AS.State", "State") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("AS.Clients", "Clients") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("AS.Load", "Load") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("AS.Memory_Used", "Memory Used") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("AS.Host_Computer", "Host Computer") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("AS.Start_Date", "Start Date") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("AS.Running_Time", "Running Time") + "</FONT></TH>" + 
					  "</TR>");
		// cycle through core servers and print each one
		coreServers = coreServersManager.getCoreServersList();
		// Locks the manager's list while iterating, so threads that also lock it cannot change it
		// mid-table. The size is read once, and the IndexOutOfBoundsException catch ends the rows
		// early instead of failing the whole page.
		synchronized(coreServers) {
			try {
				for(int i = 0, size = coreServers.size(); i < size; i++) {
						coreServerInfo = (CoreServerInfo)coreServers.get(i);
						// Each name links to its bare ID as a relative path; processGET sends it
						// to GET_showCoreServer when the ID starts with "coreserver".
						stream.println("<TR>");
						
						// print name
						stream.println("<TD><FONT SIZE=2><A HREF=\"" + coreServerInfo.getID() + "\"><B>" +
							coreServerInfo.getName() + "</B></A></FONT></TD>");
				
						// print current state
						if(coreServerInfo.getState() == CoreServerInfo.STATE_DIED) {
							// Each state gets a cell colour and label: DIED red, UNKNOWN yellow
							// (running but not taking clients), REPLACED uncoloured "Removing",
							// ACTIVE green, CLOSED orange; any other value prints the raw number
							// after an error label.
							stream.print("<TD BGCOLOR=\"#FF0000\"><FONT SIZE=2>" +
										  getStr("AS.State.Not_Responding", "Not Responding"));
						} else if(coreServerInfo.getState() == CoreServerInfo.STATE_UNKNOWN) {
							stream.print("<TD BGCOLOR=\"#FFFF00\"><FONT SIZE=2>" +
										  getStr("AS.State.Running_not_receiving_clients", "Running - Not receiving clients"));
						} else if(coreServerInfo.getState() == CoreServerInfo.STATE_REPLACED) {
							stream.print("<TD><FONT SIZE=2>" +
										  getStr("AS.State.Removing", "Removing"));
						} else if(coreServerInfo.getState() == CoreServerInfo.STATE_ACTIVE) {
							stream.print("<TD BGCOLOR=\"#00FF00\"><FONT SIZE=2>" +
										  getStr("AS.State.Running", "Running"));
						} else if(coreServerInfo.getState() == CoreServerInfo.STATE_CLOSED) {
							stream.print("<TD BGCOLOR=\"#FF8429\"><FONT SIZE=2>" +
										  getStr("AS.State.Memory_Low_not_receiving_clients", "Memory Low - Not receiving clients"));
						} else {
							stream.print("<TD><FONT SIZE=2>" +
										  getStr("AS.State.Error_Invalid_State", "Error - Invalid State") + " " +
										  coreServerInfo.getState());
						}
						stream.println("</FONT></TD>");
						
						// print client count
						stream.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + coreServerInfo.getClientCount() +
									  "</FONT></TD>");
						// print load
						stream.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + coreServerInfo.getLoad() +
									  "</FONT></TD>");
						// print memory used
						stream.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + coreServerInfo.getPercentUsedMemory() +
											"%</FONT></TD>");
						// print host
						stream.println("<TD><FONT SIZE=2>" + coreServerInfo.getHost() + "</FONT></TD>");
						
						// print start date
						if(coreServerInfo.getState() == CoreServerInfo.STATE_DIED) {
							// For a dead server, the cell shows both start and death times, and
							// the running time is measured up to the death date rather than now.
							stream.print("<TD><FONT SIZE=2>" + DateFormat.getDateTimeInstance().
										  format(coreServerInfo.getStartDate()));
							stream.print("<BR>" + DateFormat.getDateTimeInstance().
								  	format(coreServerInfo.getDiedDate()));
							stream.println("</FONT></TD>");
							
							// print running time
							
							stream.println("<TD><FONT SIZE=2>" + calcTimeElapsed(coreServerInfo.getDiedDate(), coreServerInfo.getStartDate()) + " " +
									getStr("Time.dhms", "d:h:m:s") + "</FONT></TD>");
						} else {
							// Live servers show running time from their start date to the page's
							// single now.
							stream.println("<TD><FONT SIZE=2>" + DateFormat.getDateTimeInstance().format(coreServerInfo.getStartDate()) +
										  "</FONT></TD>");
							
							// print running time
							
							stream.println("<TD><FONT SIZE=2>" + calcTimeElapsed(now, coreServerInfo.getStartDate()) + " " +
									getStr("Time.dhms", "d:h:m:s") + "</FONT></TD>");
						}
						stream.println("</TR>");
				} // for
			} catch(IndexOutOfBoundsException ex) {} // ignore
		} // synchronized
		stream.println("</TABLE>\n</BODY></HTML>");
	}
	
	/**
	 * The page for a core server ID that is not in the database.
	 */
	private void showCoreServerNotFound(PrintStream stream) {
		// Shared by GET_showCoreServer, showCoreServerLog and showCoreServerUpdate whenever the
		// manager has no CoreServerInfo for the requested ID.
		stream.println("<HTML><HEAD>\n<TITLE>Brightfield Thin Client Application Server Pages</TITLE>\n</HEAD>\n<BODY BGCOLOR=\"#E0E0E0\">\n"
		+"<TABLE BORDER=\"1\" WIDTH=\"100%\">\n"
		+"<TR>\n"
		+"<TD ALIGN=CENTER COLSPAN=7 BGCOLOR=\"#A5DE94\">\n"
		+"<FONT SIZE=4 COLOR=\"#FF0000\"><B>"
		+ getStr("CS.Core_server_not_in_database", "The core server requested is not in the application server database")
		+"</B></FONT><BR><BR>\n"
		+"<FONT SIZE=2><A HREF=\"\"><B>" + getStr("Title.Return_to_main_list", "Return to main list") + "</B></A></FONT></TD>\n"
		+"</TR>\n"
		+"</TABLE></BODY></HTML>");
	}
	
	/**
	 * Handles GET requests that request core server information.
	 */
	private void GET_showCoreServer(String url, PrintStream stream) throws IOException {
		Date now = new Date();
		// The whole path is used as the ID, e.g. "coreserver3".
		CoreServerInfo coreServerInfo = coreServersManager.getCoreServerInfoFromID(url);
		List clientsList;
		int size;
		if(coreServerInfo == null) {
			showCoreServerNotFound(stream);
			return;
		} else {
			// print out the client list table from core server
			synchronized(coreServerInfo) {
				// Read under the CoreServerInfo lock, the same lock showCoreServerUpdate takes, so
				// a state change cannot interleave with this page.
				clientsList = coreServerInfo.getClientList();
				// -1 marks a null client list and later selects the "cannot retrieve" row; 0
				// selects the "no clients" row.
				if(clientsList == null)
					size = -1;
				else
					size = clientsList.size();
				stream.println("<HTML><HEAD>\n<TITLE>Brightfield Thin Client Application Server Pages</TITLE>");
				jsOpenWindow(stream);
				stream.println("</HEAD>\n<BODY BGCOLOR=\"#E0E0E0\">\n"
				+"<TABLE BORDER=\"1\" WIDTH=\"100%\">");
				stream.println("<TR><TD ALIGN=CENTER COLSPAN=7 BGCOLOR=\"#A5DE94\"><FONT SIZE=5><B>" +
							  getStr("CS.Title.Client_list_for", "Client List for") + " " +
							  coreServerInfo.getName() + "</B></FONT>");
				stream.println("<BR><BR>\n"
						+"<FONT SIZE=2>\n"
						+"<A HREF=\"\"><B>" + getStr("Title.Return_to_main_list", "Return to main list") + "</B></A>" +
						"&nbsp&nbsp|&nbsp&nbsp");
				// REPLACED servers get no action link. For the other states, the label describes
				// the transition showCoreServerUpdate makes for that state.
				if(coreServerInfo.getState() != CoreServerInfo.STATE_REPLACED) {
					// The link is "<id>.update", which processGET routes to showCoreServerUpdate,
					// so following it with a plain GET changes the server's state.
					stream.print("<A HREF=\"" + coreServerInfo.getID() + ".update\"><B>");
					if(coreServerInfo.getState() == CoreServerInfo.STATE_ACTIVE) {
						stream.print(getStr("CSO.Do_not_allow_this", "Do not allow this core server to receive new clients"));
					} else if(coreServerInfo.getState() == CoreServerInfo.STATE_UNKNOWN) {
						stream.print(getStr("CSO.Allow_this_core", "Allow this core server to receive new clients"));
					} else if(coreServerInfo.getState() == CoreServerInfo.STATE_DIED) {
						stream.print(getStr("CSO.Remove_this_core", "Remove this core server from the application server database"));
					}
					stream.println("</B></A>&nbsp&nbsp|&nbsp&nbsp" );
				}
				// Uses the openWindow script emitted into the head by jsOpenWindow, so the log
				// opens in a separate window.
				stream.println("<A HREF=\"javascript:openWindow('" + coreServerInfo.getID() + ".log')\"><B>" +
										  getStr("CSO.view_log_file", "View log file") +
										  "</B></A>\n"
				+"</FONT>\n"	
									  + "</TD></TR>");
				// client table headings
				stream.println("<TR><TH><FONT SIZE=2>" + getStr("CS.User_ID", "User ID") + "</FONT></TH>" +
							  "<TH><FONT SIZE=2>" + getStr("CS.License_ID", "License ID") + "</FONT></TH>" +
							  "<TH><FONT SIZE=2>" + getStr("CS.Permissions", "Permissions") + "</FONT></TH>" +
							  "<TH><FONT SIZE=2>" + getStr("CS.Host_Computer", "Host Computer") + "</FONT></TH>" +
							  "<TH><FONT SIZE=2>" + getStr("CS.Start_Date", "Start Date") + "</FONT></TH>" +
							  "<TH><FONT SIZE=2>" + getStr("CS.Running_Time", "Running Time") + "</FONT></TH>" + 
							  "</TR>");
				if(size > 0) {
					// cycle through client list and print out data for each client
					Map clientInfo;
					coreServerInfo.getCoreServer();
					try {
						for(int i = 0; i < size; i++){
							// Each entry is a Map keyed by "USER ID", "LICENSE_ID", "PERMISSIONS",
							// "HOST" and "LOGIN_DATE". The string fields are escaped before
							// output; a missing key prints the text "null" through concatenation.
							clientInfo = (Map)clientsList.get(i);
							stream.println("<TR><TD><FONT SIZE=2>" + htmlEscape((String)
										  clientInfo.get("USER ID")) +
										  "</FONT></TD>" +
										  "<TD><FONT SIZE=2>" + htmlEscape((String)
										  clientInfo.get("LICENSE_ID")) +
										  "</FONT></TD>" +
										  "<TD><FONT SIZE=2>" + htmlEscape((String)
										  clientInfo.get("PERMISSIONS")) +
										  "</FONT></TD>" +
										  "<TD><FONT SIZE=2>" + htmlEscape((String)
										  clientInfo.get("HOST")) +
										  "</FONT></TD>" +
										  "<TD><FONT SIZE=2>" + 
										  DateFormat.getDateTimeInstance().
										  format((Date)clientInfo.get("LOGIN_DATE")) +
										  "</FONT></TD>" +
										 // print running time
										  "<TD><FONT SIZE=2>" + calcTimeElapsed(now, (Date)clientInfo.get("LOGIN_DATE")) + " " + 
										   getStr("Time.dhms", "d:h:m:s") + "</FONT></TD>" +
										   "</TR>");
						}
					} catch(IndexOutOfBoundsException ex) {}
				} else if(size == 0) {
					// An empty but present client list.
					stream.println("<TR><TD ALIGN=CENTER COLSPAN=7><FONT SIZE=3><B>" +
									getStr("CS.Core_Server_has_no_clients", "Core server has no clients") +
									"</B>" +
									"</FONT><BR></TD>" +
									"</TR>");
				} else {
					// A null client list (size -1).
					stream.println("<TR><TD ALIGN=CENTER COLSPAN=7><FONT SIZE=3><B>" +
									getStr("CS.Cannot_retrieve_information", "Cannot retrieve information on Core Server") +
									"</B>" +
									"</FONT><BR></TD>" +
									"</TR>");
				}
				stream.println("</TABLE>");
			} // synchronized
		}
		// Closing tags are written after the lock is released; the not-found path has already
		// returned with its own complete page.
		stream.println("</BODY></HTML>");
	}
	
	/**
	 * Shows the log file for the core server or shows the aggregate 
	 * log file for all core servers.
	 */
	private void showCoreServerLog(String id, PrintStream stream, Hashtable form) throws IOException {
		// form is null for GET and a parsed Hashtable for POST; coreServerInfo stays null in
		// aggregate mode until the list is read.
		CoreServerInfo coreServerInfo = null;
		FilterSearchProperties filterSearchProperties = null;
		LogEvent logEvent = null;
		boolean allLogFiles = false;
		int eventCount = 0;
		
		// The literal ID "alllogfiles" switches to the merged view across all core servers.
		if(id.equals("alllogfiles"))
			allLogFiles = true;
			
		if(allLogFiles == true) {
			// construct aggregate log file from all core servers
			List coreServers = coreServersManager.getCoreServersList();
			// Applies the same form to every core server's properties, so all of them carry
			// identical filter and search settings. The repeated calls each remove and re-add the
			// same search string, leaving one copy at the front of recentSearches.
			synchronized(coreServers) {
				try {
					for(int i = 0, size = coreServers.size(); i < size; i++) {
						coreServerInfo = (CoreServerInfo)coreServers.get(i);
						filterSearchProperties = coreServerInfo.getFilterSearchProperties();
						setSearchAndFilter(filterSearchProperties, form);
					}
				} catch(IndexOutOfBoundsException ex) {} // ignore
			}
			// the first core server's properties are used to fill in the forms,
			// and the default ones while no core server is registered
			if(coreServers.isEmpty())
				filterSearchProperties = new FilterSearchProperties();
			else {
				// The first core server's properties fill in the forms; when no server is
				// registered, a fresh FilterSearchProperties supplies default values.
				coreServerInfo = (CoreServerInfo)coreServers.get(0);
				filterSearchProperties = coreServerInfo.getFilterSearchProperties();
			}
		} else {
			// Single-server mode, e.g. id "coreserver3"; an unknown ID ends with the not-found
			// page.
			coreServerInfo = coreServersManager.getCoreServerInfoFromID(id);
			if(coreServerInfo == null) {
				showCoreServerNotFound(stream);
				return;
			}
			filterSearchProperties = coreServerInfo.getFilterSearchProperties();
			// reset searching if needed, and if the MRU list needs updating
			setSearchAndFilter(filterSearchProperties, form);
		}

		// show page
		stream.println("<HTML><HEAD>\n<TITLE>Brightfield ViewCaf\u00e9 Application Server Page</TITLE>");
		// selectedOption copies the clicked MRU entry into the search form's searchFor text box.
		stream.println("<SCRIPT LANGUAGE=JAVASCRIPT TYPE=\"TEXT/JAVASCRIPT\">\n"
						+ "function selectedOption(list) {\n"
						+ "field = document.searchForm.searchFor;\n"
						+ "field.value = list.options[list.selectedIndex].value;}\n"
						+ "</SCRIPT>"
						+ "</HEAD>\n<BODY BGCOLOR=\"#E0E0E0\">");
		stream.println("<TABLE BORDER=\"1\" WIDTH=\"100%\">\n<TR>\n<TD ALIGN=CENTER COLSPAN=5 BGCOLOR=\"#A5DE94\">");
		stream.print("<FONT SIZE=5><B>");
		if(allLogFiles == true) {
			stream.print(getStr("CSL.log_file_for_all", "Log File For All Core Servers"));
		} else
			stream.print(getStr("CSL.log_file_contents", "Log File Contents for") + " "
					    + coreServerInfo.getName());
		stream.println("</B></FONT>");
		stream.println("<BR><BR>\n"
				+"<FONT SIZE=2><A HREF=\"javascript:window.close()\"><B>" + getStr("Title.close_this_window", "Close this window") + "</B></A></FONT>"
				+"</TD>"
				+"</TR>");
		stream.println("<TD COLSPAN=5 BGCOLOR=\"#A5DE94\">\n"
				+"<TABLE BORDER=\"1\" WIDTH=100%>\n"
				+"<TR>\n"
				+"<TD VALIGN=TOP ALIGN=LEFT>");
		stream.println("<TABLE BORDER=\"0\">\n"
					+ "<TR><TD>\n"
					+ getStr("CSL.events_to_filter", "Events to filter by:"));
		// The filter form posts back to the same ".log" path, so the submit comes through
		// processPOST into this method with a form.
		if(allLogFiles == true)
			stream.println("<FORM ACTION=\"alllogfiles.log\"" + " METHOD=POST>");
		else
			stream.println("<FORM ACTION=\"" + coreServerInfo.getID() + ".log\"" + " METHOD=POST>");
		stream.println("</TD></TR>");
		stream.println("<TR><TD>");
		// The checkbox is pre-checked when the filter is on. setSearchAndFilter tests only whether
		// the name was sent, and browsers omit unchecked boxes.
		stream.print("<INPUT TYPE=CHECKBOX NAME=CONNECTION_MADE VALUE=" + filterSearchProperties.getFilterValueStr("CONNECTION_MADE"));
		if(filterSearchProperties.getFilterValue("CONNECTION_MADE") == true)
			stream.print(" CHECKED");
		stream.println("> " + " " + Log.CONNECTION_MADE_STR);
		stream.println("</TD></TR>");
		stream.println("<TR><TD>");
		stream.print("<INPUT TYPE=CHECKBOX NAME=DISCONNECTION VALUE=" + filterSearchProperties.getFilterValueStr("DISCONNECTION"));
		if(filterSearchProperties.getFilterValue("DISCONNECTION") == true)
			stream.print(" CHECKED");
		stream.println("> " + " " + Log.DISCONNECTION_STR);
		stream.println("</TD></TR>");
		stream.println("<TR><TD>");
		stream.print("<INPUT TYPE=CHECKBOX NAME=LICENSE_DENIED VALUE=" + filterSearchProperties.getFilterValueStr("LICENSE_DENIED"));
		if(filterSearchProperties.getFilterValue("LICENSE_DENIED") == true)
			stream.print(" CHECKED");
		stream.println("> " + " " + Log.LICENSE_DENIED_STR);
		stream.println("</TD></TR>");
		stream.println("<TR><TD>");
		stream.println("<P><INPUT TYPE=SUBMIT VALUE=\"" + getStr("CSL.display_log_file", "Display log file") + "\">" + "</FORM>" );
		stream.println("</TD></TR>");
		stream.println("</TABLE>");
		stream.println("</TD>");
		stream.println("<TD VALIGN=TOP ALIGN=LEFT>\n"
						+"<TABLE BORDER=\"0\">");
		stream.println("<TR><TD>\n");
		if(allLogFiles == true) 
			stream.print("<FORM ACTION=\"alllogfiles.log\"");
		else
			stream.print("<FORM ACTION=\"" + coreServerInfo.getID() + ".log\"");
		// This form always submits searchFor, even when empty ("searchFor=" parses to ""), so any
		// submit from it counts as a search. The filter form never sends searchFor, so its submits
		// count as filters.
		stream.println(" NAME=\"searchForm\" METHOD=POST>\n");
		stream.println(getStr("CSL.search_for", "Search for:") + "</TD></TR>\n"
						+ "<TR><TD>\n"
						+"<INPUT TYPE=TEXT NAME=\"searchFor\" SIZE=25>\n"
						+ "</TD></TR>");
		// Submitted only when checked; its presence sets match-case for the search.
		stream.println("<TR><TD>\n<INPUT TYPE=CHECKBOX NAME=\"matchCase\" VALUE=" + filterSearchProperties.getSearchMatchCaseStr());
		if(filterSearchProperties.getSearchMatchCase() == true)
			stream.print(" CHECKED");
		stream.println("> " + " " + getStr("CSL.match_case", "Match Case"));
		stream.println("</TD></TR>");
		// MRU entries are escaped because the same text goes into both the VALUE attribute and the
		// option label.
		int size = recentSearches.size();
		if(size > 0) {
			stream.println("<TR><TD>\n<SELECT NAME=\"MRUList\" SIZE=4 "
							+ "ONCLICK=\"selectedOption(document.searchForm.MRUList)\">\n");
			String mruItem;
			for(int i = 0; i < size; i++) {
				try {
					mruItem = htmlEscape((String)recentSearches.get(i));
					stream.println("<OPTION VALUE=\"" + mruItem + "\">" + mruItem);
				} catch(IndexOutOfBoundsException ex) { break; }
			}
			stream.println("</SELECT>\n</TD></TR>");
		}
		stream.println("<TR><TD>\n<P><INPUT TYPE=SUBMIT VALUE=\"" + getStr("CSL.search", "Search") + "\"></FORM>\n"
				+ "</TD></TR>"
				+ "</TABLE>\n"
				+ "</TD>");
		stream.println("</TR>\n</TABLE>\n</TD></TR>");
		stream.println("<TD>\n<TABLE  BORDER=\"1\" WIDTH=\"100%\">");
		// log file table headings
		stream.println("<TR><TH><FONT SIZE=2>" + getStr("CSL.date", "Date") + "</FONT></TH>");
		// The aggregate view adds a Core Server column, giving 5 columns instead of 4; the Total
		// row's span below follows the same split.
		if(allLogFiles == true) {
			stream.println("<TH><FONT SIZE=2>" + getStr("CSL.core_server", "Core Server") + "</FONT></TH>");
		}
		stream.println("<TH><FONT SIZE=2>" + getStr("CSL.id", "ID") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("CSL.host_computer", "Host Computer") + "</FONT></TH>" +
					  "<TH><FONT SIZE=2>" + getStr("CSL.event", "Event") + "</FONT></TH>" +
					  "</TR>");
		if(allLogFiles == true) {
			// Rewinds all log files, then pulls events until null, rendering with toHTML2; the
			// single-server branch rewinds one file and renders with toHTML.
			if(coreServersManager.readFromStartOfLogFiles()) {
				while (true) {
					logEvent = coreServersManager.readNextEvent();
					if(logEvent == null)
						break;
					stream.print(logEvent.toHTML2());
					eventCount += 1;
				}
			} else {
				stream.println("<TR><TD ALIGN=CENTER COLSPAN=5><FONT SIZE=3><B>" +
								getStr("CSL.unable_to_read_files", "Unable to read log files for core servers") +
								"</B>" +
								"</FONT><BR></TD>" +
								"</TR>");
			}
		} else {
			if(coreServerInfo.readFromStartOfLogFile()) {
				while (true) {
					logEvent = coreServerInfo.readNextEvent();
					if(logEvent == null)
						break;
					stream.print(logEvent.toHTML());
					eventCount += 1;
				}
			} else {
				stream.println("<TR><TD ALIGN=CENTER COLSPAN=5><FONT SIZE=3><B>" +
								getStr("CSL.unable_to_read", "Unable to read log file for core server") +
								"</B>" +
								"</FONT><BR></TD>" +
								"</TR>");
			}
		}
		// eventCount is also 0 after an unreadable-file message, so that case shows both the error
		// row and this row.
		if(eventCount == 0) {
			stream.println("<TR><TD ALIGN=CENTER COLSPAN=5><FONT SIZE=3><B>" +
							getStr("CSL.no_log_events_found", "No log events found") +
							"</B>" +
							"</FONT></TD>" +
							"</TR>");
		} else {
			// The label spans every column except the last (4 in aggregate mode, 3 otherwise), so
			// the count lands under the Event column.
			stream.print("<TR><TD ALIGN=RIGHT COLSPAN=");
			if(allLogFiles == true)
				stream.print("4");
			else
				stream.print("3");
			stream.println("><FONT SIZE=3><B>" + getStr("CSL.Total", "Total") + "</B>" + "&nbsp</FONT></TD>" +
						    "<TD ALIGN=CENTER COLSPAN=1><FONT SIZE=3>" + eventCount + "</FONT></TD></TR>");
		}
		stream.println("</TABLE>\n</TD>");
		stream.println("</TABLE>\n</BODY></HTML>");
	}
	
	/**
	 * Checks to see if the forms request is about searching or about filtering,
	 * and sets the CoreServer accordingly.
	 */
	private void setSearchAndFilter(FilterSearchProperties filterSearchProperties, Hashtable form) {
		String searchFor;
		// reset searching if needed, and if the MRU list needs updating
		filterSearchProperties.setSearchBoolean(false);
		filterSearchProperties.setFilterBoolean(false);
		if(form != null) {
			searchFor = (String)form.get("searchFor");
			// The presence of searchFor alone decides between search mode and filter mode.
			if(searchFor != null) {
				// do a search
				filterSearchProperties.setSearchBoolean(true);
				// decode search string, and get rid of an items that match it in the recent searches vector
				String decodedStr = URLDecoder.decode(searchFor);
				filterSearchProperties.setSearchString(decodedStr);
				// removeElement drops the first equal entry before the insert at index 0, so
				// repeating a search moves it to the front instead of duplicating it.
				recentSearches.removeElement(decodedStr);
				// add string to front of recent searches vector
				recentSearches.add(0, decodedStr);
				// get rid of old file searches
				if(recentSearches.size() > AppServerPages.maxRecentSearches) {
					try {
						recentSearches.remove(AppServerPages.maxRecentSearches);
					} catch(ArrayIndexOutOfBoundsException ex) {}
				}
				if((String)form.get("matchCase") == null)
					filterSearchProperties.setSearchMatchCase(false);
				else
					filterSearchProperties.setSearchMatchCase(true);
			} else {
				// check for filter options
				filterSearchProperties.setFilterBoolean(true);
				// Each filter is turned on exactly when its checkbox name appears in the form,
				// whatever its value.
				if((String)form.get("CONNECTION_MADE") == null)
					filterSearchProperties.setFilterValue("CONNECTION_MADE", false);
				else
					filterSearchProperties.setFilterValue("CONNECTION_MADE", true);
				if((String)form.get("DISCONNECTION") == null)
					filterSearchProperties.setFilterValue("DISCONNECTION", false);
				else
					filterSearchProperties.setFilterValue("DISCONNECTION", true);
				if((String)form.get("LICENSE_DENIED") == null)
					filterSearchProperties.setFilterValue("LICENSE_DENIED", false);
				else
					filterSearchProperties.setFilterValue("LICENSE_DENIED", true);
			}
		}
	}
	
	/**
	 * Toggles whether the core server receives clients, or removes a
	 * core server that is not responding, and shows the result.
	 */
	private void showCoreServerUpdate(String id, PrintStream stream) throws IOException {
		int currentState;
		String msg;
		// id is the path minus ".update", e.g. "coreserver7".
		CoreServerInfo coreServerInfo = coreServersManager.getCoreServerInfoFromID(id);
		if(coreServerInfo == null) {
			showCoreServerNotFound(stream);
			return;
		}
		// Same lock as GET_showCoreServer, so reading and changing the state happen as one step.
		synchronized(coreServerInfo) {
			// The default message covers states with no transition (REPLACED, CLOSED, or any
			// other), which are left unchanged.
			msg = getStr("CSO.No_options_were", "No options were selected");
			currentState = coreServerInfo.getState();
			// ACTIVE and UNKNOWN swap with each other, and DIED moves to REPLACED. Requesting the
			// same update URL again therefore flips an active server back.
			if(currentState == CoreServerInfo.STATE_ACTIVE) {
				coreServerInfo.setState(CoreServerInfo.STATE_UNKNOWN);
				msg = getStr("CSO.will_no_longer", "This core server will no longer receive clients");
			} else if(currentState == CoreServerInfo.STATE_UNKNOWN) {
				coreServerInfo.setState(CoreServerInfo.STATE_ACTIVE);
				msg = getStr("CSO.will_now_receive", "This core server will now receive clients");
			} else if(currentState == CoreServerInfo.STATE_DIED) {
				coreServerInfo.setState(CoreServerInfo.STATE_REPLACED);
				msg = getStr("CSO.has_been_removed", "This core server has been removed from the application server database");
			}
			stream.println("<HTML><HEAD><TITLE>Brightfield ViewCaf\u00e9 Application Server Page</TITLE>"
						 + "<BODY BGCOLOR=\"#E0E0E0\">"
						 + "<TABLE BORDER=\"1\" WIDTH=\"100%\">"
						 + "<TR><TD ALIGN=CENTER BGCOLOR=\"#A5DE94\"><FONT SIZE=3><B>"
						 + coreServerInfo.getName() + " " + getStr("CSO.has_been_updated", "has been updated") + "</B></FONT>"
						 + "<BR><FONT SIZE=3>" + msg + "</FONT>"
						 + "<BR><BR><FONT SIZE=2><A HREF=\"\"><B>" + getStr("Title.Return_to_main_list", "Return to main list") + "</B></A></FONT>"
						 + "</TD>"
						 + "</TR>"
						 + "</TABLE>"
						 + "</BODY></HTML>");
		}
	}
	
	private void jsOpenWindow(PrintStream stream) {
		// The fixed window name 'newWin' makes every openWindow link reuse the same popup window.
		stream.println("<SCRIPT LANGUAGE=JAVASCRIPT TYPE=\"TEXT/JAVASCRIPT\">\n"
	            		+ "function openWindow(winName){\n"
			 			+ "window.open(winName,'newWin','scrollbars=yes,resizable=yes,menubar=yes')}\n"
	      				+ "</SCRIPT>");
	}
	
	/**
	 * Returns a string from the ServerPages string manager.
	 */
	private String getStr(String key, String defaultVal) {
		// Delegates to StringManager, whose bundle the constructor set; each call passes the
		// English fallback text together with its key.
		return StringManager.getStr(key, defaultVal);
	}
	
	/**
	 * Escapes characters that have a meaning in HTML text and attributes.
	 */
	private static String htmlEscape(String text) {
		// null passes through as null, so callers concatenating the result print "null".
		if(text == null)
			return null;
		// Scans one character at a time, so existing entities are escaped again. For example, "a<b
		// & \"c\"" becomes "a&lt;b &amp; &quot;c&quot;". Single quotes are left as they are.
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if(ch == '&')
				sb.append("&amp;");
			else if(ch == '<')
				sb.append("&lt;");
			else if(ch == '>')
				sb.append("&gt;");
			else if(ch == '"')
				sb.append("&quot;");
			else
				sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * Returns days:hh:mm:ss between pastTime and now. For example, 90061 seconds gives 1 day with
	 * 3661 left, then 1 hour with 61 left, then 1 minute and 1 second: "1:01:01:01".
	 */
	private String calcTimeElapsed(Date now, Date pastTime) {
		long seconds;
		long minutes;
		long hours;
		long days;
		long nowMillis = now.getTime();
		long pastMillis = pastTime.getTime();
		
		days = 0;
		hours = 0;
		minutes = 0;
		// Integer division drops any leftover milliseconds.
		seconds = (nowMillis - pastMillis) / 1000;
		
		// Each step removes whole units, so hours end below 24, minutes below 60, and seconds
		// below 60; for the non-negative quotients here, Math.abs changes nothing.
		if (seconds >= 86400) {
			days = Math.abs(seconds/86400);
			seconds = seconds - (days * 86400);
		}
		if (seconds >= 3600) {
			hours = Math.abs(seconds/3600);
			seconds = seconds - (hours * 3600);
		}
		if (seconds >= 60) {
			minutes = Math.abs(seconds/60);
			seconds = seconds - (minutes * 60);
		}
		// Days are printed without padding and can be any width; the other three fields always
		// print two digits through twoDigitFormat.
		return days + ":" + twoDigitFormat.format(hours) + ":" + 
			twoDigitFormat.format(minutes) + ":" + twoDigitFormat.format(seconds);
	}
}
