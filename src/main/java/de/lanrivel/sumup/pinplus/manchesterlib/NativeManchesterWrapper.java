/*
 * Connects Android audio I/O to a native Manchester codec loaded from the NativeManchesterWrapper
 * library, through one shared instance created by getInstance. Audio runs on one of two paths
 * chosen by the static OpenSL flag. One is the inherited AudioWrapper stack, whose process hook
 * pulls encoded output samples from native code and pushes captured samples into it; the other is
 * native OpenSL calls. send queues data for encoding on one worker thread, and native code reports
 * results through nativeOnSent and nativeOnReceived. Those hop onto a second single thread and
 * reach the current delegate. The sample rate and OpenSL flag are static and shared by all these
 * paths.
 */
package de.lanrivel.sumup.pinplus.manchesterlib;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NativeManchesterWrapper extends AudioWrapper implements NativeManchesterListener
{
	private native void addSamples(short[] samples);

	private native void getOutputSamples(int bufSizeShorts, short[] outBuf);

	private native long openSLOpen(int sampleRate, int bufferSize, int ioBufferSize);

	private native boolean openSLIsRunning();

	private native void openSLClose();

	private native int openSLStart();

	private native void openSLStop();

	private native void sendData(byte[] data, float dataRate, float sampleRate);

	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final String LOG_TAG = NativeManchesterWrapper.class.getSimpleName();
	/**
	 * Single worker thread, so sends are encoded one at a time in submission order.
	 */
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
	/**
	 * Separate single thread, so listener callbacks run in order and never on the native caller's
	 * thread.
	 */
	private static final ExecutorService callbackExecutorService = Executors.newSingleThreadExecutor();

	private static boolean sUseOpenSL = false;

	private static int sDataBufferShortsCount;

	private static int sTrackBufferBytesCount;

	/**
	 * Volatile because it is read on the callback thread and written under the instance lock.
	 */
	private volatile NativeManchesterListener delegate;

	private boolean hasDelegate;

	private static volatile NativeManchesterWrapper sInstance;

	// Sample rate of the audio stack
	private static int sSampleRate;

	/**
	 * Divisor of the sample rate that gives the data rate; volatile since send reads it on the
	 * worker thread without the lock.
	 */
	private volatile int mSampleRateDivider = 8;

	static
	{
		System.loadLibrary("NativeManchesterWrapper");
	}

	private NativeManchesterWrapper(int sampleRate, int bufferShort) throws IOException
	{
		super(sampleRate, bufferShort);
	}

	/**
	 * Makro to get an instance of the wrapper.
	 *
	 * @return the shared instance
	 */
	public synchronized static NativeManchesterWrapper getInstance() throws IOException
	{
		// Later calls return the first instance unchanged; the audio sizes are computed only on
		// first creation.
		if (sInstance != null) return sInstance;

		sSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

		// Ermittle die optimale Buffergröße (Abgespielt wird nur Stereo)
		sTrackBufferBytesCount = AudioTrack.getMinBufferSize(sSampleRate,
				AudioFormat.CHANNEL_IN_STEREO, ENCODING);

		// Each 16-bit PCM sample takes two bytes, so a minimum of 3840 bytes becomes 1920 shorts.
		sDataBufferShortsCount = sTrackBufferBytesCount / 2;

		sInstance = new NativeManchesterWrapper(sSampleRate, sDataBufferShortsCount);

		return sInstance;
	}

	// Called from native code
	private static void nativeOnSent(final int data)
	{
		callbackExecutorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the delegate when the task runs, not when native code called, and needs
				// sInstance to exist by then.
				NativeManchesterListener listener = NativeManchesterWrapper.sInstance.delegate;
				if (listener != null)
				{
					listener.onSent(data);
				}
			}
		});
	}

	// Called from native code
	private static void nativeOnReceived(final int type, final byte[] data)
	{
		callbackExecutorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				NativeManchesterListener listener = NativeManchesterWrapper.sInstance.delegate;
				if (listener != null)
				{
					listener.onReceived(type, data);
				}
			}
		});
	}

	public synchronized int getSampleRateDivider()
	{
		return mSampleRateDivider;
	}

	@Override
	public void onReceived(int type, byte[] data)
	{
		Log.d(LOG_TAG, "onReceived");
	}

	@Override
	public void onSent(int type)
	{
		Log.d(LOG_TAG, "onSent");
	}

	@Override
	protected int process(short[] buffIn, short[] buffOut)
	{
		// Output is fetched from native before the new input is added; both calls use the
		// inherited buffers rather than the parameters.
		this.getOutputSamples(this.bufSizeShorts, this.outBuf);

		this.addSamples(this.inBuf);

		return 0;
	}

	public synchronized void setSampleRateDivider(int divider)
	{
		// Accepted range is 4 to 20 inclusive; at 48000 Hz that gives data rates from 12000 down
		// to 2400.
		if (divider < 4)
		{
			throw new IllegalArgumentException("Divider to small ( >= 4)");
		}

		if (divider > 20)
		{
			throw new IllegalArgumentException("Divider to large ( <= 20)");
		}

		mSampleRateDivider = divider;

		Log.v(LOG_TAG, ("Set devider: " + this.mSampleRateDivider));
	}

	/**
	 * Switches between OpenSL and Android's own audio stack.
	 *
	 * @param use
	 *
	 * @return if the called action is sucessful. If false the action is denied, because of currently running audio output.
	 */
	public synchronized boolean setUseOpenSL(boolean use)
	{
		// Refuses while the currently selected stack is active: OpenSL running, or an AudioTrack
		// still held by the inherited stack. The flag is static, so the change affects every user
		// of the singleton.
		if (sUseOpenSL && this.openSLIsRunning())
		{
			return false;
		}
		else if (!sUseOpenSL && this.track != null)
		{
			return false;
		}
		else
		{
			sUseOpenSL = use;

			return true;
		}
	}

	public boolean usesOpenSL()
	{
		return sUseOpenSL;
	}

	@Override
	public synchronized void start(Context ctx) throws IOException
	{
		OpenSlParams params = OpenSlParams.createInstance(ctx);

		// Overwrites the shared rate that send later uses, so sends run after start encode at the
		// rate OpenSlParams reports.
		sSampleRate = params.getSampleRate();

		if (!sUseOpenSL)
		{
			// Androids own audio stack
			super.start(ctx);
		}
		else
		{
			// OpenSL-Wrapper, last argument: 1 = voice recognition capture, 0 = normal capture
			this.openSLOpen(sSampleRate,
					params.getBufferSize(),
					this.mAudioSource == MediaRecorder.AudioSource.VOICE_RECOGNITION ? 1 : 0);

			this.openSLStart();
		}
	}

	@Override
	public synchronized void release()
	{
		if (!sUseOpenSL)
		{
			super.release();
		}
		else
		{
			// OpenSL is stopped before it is closed; on the other path release is left to
			// AudioWrapper.
			this.openSLStop();
			this.openSLClose();
		}
	}

	public void send(final byte[] data)
	{
		executorService.submit(new Runnable()
		{
			@Override
			public void run()
			{
				float trackSampleRate = NativeManchesterWrapper.sSampleRate;

				// Data rate is sample rate over divider, e.g. 48000 / 8 = 6000; both values are
				// read when the task runs, not when send is called.
				NativeManchesterWrapper.this.sendData(data, trackSampleRate / NativeManchesterWrapper.this.mSampleRateDivider, trackSampleRate);
			}
		});
	}

	public synchronized void setDelegate(NativeManchesterListener delegate)
	{
		this.delegate = delegate;
		// Passing null clears the delegate, after which callbacks from native code are dropped.
		this.hasDelegate = delegate != null;
	}
}
