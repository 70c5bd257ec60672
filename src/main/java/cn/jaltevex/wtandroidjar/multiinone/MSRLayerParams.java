/*
 * Serializable parameter holders that MSRProto encodes into and decodes from its layer slots:
 * layer 1 settings, the layer 2 scan-code table index, and layers 3 to 11 as raw data.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import java.io.Serializable;

public class MSRLayerParams
{
	public static class MSRLayer1Params implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		/**
		 * The six start and end characters go into layer 1 data values 0 to 5 in this order.
		 */
		public char ch1ss;
		public char ch1es;
		public char ch2ss;
		public char ch2es;
		public char ch3ss;
		public char ch3es;
		/**
		 * These five flags are packed into bits 0, 2, 3, 4 and 5 of layer 1 value 6.
		 */
		public boolean beepFlag;
		public boolean ibmFlag;
		public boolean checkFormatFlag;
		public boolean usbModeFlag;
		public boolean newFlag;
		/**
		 * Each card value plus 48 fills value 7, 8 or 9, with its enter flag at bit 2; decoding
		 * keeps only the low two bits of the card value.
		 */
		public int card1;
		public boolean chard1EnterFlag;
		public int card2;
		public boolean chard2EnterFlag;
		public int card3;
		public boolean chard3EnterFlag;
		
		/**
		 * The iButton start, type and length fields each occupy a 4-bit nibble of values 10 to 13,
		 * so only 0 to 15 survive decoding.
		 */
		public int iButtonOnOffsetStart;
		public int iButtonOnOffsetType;
		public int iButtonOnOffsetLen;
		public boolean iButtonOnBeepFlag;
		public int iButtonOffOffsetStart;
		public int iButtonOffOffsetType;
		public int iButtonOffOffsetLen;
		public boolean iButtonOffBeepFlag;
		public char iButtonss;
		public char iButtones;
		public char jis2ss;		// mark start of jis2 data
		public char jis2es;		// mark end of jis2 data
		
		public MSRLayer1Params()
		{}
		
		public MSRLayer1Params(char ch1ss, char ch1es, 
				char ch2ss, char ch2es, char ch3ss, char ch3es,
				boolean beepFlag, boolean ibmFlag, boolean checkFormatFlag, 
				boolean usbModeFlag, boolean newFlag,
				int card1, boolean chard1EnterFlag, 
				int card2, boolean chard2EnterFlag,
				int card3, boolean chard3EnterFlag,
				int iButtonOnOffsetStart, int iButtonOnOffsetType, int iButtonOnOffsetLen,
		        boolean iButtonOnBeepFlag, int iButtonOffOffsetStart,
				int iButtonOffOffsetType, int iButtonOffOffsetLen,
				boolean iButtonOffBeepFlag, char iButtonss, char iButtones, 
				char jis2ss, char jis2es)
		{
			this.ch1ss = ch1ss; 
			this.ch1es = ch1es; 
			this.ch2ss = ch2ss;
			this.ch2es = ch2es;
			this.ch3ss = ch3ss;
			this.ch3es = ch3es;
			this.beepFlag = beepFlag;
			this.ibmFlag = ibmFlag;
			this.checkFormatFlag = checkFormatFlag;
			this.usbModeFlag = usbModeFlag;
			this.newFlag = newFlag;
			this.card1 = card1;
			this.chard1EnterFlag = chard1EnterFlag;
			this.card2 = card2;
			this.chard2EnterFlag = chard2EnterFlag;
			this.card3 = card3;
			this.chard3EnterFlag = chard3EnterFlag;
			this.iButtonOnOffsetStart = iButtonOnOffsetStart;
			this.iButtonOnOffsetType = iButtonOnOffsetType;
			this.iButtonOnOffsetLen = iButtonOnOffsetLen;
			this.iButtonOnBeepFlag = iButtonOnBeepFlag;
			this.iButtonOffOffsetStart = iButtonOffOffsetStart;
			this.iButtonOffOffsetType = iButtonOffOffsetType;
			this.iButtonOffOffsetLen = iButtonOffOffsetLen;
			this.iButtonOffBeepFlag = iButtonOffBeepFlag;
			this.iButtonss = iButtonss;
			this.iButtones = iButtones;
			this.jis2ss = jis2ss;
			this.jis2es = jis2es;
		}
	}
	
	public static class MSRLayer2Params implements Serializable
	{
		private static final long serialVersionUID = 2L;
		
		/**
		 * Row of MSRConstants.HID_SCANCODE used by buildMSRLayer2Data; it is stored as layer 2's
		 * first data value.
		 */
		public int index;
		
		public MSRLayer2Params()
		{}
		
		public MSRLayer2Params(int index)
		{
			this.index = index;
		}
	}
	
	public static class MSRLayerNParam implements Serializable
	{
		private static final long serialVersionUID = 3L;
		
		/**
		 * Layer number, accepted by MSRProto only from 3 to 11; asciiMode sets bit 4 of the stored
		 * layer number.
		 */
		public int n;
		public boolean asciiMode;
		public int[] data;
		
		public MSRLayerNParam()
		{}
		
		public MSRLayerNParam(int n, boolean asciiMode, int[] data)
		{
			this.n = n;
			this.asciiMode = asciiMode;
			this.data = data;
		}
		
		/**
		 * Compares only n and asciiMode and requires the exact class, so two params for the same
		 * layer and mode are equal even when their data differ.
		 */
		@Override
		public  boolean equals(Object obj) 
		{
	        if (obj == null) 
	        {
	            return false;
	        }
	        
	        Class<MSRLayerNParam> clazz = MSRLayerNParam.class;
	        if (clazz != obj.getClass())
	        {
	        	return false;
	        }
	        else
	        {
	        	MSRLayerNParam nParam = (MSRLayerNParam)obj;
	        	return (n == nParam.n) && (asciiMode == nParam.asciiMode);
	        }
		}
	}
}
