/*
 * Offers a programmatic API in which each call builds one command object from its arguments and
 * sends it through sendCommandWrapper. Each call returns 0 on success or a hardware error number.
 * Query calls store their results in static fields shared by every instance, and the getLast
 * methods read them back. Those fields change only when a call succeeds, so a failed call leaves
 * the previous result in place.
 */
package de.tordelia.wizepanel.prot.launch;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommProtocol;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetWizepanelsAll;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetAudioVisualIdentify;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetIpSettings;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelElectricErase;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSetWakeUpInterval;
import de.tordelia.wizepanel.prot.data.CommHeaderDataList;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;

public class WizePanelToolsFacade {
	
	public WizePanelToolsFacade()
	{
	}
	
	public int sendImage(String serverIpAddress, int port, int destWpId, String imageFileName) {
		CommCmWizePanelSendBmp cmd = new CommCmWizePanelSendBmp(destWpId, imageFileName);
		return sendCommandWrapper(serverIpAddress, port, cmd);
	}
	
	public int sendImageBuf(String serverIpAddress, int port, int destWpId, byte[] imageBuf) {
		CommCmWizePanelSendBmp cmd = new CommCmWizePanelSendBmp(destWpId, imageBuf);
		return sendCommandWrapper(serverIpAddress, port, cmd);
	}

	/**
	 * Static and shared by all facade instances; each successful getWpParams clears it and refills
	 * it with the latest panel list.
	 */
	public static WizePanelDataList wpDataList = null;
	
	public int getWpParams(String serverIpAddress, int port) {
		CommCmDispGetWizepanelsAll cmd = new CommCmDispGetWizepanelsAll();
		int res = sendCommandWrapper(serverIpAddress, port, cmd);
		if (0 == res) {
			if (wpDataList == null)
				wpDataList = new WizePanelDataList();
			else
				wpDataList.clear();
			wpDataList.initWizePanelDataList(cmd.getWizePanelList());
		}
		return res;
	}
	
	/**
	 * Returns an empty list, created on first call, when no query has succeeded yet.
	 */
	public WizePanelDataList getLastWpParamsList()
	{
		if (null == wpDataList)
			wpDataList = new WizePanelDataList();
		return wpDataList;
	}
	
	public static CommHeaderDataList chDataList = null;
	
	/**
	 * Creates an empty list on first call if none exists, and afterwards returns the same static
	 * list.
	 */
	public CommHeaderDataList getLastDispCmdList() {
		if (null == chDataList)
			chDataList = new CommHeaderDataList();
		return chDataList;
	}
	
	public int eraseDisp(String serverIpAddress, int port, int wpId) {
		CommCmWizePanelElectricErase cmd = new CommCmWizePanelElectricErase(wpId);
		return sendCommandWrapper(serverIpAddress, port, cmd);
	}
	
	public static String dispFirmwareVer = null;
	
	public int getDispVer(String serverIpAddress, int port) {
		CommCmDispGetFirmwareVer cmd = new CommCmDispGetFirmwareVer();
		int res = sendCommandWrapper(serverIpAddress, port, cmd);
		if (0 == res) {
			dispFirmwareVer = cmd.getDispFirmwareVer();
		}
		return res;
	}
	
	/**
	 * Returns null until a getDispVer call has succeeded.
	 */
	public String getLastDispVer() {
		return dispFirmwareVer;
	}
	
	public int setDispIdent(String serverIpAddress, int port, int ident) {
		CommCmDispSetAudioVisualIdentify cmd = new CommCmDispSetAudioVisualIdentify(ident);
		return sendCommandWrapper(serverIpAddress, port, cmd);
	}

	public int setDispIp(String serverIpAddress, int port, String newDestinationIpAddress, int newDestinationPort, String newIpNetMask, String newIpGateway) {
		CommCmDispSetIpSettings cmd = new CommCmDispSetIpSettings(newDestinationIpAddress, newDestinationPort, newIpNetMask, newIpGateway);
		return sendCommandWrapper(serverIpAddress, port, cmd);
	}

	public int setWakeUp(String serverIpAddress, int port, int destWpId, int interval)
	{
		
		CommCmWizePanelSetWakeUpInterval cmd = new CommCmWizePanelSetWakeUpInterval(destWpId, interval);
		return sendCommandWrapper(serverIpAddress, port, cmd);
		
	}
	
	// Returns 0 on success, otherwise the hardware error number
	public int sendCommandWrapper(String serverIpAddress, int port, ACommCommand cmd) {
		int res = 0;
		try {
			CommProtocol commProtocol = new CommProtocol(false);
		    commProtocol.sendCommand(serverIpAddress, port, cmd);
		} catch (WizePanelExceptions we) {
			// Only WizePanelExceptions are mapped to a number; any other exception propagates to
			// the caller.
			res = WizePanelExceptions.getHardwareErrorNumByErrorCodesName(we.getErrorCode());
		}
		return res;
	}
}
