/*
 * Checked exception for log search that keeps its own cause field, which getCause returns, and
 * whose printStackTrace overloads print the cause's trace before its own when a cause is set.
 */
package com.adventnet.logsearch;

import java.io.PrintStream;
import java.io.PrintWriter;

@Deprecated
public class LogSearchException extends Exception {
 
	private static final long serialVersionUID = 1L;
	private Throwable cause = null;

	public LogSearchException() {
		super();
	}

	public LogSearchException(String message) {
		super(message);
	}
	
	/**
	 * super(message) leaves the superclass cause unset, so only the local field records this
	 * cause.
	 */
	public LogSearchException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	public LogSearchException(Throwable exp) {
		super(exp);
		this.cause = exp;
	}

	
	public Throwable getCause(){
		return this.cause;
	}
	
	public void printStackTrace (){

		if ( this.cause != null )
			cause.printStackTrace();
		super.printStackTrace();
	}
	
	public void printStackTrace (PrintStream ps){

		if ( this.cause != null )
			cause.printStackTrace(ps);
		super.printStackTrace(ps);
	}
	
	public void printStackTrace (PrintWriter pw){

		if ( this.cause != null )
			cause.printStackTrace(pw);
		super.printStackTrace(pw);
	}

	
	
}
