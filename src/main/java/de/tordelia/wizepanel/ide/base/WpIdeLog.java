package de.tordelia.wizepanel.ide.base;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * This class is just a convenience wrapper to log data to the workbench's log.
 * 
 */
public class WpIdeLog
{
	/*
	 * The status code.
	 */
	private final static int CODE_OK = 0;
	
	/**
	 * Logs information message.
	 * 
	 * @param pMessage the message
	 */
	public static void logInfo(String pMessage)
	{
		// Info entries never carry an exception.
		log(IStatus.INFO, CODE_OK, pMessage, null);
	}

	/**
	 * Logs an unexpected exception.
	 * 
	 * @param pException the exception
	 */
	public static void logError(Throwable pException)
	{
		logError("Unexpected Exception", pException);
	}

	/**
	 * Logs an error.
	 * 
	 * @param pMessage the message
	 * 
	 * @param pException the exception
	 */
	public static void logError(String pMessage, Throwable pException)
	{
		// Errors also use code 0, so only the severity tells them apart from info entries.
		log(IStatus.ERROR, CODE_OK, pMessage, pException);
	}

	/**
	 * Logs data with the given information.
	 * 
	 * @param pSeverity The Severity - one of INFO, WARNING or ERROR
	 * 
	 * @param pCode The Error code
	 * 
	 * @param pMessage The message
	 * 
	 * @param pException The Exception
	 */
	public static void log(int pSeverity, int pCode, String pMessage, Throwable pException)
	{
		log(createStatus(pSeverity, pCode, pMessage, pException));
	}

	/**
	 * Creates a status with the given parameters.
	 * 
	 * @param pSeverity The Severity - one of INFO, WARNING or ERROR
	 * 
	 * @param pCode The Error code
	 * 
	 * @param pMessage The message
	 * 
	 * @param pException The Exception
	 * 
	 * @return the status
	 */
	public static IStatus createStatus(int pSeverity, int pCode, String pMessage, Throwable pException)
	{
		// Every entry is attributed to this literal plug-in id, whatever the caller.
		return new Status(pSeverity, "de.tordelia.wizepanel.ide", pCode, pMessage, pException);
	}

	/**
	 * Logs the given log entry.
	 * 
	 * @param pStatus the status
	 */
	public static void log(IStatus pStatus)
	{
		// All overloads end here, in the activator's plug-in log.
		WpIdeActivator.getDefault().getLog().log(pStatus);
	}
}
