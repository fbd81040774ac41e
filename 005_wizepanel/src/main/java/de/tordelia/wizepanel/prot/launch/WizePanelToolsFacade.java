package de.tordelia.wizepanel.prot.launch;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommProtocol;
import de.tordelia.wizepanel.prot.comm.ACommCommand;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetCmdList;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetAudioVisualIdentify;
import de.tordelia.wizepanel.prot.comm.CommCmDispSetIpSettings;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelElectricErase;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelGetSettings;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSetWakeUpInterval;
import de.tordelia.wizepanel.prot.data.CommHeaderDataList;
import de.tordelia.wizepanel.prot.data.WizePanelDataList;

/**
 * Facade for communication with WizePanel
 * Here are all callers of individual commands
 * Call every command separately
 */

public class WizePanelToolsFacade {

	/** List of setup parameters*/
	public static WizePanelDataList wpDataList=null;

	/** List of commands and header's data */
	public static CommHeaderDataList chDataList=null;

	/** Display's firmware version */
	public static String dispFirmwareVer=null;

	/** Send BMP file to display */
	public int sendImage(String dispIp, int dispPort, int wpId, String filename){
		CommCmWizePanelSendBmp cmd = new CommCmWizePanelSendBmp(wpId,filename);
		return sendCommandWrapper(dispIp, dispPort, cmd);

	}

	//Send image as a byte array
	public int sendImageBuf(String dispIp, int dispPort, int wpId, byte[] file){
		CommCmWizePanelSendBmp cmd = new CommCmWizePanelSendBmp(wpId, file);
		return sendCommandWrapper(dispIp, dispPort, cmd);
	}

	//Get state of display
	public int getWpParams(String dispIp, int dispPort){
		CommCmWizePanelGetSettings cmd = new CommCmWizePanelGetSettings();
		int result = sendCommandWrapper(dispIp, dispPort, cmd);
		if (result==0){
			// wpDataList is static, so this cache is shared by all facade instances. It is
			// replaced only when the request succeeds; after a failure the previous list stays
			// available.
			if (wpDataList==null){
				wpDataList = new WizePanelDataList();
			}
			else{
				// The list is cleared before it is refilled, so entries from an earlier request do
				// not mix with new ones.
				wpDataList.clearWizePanelDataList();
			}
			wpDataList.initWizePanelDataList(cmd.getWizePanelList());
		}
		return result;
	}

	//Get the list of parameters from last time request
	public WizePanelDataList getLastWpParamsList(){
		// Never returns null. The list is empty if no request has succeeded yet.
		if (wpDataList==null){
			wpDataList = new WizePanelDataList();
		}
		return wpDataList;
	}

	//Get commands list from display
	public int getDispCmdList(String dispIp, int dispPort){
		CommCmDispGetCmdList cmd = new CommCmDispGetCmdList();
		int result = sendCommandWrapper(dispIp, dispPort, cmd);
		if (result==0){
		// Same caching rule as getWpParams: the static list is refreshed only on success.
		if (chDataList==null){
			chDataList = new CommHeaderDataList();
		}
		else{
			chDataList.clearCommHeaderList();
		}
		chDataList.initCommHeaderList(cmd.getDispCmdList());
		}
		return result;
	}

	//Get command list from last time request
	public CommHeaderDataList getLastDispCmdList(){
		if (chDataList==null){
			chDataList = new CommHeaderDataList();
		}
		return chDataList;
	}

	//Erase display
	public int eraseDisp(String dispIp, int dispPort, int param){
		CommCmWizePanelElectricErase cmd = new CommCmWizePanelElectricErase(param);
		int result = sendCommandWrapper(dispIp, dispPort, cmd);
		return result;
	}

	//Get firmware version from display
	public int getDispVer(String dispIp, int dispPort){
		CommCmDispGetFirmwareVer cmd = new CommCmDispGetFirmwareVer();
		int result = sendCommandWrapper(dispIp, dispPort, cmd);
		if (result==0){
		// Stored only on success, so a failed call keeps the previously read version.
		dispFirmwareVer = cmd.getDispFirmwareVer();
		}
		return result;
	}

	//Get firmware version from last time
	public String getLastDispVer(){
		// null until the first successful getDispVer.
		return dispFirmwareVer;
	}

	//Trigger audio-visual identification
	public int setDispIdent(String dispIp, int dispPort, int param){
		CommCmDispSetAudioVisualIdentify cmd = new CommCmDispSetAudioVisualIdentify(param);
		return sendCommandWrapper(dispIp, dispPort, cmd);
	}

	//Set IP settings
	public int setDispIp(String dispIp, int dispPort, String param1, int param2, String param3, String param4){
		CommCmDispSetIpSettings cmd = new CommCmDispSetIpSettings(param1, param2, param3, param4);
		return sendCommandWrapper(dispIp, dispPort, cmd);
	}

	//Set wake-up parameters for display
	public int setWakeUp(String dispIp, int dispPort, int param1, int param2){
		CommCmWizePanelSetWakeUpInterval cmd = new CommCmWizePanelSetWakeUpInterval(param1,param2);
		return sendCommandWrapper(dispIp, dispPort, cmd);
	}

	//Wrapper for commands, returns 0 or the hardware error number
	public int sendCommandWrapper(String dispIp, int dispPort, ACommCommand command){
		// 0 means success. Only a thrown WizePanelExceptions makes the result nonzero; the boolean
		// returned by sendCommand does not affect it.
		int result=0;
		try {
			new CommProtocol().sendCommand(dispIp, dispPort, command);
		} catch (WizePanelExceptions e) {
			// The exception's error code is mapped to the hardware error number that callers
			// receive.
			result = WizePanelExceptions.getHardwareErrorNumByErrorCodesName(e.getErrorCode());
		}
		return result;
	}
}
