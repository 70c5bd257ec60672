/*
 * Holds the device configuration as eleven layer slots in the static allLayers array, shared by
 * every caller, where slot n-1 holds layer n. The build methods encode parameter objects into slot
 * 0, slot 1 and slots 2 to 10. constructMSRConfigData flattens every valid slot into num, length,
 * data records for Msr.protoWriteConfig, and deconstructMSRConfigData parses the same record
 * format back into slots. The resolve methods decode slots back into parameter objects, so they
 * need the slot filled by a build or deconstruct call first.
 */
package cn.jaltevex.wtandroidjar.multiinone;

import android.util.Log;

import cn.jaltevex.wtandroidjar.multiinone.MSRLayerParams.MSRLayer1Params;
import cn.jaltevex.wtandroidjar.multiinone.MSRLayerParams.MSRLayer2Params;
import cn.jaltevex.wtandroidjar.multiinone.MSRLayerParams.MSRLayerNParam;

import java.util.ArrayList;
import java.util.List;

public class MSRProto
{
	public static MSRLayer[] allLayers = new MSRLayer[11];
	
	static
	{
		// Placeholders have num -1 and null data, so constructMSRConfigData skips them and
		// resolveMSRLayerN returns null for them.
		for (int i=0; i<allLayers.length; i++)
		{
			allLayers[i] = new MSRLayer();
		}
	}
	
	/**
	 * Row-major flattening of the first dim1 rows and dim2 columns; {{a,b},{c,d}} gives {a,b,c,d}.
	 */
	private static int[] arr2ToArr1(int[][] inArr, int dim1, int dim2)
	{
		int[] ret = new int[dim1 * dim2];
		
		int index = 0;
		for (int i=0; i<dim1; i++)
		{
			for (int j=0; j<dim2; j++)
			{
				ret[index++] = inArr[i][j];
			}
		}
		
		return ret;
	}
	
	private static byte b2i(boolean b)
	{
		return (byte) (b == true ? 1 : 0);
	}
	
	public static void buildMSRLayer1Data(MSRLayer1Params params)
	{
		MSRLayer layer = new MSRLayer(1, 30);
		
		int[] tmpData = new int[30];
		
		tmpData[0] = params.ch1ss;
		tmpData[1] = params.ch1es;
		tmpData[2] = params.ch2ss;
		tmpData[3] = params.ch2es;
		tmpData[4] = params.ch3ss;
		tmpData[5] = params.ch3es;
		
		// Bit 1 stays unused; e.g. only beepFlag and usbModeFlag set gives 0x11.
		tmpData[6] = 
				  (b2i(params.beepFlag) << 0)
				| (b2i(params.ibmFlag) << 2)
				| (b2i(params.checkFormatFlag) << 3)
				| (b2i(params.usbModeFlag) << 4)
				| (b2i(params.newFlag) << 5);
		// card1 = 1 with the enter flag gives 49 | 4 = 53 (0x35).
		tmpData[7] = 
				  ((params.card1 + 48) << 0)
				| (b2i(params.chard1EnterFlag) << 2);
		tmpData[8] = 
				  ((params.card2 + 48) << 0)
				| (b2i(params.chard2EnterFlag) << 2);

		tmpData[9] = 
				  ((params.card3 + 48) << 0)
				| (b2i(params.chard3EnterFlag) << 2);

		// Low nibble holds the start, high nibble the type: start 3 and type 2 give 0x23.
		tmpData[10] = 
				          (params.iButtonOnOffsetStart << 0)
				        | (params.iButtonOnOffsetType << 4);
		tmpData[11] = 
				          (params.iButtonOnOffsetLen << 0)
				        | (b2i(params.iButtonOnBeepFlag) << 4);
		tmpData[12] = 
				          (params.iButtonOffOffsetStart << 0)
				        | (params.iButtonOffOffsetType << 4);
		tmpData[13] = 
				          (params.iButtonOffOffsetLen << 0)
				        | (b2i(params.iButtonOffBeepFlag) << 4);
		tmpData[14] = params.iButtonss;
		tmpData[15] = params.iButtones;
		tmpData[16] = params.jis2ss;
		tmpData[17] = params.jis2es;
		// Clears bit 8 of every value, e.g. 0x1A5 becomes 0xA5; values 18 to 29 stay 0.
		for (int i=0; i<30; i++)
		{
			tmpData[i] = tmpData[i] & ~0x100;  
		}
		
		System.arraycopy(tmpData, 0, layer.data, 0, 30);
		
		allLayers[0] = layer;
	}
	
	public static void buildMSRLayer2Data(int index)
	{
		int[][] origData = MSRConstants.HID_SCANCODE[index];
		
		int[] scanCode = arr2ToArr1(origData, 96, 2);
		
		// 96 rows of 2 flatten to 192 values; the layer is 191 long, holding the index and then
		// the first 190 scan-code values.
		MSRLayer layer = new MSRLayer(2, scanCode.length+1-2);
		
		layer.data[0] = index;
		
		System.arraycopy(scanCode, 0, layer.data, 1, layer.dataLen - 1);
		
		allLayers[1] = layer;
		
		Log.e("msrlog", "buildMSRLayer2Data " + layer.dataLen);
	}
	
	public static void buildMSRLayerNData(MSRLayerNParam nParam)
	{
		int n = nParam.n;
		boolean asciiMode = nParam.asciiMode;
		int[] data = nParam.data;
		
		if (n<3 || n>11 )
			return ;
		
		int num = n;
		if (asciiMode)
		{
			// Bit 4 marks ASCII mode, e.g. layer 5 becomes 0x15; deconstruct and resolveMSRLayerN
			// read this bit back.
			num |= 0x10;
		}
		MSRLayer layer = new MSRLayer(num, data.length);
		// Empty data still takes the slot, but the slot is marked invalid so it is never sent.
		if (0 == layer.dataLen || null == layer.data || layer.dataLen < 1)
		{
			layer.num = MSRLayer.INVALIND_LAYER_NUM;
		}
		else
			System.arraycopy(data, 0, layer.data, 0, data.length);
		
		allLayers[n-1] = layer;
	}
	
	public static void invalidateMSRLayerNData(int n)
	{
		// Keeps the slot's data and length; n outside 1 to 11 throws
		// ArrayIndexOutOfBoundsException.
		allLayers[n - 1].num = MSRLayer.INVALIND_LAYER_NUM;
	}
	
	public static void clearLayerNDatas()
	{
		// Starts at slot 2, so layers 1 and 2 survive.
		for (int i=2; i<allLayers.length; i++)
		{
			allLayers[i].num = MSRLayer.INVALIND_LAYER_NUM;
			allLayers[i].data = null;
			allLayers[i].dataLen = 0;
		}
	}
	
	/**
	 * Each valid slot adds num, dataLen and its data; layer 1 alone gives {1, 30, ...} and returns
	 * 32. dest must have room for every record.
	 */
	public static int constructMSRConfigData(int[] dest)
	{
		if (null == dest)
			return 0;
		
		int index = 0;
		for (MSRLayer layer : allLayers)
		{
			if (null == layer)
				continue;
			if (layer.num == MSRLayer.INVALIND_LAYER_NUM)
				continue;
			dest[index++] = layer.num;
			dest[index++] = layer.dataLen;
			System.arraycopy(layer.data, 0, dest, index, layer.dataLen);
			index += layer.dataLen;
		}
		
		return index;
	}
	
	public static int deconstructMSRConfigData(int[] src)
	{
		if (null == src)
			return 0;
		
		int srcIndex = 0;
		// A value of 0 or less where a layer number is expected ends the parse; the return value
		// counts the values consumed.
		while (src[srcIndex] > 0)
		{
			int layerNum = src[srcIndex];
			++srcIndex;			
			MSRLayer msrLayer = new MSRLayer();
			msrLayer.num = layerNum;
			msrLayer.dataLen = src[srcIndex];
			++srcIndex;
			msrLayer.data = new int[msrLayer.dataLen];
			System.arraycopy(src, srcIndex, msrLayer.data, 0, msrLayer.dataLen);
			srcIndex += msrLayer.dataLen;
			
			int index = layerNum;
			
			// Numbers above 16 carry the ASCII bit, so the low nibble picks the slot: 0x15 goes to
			// slot 4. Other numbers outside 1 to 11 are skipped after their data is consumed.
			if (layerNum > 16)
			{
				index &= 0x0f;
				allLayers[index-1] = msrLayer;
			}
			else
			{
				index--;
				
				if (index < 0 || index > 10)
					continue;
				allLayers[index] = msrLayer;
			}
		}		
		
		return srcIndex;
	}

	public static MSRLayer1Params resolveMSRLayer1()
	{
		MSRLayer1Params layer1 = new MSRLayer1Params();
		
		MSRLayer msrLayer = allLayers[0];
		int[] src = msrLayer.data;
		layer1.ch1ss = (char)src[0];
		layer1.ch1es = (char)src[1];
		layer1.ch2ss = (char)src[2];
		layer1.ch2es = (char)src[3];
		layer1.ch3ss = (char)src[4];
		layer1.ch3es = (char)src[5];
		
		layer1.beepFlag = ((src[6] >> 0) & 0x01) == 1;
		layer1.ibmFlag = ((src[6] >> 2) & 0x01) == 1;
		layer1.checkFormatFlag = ((src[6] >> 3) & 0x01) == 1;
		layer1.usbModeFlag = ((src[6] >> 4) & 0x01) == 1;
		layer1.newFlag = ((src[6] >> 5) & 0x01) == 1;
		
		// Only the low two bits are read back: 0x35 gives card 1 with the enter flag set.
		layer1.card1 = (src[7]) &0x03;
		layer1.chard1EnterFlag = ((src[7] >> 2) & 0x01) == 1;
		layer1.card2 = (src[8]) & 0x03;
		layer1.chard2EnterFlag = ((src[8] >> 2) & 0x01) == 1;
		layer1.card3 = (src[9]) & 0x03;
		layer1.chard3EnterFlag = ((src[9] >> 2) & 0x01) == 1;
		
		layer1.iButtonOnOffsetStart = (char) ((src[10]) & 0x0f);
		layer1.iButtonOnOffsetType = (char) ((src[10] >> 4) & 0x0f);
		layer1.iButtonOnOffsetLen = (char) (src[11] & 0x0f);
		layer1.iButtonOnBeepFlag = ((src[11] >> 4) & 0x01) == 1;
		
		layer1.iButtonOffOffsetStart = (char) (src[12] & 0x0f);
		layer1.iButtonOffOffsetType = (char) ((src[12] >> 4) & 0x0f);
		layer1.iButtonOffOffsetLen = (char) (src[13] & 0x0f);
		layer1.iButtonOffBeepFlag = ((src[13] >> 4) & 0x01) == 1;
		
		layer1.iButtonss = (char) src[14];
		layer1.iButtones = (char) src[15];
		layer1.jis2ss = (char) src[16];
		layer1.jis2es = (char) src[17];
		
		System.arraycopy(msrLayer.data, 0, src, 0, src.length);
		
		return layer1;
	}
	
	public static MSRLayer2Params resolveMSRLayer2()
	{
		MSRLayer2Params layer2 = new MSRLayer2Params();
		
		MSRLayer layer = allLayers[1];
		layer2.index = layer.data[0];
		
		return layer2;
	}
	
	public static MSRLayerNParam resolveMSRLayerN(int n)
	{
		// Returns null for n outside 3 to 11 or an invalid slot; otherwise the data is returned as
		// a new array.
		if (n<3 || n>11)
			return null;
		
		MSRLayer layer = allLayers[n-1];
		
		if (layer.num == MSRLayer.INVALIND_LAYER_NUM)
			return null;
		
		MSRLayerNParam nParam = new MSRLayerNParam();
		nParam.n = n;
		nParam.asciiMode = ((layer.num >> 4) & 0x01) == 1;
		nParam.data = new int[layer.dataLen];
		System.arraycopy(layer.data, 0, nParam.data, 0, layer.dataLen);
		
		return nParam;
	}
	
	public static List<MSRLayerNParam> resolveMSRLayerNs()
	{
		List<MSRLayerNParam> ret = new ArrayList<MSRLayerNParam>();
		MSRLayerNParam nParam = null;
		
		// Absent layers are left out, so list positions do not match layer numbers.
		for (int i=3; i<12; i++)
		{
			nParam = resolveMSRLayerN(i);
			
			if (null != nParam)
				ret.add(nParam);
		}

		return ret;
	}
}
