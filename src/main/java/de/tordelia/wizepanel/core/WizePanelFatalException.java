package de.tordelia.wizepanel.core;

/**
 * An error after which the command is not repeated; ErrorCodes.doResend() tells whether the job may
 * be sent again later.
 */
public class WizePanelFatalException extends WizePanelExceptions {
	private static final long serialVersionUID = 1L;

	public WizePanelFatalException(final ErrorCodes aErrorCode, final String aErrorParams) {
		super(aErrorCode, aErrorParams);
	}
}
