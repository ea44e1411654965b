/*
 * Declares a model validation step and its prompt: subclasses check a model and return objects
 * found, and supply a prompt dialog. Prompt is a resizable warning dialog showing an unwrapped
 * multi-line message, with one button relabelled "Ignore".
 */
package eltabex.gui.actions;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Collection;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;

import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;

public abstract class ARunFDSValidation {
	public abstract Collection<IPyroObject> validateModel( EltaBex app, PyroMod mod );
	
	public abstract ARunFDSValidation.Prompt getPrompt( Window owner, int btnFlags );

	public static class Prompt extends guiDialog {
		public Prompt( Window owner, String msg ) {
			super( owner, Intl.intl("Warning"), 9 );
			setResizable(true);
			getButton(8).setText(Intl.intl("Ignore"));
			MultiLineLabel lab = new MultiLineLabel(msg);
			lab.setLineWrap(false);
			getDialogPane().add( lab, BorderLayout.CENTER );
			}
		}
	}
