/*
 * Holds a four-part FDS version (major, minor, maintenance, release candidate), orders versions
 * field by field and parses two text layouts. detectCompability runs an executable with no
 * arguments and starts one TextMonitor thread on stdout and one on stderr. Both threads share a
 * one-element array that serves as result slot and lock. The calling thread waits on that lock
 * until a version arrives, both readers end, or the timeout passes.
 */
package eltabex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An object defining an fds version number.
 */
public class FDSVersion implements Comparable<FDSVersion> {
    /**
     * Groups 1 to 3 capture major, minor and maintenance; a line containing " Version          :
     * FDS 6.1.2" parses as 6.1.2 with rc 0.
     */
    private static final Pattern PATTERN_V612 = Pattern
    .compile(" Version          : FDS ([0-9]+).([0-9]+).([0-9]+)");

    /**
     * Wraps Version.FDS_DESIGN in a fixed-size list.
     */
    public static Collection<FDSVersion> getSupported() {
    	return Arrays.asList(Version.FDS_DESIGN);
    }
    
	public static final FDSVersion V5_0_0 = new FDSVersion(5, 0, 0, 0);
	public static final FDSVersion V5_5_0 = new FDSVersion(5, 5, 0, 0);
	public static final FDSVersion V5_5_2 = new FDSVersion(5, 5, 2, 0);
	public static final FDSVersion V5_5_3 = new FDSVersion(5, 5, 3, 0);
    /**
     * Release candidate 3 of 6.0.0.
     */
    public static final FDSVersion V6_0_0_3 = new FDSVersion(6, 0, 0, 3);
    public static final FDSVersion V6_0_0 = new FDSVersion(6, 0, 0, 0);
    public static final FDSVersion V6_0_1 = new FDSVersion(6, 0, 1, 0);
    public static final FDSVersion V6_1_0 = new FDSVersion(6, 1, 0, 0);
    public static final FDSVersion V6_1_1 = new FDSVersion(6, 1, 1, 0);
    public static final FDSVersion V6_1_2 = new FDSVersion(6, 1, 2, 0);
    public static final FDSVersion V6_2_0 = new FDSVersion(6, 2, 0, 0);
    public static final FDSVersion V6_3_0 = new FDSVersion(6, 3, 0, 0);
    public static final FDSVersion V6_3_1 = new FDSVersion(6, 3, 1, 0);
    public static final FDSVersion V6_3_2 = new FDSVersion(6, 3, 2, 0);
    public static final FDSVersion V6_4_0 = new FDSVersion(6, 4, 0, 0);
	public static final FDSVersion V6_5_1 = new FDSVersion(6, 5, 1, 0);
	public static final FDSVersion V6_5_3 = new FDSVersion(6, 5, 3, 0);
	

    /**
	 * The major version number (example: major is 5 for version 5.3.1-rc1).
	 */
	public final int major;

	/**
	 * The minor version number (example: minor is 3 for version 5.3.1-rc1).
	 */
	public final int minor;

	/**
	 * The maintenance version number (example: maintenance is 1 for version
	 * 5.3.1-rc1).
	 */
	public final int maintenance;

	/**
	 * The release candidate number (example: rc is 1 for version 5.3.1-rc1).
	 * Release candidate = 0 means it is a release build.
	 */
	public final int rc;

	public FDSVersion(int major, int minor, int maintenance, int rc) {
		this.major = major;
		this.minor = minor;
		this.maintenance = maintenance;
		this.rc = rc;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this)
			return true;
		if (!(object instanceof FDSVersion))
			return false;
		FDSVersion v3 = (FDSVersion) object;
		return (v3.major == major && v3.minor == minor
				&& v3.maintenance == maintenance
				&& v3.rc == rc);
	}

	@Override
	public int compareTo(FDSVersion otherVersion) {
		if (this.major == otherVersion.major) {
			if (this.minor == otherVersion.minor) {
				if (this.maintenance == otherVersion.maintenance) {
					return this.rc - otherVersion.rc;
				} else {
					return this.maintenance - otherVersion.maintenance;
				}
			} else {
				return this.minor - otherVersion.minor;
			}
		} else {
			return this.major - otherVersion.major;
		}
	}

	/**
	 * The banner pattern is searched anywhere in the text. Otherwise the text must start with
	 * "Version:", and any other input raises a ParseException at offset 0.
	 */
	public static FDSVersion parse(String text) throws ParseException {
		Matcher m612 = PATTERN_V612.matcher(text);
		// Banner-style versions never carry a release candidate, so rc is always 0 here.
		if (m612.find()) {
			String majVer = m612.group(1);
			String minVer = m612.group(2);
			String mainVer = m612.group(3);
			int major = Integer.parseInt(majVer);
			int minor = Integer.parseInt(minVer);
			int maintenance = Integer.parseInt(mainVer);
			return new FDSVersion(major, minor, maintenance, 0);
		}

		// New style versions
		if (text.startsWith("Version:")) {
			// Get the version string
			text = text.substring(9, text.indexOf(';'));
			// Lowercasing first makes the removal of "fds" and "release candidate"
			// case-insensitive. "Version: FDS 6.5.3;" is cut from index 9 up to the ';' to "FDS
			// 6.5.3", which becomes " 6.5.3". Text without a ';' makes substring throw, because
			// indexOf returns -1.
			text = text.trim().toLowerCase().replace("fds", "");

			boolean hasRcVersion = text.contains("release candidate");
			if (hasRcVersion) {
				text = text.replace("release candidate", "");
			}

			// Parse it into its component parts
			String delim = " ,.;";
			// Text such as "5.3 release candidate 1" becomes "5.3  1", which splits into tokens 5,
			// 3 and 1.
			StringTokenizer stok = new StringTokenizer(text, delim);
			Deque<String> tokenList = new ArrayDeque<String>();

			while (stok.hasMoreTokens()) {
				tokenList.add(stok.nextToken());
			}

			// Verify each section
			int majorNumber = Integer.parseInt(tokenList.removeFirst());

			int rcNumber = 0;
			if (hasRcVersion) {
				// The rc is the last token, so it is removed before minor and maintenance are
				// taken from the front; 5, 3, 1 gives 5.3.0 rc1.
				rcNumber = Integer.parseInt(tokenList.removeLast());
			}

			int minorNumber = 0;
			if (!tokenList.isEmpty()) {
				minorNumber = Integer.parseInt(tokenList.removeFirst());
			}

			int maintenanceNumber = 0;
			if (!tokenList.isEmpty()) {
				maintenanceNumber = Integer.parseInt(tokenList.removeFirst());
			}

			return new FDSVersion(majorNumber, minorNumber, maintenanceNumber, rcNumber);
		}

		throw new ParseException(Intl.intl("Could not parse FDS version."), 0);
	}

	@Override
	public String toString() {
		// Zero minor and maintenance parts are dropped only for candidates: (6,0,0,3) prints
		// "Version 6 RC3" and (5,3,0,1) prints "Version 5.3 RC1", while releases always show three
		// parts.
		if (this.rc == 0) {
			return String.format("Version %d.%d.%d", major, minor, maintenance);
		} else if (minor == 0 && maintenance == 0) {
			return String.format("Version %d RC%d", major, rc);
		} else if (maintenance == 0) {
			return String.format("Version %d.%d RC%d", major, minor, rc);
		} else {
			return String.format("Version %d.%d.%d RC%d", major, minor,
					maintenance, rc);
		}
	}

	/**
	 * Detect the compatibility of an executable.
	 * 
	 * @param exec  The FDS executable.
	 * @param timeout  Milliseconds to wait for the version output.
	 * 
	 * @return the detected version.
	 * @throws IOException if the version could not be determined.
	 */
	public static FDSVersion detectCompability(File exec, int timeout)
			throws IOException {
		if (!exec.exists()) {
			throw new IOException(String.format(Intl.intl("File not found: %s"), exec.getAbsolutePath()));
		}

		try {
			// No arguments are passed; detection depends on the executable printing its banner on
			// either stream.
			String[] command = new String[1];
			command[0] = exec.getAbsolutePath();

			Process p = Runtime.getRuntime().exec(command);
			InputStream outStream = p.getErrorStream();
			InputStream inStream = p.getInputStream();

			// The one-slot array is the result holder and the monitor that both readers notify.
			FDSVersion[] v_holder = new FDSVersion[1];
			TextMonitor errThread = new TextMonitor(v_holder, outStream);
			TextMonitor outThread = new TextMonitor(v_holder, inStream);

			errThread.start();
			outThread.start();

			// The version may come on either stream: wait for it, or until both readers have ended.
			long end = System.currentTimeMillis() + timeout;
			synchronized (v_holder) {
				while (v_holder[0] == null && !(errThread.ended && outThread.ended) && System.currentTimeMillis() < end) {
					try {
						// The wait is bounded by the remaining time, and at least 1 ms because
						// wait(0) would wait without limit. The loop re-checks its conditions
						// after every wakeup.
						v_holder.wait(Math.max(1, end - System.currentTimeMillis()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Without a version, the stderr reader's exception is reported first, then the stdout
			// reader's. A timeout with both readers still running gives the generic message.
			if (v_holder[0] == null) {
				if (errThread.caughtException != null) {
					throw errThread.caughtException;
				} else if (outThread.caughtException != null) {
					throw outThread.caughtException;
				} else {
					throw new IOException(String.format(Intl.intl(
							"Could not determine FDS version from executable: %n%s."), exec.getAbsoluteFile()));
				}
			}
			return v_holder[0];
		} catch (IOException e1) {
			throw e1;
		} catch (Exception e2) {
			throw new IOException(e2.getLocalizedMessage());
		}
	}

	/**
	 * Reads one stream line by line until any thread has filled the shared slot or the stream
	 * ends, stores the first parsed version, and records an IOException when it finds none.
	 */
	private static class TextMonitor extends Thread {
		private final FDSVersion[] result;
		private final InputStream stream;
		private IOException caughtException;
		/**
		 * Set inside the lock so the waiting caller can stop once both readers report ended.
		 */
		private boolean ended;

		public TextMonitor(FDSVersion[] result, InputStream stream) {
			this.result = result;
			this.stream = stream;
		}

		@Override
		public void run() {
			StringBuilder errorMessage = new StringBuilder();
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(
						stream);
				BufferedReader buffReader = new BufferedReader(
						inputStreamReader);

				while (result[0] == null) {
					String str = buffReader.readLine();
					if (str == null) {
						break;
					}
					try {
						FDSVersion version = parse(str);
						this.result[0] = version;
					} catch (Exception e) {
						// Lines that fail to parse are kept for the diagnostic, but blank lines
						// are skipped.
						if (str != null && str.trim().length() != 0) {
							errorMessage.append(String.format("%s: %s (%s)%n", e.getClass().getName(), e.getMessage(), str));
						}
					}
				}
				if (result[0] == null) {
					// Reaching the end of the stream without a version goes through the same
					// reporting path as a read error.
					throw new IOException("Unable to detect version.");
				}
			} catch (IOException e) {
				// Prints the collected parse failures if there are any, otherwise the exception
				// itself.
				if (errorMessage.length() == 0) {
					System.err.printf("%s: %s%n", e.getClass().getName(), e.getMessage()); 	
				} else {
					System.err.println(errorMessage.toString());
				}
				caughtException = e;
			} finally {
				// Running in finally, this sets ended and wakes the caller even after an unchecked
				// exception, so detection need not wait for the full timeout.
				synchronized (result) {
					ended = true;
					try {
						result.notify();
					} catch (Exception e) {
						// Leave silently
					}
				}
			}
		}
	}
}
