package com.alvozo.jdl;

/**
 * The servlet's backend session record: the server host it was created for,
 * and the language, timezone, session id, user name and authentication type
 * of the client it serves.
 */
public class MatrixSession {

	private String serverHost;
	private String language;
	private String timezone;
	private String sessionId;
	private String userName;
	private String authType;

	protected MatrixSession( String serverHost ) {
		this.serverHost = serverHost;
	}

	public static MatrixSession create( String serverHost ) {
		return new MatrixSession( serverHost );
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage( String language ) {
		this.language = language;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone( String timezone ) {
		this.timezone = timezone;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId( String sessionId ) {
		this.sessionId = sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName( String userName ) {
		this.userName = userName;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType( String authType ) {
		this.authType = authType;
	}
}
