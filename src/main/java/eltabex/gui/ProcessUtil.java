package eltabex.gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Runs a started process to its end while collecting its standard output and error.
 */
public class ProcessUtil
{
	/** What a process printed, and whether it ended in time. */
	public static class ProcessResult
	{
		public final String stdout;
		public final String stderr;
		/** false when the process was stopped for running past its time limit */
		public final boolean success;

		public ProcessResult(String stdout, String stderr, boolean success)
		{
			this.stdout = stdout;
			this.stderr = stderr;
			this.success = success;
		}
	}

	/** Waits for the process to end. */
	public static ProcessResult run(Process p) throws IOException, InterruptedException
	{
		return run(p, -1);
	}

	/**
	 * Waits at most the given number of seconds (no limit when negative); a process still running
	 * then is destroyed and the result is not a success.
	 */
	public static ProcessResult run(Process p, int seconds) throws IOException, InterruptedException
	{
		// Closing stdin first tells the process no input is coming.
		p.getOutputStream().close();
		// Both streams are drained in their own threads, so a full pipe cannot stall the process
		// while waitFor blocks.
		Collector out = new Collector(p.getInputStream());
		Collector err = new Collector(p.getErrorStream());
		out.start();
		err.start();
		boolean done = true;
		if (seconds < 0)
			p.waitFor();
		else
			done = p.waitFor(seconds, TimeUnit.SECONDS);
		if (!done)
			p.destroyForcibly();
		// Joined only after the process has ended or been destroyed, so the texts are complete.
		out.join();
		err.join();
		return new ProcessResult(out.text(), err.text(), done);
	}

	/** Reads a stream to its end in its own thread. */
	private static class Collector extends Thread
	{
		private final InputStream d_in;
		private final ByteArrayOutputStream d_buf = new ByteArrayOutputStream();

		Collector(InputStream in)
		{
			d_in = in;
			// Daemon threads do not keep the JVM alive.
			setDaemon(true);
		}

		@Override
		public void run()
		{
			try
			{
				d_in.transferTo(d_buf);
			}
			catch (IOException e)
			{
				// the stream ends when the process is destroyed
			}
		}

		String text()
		{
			// Decoded in the platform's default charset.
			return new String(d_buf.toByteArray(), Charset.defaultCharset());
		}
	}
}
