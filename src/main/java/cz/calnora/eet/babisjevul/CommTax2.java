/*
 * Decodes a taximeter packet into a Receipt made of items and a printable comment. processData
 * turns the hex-text bytes into byte values, takes the command code from bytes 4 and 5 and the
 * payload after byte 6, and parses further only if the code equals the selected command, J5 unless
 * setCommand changes it. processJ5 reads little-endian binary fields and seven tariff blocks, and
 * processST reads fixed-width text fields; both give every item the VAT set by setVat. An instance
 * holds only the command and the VAT, so a new one per packet, as the service uses it, carries no
 * state between packets.
 */
package cz.calnora.eet.babisjevul;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommTax2 {

  /**
   * VAT given to every Item this instance creates; it is 0 until setVat is called.
   */
  private double vat = 0f;
  private String command = "J5";

  private char asChar(int val) {return (char)val;}
  /**
   * Amounts are in hundredths: 1250 becomes 12.5.
   */
  private double asAmount(int val) {return ((double)val) / 100f;}
  /**
   * Parses the digit string as a number first, so "00001250" also becomes 12.5.
   */
  private double asAmount(String val) {return ((double)Double.valueOf(val)) / 100f;}
  /**
   * Inserts dots after the second and fourth characters; asTime splits "0930" into "09:30".
   */
  private String asDate(String val) {return val.substring(0,2) + "." + val.substring(2,4) + "." + val.substring(4);}
  private String asTime(String val) {return val.substring(0,2) + ":" + val.substring(2);}
  /**
   * Distances are in thousandths: 12345 becomes 12.345 km.
   */
  private double asDistance(int val) {return ((double)val) / 1000f;};
  /**
   * Formats with the device locale, so the decimal separator may be a comma.
   */
  private String asAmountStr(int v) { return String.format(Locale.getDefault(), "%.02f", asAmount(v)); }
  private String asDistanceStr(int v) { return String.format(Locale.getDefault(), "%.03f", asDistance(v)); }
  private String asDistanceStr(String v) { return String.format(Locale.getDefault(), "%.03f", asDistance(Integer.valueOf(v))); }

  private String asDatetimeStr(long data) {
    // taximeter time is in seconds since 1.1.2008 00:00 CET
    Date date = new Date((data + 1199142000L) * 1000L);
    SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy H:mm:ss", Locale.getDefault());
    return sdf.format(date);
  }

  /**
   * Reads fields from the converted byte array from index 7 on, least significant byte first; for
   * example 0x10, 0x27, 0, 0 gives 0x2710 = 10000. The array must reach index 183, the end of the
   * fare in the seventh tariff block; a shorter array throws, and the service's processData
   * catches it.
   */
  private Receipt processJ5(int[] data) {

    Receipt receipt = new Receipt();
    List<Item> items = new ArrayList<>();
    receipt.setItems(items);

    int driverIdNumber =            (data[ 7] +(data[ 8] <<  8) + (data[ 9] << 16) + (data[10] << 24));
    int tripSequentialNumber =      (data[11] + (data[12] <<  8));
    int shiftSequentialNumber =     (data[13] + (data[14] <<  8));
    int tripStartDatetime =         (data[15] +(data[16] <<  8) + (data[17] << 16) + (data[18] << 24));
    int tripEndDatetime =           (data[19] +(data[20] <<  8) + (data[21] << 16) + (data[22] << 24));
    int maxSpeed =                  (data[23] +(data[24] <<  8));
    int totalHiredDistance =        (data[25] +(data[26] <<  8) + (data[27] << 16) + (data[28] << 24));
    int tripFareIncome =            (data[29] +(data[30] <<  8) + (data[31] << 16) + (data[32] << 24));
    int tripExtras =                (data[33] +(data[34] <<  8) + (data[35] << 16) + (data[36] << 24));
    int flags =                     (data[37]);
    int virtualTripsInLastShift =   (data[38]);
    int hiredTripsInLastShift =     (data[39]);
    int emptyTrips =                (data[40]);

    // Bit 0 of flags marks a minimal trip, which suppresses every tariff item and bills the whole
    // fare as one item.
    boolean minimalTrip = (flags & 0x01) != 0;

    System.out.println("-------------");
    System.out.println("DECODED DATA:");
    System.out.println("-------------");
    System.out.println("driverIdNumber         : " + driverIdNumber);
    System.out.println("tripSequentialNumber   : " + tripSequentialNumber);
    System.out.println("shiftSequentialNumber  : " + shiftSequentialNumber);
    System.out.println("tripStartDatetime      : " + tripStartDatetime);
    System.out.println("tripEndDatetime        : " + tripEndDatetime);
    System.out.println("maxSpeed               : " + maxSpeed);
    System.out.println("totalHiredDistance     : " + totalHiredDistance);
    System.out.println("tripFareIncome         : " + tripFareIncome);
    System.out.println("tripExtras             : " + tripExtras);
    System.out.println("flags                  : " + flags);

    String comment =
                   "ZAČIATOK     " + asDatetimeStr(tripStartDatetime) + "\n" +
                   "KONIEC       " + asDatetimeStr(tripEndDatetime) + "\n" +
                   "JAZDA KM     " + asDistanceStr(totalHiredDistance) + " km\n";

    int pos = 41;
    int imposedTariffCount = 0;

    for(int i=0; i<7; i++) {

      // Java evaluates operands left to right, so the pos++ reads take consecutive bytes, least
      // significant first. Each block is 21 bytes: the index, four 4-byte values and four skipped
      // bytes.
      int tarifIndexChar =   data[pos++];
      int tarifAmountPerKm = (data[pos++] + (data[pos++]<<8) + (data[pos++]<<16) + (data[pos++]<<24));
      int tarifAmountPerHour = (data[pos++] + (data[pos++]<<8) + (data[pos++]<<16) + (data[pos++]<<24));
      int tarifHiredDistance = (data[pos++] + (data[pos++]<<8) + (data[pos++]<<16) + (data[pos++]<<24));
      int tarifFareIncome = (data[pos++] + (data[pos++]<<8) + (data[pos++]<<16) + (data[pos++]<<24));
      pos++;
      pos++;
      pos++;
      pos++;

      System.out.println("TARIFF");
      System.out.println("------");
      System.out.println("tarifIndexChar     : " + asChar(tarifIndexChar));
      System.out.println("tarifAmountPerKm   : " + asAmount(tarifAmountPerKm));
      System.out.println("tarifAmountPerHour : " + asAmount(tarifAmountPerHour));
      System.out.println("tarifHiredDistance : " + asDistance(tarifHiredDistance));
      System.out.println("tarifFareIncome    : " + asAmount(tarifFareIncome));

      // Imposed tariff (X) is taken only after another tariff was taken
      if(    tarifIndexChar > 0x00
          && !(tarifIndexChar == 0x58 && imposedTariffCount == 0)
          && tarifFareIncome > 0
          && !minimalTrip ) {

        // X is relabelled 7 in both the item name and the comment text.
        if(tarifIndexChar == 0x58)
          tarifIndexChar = 0x37; // X -> 7

        items.add(new Item("Cestovné sadzba č." + asChar(tarifIndexChar), 1.0d, asAmount(tarifFareIncome), vat));

        comment += "\n" +
                   "SADZBA Č." + asChar(tarifIndexChar) + "   EUR/KM  " + asAmountStr(tarifAmountPerKm) + " €\n" +
                   "             EUR/HOD " + asAmountStr(tarifAmountPerHour) + " €\n" +
                   "             KM      " + asDistanceStr(tarifHiredDistance) + " km\n";

        // Counts every tariff added, not only X; the count both permits X and decides the fallback
        // below.
        imposedTariffCount++;
      }
    }

    // Without the minimal flag and with no tariff item, the total fare becomes one agreed-price
    // item; with the flag it becomes the minimal-fare item. tripFareIncome is not added when
    // tariff items exist, so those items alone carry the fare.
    if(!minimalTrip) {
      if(imposedTariffCount == 0)
        items.add(new Item("Cena dohodou", 1.0d, asAmount(tripFareIncome), vat));
    } else {
      items.add(new Item("Minimálne cestovné", 1.0d, asAmount(tripFareIncome), vat));
    }
    
    System.out.println("\n" + comment);

    receipt.setComment(comment);
    // Extras are added after the fare items whenever they are non-zero, negative values included.
    if(asAmount(tripExtras) != 0)
      items.add(new Item("Príplatok", 1.0d, asAmount(tripExtras), vat));

    return receipt;
  }

  /**
   * Slices a fixed-width text record of at least 111 characters; a shorter one throws
   * StringIndexOutOfBoundsException. Amounts are 8-digit hundredths, so "00001250" gives 12.5.
   * Card number, expiry and authorization are read but masked in the log and never put into the
   * receipt, and tips only go to the log.
   */
  private Receipt processST(String data) {

    String carNumber =        data.substring(0, 10);
    String date =             asDate(data.substring(10, 18));
    String driverNumber =     data.substring(18, 26);
    String tripNumber =       data.substring(26, 32);
    double amount =           asAmount(data.substring(32, 40));
    double amountExtra =      asAmount(data.substring(40, 48));
    double amountTips =       asAmount(data.substring(48, 52));
    String timeStart =        asTime(data.substring(52, 56));
    String timeEnd =          asTime(data.substring(56, 60));
    String distanceTotal =     data.substring(60, 65);
    String distanceHired =     data.substring(65, 70);
    String typeOfTrip =        data.substring(70, 71);
    String paymentType =       data.substring(71, 72);
    String creditCardNumber =  data.substring(72, 92);
    String expirationDate =    data.substring(92, 96);
    String authoriz =          data.substring(96, 104);
    String batchNo =           data.substring(104, 108);
    String maxSpeed =          data.substring(108, 111);

    System.out.println("-------------");
    System.out.println("DECODED DATA:");
    System.out.println("-------------");
    System.out.println("Car number             : " + carNumber);
    System.out.println("Date                   : " + date);
    System.out.println("Driver number          : " + driverNumber);
    System.out.println("Trip consecutive number: " + tripNumber);
    System.out.println("Total fare amount      : " + amount);
    System.out.println("Extra amount           : " + amountExtra);
    System.out.println("Tips                   : " + amountTips);
    System.out.println("Start time             : " + timeStart);
    System.out.println("Ending time            : " + timeEnd);
    System.out.println("Total distance         : " + distanceTotal);
    System.out.println("Hired distance         : " + distanceHired);
    System.out.println("Type of trip           : " + typeOfTrip);
    System.out.println("Payment type           : " + paymentType);
    System.out.println("Credit card number     : ***");
    System.out.println("Expiration date        : ***");
    System.out.println("Authorization number   : ***");
    System.out.println("Batch number           : " + batchNo);
    System.out.println("Top speed reached      : " + maxSpeed);

    String comment =
      "ZAČIATOK     " + date + " " + timeStart + "\n" +
      "KONIEC       " + date + " " + timeEnd + "\n" +
      "JAZDA KM     " + asDistanceStr(distanceHired) + " km\n";

    System.out.println("\n" + comment);

    Receipt receipt = new Receipt();
    List<Item> items = new ArrayList<>();
    receipt.setItems(items);
    receipt.setComment(comment);

    // The fare item is added even when the fare is zero; extras only when they are non-zero.
    items.add(new Item("Cestovné", 1.0d, amount, vat));
    if(amountExtra != 0)
      items.add(new Item("Príplatok", 1.0d, amountExtra, vat));

    return receipt;
  }

  /**
   * Same dump format as the service's: values of 32 and above as characters, others as [XX].
   */
  private String toDump(byte[] buffer, int len) {
    StringBuffer dump = new StringBuffer();

    dump.append(len);
    dump.append(" bytes: ");

    for (int i = 0; i < len; i++) {
      int unsignedC = (int) buffer[i] & 0xff;
      dump.append(String.format((unsignedC >= 32) ? "%c" : "[%02X]", unsignedC));
    }
    return dump.toString();
  }

  /**
   * Expects len ASCII hex digits, two per byte, and gives null for an odd length; "4A35" becomes
   * {0x4A, 0x35}. A packet of fewer than seven bytes also gives null. Bytes 4 and 5 form the
   * command, byte 6 is the packet number, bytes 7 up to the last form the payload, and the last
   * byte, the LRC, is only logged.
   */
  public Receipt processData(byte[] intext, int len) {

    if((len % 2) != 0)
      return null;

    int[] data = new int[len/2];

    // each byte arrives as two hex digit characters
    for(int i=0; i<len; i+=2) {
      // Character.digit gives the value of one hex digit, 4 for '4' and 10 for 'A', so "4A" gives
      // (4 << 4) + 10 = 74.
      int value =  Character.digit(String.format("%c", intext[i]).charAt(0), 16) << 4;
                   value += Character.digit(String.format("%c", intext[i+1]).charAt(0), 16);
      data[i/2] = value;
    }

    System.out.println("===========");
    System.out.println("PACKET DATA: " + toDump(intext, len));

    if(data.length < 7)
      return null;

    int index = 7;

    String cmd = String.format("%c", data[4]);
    String subCmd = String.format("%c", data[5]);

    cmd += subCmd;

    // The payload as characters is used by processST; processJ5 reads the numeric array directly
    // with its own offsets.
    String commandData = "";
    while(index < data.length - 1) {
      commandData += String.format("%c", data[index++]);
    }

    int lrc = data[data.length - 1];

    System.out.println("--------------------");
    System.out.println("DECODED PACKET DATA:");
    System.out.println("--------------------");
    System.out.println("Source device ID       : " + data[0]);
    System.out.println("type                   : " + data[1]);
    System.out.println("Destination dev.ID     : " + data[2]);
    System.out.println("Device type            : " + data[3]);
    System.out.println("Command code           : " + cmd.substring(0, 1));
    System.out.println("Sub command code       : " + subCmd);
    System.out.println("Packet number          : " + data[6]);
    System.out.println("DATA                   : " + commandData.length() + " chars");
    System.out.println("LRC                    : " + String.format("%02X", lrc));
    System.out.println();

    // Packets of any other command, including unknown ones, give null before any field is parsed.
    if(!cmd.equals(command))
      return null;

    Receipt receipt = null;

    // A selected command other than ST or J5 matches no case and returns null.
    switch(cmd) {
      case "ST":
        receipt = processST(commandData);
        break;
      case "J5":
        receipt = processJ5(data);
        break;
    }

    return receipt;
  }

  /**
   * Selects which command processData accepts, such as "ST" for the text record format.
   */
  public void setCommand(String command) {
    this.command = command;
  }

  public void setVat(double tax) {
    this.vat = tax;
  }
}
