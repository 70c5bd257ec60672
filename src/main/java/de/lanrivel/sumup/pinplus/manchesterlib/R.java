package de.lanrivel.sumup.pinplus.manchesterlib;

public final class R
{
	private R()
	{
	}

	public static final class raw
	{
		public static final int silence = 2131886084;

		private raw()
		{
		}
	}
}
