/*
 * Checks textual network settings: parseIP splits a dotted address into four octets and checks
 * each against 0 to 255, parsePort checks a port against 1 to 65535, and both throw
 * WizePanelExceptions when a value is out of range or the address has other than four parts; text
 * that is not a number makes Integer.parseInt throw NumberFormatException instead.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;

public class CommValidator
{		
	/**
	 * Get the IP address given as a string address and split it 
	 * into four integer values.
	 * 
	 * @param sIpAddress
	 * @return
	 * @throws WizePanelExceptions 
	 */
	public static int[] parseIP(final String sIpAddress) throws WizePanelExceptions
	{
		final int[]    arg     = new int[4];
		final String[] arIP    = sIpAddress.split("\\.");
		int            intTemp = 0;
		
		if (arIP.length != 4)
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_INCORRECT_IP_FORM);
		}
		
		for (int t=0; t<=3; t++)
		{
			
			intTemp = Integer.parseInt(arIP[t]);
			
			if (intTemp < 0 || intTemp > 255)
			{
				throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_INCORRECT_IP_FORM);
			}
			else
			{
				arg[3-t] = intTemp;
			}
		}
		
		return arg;
	}

	public static int parsePort(final String sPortNumber) throws WizePanelExceptions
	{ 	
		final int port = Integer.parseInt(sPortNumber);
		
		if (port < 1 || port > 65535)
		{
			throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_INVALID_PORT_NUMBER);
		}
		else
		{
			return port;
		}
	}

}
