/*
 * Manual run against one dispatcher: it asks for the firmware version, then sends the same bitmap
 * twice, first by file name and then as the file's bytes read from disk. Each step opens a fresh
 * CommProtocol and prints a success or "Error" line. Exceptions are logged rather than rethrown,
 * so later steps still run when earlier ones fail.
 */
package de.tordelia.wizepanel.prot.launch;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommProtocol;
import de.tordelia.wizepanel.prot.comm.CommCmDispGetFirmwareVer;
import de.tordelia.wizepanel.prot.comm.CommCmWizePanelSendBmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WPTempTest {

	public static void main(String[] args) throws InterruptedException  {
		
		String dispIP = "192.168.1.211";
		int dispPort = 8000;
		int wpId = 23020;
		// Starts false so that a version request which throws reports "Error"; the first catch
		// leaves it untouched.
		boolean isOk=false;
		String file_name="wk.bmp";
				
		//Read firmware version
		CommCmDispGetFirmwareVer cmdGetVersion = new CommCmDispGetFirmwareVer();
		try {
			isOk = new CommProtocol().sendCommand(dispIP, dispPort, cmdGetVersion);
		} catch (WizePanelExceptions e) {
			String s=e.getErrorDescription();
			e.printStackTrace();
		}
		if (isOk){
			System.out.println("Firmware Version:"+cmdGetVersion.getDispFirmwareVer());
		}
		else{
			System.out.println("Error");
		}
				
		// Pauses 100 ms between the first and second connection to the dispatcher.
		Thread.sleep(100);
		
		//Send BMP path to dispatcher
		CommCmWizePanelSendBmp cmdSendImage = new CommCmWizePanelSendBmp(wpId,file_name);
		try {
			isOk = new CommProtocol().sendCommand(dispIP, dispPort, cmdSendImage);
		} catch (WizePanelExceptions e) {
			// Reset here because isOk may still be true from the version request.
			isOk = false;
			e.printStackTrace();
			System.out.println(e.getErrorDescription());
		}
		if (isOk){
			System.out.println("Image is sent");
		}
		else{
			System.out.println("Error");
		}
		
		//Send BMP as byte array
		File file= new File(file_name);	//Create a file path structure
		FileInputStream fin_b=null;		//Create a byte stream for reading
		// Sized from the file length before the file is opened; for a missing file this is 0, and
		// the open below then throws FileNotFoundException.
		byte array[]=new byte[(int)file.length()];	//Array of bytes
		
		try {
			fin_b=new FileInputStream(file_name);	//Open input stream
			fin_b.read(array);						//Read data into array
			//Command object for the second transfer type (byte array)
			CommCmWizePanelSendBmp cmd = new CommCmWizePanelSendBmp(wpId,array);
			
			try {
				isOk = new CommProtocol().sendCommand(dispIP, dispPort, cmd);
			} catch (WizePanelExceptions e) {
				isOk = false;
				e.printStackTrace();
				System.out.println(e.getErrorDescription());
			}
			if (isOk){
				System.out.println("Image is sent");
			}
			else{
				System.out.println("Error");
			}
		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}finally {
			// fin_b stays null when the open failed, so only a stream that was actually opened
			// gets closed.
			if(fin_b!=null){
				try {
					fin_b.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	
	
	}

}
