/*
 * Holds one command parameter's definition (name, flag, description, required and file markers)
 * together with its current value. The value lives in an inner object with one slot per supported
 * type, and the declared type decides which slot setValue(String) fills and which one toString
 * reads. Setters return this for chaining, and every setValue marks the parameter as set, which
 * isSet reports.
 */
package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WpUtils;

public class CommCommandParams {

    public enum Types {
        INTEGER,
        STRING,
        BOOLEAN;
    }

    /**
     * Inner (non-static) so toString can reach the owning parameter; the owner creates exactly one
     * in its constructor and never reassigns it, so CommCommandParams.this.ParamValue is this same
     * object.
     */
    public class CommCommandParamValue {
        private Types ParamType;
        private int IntParam;
        private String StringParam;
        private boolean BooleanParam;

        public String getStringParam() {
            return StringParam;
        }

        public int getIntParam() {
            return IntParam;
        }

        public boolean getBooleanParam() {
            return BooleanParam;
        }

        @Override
        public String toString() {
            switch (this.ParamType) {
                case BOOLEAN:
                    return WpUtils.bool2str(CommCommandParams.this.ParamValue.BooleanParam);
                case INTEGER:
                    return String.valueOf(CommCommandParams.this.ParamValue.IntParam);
                case STRING:
                    return CommCommandParams.this.ParamValue.StringParam;
                default:
                    return "";
            }
        }
    }

    private String ParamName;
    private String ParamFlag;
    private String ParamDescr;
    private boolean required;
    private CommCommandParamValue ParamValue;
    private boolean is_set = false;
    private final boolean is_file;

    public CommCommandParams(String name, Types type, boolean is_file, String flag, String descr, boolean required) {
        this.ParamName = name;
        this.ParamFlag = flag;
        this.ParamDescr = descr;
        this.required = required;
        this.is_file = is_file;

        ParamValue = new CommCommandParamValue();
        ParamValue.ParamType = type;
    }

    public String getName () {
        return ParamName;
    }


    public CommCommandParams setParamName(String name) {
        this.ParamName = name;
        return this;
    }

    public Types getParamType() {
        return ParamValue.ParamType;
    }

    public CommCommandParams setParamType(Types type) {
        this.ParamValue.ParamType = type;
        return this;
    }

    public String getFlag() {
        return ParamFlag;
    }

    public CommCommandParams setParamFlag(String flag) {
        this.ParamFlag = flag;
        return this;
    }

    public String getDescr() {
        return ParamDescr;
    }

    public CommCommandParams setParamDescr(String descr) {
        this.ParamDescr = descr;
        return this;
    }

    /**
     * Checks only the declared type; the value argument itself is not inspected.
     */
    public boolean validateParamValueType(int value) {
        return (this.ParamValue.ParamType == Types.INTEGER);
    }

    public boolean validateParamValueType(String value) {
        return (this.ParamValue.ParamType == Types.STRING);
    }

    /**
     * Writes the integer slot whatever the declared type, so on a STRING parameter getString stays
     * unchanged while isSet turns true.
     */
    public CommCommandParams setValue(int value) {
        this.is_set = true;
        this.ParamValue.IntParam = value;
        return this;
    }

    /**
     * Converts the text according to the declared type. Example: an INTEGER parameter given "42"
     * stores 42, while "4x" fails to parse and stores 0, yet the parameter still counts as set.
     */
    public CommCommandParams setValue(String value) {
        this.is_set = true;
        switch (this.ParamValue.ParamType) {
            case INTEGER:
                try {
                    this.ParamValue.IntParam = Integer.parseInt(value, 10);
                } catch (NumberFormatException ignored) {
                    this.ParamValue.IntParam = 0;
                }
                break;
            case STRING:
                this.ParamValue.StringParam = value;
                break;
            case BOOLEAN:
                this.ParamValue.BooleanParam = WpUtils.str2bool(value);
                break;
        }
        return this;
    }

    public CommCommandParams setValue(boolean value) {
        this.is_set = true;
        this.ParamValue.BooleanParam = value;
        return this;
    }

    /**
     * Returns the inner value object itself, whose toString gives the text form for the declared
     * type.
     */
    public CommCommandParamValue getValue() {
        return ParamValue;
    }

    public String getString() {
        return ParamValue.StringParam;
    }

    public int getInteger() {
        return ParamValue.IntParam;
    }

    public boolean getBoolean() {
        return ParamValue.BooleanParam;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isSet() {
        return is_set;
    }

    public boolean isFile() {
        return is_file;
    }

}
