package eltabex.gui.controls;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.text.JTextComponent;

import eltabex.domain.INamed;

/**
 * Names the source of a control from a name field being edited: a single source is named by the
 * text typed in the field, several sources (or an empty field) by their own names.
 */
public class TextFldNameSource implements ControlSelPnl.INameSource
{
	private final JTextComponent d_fld;

	public TextFldNameSource(JTextComponent fld)
	{
		d_fld = fld;
	}

	@Override
	public Stream<String> apply(Stream<? extends INamed> srcs)
	{
		List<? extends INamed> objs = srcs.collect(Collectors.toList());
		String text = d_fld.getText().trim();
		// Trimmed, so a field of only spaces counts as empty. With zero or several sources, each
		// keeps its own name.
		if (objs.size() == 1 && !text.isEmpty())
			return Stream.of(text);
		return objs.stream().map(INamed::getName);
	}
}
