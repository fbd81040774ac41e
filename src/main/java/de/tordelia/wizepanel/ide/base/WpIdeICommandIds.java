package de.tordelia.wizepanel.ide.base;

/**
 * Contains constants used by the commands of the eclipse plugin
 *
 */
@SuppressWarnings("nls")
public interface WpIdeICommandIds
{
    /**
     * Command ids are matched as plain strings, so changing this value changes which command is
     * addressed.
     */
    public static final String CMD_OPEN = "de.tordelia.wizepanel.ide.open";
}
