package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;

/**
 * Queries the version of the LED panel's display module. getVersion() is meant to be read after
 * retrieve returned true.
 */
public interface ICommDispVerRetriever {
	/**
	 * retrieve Methode.
	 * 
	 * Erfragt mit einen Kommando vom Protokoll das DisplayModul des LED-Panels auf 
	 * seine Versionsnummer.
	 *
	 * 
	 * @param curTargetIP
	 *          im Format ab.cd.ef.gh des Zieles.
	 * @param curTargetPort
	 *          des Zieldisplay, als Integer.
	 * @return ob die Abfrage erfolgreich war; die Version liefert getVersion().
	 *
 	 * @throws WizePanelExceptions 
	 */
	public abstract boolean retrieve(String curTargetIP, int curTargetPort) throws WizePanelExceptions;


	/**
	 * Same query, but over an existing connection.
	 */
	public abstract boolean retrieve(CommSocketsOperations sockets) throws WizePanelExceptions;

	public abstract String getVersion();

}
