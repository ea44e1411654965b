package eltabex.legacy_2006_2.domain;

/** A sprinkler of a 2006.2 model (FDS 4 SPRK record): its label and the sprinkler make (database entry) it uses. */
public class SprkRecord extends AFDS4Record
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getFDSType()
	{
		return "SPRK";
	}

	public String getLabel()
	{
		Object label = getValue("LABEL");
		// A missing or non-string label reads as empty, never null.
		return label instanceof String ? (String) label : "";
	}

	public String getMake()
	{
		return (String) getValue("MAKE");
	}

	/** @return the task that relabels the sprinkler */
	public thunderheadeng.util.Task taskSetName(String name)
	{
		// Renaming writes the LABEL field, and getName reads it back through getLabel, so an unset
		// label reads as empty.
		return new ASetNameTask(name) {
			@Override
			public void setName(String newName)
			{
				setValue("LABEL", newName);
			}

			@Override
			protected String getName()
			{
				return getLabel();
			}
		};
	}
}
