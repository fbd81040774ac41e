package de.tordelia.wizepanel.prot.comm.types;

/**
 * Error Entry
 */
public class ErrorEntry {

    /**
     * All fields are set only in the constructor; the class has no setters.
     */
    private int task_nr;
    private long runtime_secs;
    private int level;
    private String msg;

    /**
     * Error Entry Constructor
     */
    public ErrorEntry(int task_nr, long runtime_secs, int level, String msg) {
        this.task_nr = task_nr;
        this.runtime_secs = runtime_secs;
        this.level = level;
        this.msg = msg;
    }

    /**
     * Gets the associated task number of the error entry
     * @return  The associated task number of the error entry
     */
    public int getTaskNr() {
        return task_nr;
    }

    /**
     * Gets the runtime (in secs) of the error entry
     * @return  The runtime (in secs) of the error entry
     */
    public long getRuntimeSecs() {
        return runtime_secs;
    }

    /**
     * Gets the debug message of the error entry
     * @return  The debug message of the error entry
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Gets the severity level of the error entry
     * @return  The severity level of the error entry
     */
    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // The message is printed as given; a null message appears as "null".
        return "{" +
                "tasknr:" + String.valueOf(task_nr) +
                " runtime:" + runtime_secs +
                " level:" + level +
                " msg:" + msg + '}';
    }
}
