/*
 * Serves the XML request channel: the POST body is read as XML and handed, together with the
 * session's backend context, to MatrixXMLDispatch, and what the dispatcher writes becomes the
 * response. doPost logs in a new caller implicitly by creating an HTTP session and a MatrixSession
 * bound to it. It also keeps a per-session HashSet of active fields that the dispatcher receives
 * on each call. The whole reply is buffered in memory so its length can be set and so a failure
 * can replace partial output with a single exception document.
 */
package com.alvozo.servlet;

import com.alvozo.jdl.MatrixSession;
import com.alvozo.jdl.MatrixXMLDispatch;
import com.alvozo.jdl.MatrixXMLSerializable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MatrixXMLServlet extends FrameworkServlet {


   public MatrixXMLServlet() {
      super();
   }
    
   public void init(ServletConfig servletConfig) throws ServletException {
      super.init(servletConfig);
   }

   public String getServletInfo() {
      return "ViewCafe XMLServlet";
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      PrintWriter pw = response.getWriter();
      pw.print("<HTML><BODY><H1>ViewCafe XMLServlet is running.");

   }

   public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      BufferedWriter bw = new BufferedWriter( new OutputStreamWriter(baos) );
      try {
         MatrixSession context = null;
         HttpSession session = null;
         // A caller who is not logged in gets a fresh backend session tagged with its language and
         // timezone headers and the HTTP session id, and it is stored so that getContext below can
         // read it back.
         if (isLoggedIn(request) == false) {
            session = request.getSession(true);
            // create a backend session.
            MatrixSession mc = MatrixSession.create( getServerHost() );
            mc.setLanguage( request.getHeader("Accept-Language") );
            mc.setTimezone( request.getHeader("mx-timezone") );
            mc.setSessionId( session.getId() );
            setContext(session, mc);
         } else {
            session= request.getSession(false);
         }         
         // The active field set is created once per session, and the same object is reused on
         // later posts.
         HashSet active_fields = getHashSet(session);
         if ( active_fields == null ) {
            active_fields = new HashSet();
            setHashSet(session,active_fields);
         }
         context = getContext(session);
         
         String encoding = request.getCharacterEncoding();
         BufferedReader br = null;
         
         // Without a declared request charset, the reader uses the platform default.
         if ( encoding == null ) {
            br = new BufferedReader( new InputStreamReader(request.getInputStream()) );
         } else {
            br = new BufferedReader( new InputStreamReader(request.getInputStream(),encoding) );
         }

         MatrixXMLDispatch.dispatch( context, br, bw, active_fields );
         String username = context.getUserName();
         
         // set mx-username in response header
         if( username == null) username = "none";
         else if (username.length() == 0) username = "none";
         // A missing or empty user name is reported as "none", and the value is Mime64-encoded
         // before it goes into the header.
         response.setHeader("mx-username",MatrixXMLSerializable.encodeMime64String(username) );
       
      } catch (Exception e) {
         e.printStackTrace(System.err);
         // drop what the dispatch wrote before it threw, so the reply is the error document alone
         bw.flush();
         baos.reset();
         bw.write("<?xml version=\"1.0\"?>");
         // String.valueOf turns a null message into the text "null", and escaping keeps a message
         // such as "a<b" as element text: "a&lt;b".
         bw.write( "<exception>" + escapeXml( String.valueOf( e.getMessage() ) ) + "</exception>");
      }
      // Pushes the writer's buffered text into baos, so toByteArray sees the full reply on both
      // the normal and the error path.
      bw.flush();
      byte[] buf = baos.toByteArray();
      response.setContentType("text/xml");
      response.setContentLength(buf.length);
      response.getOutputStream().write(buf);
   }

   // escape markup characters so the message stays element text
   private static String escapeXml(String text) {
      // Ampersands are replaced first; doing so later would turn the "&lt;" just produced into
      // "&amp;lt;".
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
   }

}
