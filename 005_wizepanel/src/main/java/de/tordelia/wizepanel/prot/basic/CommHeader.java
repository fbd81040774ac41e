package de.tordelia.wizepanel.prot.basic;

/**
 * @class CommHeader
 * @brief Support class encapsulates all 
 * header fields of the packet
 */
public class CommHeader {
  
  /**
   * Header is 18 bytes on the wire; multi-byte fields are little-endian.
   */
  private static final int COMM_HEADER_SIZE = 18;
  private static final int COMM_HEADER_DEFAULT_TYPE = 2;
  
  private int HeaderType = COMM_HEADER_DEFAULT_TYPE;      // byte
  private int SeqNum = 0;      // byte
  private int PackCount = 0;   // byte
  private int CommandId = 0;   // byte
  private int DestAddr = 0;    // longword
  private int PackLen = 0;     // word
  private int ActionCode = 0;  // byte
  private int ErrorCode = 0;   // byte
  private int HostIP = 0;      // longword
  private int HostPort = 0;    // word
  
  public CommHeader() {
    
  }
  
  /**
   * A buffer shorter than 18 elements is ignored without error and every field keeps its default.
   */
  public CommHeader(int buffer[]) {
    if(buffer.length >= getHeaderSize()) {
      // Each element is masked to 0..255, so values stored as signed bytes read as unsigned.
      this.HeaderType = (buffer[0] & 0xff);
      this.SeqNum = (buffer[1] & 0xff);
      this.PackCount = (buffer[2] & 0xff);
      this.CommandId = (buffer[3] & 0xff);
      
      // On the wire ActionCode sits at byte 4, before DestAddr at 5..8, unlike the field order
      // above.
      this.ActionCode = (buffer[4] & 0xff);
      
      this.DestAddr = (buffer[5] & 0xff);
      this.DestAddr |= ((buffer[6] & 0xff) << 8);
      this.DestAddr |= ((buffer[7] & 0xff) << 16);
      // The top byte shifted by 24 gives a negative int when it is 0x80 or more.
      this.DestAddr |= ((buffer[8] & 0xff) << 24);

      // Example: bytes 0x2C, 0x01 give PackLen 300.
      this.PackLen = (buffer[9] & 0xff);
      this.PackLen |= ((buffer[10] & 0xff) << 8);
      
      this.ErrorCode = (buffer[11] & 0xff);

      this.HostIP = (buffer[12] & 0xff);
      this.HostIP |= ((buffer[13] & 0xff) << 8);
      this.HostIP |= ((buffer[14] & 0xff) << 16);
      this.HostIP |= ((buffer[15] & 0xff) << 24);

      this.HostPort = (buffer[16] & 0xff);
      this.HostPort |= ((buffer[17] & 0xff) << 8);      
    }
  }
  
  public static int getHeaderSize() {
    return COMM_HEADER_SIZE;
  }
  
  /**
   * Writes bytes 0..11 only, so the buffer needs at least 12 elements; HostIP and HostPort are not
   * written and bytes 12..17 keep what the buffer holds.
   */
  public void buildHeader(int buffer[]) {
    buffer[0] = (HeaderType & 0xff);
    buffer[1] = (SeqNum & 0xff);
    buffer[2] = (PackCount & 0xff);
    buffer[3] = (CommandId & 0xff);

    buffer[4] = (ActionCode & 0xff);
    
    buffer[5] = (DestAddr & 0xff);
    buffer[6] = ((DestAddr >> 8) & 0xff);
    buffer[7] = ((DestAddr >> 16) & 0xff);
    buffer[8] = ((DestAddr >> 24) & 0xff);
    
    buffer[9] = (PackLen & 0xff);
    buffer[10] = ((PackLen >> 8) & 0xff);
    
    buffer[11] = (ErrorCode & 0xff);
    
  }

  @Override
  public String toString() {
    String sResult = "";
    sResult += ("HeaderType: " + this.HeaderType);
    sResult += ("SeqNum: " + this.SeqNum);
    sResult += ("PackCount: " + this.PackCount);
    sResult += ("CommandId: " + this.CommandId);

    sResult += ("ActionCode: " + this.ActionCode);

    // %h prints Integer.hashCode in hex, which is the value itself; -1 prints ffffffff.
    sResult += (String.format("DestAddr: %h", this.DestAddr));

    sResult += ("PackLen: " + this.PackLen);
    sResult += ("ErrorCode: " + this.ErrorCode);

    sResult += (String.format("HostIP: %h", this.HostIP));
    
    sResult += ("HostPort: " + this.HostPort);
    return sResult;
  }

  /**
   * Get Command Id
   * 
   * @return the commandId
   */
  public int getCommandId() {
    return CommandId;
  }

  /**
   * Set Command Id
   * 
   * @param commandId the commandId to set
   */
  public CommHeader setCommandId(int commandId) {
    CommandId = commandId;
    return this;
  }

  /**
   * Get Destination Address
   * 
   * @return the destAddr
   */
  public int getDestAddr() {
    return DestAddr;
  }

  /**
   * Set Destination Address
   * 
   * @param destAddr the destAddr to set
   */
  public CommHeader setDestAddr(int destAddr) {
    DestAddr = destAddr;
    return this;
  }

  /**
   * @return the packCount
   */
  public int getPackCount() {
    return PackCount;
  }

  /**
   * @param packCount the packCount to set
   */
  public CommHeader setPackCount(int packCount) {
    PackCount = packCount;
    return this;
  }

  /**
   * @return the packLen
   */
  public int getPackLen() {
    return PackLen;
  }

  /**
   * @param packLen the packLen to set
   */
  public CommHeader setPackLen(int packLen) {
    PackLen = packLen;
    return this;
  }

  /**
   * @return the seqNum
   */
  public int getSeqNum() {
    return SeqNum;
  }

  /**
   * @param seqNum the seqNum to set
   */
  public CommHeader setSeqNum(int seqNum) {
    SeqNum = seqNum;
    return this;
  }

  /**
   * @return the actionCode
   */
  public int getActionCode() {
    return ActionCode;
  }

  /**
   * @param actionCode the actionCode to set
   */
  public CommHeader setActionCode(int actionCode) {
    ActionCode = actionCode;
    return this;
  }

  /**
   * @return the errorCode
   */
  public int getErrorCode() {
    return ErrorCode;
  }

  /**
   * @param errorCode the errorCode to set
   */
  public CommHeader setErrorCode(int errorCode) {
    ErrorCode = errorCode;
    return this;
  }

  /**
   * @return the headerType
   */
  public int getHeaderType() {
    return HeaderType;
  }

  /**
   * @param headerType the headerType to set
   */
  public CommHeader setHeaderType(int headerType) {
    HeaderType = headerType;
    return this;
  }

  /**
   * @return the hostIP
   */
  public int getHostIP() {
    return HostIP;
  }

  /**
   * @param hostIP the hostIP to set
   */
  public CommHeader setHostIP(int hostIP) {
    HostIP = hostIP;
    return this;
  }

  /**
   * @return the hostPort
   */
  public int getHostPort() {
    return HostPort;
  }

  /**
   * @param hostPort the hostPort to set
   */
  public CommHeader setHostPort(int hostPort) {
    HostPort = hostPort;
    return this;
  }

}
