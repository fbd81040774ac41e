/*
 * Carries a byte payload and a numeric protocol type, convertible to and from JSON text with the
 * bytes encoded through UpiUtils under the key bytes.
 */
package de.tordelia.wizepanel.upi.engine.dispatchers;

import de.tordelia.wizepanel.prot.comm.types.SendDataHeader;
import de.tordelia.wizepanel.upi.UpiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCommand
{
    private static final String  BYTES = "bytes";
    private static final String  TYPE = "type";
    private byte []bytes;
    private int  type;

    public DataCommand(final byte []bytes, final SendDataHeader.Type type)
    {
        this.bytes = bytes;
        this.type = type.value;
    }
    /**
     * On malformed JSON the fields keep their defaults, null bytes and type 0; if only the type is
     * missing, bytes is already set and type stays 0.
     */
    public DataCommand(String jsonobj)
    {
        try
        {
            JSONObject o = new JSONObject(jsonobj);
            this.bytes = UpiUtils.base642data(o.getString(BYTES));
            this.type = o.getInt(TYPE);
        }
        catch (JSONException e) { }
    }
    /**
     * A failed put leaves its key out, so the output can be as small as {}.
     */
    public String toString() 
    {
        JSONObject o = new JSONObject();
        try
        {
            o.put(BYTES, UpiUtils.data2base64(this.bytes));
            o.put(TYPE, this.type);
        }
        catch (JSONException e) { }
        return o.toString();
    }
    
    public byte []bytes() { return this.bytes; }
    public int    type()  { return this.type; }
}
