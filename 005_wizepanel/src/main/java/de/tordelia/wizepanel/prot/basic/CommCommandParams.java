package de.tordelia.wizepanel.prot.basic;

/**
 * @class CommCommandParams
 * @brief Contains actual item description
 */
public class CommCommandParams {
  
  /**
   * The declared type decides which validateParamValueType overload returns true.
   */
  public static enum Types {INTEGER, STRING};
  
  private String ParamName;
  private Types  ParamType;
  private String ParamFlag;
  private String ParamDescr;
  private CommCommandParamValue ParamValue;
  
  /**
   * Every parameter gets its own value holder, so setParamValue never needs a null check.
   */
  public CommCommandParams(String name, Types t, String flag, String desc) {
    ParamName = name;
    ParamType = t;
    ParamFlag = flag;
    ParamDescr = desc;
    ParamValue = new CommCommandParamValue();    
  }
  
  /**
   * @return the paramName
   */
  public String getParamName() {
    return ParamName;
  }
  /**
   * @param name the paramName to set
   */
  public CommCommandParams setParamName(String name) {
    ParamName = name;
    return this;
  }
  /**
   * @return the paramType
   */
  public Types getParamType() {
    return ParamType;
  }
  /**
   * @param type the paramType to set
   */
  public CommCommandParams setParamType(Types type) {
    ParamType = type;
    return this;
  }
  /**
   * @return the paramFlag
   */
  public String getParamFlag() {
    return ParamFlag;
  }
  /**
   * @param flag the paramFlag to set
   */
  public CommCommandParams setParamFlag(String flag) {
    ParamFlag = flag;
    return this;
  }
  /**
   * @return the paramDescr
   */
  public String getParamDescr() {
    return ParamDescr;
  }
  /**
   * @param desc the paramDescr to set
   */
  public CommCommandParams setParamDescr(String desc) {
    ParamDescr = desc;
    return this;
  }
  
  /**
   * Checks only the declared type, never the value; any int passes for an INTEGER parameter.
   */
  public boolean validateParamValueType(int value) {
    if(ParamType == Types.INTEGER)
      return true;
    
    return false;
  }
  
  public boolean validateParamValueType(String value) {
    if(ParamType == Types.STRING)
      return true;
    
    return false;
  }
  
  /**
   * Stores without checking ParamType; the slot of the other type keeps its previous value (0 or
   * null at first).
   */
  public CommCommandParams setParamValue(int value) {
    ParamValue.IntParam = value;
    return this;
  }

  public CommCommandParams setParamValue(String value) {
    ParamValue.StringParam = value;
    return this;
  }

  /**
   * @return the paramValue
   */
  public CommCommandParamValue getParamValue() {
    // Returns the live holder, so later setParamValue calls show through it.
    return ParamValue;
  }
  
  /**
   * Inner class: each holder belongs to one CommCommandParams, which writes its private fields
   * directly.
   */
  public class CommCommandParamValue {
    private int IntParam;
    private String StringParam;
    
    /**
     * @return the intParam
     */
    public int getIntParam() {
      return IntParam;
    }
    /**
     * @return the stringParam
     */
    public String getStringParam() {
      return StringParam;
    }
  }
  
  
}
