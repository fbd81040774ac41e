/*
 * Builds a dispatcher command that switches the identifying mode, and carries the mode in the
 * header's action code instead of a payload. The mode comes from the int constructor, from
 * setCommandIdentifyMode, or from the named "mode" parameter read in initializeCommandParams.
 * prepareCommandHeader reads the shared IdentifyMode field, so initializeCommandParams has to run
 * first for a parameter value to reach the header. Response parsing is left to the base class.
 */
package de.tordelia.wizepanel.prot.comm;

import de.tordelia.wizepanel.core.WizePanelExceptions;
import de.tordelia.wizepanel.prot.basic.CommCommandDescr;
import de.tordelia.wizepanel.prot.basic.CommCommandParams;
import de.tordelia.wizepanel.prot.basic.CommHeader;

/**
 * Selects Option to identify the Dispatcher
 * <p>
 * Supported modes: 0-Off, 1-Audio, 2-Visual, 3-Combined
 */
@SuppressWarnings("unused")
public class CommCmDispSetAudioVisualIdentify extends ACommCommand {
    /**
     * Command Name
     */
    private static final String DISP_SET_AUDIO_VISUAL_IDENTIFY_COMMAND_NAME = "setdispident";

    /**
     * Command Help
     */
    private static final String DISP_SET_AUDIO_VISUAL_IDENTIFY_COMMAND_HELP =
            "        setdispident - Set Audio/Visual Identifying of Dispatcher" + "\n" +
                    "            --command setdispident --ip 192.168.1.209 --port 8000 --mode 1" + "\n" +
                    "            Sets Identifying Mode of the Dispatcher with the IP 192.168.1.209 and the port 8000 to Audio" + "\n" +
                    "              Modes: 0-Off, 1-Audio, 2-Visual, 3-Combined.";

    /**
     * The Identify Command Id
     */
    private static final byte DISP_SET_AUDIO_VISUAL_IDENTIFY_COMMAND_ID = 0x02;

    /**
     * Size of the Command Params
     */
    private static final byte DISP_SET_AUDIO_VISUAL_IDENTIFY_PARAMS_SIZE = 0x00;

    /**
     * Param name Identify Mode
     */
    private static final String DISP_SET_AUDIO_VISUAL_IDENTIFY_PARAM_NAME_MODE = "mode";

    /**
     * Registers the single integer parameter "mode" so it can be filled by name. The int
     * constructor does not build this description.
     */
    public CommCmDispSetAudioVisualIdentify()
    {
        commandDescr = new CommCommandDescr(DISP_SET_AUDIO_VISUAL_IDENTIFY_COMMAND_NAME,
                DISP_SET_AUDIO_VISUAL_IDENTIFY_COMMAND_HELP)
        .addParam(DISP_SET_AUDIO_VISUAL_IDENTIFY_PARAM_NAME_MODE,
                CommCommandParams.Types.INTEGER,
                DISP_SET_AUDIO_VISUAL_IDENTIFY_PARAM_NAME_MODE,
                "Mode to Activate.");
    }

    /**
     * Ctor fills command data
     * @param identifyMode {@code int} Mode of the Identifying
     */
    public CommCmDispSetAudioVisualIdentify(int identifyMode) {
        this.IdentifyMode = identifyMode;
    }

    @Override
    public CommCmDispSetAudioVisualIdentify initializeCommandParams()
    {
        CommCommandParams.CommCommandParamValue val =
                getNamedParamValue(DISP_SET_AUDIO_VISUAL_IDENTIFY_PARAM_NAME_MODE);
        if(val != null)
        {
            // Only a present value replaces the mode. When it is absent, the field keeps its
            // previous value, which is 0 unless set earlier. The integer is passed on as given and
            // is not narrowed to 0..3.
            IdentifyMode = val.getIntParam();
        }

        return  this;
    }

    @Override
    public int getCommandParamsSize() {
        // Zero, so the packet length in the header is 0 and no payload bytes follow.
        return DISP_SET_AUDIO_VISUAL_IDENTIFY_PARAMS_SIZE;
    }

    @Override
    public void prepareCommandHeader(final CommHeader hdr) {
        // For mode 1 this yields command id 0x02, action code 1, sequence number 1, packet count
        // 1, destination 0 and packet length 0.
        hdr.setSeqNum(0x01)
           .setPackCount(0x01)
           .setCommandId(DISP_SET_AUDIO_VISUAL_IDENTIFY_COMMAND_ID)
           .setActionCode(IdentifyMode)
           .setDestAddr(0x00)
           .setPackLen(getCommandParamsSize());
    }

    /**
     * Left empty because the mode already travels in the header's action code.
     */
    @Override
    public void prepareCommandParams(final int[] sendBuf, int offset) {
    }

    @Override
    public boolean parseCommandResponse(int[] recvBuf) throws WizePanelExceptions {
        return super.parseCommandResponse(recvBuf);
    }

    /**
     * Prints Results of the command processing
     * @return {@code String} Human readable results
     */
    public String printCommandResult()
    {
        String answer = super.printCommandResult();
        // Appends a blank line and a fixed confirmation that does not include the mode value.
        answer += "\n" + "\n";
        answer += "New Identify Mode is set" + "\n";
        return answer;
    }

    /**
     * Identify Mode
     */
    private int IdentifyMode = 0;

    /**
     * @return Command Audio and Visual Identify Mode
     */
    public int getCommandIdentifyMode() {
        return IdentifyMode;
    }

    /**
     * @param commandIdentifyMode Command Audio and Visual Identify Mode
     */
    public void setCommandIdentifyMode(int commandIdentifyMode) {
        this.IdentifyMode = commandIdentifyMode;
    }

    @Override
    public byte getCommandId() {
        return DISP_SET_AUDIO_VISUAL_IDENTIFY_COMMAND_ID;
    }
}
