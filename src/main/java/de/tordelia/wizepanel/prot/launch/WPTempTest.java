/*
 * Runs three commands against one dispatcher in order. It reads the dispatcher firmware version,
 * then sends a BMP to one panel by file name, then reads the same file into memory and sends it
 * again from the byte array. The arguments are optional and positional: IP, port, panel id and BMP
 * file name, each falling back to a built-in default when absent. Each step uses its own
 * CommProtocol and prints either its result or "Error", and a failed step does not stop the later
 * ones.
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
    public static void main(String[] args)  throws InterruptedException{
        // Later arguments are read only if the earlier ones are present, so a panel id cannot be
        // given without an IP and a port.
        String ip = args.length > 0 ? args[0] : "192.168.1.211" ;

        // Integer.parseInt throws NumberFormatException for a non-numeric port or id, and main
        // does not catch it.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000 ;
        int wp_id = args.length > 2 ? Integer.parseInt(args[2]) : 23020 ;
        boolean res = false;
        String bmpFileName = args.length > 3 ? args[3] : "wk.bmp";

        CommCmDispGetFirmwareVer commCmDispGetFirmwareVer = new CommCmDispGetFirmwareVer();
        try {
            CommProtocol commProtocol = new CommProtocol(false);
            res = commProtocol.sendCommand(ip, port, commCmDispGetFirmwareVer);
        } catch (WizePanelExceptions e) {
            e.getErrorDescription();
            e.printStackTrace();
        }
        if (res) {
            System.out.println("Firmware Version:"+commCmDispGetFirmwareVer.getDispFirmwareVer());
        } else {
            System.out.println("Error");
        }
        //delay 0.1s
        Thread.sleep(100);

        CommCmWizePanelSendBmp commCmWizePanelSendBmp = new CommCmWizePanelSendBmp(wp_id,bmpFileName);
        // res is reset so this step cannot inherit the success of the version query.
        res = false;
        try {
            CommProtocol commProtocol = new CommProtocol(false);
            res = commProtocol.sendCommand(ip, port, commCmWizePanelSendBmp);
        } catch (WizePanelExceptions e) {
            e.printStackTrace();
            System.out.println(e.getErrorDescription());
        }

        if (res) {
            System.out.println("Image is sent");
        } else {
            System.out.println("Error");
        }

        File bmpFile = new File(bmpFileName);

        // The buffer is sized to the file's length when this line runs.
        byte[] data = new byte[(int) bmpFile.length()];
         try (FileInputStream fis = new FileInputStream(bmpFileName)) {
            fis.read(data);
            res = false;
            // This send uses the byte-array constructor instead of the file-name one, so the same
            // image goes out from memory.
            commCmWizePanelSendBmp = new CommCmWizePanelSendBmp(wp_id,data);
            try {
                CommProtocol commProtocol = new CommProtocol(false);
                res = commProtocol.sendCommand(ip, port, commCmWizePanelSendBmp);
            } catch (WizePanelExceptions e) {
                e.printStackTrace();
                System.out.println(e.getErrorDescription());
            }

            if (res) {
                System.out.println("Image is sent");
            } else {
                System.out.println("Error");
            }
         } catch (FileNotFoundException e) {
             e.printStackTrace();
         } catch (IOException e) {
             e.printStackTrace();
         }
    }
}
