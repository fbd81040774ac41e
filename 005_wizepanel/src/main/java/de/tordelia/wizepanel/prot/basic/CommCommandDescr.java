package de.tordelia.wizepanel.prot.basic;

import java.util.ArrayList;
import java.util.List;

/**
 * @class CommCommandDescr
 * @brief Description of Command Items
 */
public class CommCommandDescr {
  private String CommandName;
  private String CommandHelp;
  private List<CommCommandParams> ParamList;
  
  /**
   * Starts with an empty, modifiable list, so addParam can be used straight away.
   */
  public CommCommandDescr(String name, String help) {
    ParamList = new ArrayList<CommCommandParams>();
    CommandName = name;
    CommandHelp = help;
  }
  
  /**
   * Keeps the given list itself, not a copy: addParam then adds to the caller's list.
   */
  public CommCommandDescr(String name, String help, List<CommCommandParams> params) {
    CommandName = name;
    CommandHelp = help;
    ParamList = params;
  }
  
  public CommCommandDescr addParam(CommCommandParams param) {
    ParamList.add(param);
    return this;
  }
  
  public CommCommandDescr addParam(String name, CommCommandParams.Types type, String flag, String descr) {
    ParamList.add(new CommCommandParams(name, type, flag, descr));
    return this;
  }

  /**
   * @return the commandName
   */
  public String getCommandName() {
    return CommandName;
  }

  /**
   * @param name the commandName to set
   */
  public CommCommandDescr setCommandName(String name) {
    CommandName = name;
    return this;
  }

  /**
   * @return the commandHelp
   */
  public String getCommandHelp() {
    return CommandHelp;
  }

  /**
   * @param help the commandHelp to set
   */
  public CommCommandDescr setCommandHelp(String help) {
    CommandHelp = help;
    return this;
  }

  /**
   * @return the paramList
   */
  public List<CommCommandParams> getParamList() {
    // Returns the live list; changes made through it change this description.
    return ParamList;
  }

  /**
   * @param pl the paramList to set
   */
  public CommCommandDescr setParamList(List<CommCommandParams> pl) {
    ParamList = pl;
    return this;
  }
}
