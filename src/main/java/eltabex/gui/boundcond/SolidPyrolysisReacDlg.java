/*
 * Edits one solid pyrolysis reaction in two tabs: a rate tab built here and a byproducts tab whose
 * panel the caller supplies, with each load/save pair handing straight to its panel. The rate tab
 * offers two exclusive ways to give the Arrhenius terms: A and E typed directly, or a reference
 * temperature, heating rate and pyrolysis range to match a rate curve. It also holds the mass
 * fraction exponent and a threshold temperature whose value field is enabled only while the
 * threshold exponent is non-zero. A MathML formula at the top shows the rate law, with the
 * user-set quantities in blue. Saving builds a new SolidReaction.Rate from whichever specification
 * is selected.
 */
package eltabex.gui.boundcond;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.ButtonGroup;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.sourceforge.jeuclid.swing.JMathComponent;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.boundcond.mat.Material;
import eltabex.domain.boundcond.mat.ReacByproducts;
import eltabex.domain.boundcond.mat.SolidReaction;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;

/**
 * Dialog window for editing the rate and byproducts of a solid pyrolysis reaction
 */
public class SolidPyrolysisReacDlg extends guiDialog {
    private final RatePanel d_ratePanel;
    /**
     * Created and owned by the caller; the dialog only hosts it as the second tab and forwards
     * load and save calls to it.
     */
    private final MaterialPanel.ByproductsPanel d_byproductsPanel;
    private UnitSystem d_currentUS = ((EltaBex)Application.getApp()).getUnitSystem();
    
    /**
     * The rate panel is built here, but the byproducts panel must arrive ready-made, so a caller
     * can reuse one panel across dialogs.
     */
    public SolidPyrolysisReacDlg(String name, MaterialPanel.ByproductsPanel byproductsPanel) {
        super(Application.getApp().getActiveFrame(), name, 9);
        d_byproductsPanel = byproductsPanel;
        
        JTabbedPane tabPane = new JTabbedPane();
        
        guiPanel dp = getDialogPane();
        dp.add(tabPane);
        
        d_ratePanel = new RatePanel();
        tabPane.addTab(Intl.intl("Rate"), d_ratePanel);
        
        tabPane.addTab(Intl.intl("Byproducts"), d_byproductsPanel);
    }
    
    /**
     * The owning material is passed through so the byproducts panel can load the data relative to
     * it.
     */
    public void loadByproducts(ReacByproducts x, Material owner) { d_byproductsPanel.loadData(x, owner); }
    public ReacByproducts saveByproducts() { return d_byproductsPanel.saveData(); }

    /**
     * Both rate methods act on the inner panel, so a load followed by a save without edits
     * rebuilds an equivalent Rate.
     */
    public void loadRate(SolidReaction.Rate x) { d_ratePanel.loadData(x); }
    public SolidReaction.Rate saveRate() { return d_ratePanel.saveData(); }
    
    /**
     * Lays out one row per label/field pair, with the formula at the top and the two radio buttons
     * heading their own groups of fields.
     */
    private class RatePanel extends guiPanel {
        private final guiRadioButton d_aNeRB;
        private final guiRadioButton d_rateNtempRB;
        private final ValueField<UnitDouble> d_a;
        private final ValueField<UnitDouble> d_e;
        private final ValueField<UnitDouble> d_temp;
        private final ValueField<UnitDouble> d_heatingRate;
        private final ValueField<UnitDouble> d_pyrolysisRange;
        private final ValueField<UnitDouble> d_thresholdValue;
        private final guiDoubleField d_massFracExp;
        private final guiDoubleField d_thresholdTempExp;
        
        public RatePanel() {
            setLayout(new GridBagLayout());
            
            // Row counter: a label is placed at y and its field at y++, so both share one row and
            // the next pair starts below; for example the reference temperature pair sits in row 2
            // and the heating rate pair in row 3.
            int y=0;
            d_aNeRB = new guiRadioButton(Intl.intl("Specify A and E"));
            // This first selection is provisional; after the defaults are loaded further down, the
            // selection follows the type of the default specification.
            d_aNeRB.setSelected(true);
            d_rateNtempRB = new guiRadioButton(Intl.intl("Match rate curve")+":");
            
            guiLabel refTempLabel = new guiLabel(Intl.intl("Reference Temperature")+":");
            d_temp = ValueFields.udFld(UnitSystem.getSource(1));
            guiLabel heatingRateLabel = new guiLabel(Intl.intl("Heating Rate")+":");
            d_heatingRate = ValueFields.udFld(UnitSystem.getSource(74));
            guiLabel pyrolysisRangeLabel = new guiLabel(Intl.intl("Pyrolysis Range")+":");
            d_pyrolysisRange = ValueFields.udFld(UnitSystem.getSource(1));
            
            d_a = ValueFields.udFld(UnitSystem.getSource(50));
            guiLabel aLabel = new guiLabel(Intl.intl("A (Pre-exponential Factor)")+":");
            d_e = ValueFields.udFld(UnitSystem.getSource(54));
            guiLabel eLabel = new guiLabel(Intl.intl("E (Activation Energy)")+":");

            guiLabel massFracExpLabel = new guiLabel(Intl.intl("<html>Mass Fraction Exponent (n<sub>s</sub>):</html>"));
            d_massFracExp = new guiDoubleField();
            
            guiLabel thresholdExpLabel = new guiLabel(Intl.intl("<html>Exponent (n<sub>t</sub>):</html>"));
            d_thresholdTempExp = new guiDoubleField();
            guiLabel ignValueLab = new guiLabel(Intl.intl("<html>Value (T<sub>thr</sub>):</html>"));
            d_thresholdValue = ValueFields.udFld(UnitSystem.getSource(1));
            // Null is allowed because the threshold is optional; validateData demands a value only
            // while this field is enabled.
            d_thresholdValue.setNullAllowed(true);
            
            // Reports 10 pixels more height than the formula asks for, so a formula measuring 40
            // high gets 50.
            final JMathComponent component = new JMathComponent() {
                public Dimension getPreferredSize() {
                    Dimension logicalSize = super.getPreferredSize();
                    int height = logicalSize.height + 10;
                    return new Dimension(logicalSize.width, height);
                }
            };
            
            TitleSeparator ignitionTempPanel = new TitleSeparator(Intl.intl("Threshold Temperature"));
            
            // The formula occupies the first row alone, spanning five columns, so it is not
            // squeezed into the label column.
            GridBagUtil.add(this, component,
                            0, y++, 5, 1, 12, 12, 6, 12,
                            0, 0.0, 0.0, 17); 
            
            GridBagUtil.add(this, d_rateNtempRB,
                            0, y++, 1, 1, 0, 12, 6, 12,
                            0, 0.0, 0.0, 17);
            
            GridBagUtil.add(this, refTempLabel,
                            0, y, 1, 1, 0, 30, 6, 12,
                            0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_temp,
                            1, y++, 1, 1, 0, 0, 6, 12,
                            0, 0.0, 0.0, 17);

            GridBagUtil.add(this, heatingRateLabel,
                            0, y, 1, 1, 0, 30, 6, 12,
                            0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_heatingRate,
                            1, y++, 1, 1, 0, 0, 6, 12,
                            0, 0.0, 0.0, 17);

            GridBagUtil.add(this, pyrolysisRangeLabel,
                            0, y, 1, 1, 0, 30, 6, 12,
                            0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_pyrolysisRange,
                            1, y++, 1, 1, 0, 0, 6, 12,
                            0, 0.0, 0.0, 17);

            GridBagUtil.add(this, d_aNeRB,
                            0, y++, 1, 1, 0, 12, 6, 12,
                            0, 0.0, 0.0, 17);

            GridBagUtil.add(this, aLabel,
                    0, y, 1, 1, 0, 30, 6, 12,
                    0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_a,
                    1, y++, 1, 1, 0, 0, 6, 12,
                    0, 0.0, 0.0, 17);

            GridBagUtil.add(this, eLabel,
                    0, y, 1, 1, 0, 30, 6, 12,
                    0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_e,
                            1, y++, 1, 1, 0, 0, 6, 12,
                            0, 0.0, 0.0, 17);
            
            GridBagUtil.add(this, massFracExpLabel,
                    0, y, 1, 1, 0, 12, 6, 12,
                    0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_massFracExp,
                    1, y++, 1, 1, 0, 0, 6, 12,
                    0, 0.0, 0.0, 17);
            
            GridBagUtil.add(this, ignitionTempPanel,
                    0, y++, 2, 1, 0, 12, 6, 12,
                    2, 0.0, 0.0, 17);

            GridBagUtil.add(this, thresholdExpLabel,
                    0, y, 1, 1, 0, 30, 6, 12,
                    0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_thresholdTempExp,
                    1, y++, 1, 1, 0, 0, 6, 12,
                    0, 0.0, 0.0, 17);
            
            GridBagUtil.add(this, ignValueLab,
                    0, y, 1, 1, 0, 30, 12, 12,
                    0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_thresholdValue,
                    1, y++, 1, 1, 0, 0, 12, 12,
                    0, 0.0, 0.0, 17);
            
            /* update view when exponent value changes */
            d_thresholdTempExp.addCaretListener(new CaretListener() {
               public void caretUpdate(CaretEvent e) {
                   try {
                       // Validates quietly (no message) and toggles only on a parseable value:
                       // typing 0 disables the threshold label and value, typing 1.5 enables them.
                       // A half-typed entry that fails to parse raises NumberFormatException,
                       // which is swallowed so the enabled state simply stays as it was.
                       if (d_thresholdTempExp.validateData(false, false)) {
                           boolean enable = (((Double)d_thresholdTempExp.getValue()).doubleValue() != 0.0);
                           ignValueLab.setEnabled(enable);
                           d_thresholdValue.setEnabled(enable);
                       }
                   } catch (NumberFormatException x) {}
               }
            });
            
            // Grouping makes the two specifications mutually exclusive, so exactly one branch of
            // saveData runs.
            ButtonGroup bg = new ButtonGroup();
            bg.add(d_aNeRB);
            bg.add(d_rateNtempRB);
            
            // Each radio button is tied to the labels and fields of its own specification.
            LinkStatus.link(d_aNeRB, new Component[] { aLabel, d_a, eLabel, d_e });
            LinkStatus.link(d_rateNtempRB, new Component[] { refTempLabel, d_temp, heatingRateLabel, d_heatingRate, pyrolysisRangeLabel, d_pyrolysisRange});
            
            // Both specification field sets are seeded from fresh default objects, so switching
            // radio buttons later shows default values rather than empty fields.
            SolidReaction.Rate defVal = new SolidReaction.Rate();
            d_massFracExp.setValue(defVal.d_massFracExponent);
            d_thresholdTempExp.setValue(defVal.d_tempExponent);
            d_thresholdValue.setValue(defVal.d_thresholdTemp);
            d_a.setValue((new SolidReaction.Rate.AESpec()).d_a);
            d_e.setValue((new SolidReaction.Rate.AESpec()).d_e);
            d_temp.setValue((new SolidReaction.Rate.RefSpec()).d_refTemp);
            d_heatingRate.setValue((new SolidReaction.Rate.RefSpec()).d_heatingRate);
            d_pyrolysisRange.setValue((new SolidReaction.Rate.RefSpec()).d_pyrolysisRange);
            // The initial radio choice mirrors the default Rate's specification type.
            if (defVal.d_spec instanceof SolidReaction.Rate.AESpec) {
                d_aNeRB.setSelected(true);
            } else {
                d_rateNtempRB.setSelected(true);
            }
            
            // Builds the displayed rate law (ρ s,i / ρ s0)^n_s · A · exp(−E / R T_s) · max[0, T_s
            // − T_thr]^n_t; the blue parts are the quantities set in this panel.
            String rateStr = "<mstyle mathcolor=\"blue\"><mo>A</mo></mstyle>";
            String expStr = "<mrow><mo>-</mo><mstyle mathcolor=\"blue\"><mo>E</mo></mstyle><mo> </mo></mrow>";
            String g = "<msup>";
            g += "<mfenced><mfrac><msub><mi>&#961;</mi><mrow><mo>s,i</mo></mrow></msub><msub><mi>&#961;</mi><mrow><mo>s0</mo></mrow></msub></mfrac></mfenced>";
            g += "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>s</mo></msub></mstyle>";
            g += "</msup>";
            String h = "<mrow><mo>exp</mo><mfenced><mrow><mfrac>"+expStr+"<msub><mo>RT</mo><mo>s</mo></msub></mfrac></mrow></mfenced></mrow>";
            String ignTemp = "<mrow><mo>max</mo><msup>";
            ignTemp += "<mfenced open=\"[\" close=\"]\"><mo>0</mo><mrow><msub><mo>T</mo><mo>s</mo></msub><mo>-</mo>";
            ignTemp += "<mstyle mathcolor=\"blue\"><msub><mo>T</mo><mo>thr</mo></msub></mstyle>";
            ignTemp += "</mrow></mfenced>";
            ignTemp += "<mstyle mathcolor=\"blue\"><msub><mo>n</mo><mo>t</mo></msub></mstyle>";
            ignTemp += "</msup></mrow>";
            // The whole expression is wrapped in one large-size style before being handed to the
            // component.
            String frac = "<mstyle mathsize=\"8mm\"><mrow>";
            frac += g + rateStr + h + ignTemp;
            frac += "</mrow></mstyle>";
            component.setContent(frac);
        }
        
        /**
         * Only fields of the incoming specification type are overwritten; the other
         * specification's fields keep whatever they held. The threshold value is written only when
         * the exponent is non-zero, so with exponent 0 the field keeps its previous content.
         */
        public void loadData(SolidReaction.Rate x) {        
            d_massFracExp.setValue(x.d_massFracExponent);
            d_thresholdTempExp.setValue(x.d_tempExponent);
            if (x.d_tempExponent != 0.0) {
                d_thresholdValue.setValue(x.d_thresholdTemp);
            }
            if (x.d_spec instanceof SolidReaction.Rate.AESpec) {
                d_aNeRB.setSelected(true);
                d_a.setValue(((SolidReaction.Rate.AESpec)x.d_spec).d_a);
                d_e.setValue(((SolidReaction.Rate.AESpec)x.d_spec).d_e);
            } else {
                // Any specification that is not an AESpec is cast to RefSpec, so a different
                // specification type would throw ClassCastException here.
                SolidReaction.Rate.RefSpec y = (SolidReaction.Rate.RefSpec)x.d_spec;
                d_rateNtempRB.setSelected(true);
                d_heatingRate.setValue(y.d_heatingRate);
                d_pyrolysisRange.setValue(y.d_pyrolysisRange);
                d_temp.setValue(y.d_refTemp);
            }
        }
        
        /**
         * The radio selection picks the specification type; the threshold value is saved only
         * while its field is enabled, otherwise null. The exponent fields are unboxed as Double,
         * so this expects data that validateData has already accepted.
         */
        public SolidReaction.Rate saveData() {
            SolidReaction.Rate.ISpecification spec;
            UnitDouble threshValue = null;
            if (d_aNeRB.isSelected()) {
                spec = new SolidReaction.Rate.AESpec(d_a.getValue(), d_e.getValue());
            } else {
                spec = new SolidReaction.Rate.RefSpec(d_temp.getValue(), d_pyrolysisRange.getValue(), d_heatingRate.getValue());
            }
            if (d_thresholdValue.isEnabled()) {
                threshValue = d_thresholdValue.getValue();
            } else {
                threshValue = null;
            }
            return new SolidReaction.Rate(((Double)d_massFracExp.getValue()).doubleValue(), ((Double)d_thresholdTempExp.getValue()).doubleValue(), threshValue, spec);
        }
        
        /**
         * Runs the panel's standard field checks first, then requires a threshold value whenever
         * its field is enabled; a message is shown only in interactive mode.
         */
        public boolean validateData(boolean interactive, boolean modal) {
            if (!super.validateData(interactive, modal))
                return false;
            if (d_thresholdValue.isEnabled() && d_thresholdValue.getValue() == null) {
                if (interactive)
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("Threshold temperature value must be specified."));
                return false;
            }
            return true;
        }
    }
}
