/*
 * One configuration layer record: a layer number, a length and that many data values, where num -1
 * marks the layer as absent.
 */
package cn.jaltevex.wtandroidjar.multiinone;

public class MSRLayer
{
	public static final int INVALIND_LAYER_NUM = -1;
	
	public int num = INVALIND_LAYER_NUM;
	public int dataLen;
	public int[] data;
	
	public MSRLayer(int num, int len)
	{
		this.num = num;
		this.dataLen = len;
		this.data = new int[dataLen];
	}
	
	public MSRLayer()
	{}
	
	public void setData(int[] data)
	{
		if (null == data)
			return ;
		if (data.length != this.dataLen)
			return ;
		System.arraycopy(data, 0, this.data, 0, dataLen);
	}
}
