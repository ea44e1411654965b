package eltabex.legacy_2006_2.domain;

import java.io.File;

/** The head of a 2006.2 model's FDS 4 input (HEAD record): the job ID (CHID) and title. */
public class HeadRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		return "HEAD";
	}

	public String getCHID()
	{
		return (String) getValue("CHID");
	}

	/** Sets the job ID from a name or file name (see {@link #getProperCHID(String)}). */
	public void setCHID(String chid)
	{
		// A null ID is stored as null; any other value is cut down to a file stem first.
		setValue("CHID", chid == null ? null : getProperCHID(chid));
	}

	/** @return the job ID of an input file: its name without folder and extension, spaces as underscores */
	public static String getProperCHID(String filename)
	{
		String name = new File(filename).getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot whole: ".fds" stays ".fds", while
		// "runs/my job.fds" becomes "my_job".
		if (dot > 0)
			name = name.substring(0, dot);
		return name.replace(' ', '_');
	}
}
