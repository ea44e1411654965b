/* Stand-in for the thunderheadeng Swing toolkit: a dialog that steps through wizard pages. */
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import eltabex.Intl;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Dialog that shows the pages of a wizard one after the other with Back, Next/Finish and Cancel;
 * {@link #doModal()} returns 1 when the user finished the last page.
 */
public class WizardDlg<T> extends guiDialog
{
	private final guiLabel d_heading;
	private final String d_headingText;
	private final JButton d_back = new JButton(Intl.intl("< Back"));
	private final JButton d_next = new JButton(Intl.intl("Next >"));
	private final Deque<AWizardCard<T>> d_history = new ArrayDeque<>();
	private AWizardCard<T> d_card;
	private T d_data;

	/** @param heading text shown above every page */
	public WizardDlg(Window owner, String title, String heading, AWizardCard<T> first)
	{
		super(owner, title, 8);
		setResizable(true);
		d_headingText = heading;
		d_heading = new guiLabel(heading);
		d_heading.setBorder(BorderFactory.createEmptyBorder(0, 0, 12, 0));
		getDialogPane().add(d_heading, BorderLayout.NORTH);
		d_card = first;
		d_back.addActionListener(e -> back());
		d_next.addActionListener(e -> next());
		addButton(d_back);
		addButton(d_next);
		getRootPane().setDefaultButton(d_next);
	}

	/** Gives the wizard its data and shows the first page. */
	public void init(T data)
	{
		d_data = data;
		show(d_card);
	}

	private void show(AWizardCard<T> card)
	{
		if (d_card != null)
			getDialogPane().remove(d_card);
		d_card = card;
		card.load(d_data);
		getDialogPane().add(card, BorderLayout.CENTER);
		d_heading.setText("<html><b>" + d_headingText + "</b><br>" + card.getTitle() + "</html>");
		d_back.setEnabled(!d_history.isEmpty());
		d_next.setText(card.getNext(d_data) == null ? Intl.intl("Finish") : Intl.intl("Next >"));
		getDialogPane().revalidate();
		getDialogPane().repaint();
		if (isShowing())
			pack();
	}

	private void back()
	{
		if (!d_history.isEmpty())
			show(d_history.pop());
	}

	private void next()
	{
		if (!d_card.validateData(true, true) || !d_card.save(d_data))
			return;
		AWizardCard<T> next = d_card.getNext(d_data);
		if (next == null) {
			fireButtonPressed(1);
			return;
		}
		d_history.push(d_card);
		show(next);
	}
}
