/*
 * Decodes frames from a CommTax2 taximeter on top of UsbServiceTemplate's read loop. filterData
 * strips the status bytes at the start of each USB packet, then onRead collects bytes between
 * control characters. On end of text it acknowledges the frame and parses it into a Receipt. The
 * parse runs only if a 0x00 byte arrived less than 5 seconds earlier, and a receipt opens
 * ActivityMain with its items and comment.
 */
package cz.calnora.eet.babisjevul;

import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Servisa řídící komunikaci s taxametry CommTax2.
 */
public class UsbServiceCommtax2 extends UsbServiceTemplate {
    private static final int MODEM_STATUS_HEADER_LENGTH = 2;
    /**
     * Frame buffer filled by onRead; bytes past its 10240-byte capacity are dropped.
     */
    private byte[] data = new byte[10240];
    private int len = 0;
    /**
     * Time of the last 0x00 byte; 0 means no print request is pending.
     */
    private long printTime = 0;


    @Override
    public int filterData(byte[] data, int len) {

    	if (len < MODEM_STATUS_HEADER_LENGTH) {
    		return 0; // neni co zpracovavat
    	}
    	
        // odfiltrovat hlavicky status bytes
    	
        final int maxPacketSize = usbEndPointIn.getMaxPacketSize();
        // Example: maxPacketSize 64 and len 130 give 3 packets; 62 bytes each move from offsets 2
        // and 66 to 0 and 62, the last packet holds only its header, and 130 - 3*2 = 124 is
        // returned.
        int numOfPackets = (len+maxPacketSize-1)/maxPacketSize;
        
        int src = MODEM_STATUS_HEADER_LENGTH;
        int dst;
        int srcLen = maxPacketSize-MODEM_STATUS_HEADER_LENGTH; 
        
        for (int i=0;i<numOfPackets;i++) {
        	
        	if (i == numOfPackets-1) { // posledni paket
        		// Payload length of the last, possibly short packet; it is zero or less when that
        		// packet holds only its header.
        		srcLen = len-i*maxPacketSize-MODEM_STATUS_HEADER_LENGTH;
        	}

        	dst = maxPacketSize-MODEM_STATUS_HEADER_LENGTH;
        	if (srcLen > 0) {
                // Copying within one array works because each destination starts at or before its
                // source.
                System.arraycopy(data, src, data, dst*i, srcLen);
        	}
            
            src += maxPacketSize;
        }
        int receivedDataLen = len-numOfPackets*MODEM_STATUS_HEADER_LENGTH;

        return receivedDataLen;
    }

    @Override
    public void onRead(byte[] recv, int recvLen) {
        // A negative recvLen from a failed read skips the loop.
        for (int i=0;i<recvLen;i++) {
        	byte b = recv[i];
            switch (b & 0xFF) {
                case 0x00:
                	printTime = System.currentTimeMillis();
                	break;
                case 0x01: // start of heading
                case 0x02: // start of text
                	len = 0;
                	break;
                case 0x03: // end of text
                	// The ACK byte is sent for every end of text, even when the frame is not
                	// processed.
                	super.sendData(new byte[]{6});
                	if (System.currentTimeMillis()-printTime < 5000) {
                		Receipt receipt = processData();
                		// Resetting printTime makes a later frame wait for a fresh 0x00 within
                		// 5000 ms.
                		if (receipt != null)
                			printTime = 0; // reset print time for subsequent print command
                	}
                	break;
                case 0x04: // end of transmission
                case 0x06: // acknowledge
                case 0x15: // not acknowledge
                	break;
                default:
                	if (len < this.data.length) {
                		this.data[len++]=b;
                	}
            }
        }
    }

    @Override
    public void setSerialParams(UsbDeviceConnection usbDeviceConnection) {
        // Three vendor OUT control requests (request type 0x40), each with a 5000 ms timeout, sent
        // once per connection before the read thread starts.
        usbDeviceConnection.controlTransfer(0x40, 0, 0, 0, null, 0, 5000);
        usbDeviceConnection.controlTransfer(0x40, 0x03, 16696, 0, null, 0, 5000);
        usbDeviceConnection.controlTransfer(0x40, 0x04, 0x8, 0, null, 0, 5000);
    }

    private Receipt processData() {
    	Receipt receipt = null;
    	
        try {
            // A new parser is made for each frame, with the VAT rate read from Configuration at
            // that moment.
            CommTax2 taximeter = new CommTax2();

            taximeter.setVat(Configuration.getDefaultTax(this));

            receipt = taximeter.processData(this.data, this.len);
            if (receipt != null) {
                // bylo prijato data z taxametru, pipnout informacni pipnuti
                beep();

                Intent intent = new Intent(this, ActivityMain.class);
                intent.setAction("ACTION_PROCESS_RECEIPT");
                intent.putExtra("items", DataHelper.getItemsAsJsonString(receipt.getItems()));
                intent.putExtra("comment", receipt.getComment());

                // NEW_TASK is required to start an activity from a service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        } catch (Exception e) {
            // Exceptions are only logged; if parsing threw, null is returned and printTime stays
            // set.
            e.printStackTrace();
        }
        
        return receipt;
    }
}
