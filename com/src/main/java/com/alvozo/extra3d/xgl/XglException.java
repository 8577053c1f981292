/*
 * Wraps an optional nested exception: getMessage appends the nested exception's text to its own,
 * and the printStackTrace overloads print this exception, then the nested trace, then the trace of
 * any exception wrapped in a nested SAXException.
 */
package com.alvozo.extra3d.xgl;

public class XglException extends Exception {

  private Exception nested;

  public XglException () {
    super();
    nested = null;
  }

  public XglException (String msg) {
    super(msg);
    nested = null;
  }

  /**
   * With only a cause, super.getMessage() is null, so getMessage yields text starting with "null;
   * nested exception is:".
   */
  public XglException(Exception e) {
    super();
    nested = e;
  }

  public XglException (String message, Exception nested) {
    super(message);
    this.nested = nested;
  }

  public String getMessage(){
    if (nested == null) {
			return super.getMessage();
		}
    else {
      StringBuffer msg = new StringBuffer();
      msg.append (super.getMessage());
      msg.append ("; nested exception is: \n\t");
      msg.append(nested.toString());

      return msg.toString();
    }
  }

  public Exception getNested () {
    return nested;
  }

  public void printStackTrace(java.io.PrintStream ps) {
    if (nested == null) {
			super.printStackTrace(ps);
		}
    else {
      // Locking the stream keeps this report's lines together when other threads print to it.
      synchronized(ps) {
				ps.println(this);
				nested.printStackTrace(ps);
				if (nested instanceof org.xml.sax.SAXException ) {
          Exception nest = ((org.xml.sax.SAXException) nested).getException() ;
					if (nest != null) {
						nest.printStackTrace(ps);
					}
				}
			}
    }
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  public void printStackTrace(java.io.PrintWriter pw) {
    if (nested == null) {
			super.printStackTrace(pw);
		}
    else {
      synchronized(pw) {
				pw.println(this);
				nested.printStackTrace(pw);
				if (nested instanceof org.xml.sax.SAXException) {
          Exception nest = ((org.xml.sax.SAXException) nested).getException() ;
					if (nest != null) {
						nest.printStackTrace(pw);
					}
				}
			}
    }
  }

}
