package de.tordelia.wizepanel.prot.basic;

import de.tordelia.wizepanel.core.WizePanelExceptions;

/**
 * Frame: type ID, length low, length high, content, CRC low, CRC high; the CRC covers the content
 * only.
 */
public class CommPackaging {

  static private final int COMM_PACKAGE_PROLOG_SIZE = 3;
  static private final int COMM_PACKAGE_EPILOG_SIZE = 2;
  static private final int COMM_PACKAGE_TOTAL_SIZE = COMM_PACKAGE_PROLOG_SIZE + COMM_PACKAGE_EPILOG_SIZE;

  static private final int COMM_PACKAGE_CURRENT_TYPE_ID = 0x51;
  
  static public int[] makePacket(int[] content) {
    int[] packData = new int[content.length + COMM_PACKAGE_TOTAL_SIZE];
    // Prolog is - packet ID, packet size, packet size
    packData[0] = COMM_PACKAGE_CURRENT_TYPE_ID;
    // Only the low 16 bits of content.length are stored; 300 becomes 0x2C, 0x01 and the packet has
    // 305 elements.
    packData[1] = (content.length & 0xff);
    packData[2] = ((content.length >> 8) & 0xff);
    // Copy the rest (the content itself
    System.arraycopy(content, 0, packData, COMM_PACKAGE_PROLOG_SIZE, content.length);
    // The epilog is the CRC16 in both bytes
    long crc = CalcCrc(content, content.length);
    packData[COMM_PACKAGE_PROLOG_SIZE + content.length] = (int) (crc & 0xff);
    packData[COMM_PACKAGE_PROLOG_SIZE + content.length + 1] = (int) ((crc >> 8) & 0xff);
    return packData;
  }    
  
  static public int[] findPacket(int[] packData) throws WizePanelExceptions {
    
    // Check for valid packet ID and locate the packet in the buffer.
    int startIndex = 0;
    // The first element equal to the type ID is taken as the start; a later failure throws instead
    // of scanning further.
    while(startIndex < packData.length) {
      if(packData[startIndex] == COMM_PACKAGE_CURRENT_TYPE_ID)
        break;
      startIndex++;
    }
    
    if(startIndex >= packData.length)
      throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET, "Could not find the packet header.");

    // Check the packet size  - we shall not receive "partial" packets...
    if(startIndex + COMM_PACKAGE_PROLOG_SIZE - 1 >= packData.length)
      throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET, "Packet has not enough bytes.");

    // describe packet size here
    int packSize = 0;
    // Turns elements stored as signed bytes into 0..255 (-44 becomes 212); elements already in
    // that range pass unchanged.
    packSize = (packData[startIndex + 1] < 0 ? 256 + packData[startIndex + 1] : packData[startIndex + 1]) 
         + ((packData[startIndex + 2] < 0 ? 256 + packData[startIndex + 2] : packData[startIndex + 2]) << 8);

    // Safety measure
    if(packSize > (packData.length - (startIndex + COMM_PACKAGE_TOTAL_SIZE)))
      throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET, "Invalid packet length.");
  
    // Extract the packet
    int[] packet = new int[packSize];
    System.arraycopy(packData, startIndex + COMM_PACKAGE_PROLOG_SIZE, packet, 0, packet.length);

    // Calculate CRC from the received data
    Long crc1 = CalcCrc(packet, packet.length);
    int[] crc1buf = new int[2];
    crc1buf[0] = (int) (crc1 & 0xff);
    crc1buf[1] = (int) ((crc1 >> 8) & 0xff);
    
    // Get CRC
    int[] crc2buf = new int[2];
    // Only the two bytes right after the content are compared; data after them is ignored.
    crc2buf[0] = packData[startIndex + COMM_PACKAGE_PROLOG_SIZE + packSize] & 0xff;
    crc2buf[1] = (packData[startIndex + COMM_PACKAGE_PROLOG_SIZE + packSize + 1]) & 0xff;

    // If there is no match - it is not that packet
    if((crc1buf[0] != crc2buf[0] || crc1buf[1] != crc2buf[1])) {
      throw new WizePanelExceptions(WizePanelExceptions.ErrorCodes.WP_DATA_ERROR_ID_CORRUPTED_PACKET, "Invalid CRC.");
    } 
    else {
      // Copy the data left after the found packet (not used further)
      int[] leftData = new int[packData.length - (packSize + (COMM_PACKAGE_TOTAL_SIZE + startIndex))];
      System.arraycopy(packData, packSize + COMM_PACKAGE_TOTAL_SIZE + startIndex, leftData, 0, leftData.length);
      int[] leftDataBuf = new int[leftData.length];
      System.arraycopy(leftData, 0, leftData, 0, leftData.length);
    }
    // Return the detected packet
    return packet;
  }    
  
  /**
   * Calculates CRC for the passed data
   * 
   * @param packData
   * @param packSize
   * @return correct CRC16 value for data given
   */
  static public long CalcCrc(int[] packData, int packSize)
  {
    // Weighted sum of the bytes; the weight grows by a fixed step per byte
    long crc = 0;
    // Weighted sum: byte weights are 0x85, 0x8B, 0x91 and so on, 6 more per byte.
    long factor = 0x00000085;
    long step = 0x00000006;
    for (int i = 0; i < packSize; i++)
    {
        // Only the low 8 bits of each element count, and only the first packSize elements.
        long c = packData[i] & 0xff;
        crc += c * factor;
        factor += step;
    }

    // Cut to 16 bits before the XOR, so the result always fits in two bytes.
    crc = (crc & 0xffff ) ^ 0xac5bl;
    
    return crc;
  }

  /**
   * @return the cOMM_PACKAGE_PROLOG_SIZE
   */
  static public int getCOMM_PACKAGE_PROLOG_SIZE() {
    return COMM_PACKAGE_PROLOG_SIZE;
  }

  /**
   * @return the cOMM_PACKAGE_EPILOG_SIZE
   */
  static public int getCOMM_PACKAGE_EPILOG_SIZE() {
    return COMM_PACKAGE_EPILOG_SIZE;
  }

  /**
   * @return the cOMM_PACKAGE_TOTAL_SIZE
   */
  static public int getCOMM_PACKAGE_TOTAL_SIZE() {
    return COMM_PACKAGE_TOTAL_SIZE;
  }
  
}
