/*
 * Serves a small HTTP status page that reports license usage, running as a daemon thread on a port
 * read from configuration. The constructor reads the port and refresh interval and binds the
 * server socket, so binding happens before run() is started. Each connection is handled in turn on
 * this one thread: run() reads the first request line, pulls out the path after the first slash,
 * writes a 200 header and passes GET requests to handleRequest. writeStatusPage counts client and
 * core server licenses by edition and state from the shared LicenseManagerImpl collections, then
 * writes summary and detail HTML tables. It holds each collection's monitor while it iterates, and
 * it escapes license-derived text before writing it.
 */
package com.alvozo.license;

import com.alvozo.appserver.StringManager;
import com.alvozo.util.Config;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Server which allows users to check the status
 * of the licenses
 */
class LicenseStatusServer extends Thread {
    // Private data
    private ServerSocket serverSocket;
    /**
     * Supplies the client license map and the core server license list that every status page is
     * built from.
     */
    private LicenseManagerImpl licenseManager;
    /**
     * Auto-refresh interval for the page, in seconds; zero turns off the refresh meta tag and
     * shows a manual-refresh hint instead.
     */
    private int refreshSeconds;
    /**
     * Pads each part of a duration to at least two digits, so 5 prints as "05"; a value of 100 or
     * more prints in full.
     */
    private static DecimalFormat timeFormat = new DecimalFormat("00");

    /**
     * Row indices into the client counter array; the column is the license state (0 available, 1
     * reserved, 2 in use, matching the row labels written later).
     */
    public static int STANDARD_INDEX = 0;
    public static int TECHNICAL_INDEX = 1;

    /**
     * Row indices into the core server counter array, one per server edition; columns are license
     * states as for client licenses.
     */
    public static int BASIC_INDEX = 0;
    public static int THREE_D_INDEX = 1;
    public static int JT_INDEX = 2;

    /** Construct a license status server */
    public LicenseStatusServer(LicenseManagerImpl license_manager, Config config) {
        // Get port to use from configuration
        int port = 9090;  // Initialize with the default port

        // Any exception from reading "Port" leaves the default of 9090.
        try {
            port = config.getInt("Port");
        } catch(Exception ex) {}

        refreshSeconds = 15;
        // As with the port, a failed read keeps the default of 15 seconds.
        try {
            refreshSeconds = config.getInt("RefreshTime");
        } catch (Exception ex) {}

        // Only negative values are replaced; zero is kept and means the page does not refresh
        // itself.
        if(refreshSeconds < 0) {
            // Fall back to the default refresh time for negative values
            refreshSeconds = 15;
        }

        // Get localized strings
        StringManager.setResourceBundle(config);

        // Save the license manager that this server corresponds to
        licenseManager = license_manager;

        // Set this thread as a daemon
        setDaemon(true);

        // Binding here, rather than in run(), means a busy or forbidden port stops the process
        // with exit status 0 before the thread is started.
        try {
            // Create the server socket
            serverSocket = new ServerSocket(port);
        } catch(IOException ex) {
            System.out.println("Application server unable to connect to port " + port);
            ex.printStackTrace();
            System.exit(0);
        }
    }

    /** Run the server */
    public void run() {
        // Connections are served one at a time, so a slow client holds up every later request
        // until its handling finishes.
        while(true) {
            // Accept connections; the socket is closed when the try ends, also after an exception
            try(Socket socket = serverSocket.accept()) {
                // No separate close is needed: closing the socket at the end of the try also
                // closes its streams.
                PrintStream out = new PrintStream(socket.getOutputStream());

                // Read the command string
                BufferedReader reader = new BufferedReader(new InputStreamReader(new DataInputStream(socket.getInputStream())));
                // Only the first line is read; headers and any body are ignored. If the client
                // sends nothing, readLine returns null and the next call throws, which the catch
                // below logs before the loop goes on.
                String requestLine = reader.readLine();

                // Strip off the command to get the remote command
                int index = requestLine.indexOf("/");
                // Steps past the slash. For "GET /index HTTP/1.1" the slash is at 4, so copying
                // starts at 5 and stops at the space, giving "index"; "GET / HTTP/1.1" gives an
                // empty command. With no slash, indexOf returns -1 and copying starts at 0.
                index++;
                StringBuffer stringBuffer = new StringBuffer();

                // Copying stops only at whitespace; a line that ends without any makes charAt
                // throw, and the catch below handles it.
                while(!Character.isWhitespace(requestLine.charAt(index))) {
                    stringBuffer.append(requestLine.charAt(index));
                    index++;
                }

                String command = stringBuffer.toString().trim();

                // Write an HTTP 200 OK response
                out.println("HTTP/1.1 200 OK");
                out.println("");
                
                // If this is a GET request, handle it
                if(requestLine.startsWith("GET")) {
                    handleRequest(command, out);
                }
           } catch(Exception ex) {
                // Covers accept failures as well as any exception from parsing or page writing;
                // the loop keeps serving afterwards.
                System.out.println("Error accepting connection");
                ex.printStackTrace();
           }
        }
    }

    /** Handle a command */
    private void handleRequest(String command, PrintStream out) throws IOException {
        // Only the empty path and "index" produce output; any other command leaves the response
        // with headers only.
        if(command.equals("") || command.equals("index")) {
            writeStatusPage(out);
        }
    }

    /** Write the server status page */
    private void writeStatusPage(PrintStream out) throws IOException {
        // Get the license counters
        int [][] license_counter = new int[2][3];
        // Each license adds one to the cell for its edition and state; editions other than
        // "Standard" and "Technical" are not counted. A state outside 0 to 2 would index past the
        // array and end the request.
        license_counter[STANDARD_INDEX][0] = 0;
        license_counter[TECHNICAL_INDEX][0] = 0;
        license_counter[STANDARD_INDEX][1] = 0;
        license_counter[TECHNICAL_INDEX][1] = 0;
        license_counter[STANDARD_INDEX][2] = 0;
        license_counter[TECHNICAL_INDEX][2] = 0;
        Map licenses = licenseManager.getLicenses();

        // Holds the map's monitor while iterating, so code that changes the map under the same
        // lock cannot do so mid-iteration.
        synchronized (licenses) {
            Iterator iterator = licenses.values().iterator();

            while(iterator.hasNext()) {
                License license = (License)iterator.next();
                int status = license.getState();

                if(license.getEdition().equals("Standard")) {
                    license_counter[STANDARD_INDEX][status]++;
                }

                if(license.getEdition().equals("Technical")) {
                    license_counter[TECHNICAL_INDEX][status]++;
                }
            }
        }

        // Get the server license counters
        int [][] server_license_counter = new int[3][3];
        // Filled the same way as the client counters, with the edition picking the row ("Basic",
        // "3D+" or "JT") and the state picking the column; other editions are skipped.
        server_license_counter[BASIC_INDEX][0] = 0;
        server_license_counter[THREE_D_INDEX][0] = 0;
        server_license_counter[JT_INDEX][0] = 0;
        server_license_counter[BASIC_INDEX][2] = 0;
        server_license_counter[THREE_D_INDEX][2] = 0;
        server_license_counter[JT_INDEX][2] = 0;
        List server_licenseList = licenseManager.getCoreServerLicenses().getLicenseList();

        // Locked for the same reason as the client map while the list is iterated.
        synchronized(server_licenseList) {
            Iterator iterator = server_licenseList.iterator();

            while(iterator.hasNext()) {
                CoreServerLicense server_license = (CoreServerLicense)iterator.next();
                int status = server_license.getState();

                if(server_license.getEdition().equals("Basic")) {
                    server_license_counter[BASIC_INDEX][status]++;
                }

                if(server_license.getEdition().equals("3D+")) {
                    server_license_counter[THREE_D_INDEX][status]++;
                }

                if(server_license.getEdition().equals("JT")) {
                    server_license_counter[JT_INDEX][status]++;
                }
            }
        }

        // Create the status page
        out.println("<HTML><HEAD>\n<TITLE>Northwind Viewer License Manager Server Page</TITLE>");
        out.println("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");

        // The refresh meta tag is written only for a positive interval; the text under the title
        // follows the same test.
        if(refreshSeconds > 0) {
            out.println("<META HTTP-EQUIV=\"refresh\" CONTENT=\"" + refreshSeconds + "\">");
        }

        out.println("</HEAD>\n<BODY BGCOLOR=\"#E0E0E0\">\n<TABLE BORDER=\"1\" WIDTH=\"100%\">");

        // Write  the title
        out.println("<TR><TD ALIGN=CENTER COLSPAN=7 BGCOLOR=\"#A5DE94\">" +
                    "<FONT SIZE=5>" +
                    "<B>" + localize("LMS.Title.title", "Northwind License Manager Server Page *") + "</B></FONT><BR>" +
                    "<FONT SIZE=3>");

        // Write a description of how the page is refreshed
        if(refreshSeconds > 0) {
            // For a 15-second interval this prints the localized refresh sentence followed by " 15
            // " and the localized "seconds".
            out.print(localize("LMS.Title.refresh_time", "This page is refreshed automatically every") + " " +
                      refreshSeconds + " " + localize("LMS.Title.seconds", "seconds"));
        } else {
            out.print(localize("LMS.Title.refresh_button", "Click on your browser refresh button to update this page"));
        }

        // Write the first section header
        out.println("<TR><TD BGCOLOR=\"#A5DE94\" ALIGN=CENTER COLSPAN=3>" +
                    "<FONT SIZE=3>" +
                    "<B>" + localize("LMS.Title.Client_Licenses", "Client Licenses") + "</B>" +
                    "</FONT></TD>" +
                    "</TR>");
        out.println("<TR><TH><FONT SIZE=2></FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.StandardClient", "Standard") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.TechnicalClient", "Technical") + "</FONT></TH>" +
                    "</TR>");

        // Write the available licenses row
        out.println("<TR>");
        // Summary rows read column 0 for Available, 1 for Reserved and 2 for In Use, matching how
        // the counting loop used the state as the column.
        out.println("<TD><FONT SIZE=2><B>" + localize("LMS.State.Available", "Available") + "</B></FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + license_counter[STANDARD_INDEX][0] + "</FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + license_counter[TECHNICAL_INDEX][0] + "</FONT></TD>");
        out.println("</TR>");

        // Write the reserved licenses row
        out.println("<TR>");
        out.println("<TD><FONT SIZE=2><B>" + localize("LMS.State.Reserved", "Reserved") + "</B></FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + license_counter[STANDARD_INDEX][1] + "</FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + license_counter[TECHNICAL_INDEX][1] + "</FONT></TD>");
        out.println("</TR>");

        // Write the in-use licenses row
        out.println("<TR>");
        out.println("<TD><FONT SIZE=2><B>" + localize("LMS.State.In_Use", "In Use") + "</B></FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + license_counter[STANDARD_INDEX][2] + "</FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + license_counter[TECHNICAL_INDEX][2] + "</FONT></TD>");
        out.println("</TR>");
        out.println("</TABLE>");

        // Write the reserved and in-use client license table
        out.println("<TABLE BORDER=\"1\" WIDTH=\"100%\">");
        out.println("<TR><TH><FONT SIZE=2>" + localize("LMS.ID", "ID") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.File", "File") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.Edition", "Edition") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.Reserve_Time", "Reserve Time") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.State", "State") + "</FONT></TH>" +
                    "</TR>");

        // Write details about all of the client licenses
        synchronized(licenses) {
            Iterator iterator = licenses.values().iterator();

            while(iterator.hasNext()) {
                License license = (License)iterator.next();

                // The detail table lists only reserved (1) and in-use (2) client licenses.
                if(license.getState() == 2 || license.getState() == 1) {
                    // Write information about the licenses that are reserved or in use
                    out.println("<TR>");
                    // Values taken from licenses are escaped before being placed in the HTML;
                    // localized labels and numbers are written as they are.
                    out.println("<TD><FONT SIZE=2>" + escapeHtml(license.getId()) + "</FONT></TD>");
                    out.println("<TD><FONT SIZE=2>" + escapeHtml(license.getFile().toString()) + "</FONT></TD>");
                    out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + escapeHtml(license.getEdition()) + "</FONT></TD>");
                    // Reserve time is given in seconds and shown as hh:mm:ss, e.g. 3725 becomes
                    // "01:02:05".
                    out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + formatDuration(license.getReserveTime()) + " " +
                                localize("LMS.Reserve_Time_Units", "h:m:s") +
                                "</FONT></TD>");

                    // Picks the State cell label from the license state, using the same
                    // localization keys as the summary rows.
                    if(license.getState() == 0) {
                        out.print("<TD ALIGN=RIGHT><FONT SIZE=2>" + localize("LMS.State.Available", "Available"));
                    } else if(license.getState() == 2) {
                        out.print("<TD ALIGN=RIGHT><FONT SIZE=2>" + localize("LMS.State.In_Use", "In Use"));
                    } else if(license.getState() == 1) {
                        out.print("<TD ALIGN=RIGHT><FONT SIZE=2>" + localize("LMS.State.Reserved", "Reserved"));
                    }

                    out.println("</FONT></TD>");
                    out.println("</TR>");
                }
            }
        }

        // Close the client license table
        out.println("</TABLE>\n");

        // Write the core server license table
        out.println("<TABLE BORDER=\"1\" WIDTH=\"100%\">\n");

        // Write the core server section header
        out.println("<TR><TD BGCOLOR=\"#A5DE94\" ALIGN=CENTER COLSPAN=4>" +
                    "<FONT SIZE=3>" +
                    "<B>" + localize("LMS.Title.Core_Server_Licenses", "Core Server Licenses") + "</B>" +
                    "</FONT></TD>" +
                    "</TR>");

        // Write the server license types header
        out.println("<TR><TH><FONT SIZE=2></FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.BasicServer", "Basic") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.3DplusServer", "3D+") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.JTServer", "JT") + "</FONT></TH>" +
                    "</TR>");

        // Write the available server licenses row
        out.println("<TR>");
        // The core server summary has only Available and In Use rows; column 1 of the server
        // counters is never written to the page.
        out.println("<TD><FONT SIZE=2><B>" + localize("LMS.State.Available", "Available") + "</B></FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + server_license_counter[BASIC_INDEX][0] + "</FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + server_license_counter[THREE_D_INDEX][0] + "</FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + server_license_counter[JT_INDEX][0] + "</FONT></TD>");
        out.println("</TR>");

        // Write the in-use core server licenses row
        out.println("<TR>");
        out.println("<TD><FONT SIZE=2><B>" + localize("LMS.State.In_Use", "In Use") + "</B></FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + server_license_counter[BASIC_INDEX][2] + "</FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + server_license_counter[THREE_D_INDEX][2] + "</FONT></TD>");
        out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + server_license_counter[JT_INDEX][2] + "</FONT></TD>");
        out.println("</TR>");
        out.println("</TABLE>\n");

        // Write the in-use core server license table
        out.println("<TABLE BORDER=\"1\" WIDTH=\"100%\">\n");
        out.println("<TR><TH><FONT SIZE=2>" + localize("LMS.Server_Name", "Server Name") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.Server_Host", "Server Host") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.File", "File") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.Edition", "Edition") + "</FONT></TH>" +
                    "<TH><FONT SIZE=2>" + localize("LMS.Servers_Running", "Servers Running") + "</FONT></TH>" +
                    "</TR>");

        // Locks the list again for the detail pass, as with the client map.
        synchronized(server_licenseList) {
            Iterator iterator = server_licenseList.iterator();

            while(iterator.hasNext()) {
                CoreServerLicense server_license = (CoreServerLicense)iterator.next();

                // Only core server licenses in state 2 are listed.
                if(server_license.getState() == 2) {
                    out.println("<TR>");
                    String name = server_license.getServerName();

                    // Falls back to a fixed label when no server name is set, so a null name does
                    // not print as "null".
                    if(name == null) {
                        name = "Core Server";
                    }

                    out.println("<TD><FONT SIZE=2>" + escapeHtml(name) + "</FONT></TD>");
                    out.println("<TD><FONT SIZE=2>" + escapeHtml(server_license.getServerHost()) + "</FONT></TD>");
                    out.println("<TD><FONT SIZE=2>" + escapeHtml(server_license.getFile().toString()) + "</FONT></TD>");
                    out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + escapeHtml(server_license.getEdition()) + "</FONT></TD>");
                    out.println("<TD ALIGN=RIGHT><FONT SIZE=2>" + server_license.getServersRunning() + "</FONT></TD>");
                    out.println("</TR>");
                }
            }
        }
        
        out.println("</TABLE>\n</BODY></HTML>");
    }

    // Private utility methods

    /** Localize a string in the license status server */
    private String localize(String key, String def) {
        // Every label on the page goes through here with its key and English default text.
        return StringManager.getStr(key, def);
    }

    /** Escape a value for inclusion in the HTML page */
    private static String escapeHtml(Object value) {
        // String.valueOf turns null into the text "null", so a missing value prints as that word
        // instead of throwing.
        String text = String.valueOf(value);
        StringBuffer escaped = new StringBuffer();

        for(int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);

            // Replaces the four characters <, >, & and " with entities and copies every other
            // character as is; "a<b" becomes "a&lt;b".
            switch(ch) {
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '&':
                    escaped.append("&amp;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                default:
                    escaped.append(ch);
            }
        }

        return escaped.toString();
    }

    /** Format a duration string */
    private String formatDuration(int seconds) {
        int hours = 0;
        int minutes = 0;

        // Whole hours are taken off first, then whole minutes. For 3725: 3725/3600 = 1 hour,
        // leaving 125; 125/60 = 2 minutes, leaving 5, which formats as "01:02:05". Under 60
        // seconds, both branches are skipped and hours and minutes stay 0.
        if(seconds >= 3600) {
            hours = Math.abs(seconds / 3600);
            seconds -= hours * 3600;
        }

        if(seconds >= 60) {
            minutes = Math.abs(seconds / 60);
            seconds -= minutes * 60;
        }

        // Hours are not capped, so 360000 seconds prints as "100:00:00".
        return timeFormat.format(hours) + ":"
                + timeFormat.format(minutes) + ":"
                + timeFormat.format(seconds);
    }
}
