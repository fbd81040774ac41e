/*
 * Describes one command by name, short description, help text and an ordered list of parameter
 * definitions. Each addParam variant appends to the list and returns this so definitions can be
 * chained; the plain variants make non-file parameters, while addFileParam marks the parameter as
 * a file.
 */
package de.tordelia.wizepanel.prot.basic;

import java.util.ArrayList;
import java.util.List;

public class CommCommandDescr {

    private final String name;
    private final String desc;
    private final String help;
    private List<CommCommandParams> ParamList = new ArrayList<CommCommandParams>();

    public CommCommandDescr(String name, String desc, String help) {
        this.name = name;
        this.desc = desc;
        this.help = help;
    }

    /**
     * Stores the given list itself rather than a copy, so later addParam calls append to the
     * caller's list.
     */
    public CommCommandDescr(String name, String desc, String help, List<CommCommandParams> param_list) {
        this.name = name;
        this.desc = desc;
        this.help = help;
        this.ParamList = param_list;
    }

    /**
     * Shorthand that makes the parameter required.
     */
    public CommCommandDescr addParam(String name, CommCommandParams.Types type, String flag, String descr) {
        ParamList.add(new CommCommandParams(name, type, false, flag, descr, true));
        return this;
    }

    public CommCommandDescr addParam(String name, CommCommandParams.Types type, String flag, String descr, boolean required) {
        ParamList.add(new CommCommandParams(name, type, false, flag, descr, required));
        return this;
    }

    public CommCommandDescr addFileParam(String name, CommCommandParams.Types type, String flag, String descr, boolean required) {
        ParamList.add(new CommCommandParams(name, type, true, flag, descr, required));
        return this;
    }

    public CommCommandDescr addParam(CommCommandParams param) {
        ParamList.add(param);
        return this;
    }


    public String getName() {
        return name;
    }

    public String getHelp() {
        return help;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the live list; changes made through it alter this description.
     */
    public List<CommCommandParams> getParamList() {
        return ParamList;
    }

}
