/*
 * Holds the settings of one control that switches or freezes a set of signal sinks, and converts
 * them in both directions between editor fields and a network of signal-processing controls.
 * save() wires the chosen detectors, timer or deadband measurer through logic, counting, latch,
 * delay and inversion nodes, and returns the output pin to connect to the sinks. load() walks such
 * a network back from an input pin, using accumulateDuplicates to peel off runs of alike nodes,
 * and marks anything it cannot match as custom logic. formatMessage() renders the fields as a
 * localized sentence from one of 35 templates per SinkType; validateData() checks them for the
 * chosen input and can report problems in a dialog. setSourceMeasurer also rewrites the deadband
 * range units, so assigning d_srcMeasurer directly skips that step.
 */
package eltabex.gui.controls;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.controls.ADblCompareOp;
import eltabex.domain.controls.AIntCompareOp;
import eltabex.domain.controls.ALogicOp;
import eltabex.domain.controls.AndOp;
import eltabex.domain.controls.CustomCtrl;
import eltabex.domain.controls.DblGreaterThanOp;
import eltabex.domain.controls.DeadbandCtrl;
import eltabex.domain.controls.IControl;
import eltabex.domain.controls.IntEqualOp;
import eltabex.domain.controls.IntGreaterThanOp;
import eltabex.domain.controls.IntLessThanOp;
import eltabex.domain.controls.LatchCtrl;
import eltabex.domain.controls.NotOp;
import eltabex.domain.controls.OrOp;
import eltabex.domain.controls.SumOp;
import eltabex.domain.controls.TimeDelayCtrl;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.IFreezable;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.devices.detectors.Timer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.signals.IDoubleOutPin;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IIntegerOutPin;
import eltabex.domain.signals.ILogicOutPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSink;
import eltabex.domain.signals.ISignalSource;

import thunderheadeng.gui.Utils;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * The fields are public and read directly by this class's methods. d_input selects which group of
 * fields formatMessage, validateData and save consult. d_action says whether the sinks are
 * activated, deactivated or driven by several timed events.
 */
public class ControlDesc {
    /**
     * ACTION_ACTIVATE and ACTION_DEACTIVATE must stay 0 and 1, because load() assigns its
     * inversion parity (0 or 1) straight into d_action.
     */
    public static final int ACTION_ACTIVATE = 0;
    public static final int ACTION_DEACTIVATE = 1;
    public static final int ACTION_MULTIPLE = 2;

    /**
     * Input kinds. INPUT_CUSTOM is also what load() falls back to when it does not recognize the
     * control network.
     */
    public static final int INPUT_TIME = 0;
    public static final int INPUT_DEVICE = 1;
    public static final int INPUT_DEADBAND = 2;
    public static final int INPUT_CUSTOM = 3;

    /**
     * Logic types for combining several detectors. Their numeric order differs from the template
     * order in formatMessage, where the LE templates (8/9, 18/19) come before the GE ones (10/11,
     * 20/21).
     */
    public static final int LOGIC_OR = 0;
    public static final int LOGIC_AND = 1;
    public static final int LOGIC_GE = 2;
    public static final int LOGIC_LE = 3;
    public static final int LOGIC_EQ = 4;

    /**
     * Localized label shown instead of a time when d_t is null.
     */
    public static final String TBEGIN = Intl.intl("TBEGIN");

    /**
     * Link targets passed to format(). In editable mode each becomes the href of a link around the
     * matching part of the rendered message.
     */
    public static final String HREF_SINKS = "SINKS";
    public static final String HREF_LOGIC = "LOGIC";
    public static final String HREF_DETSOURCES = "DETSOURCES";
    public static final String HREF_ACTIVATE = "ACTIVATE";
    public static final String HREF_N = "N";
    public static final String HREF_T = "T";
    public static final String HREF_DBLOWERV = "DBLOWERV";
    public static final String HREF_DBUPPERV = "DBUPPERV";
    public static final String HREF_DBLOWERL = "DBLOWERL";
    public static final String HREF_DBUPPERL = "DBUPPERL";
    public static final String HREF_MSRSOURCE = "MSRSOURCES";
    public static final String HREF_DELAY = "DELAY";
    public static final String HREF_CUSTOMINPUT = "CUSTOMINPUT";

    /**
     * When true, format() wraps placeholders in links, and formatMessage uses the editable-only
     * templates (32/33 for custom input, 28 for multiple timed events). It also shows the delay
     * line even at zero delay.
     */
    private final boolean d_editable;
    /**
     * When false, getSinksStr returns an empty string, so the sink placeholder renders empty.
     */
    private final boolean d_displaySinks;

    public int d_action;
    public int d_input;
    /**
     * When non-null, these names take precedence over d_dstObjs for both the listed text and the
     * singular/plural choice. setSinks and setSinkNames keep only one of the two filled.
     */
    public Collection<String> d_dstObjNames = null;
    public Collection<? extends ISignalSink> d_dstObjs = Collections.emptyList();
    /**
     * A single pin gives a direct connection; several pins are combined according to d_logicType.
     */
    public List<? extends ILogicOutPin> d_srcDetectors = Collections.emptyList();
    public int d_logicType = LOGIC_OR;
    /**
     * Count used by LOGIC_GE, LOGIC_LE and LOGIC_EQ. save() turns it into the threshold of an
     * integer comparison on a sum.
     */
    public int d_n = 1;
    /**
     * False means each detector is inverted before combining, so the sinks respond when detectors
     * deactivate.
     */
    public boolean d_sourceActivates = true;
    /**
     * The delay is added after the latch, and only when it is greater than zero.
     */
    public UnitDouble d_delay = new UnitDouble(0, SI.SECOND);
    /**
     * Time of a timed action. Null means TBEGIN; together with ACTION_ACTIVATE it stands for an
     * unconnected input.
     */
    public UnitDouble d_t = null;
    public IDoubleOutPin d_srcMeasurer = null;
    /**
     * Selects the deadband template (30 if true, 31 if false). It also sets the trip direction
     * passed to DeadbandCtrl (1 if true, 0 if false).
     */
    public boolean d_dbUpper = true;
    /**
     * Index 0 is the lower bound and index 1 the upper. validateData requires lower strictly below
     * upper.
     */
    public UnitDouble[] d_dbRange = {new UnitDouble(23, SI.CELSIUS), new UnitDouble(27, SI.CELSIUS)};
    /**
     * Unit type code for the range. setSourceMeasurer replaces it with the unit type of the
     * measurer's pin.
     */
    public int d_dbRangeType = 1;
    /**
     * Shown as the custom input text. Null shows the localized nothing label instead.
     */
    public String d_customCtrlName = null;

    public ControlDesc(boolean editable, boolean displaySinks) {
        d_editable = editable;
        d_displaySinks = displaySinks;
    }

    private void changed() {
    }

    /**
     * Output pins go to the pin overload, INamed objects give their own name, and anything else
     * falls back to toString().
     */
    public static String getName(Object o) {
        if (o instanceof IOutPin)
            return getName((IOutPin)o);
        else if (o instanceof INamed)
            return ((INamed) o).getName();
        else
            return o.toString();
    }

    /**
     * The pin is named after its attached source when that source is INamed. The pin's own name is
     * appended only when the source has several pins of the same kind. A source named D with two
     * logic output pins gives "D->" plus the pin name; with a single logic pin it gives just "D".
     */
    public static String getName(IOutPin outPin) {
        if (outPin.getAttachedSource() != null && outPin.getAttachedSource() instanceof INamed) {
            ISignalSource src = outPin.getAttachedSource();
            String srcName = ((INamed) src).getName();
            int nbpins = countAlikePins(src, outPin);
            if (nbpins <= 1)
                return srcName;
            return srcName + "->" + outPin.getName();
        }
        return outPin.getName();
    }

    /**
     * Counts the source's output pins of the same kind as pin: logic, integer, or otherwise
     * double. A pin that is neither logic nor integer is counted against IDoubleOutPin.
     */
    private static int countAlikePins(ISignalSource src, IOutPin pin) {
        Class<?> pinClass;
        if (pin instanceof ILogicOutPin)
            pinClass = ILogicOutPin.class;
        else if (pin instanceof IIntegerOutPin)
            pinClass = IIntegerOutPin.class;
        else
            pinClass = IDoubleOutPin.class;
        int count = 0;
        for (IOutPin srcPin : src.getOutputPins()) {
            if (pinClass.isInstance(srcPin))
                count++;
        }
        return count;
    }

    /**
     * Sets the action and input kind without calling changed(); all other fields keep their
     * values.
     */
    public void setData(int action, int src) {
        d_action = action;
        d_input = src;
    }

    public void setCustomCtrlName(String name) {
        d_customCtrlName = name;
        changed();
    }

    public void setDelay(UnitDouble delay) {
        d_delay = delay;
        changed();
    }

    /**
     * isLower picks slot 0, otherwise slot 1. The order of the two bounds is checked only in
     * validateData.
     */
    public void setDBBound(UnitDouble bound, boolean isLower) {
        if (isLower) {
            d_dbRange[0] = bound;
        }
        else {
            d_dbRange[1] = bound;
        }
        changed();
    }

    /**
     * Stores upperBound XOR isGreater in d_dbUpper: (true, true) gives false and (true, false)
     * gives true. load() relies on this to map trip directions 0 and 1 back to the field.
     */
    public void setDBLogic(boolean upperBound, boolean isGreater) {
        if (isGreater) {
            d_dbUpper = !upperBound;
        }
        else {
            d_dbUpper = upperBound;
        }
        changed();
    }

    public void setLogicType(int type) {
        d_logicType = type;
        changed();
    }

    public void setN(int n) {
        d_n = n;
        changed();
    }

    public void setT(UnitDouble t) {
        d_t = t;
        changed();
    }

    /**
     * Besides storing the pin, adopts its unit type and reinterprets both bounds with the unit the
     * application's unit system gives for that type. A null pin clears the measurer and leaves the
     * range and its type untouched.
     */
    public void setSourceMeasurer(IDoubleOutPin pin) {
        d_srcMeasurer = pin;
        if (pin != null) {
            d_dbRangeType = pin.getUnitType();
            Unit<?> unit = EltaBex.getApp().getUnitSystem().getUnit(d_dbRangeType);
            d_dbRange[0] = d_dbRange[0].reinterpret(unit);
            d_dbRange[1] = d_dbRange[1].reinterpret(unit);
        }
        changed();
    }

    public void setSourceActivates(boolean activate) {
        d_sourceActivates = activate;
        changed();
    }

    public void setSources(List<? extends ILogicOutPin> pins) {
        d_srcDetectors = pins;
        changed();
    }

    /**
     * Clears the name list, so getSinksStr and formatMessage fall back to these objects.
     */
    public void setSinks(Collection<? extends ISignalSink> objs) {
        d_dstObjNames = null;
        d_dstObjs = objs;
        changed();
    }

    /**
     * Empties the object list, so the names now drive both the text and the singular/plural
     * choice.
     */
    public void setSinkNames(Collection<String> names) {
        d_dstObjNames = names;
        d_dstObjs = Collections.emptyList();
        changed();
    }

    /**
     * Lists at most the first two names, between escaped angle brackets. Three items give "&lt;a,
     * b, ...&gt;". An empty collection gives the localized "&lt;nothing&gt;".
     */
    private <T> String getListStr(Collection<? extends Object> ilist) {
        if (ilist.isEmpty())
            return Intl.intl("&lt;nothing&gt;");

        String destStr = "&lt;";

        // Only the first two objects are listed; longer lists end in "..."
        boolean anyFirst = false;
        // limit counts down from min(2, size), so the loop stops after the second name, or after
        // the first when there is only one item.
        int limit = Math.min(2, ilist.size());
        for (Object obj : ilist) {
            if (anyFirst)
                destStr += ", ";
            destStr += getName(obj);
            anyFirst = true;
            limit--;
            if (limit <= 0)
                break;
        }
        if (ilist.size() > 2)
            destStr += ", ...";

        return destStr + "&gt;";
    }

    private String getCustomInputStr() {
        if (d_customCtrlName == null)
            return Intl.intl("&lt;nothing&gt;");
        return d_customCtrlName;
    }

    /**
     * A null d_dstObjNames means the sink objects are listed instead.
     */
    private String getSinksStr() {
        if (!d_displaySinks)
        	return "";

        return getListStr(d_dstObjNames != null ? d_dstObjNames : d_dstObjs);
    }

    private String getInputDetectorsStr() {
        return getListStr(d_srcDetectors);
    }

    /**
     * A missing measurer shows the localized nothing label rather than failing in getName.
     */
    private String getInputMeasurerStr() {
        if (d_srcMeasurer == null)
            return Intl.intl("&lt;nothing&gt;");

        return getName(d_srcMeasurer);
    }

    /**
     * Turns a template into a String.format pattern in two passes, then fills it with args by
     * position. Pass one handles "<%N>": the link href is argument N and the shown text is
     * argument N+1. Pass two handles "<%Ntext>": the fixed text is shown and argument N is the
     * href. When not editable, only the text is kept.
     */
    private String format(String text, Object... args) {
        StringBuffer buffer = new StringBuffer(text.length());

        // In editable mode "<%1>" becomes <a href="%1$s">%2$s</a>. The backslash before $ makes
        // appendReplacement emit a literal dollar sign instead of reading it as a group reference.
        Matcher matcher = Pattern.compile("\\<\\%([0-9]+)\\>").matcher(text);
        while (matcher.find()) {
            int argNum = Integer.parseInt(matcher.group(1));
            if (d_editable)
                matcher.appendReplacement(buffer, "<a href=\"%" + argNum + "\\$s\">%" + (argNum + 1) + "\\$s</a>");
            else
                matcher.appendReplacement(buffer, "%" + (argNum + 1) + "\\$s");
        }
        matcher.appendTail(buffer);

        String intermediate = buffer.toString();
        buffer.setLength(0);
        // The text after the number may not contain '>' or '.'. This pass runs on the output of
        // pass one, whose links start with "<a" and so never match here.
        matcher = Pattern.compile("\\<\\%([0-9]+)([^\\>.]+)\\>").matcher(intermediate);
        while (matcher.find()) {
            String argString = matcher.group(1);
            String prefix = matcher.group(2);

            int argNum = Integer.parseInt(argString);
            if (d_editable)
                matcher.appendReplacement(buffer, "<a href=\"%" + argNum + "\\$s\">" + prefix + "</a>");
            else
                matcher.appendReplacement(buffer, prefix);
        }
        matcher.appendTail(buffer);

        // Trace for template 0 in editable mode with args (SINKS, dests, DETSOURCES, srcs,
        // ACTIVATE): Activate <a href="SINKS">dests</a> when <a href="DETSOURCES">srcs</a> <a
        // href="ACTIVATE">activates</a>. A raw "%5$s" left in a template survives both passes and
        // is filled here.
        return String.format(buffer.toString(), args);
    }

    /**
     * Picks one of sinkType's 35 templates from d_input, d_action, d_sourceActivates, d_logicType
     * and the number of sources or sinks, then fills it through format(). The argument order in
     * each call must match the placeholder numbers in activate() and freeze(). A combination with
     * no branch, such as ACTION_MULTIPLE with device input, leaves the main sentence empty.
     */
    public String formatMessage(SinkType sinkType) {
        String[] curStrings = sinkType.strings.values;

        String str = "";

        if (d_input == INPUT_CUSTOM) {
            if (d_editable) {
                String dests = getSinksStr();
                String srcs = getCustomInputStr();

                // Template 32 is singular (one or no sink) and 33 is plural. The count comes from
                // whichever sink collection getSinksStr listed.
                if (d_dstObjNames != null ? d_dstObjNames.size() <= 1 : d_dstObjs.size() <= 1)
                    str = format(curStrings[32], HREF_SINKS, dests, HREF_CUSTOMINPUT, srcs);
                else
                    str = format(curStrings[33], HREF_SINKS, dests, HREF_CUSTOMINPUT, srcs);
            }
            else {
                // The read-only view shows only the fixed custom-logic sentence, without sinks or
                // input.
                str = curStrings[34];
            }
        }
        else if (d_input == INPUT_DEVICE) {
            String dests = getSinksStr();
            String srcs = getInputDetectorsStr();

            // One or no detector uses templates 0 to 3, indexed by action and then by polarity.
            // validateData rejects the empty case separately.
            if (d_srcDetectors.size() <= 1) {
                if (d_action == ACTION_ACTIVATE && d_sourceActivates) {
                    str = format(curStrings[0], HREF_SINKS, dests, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && !d_sourceActivates) {
                    str = format(curStrings[1], HREF_SINKS, dests, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_sourceActivates) {
                    str = format(curStrings[2], HREF_SINKS, dests, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && !d_sourceActivates) {
                    str = format(curStrings[3], HREF_SINKS, dests, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
            }
            else {
                // With several detectors, activation uses 4 to 13 and deactivation uses the same
                // layout shifted by 10 (14 to 23). The pairs run OR, AND, LE, GE, EQ, with
                // "activates" before "deactivates"; deactivate, LE, not sourceActivates gives 19.
                // Counting types insert HREF_N and d_n after HREF_LOGIC, which moves the later
                // placeholders to %6 and %8.
                if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_OR && d_sourceActivates) {
                    str = format(curStrings[4], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_OR && !d_sourceActivates) {
                    str = format(curStrings[5], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_AND && d_sourceActivates) {
                    str = format(curStrings[6], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_AND && !d_sourceActivates) {
                    str = format(curStrings[7], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_LE && d_sourceActivates) {
                    str = format(curStrings[8], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_LE && !d_sourceActivates) {
                    str = format(curStrings[9], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_GE && d_sourceActivates) {
                    str = format(curStrings[10], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_GE && !d_sourceActivates) {
                    str = format(curStrings[11], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_EQ && d_sourceActivates) {
                    str = format(curStrings[12], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_ACTIVATE && d_logicType == LOGIC_EQ && !d_sourceActivates) {
                    str = format(curStrings[13], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_OR && d_sourceActivates) {
                    str = format(curStrings[14], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_OR && !d_sourceActivates) {
                    str = format(curStrings[15], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_AND && d_sourceActivates) {
                    str = format(curStrings[16], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_AND && !d_sourceActivates) {
                    str = format(curStrings[17], HREF_SINKS, dests, HREF_LOGIC, HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_LE && d_sourceActivates) {
                    str = format(curStrings[18], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_LE && !d_sourceActivates) {
                    str = format(curStrings[19], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_GE && d_sourceActivates) {
                    str = format(curStrings[20], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_GE && !d_sourceActivates) {
                    str = format(curStrings[21], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_EQ && d_sourceActivates) {
                    str = format(curStrings[22], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
                else if (d_action == ACTION_DEACTIVATE && d_logicType == LOGIC_EQ && !d_sourceActivates) {
                    str = format(curStrings[23], HREF_SINKS, dests, HREF_LOGIC, HREF_N, Integer.toString(d_n), HREF_DETSOURCES, srcs, HREF_ACTIVATE);
                }
            }

            // The delay sentence appears in editable mode even at zero delay, and otherwise only
            // for a positive delay. Template 24 is for deactivation and 25 for activation; any
            // other action appends only the line break.
            if (d_editable || d_delay.getValueNoUnit() > 0) {
                String temp = "<br>";
                if (d_action == ACTION_DEACTIVATE)
                    temp += format(curStrings[24], HREF_DELAY, Global.format(d_delay));
                else if (d_action == ACTION_ACTIVATE)
                    temp += format(curStrings[25], HREF_DELAY, Global.format(d_delay));
                str += temp;
            }
        }
        else if (d_input == INPUT_TIME) {
            String dests = getSinksStr();
            // Templates 26 and 27 show the time, or TBEGIN, through formatT. ACTION_MULTIPLE picks
            // 28 when editable and 29 otherwise, neither with a time.
            if (d_action == ACTION_ACTIVATE)
                str = format(curStrings[26], HREF_SINKS, dests, HREF_T, formatT());
            else if (d_action == ACTION_DEACTIVATE)
                str = format(curStrings[27], HREF_SINKS, dests, HREF_T, formatT());
            else if (d_action == ACTION_MULTIPLE) {
                if (d_editable)
                    str = format(curStrings[28], HREF_SINKS, dests);
                else
                    str = format(curStrings[29], HREF_SINKS, dests);
            }
        }
        else if (d_input == INPUT_DEADBAND) {
            String dests = getSinksStr();
            String srcs = getInputMeasurerStr();

            // Both deadband templates take the same ten arguments. The lower-bound label link is
            // argument 1, and the measurer text (argument 5) is also used raw as %5$s.
            if (d_dbUpper) {
                str = format(curStrings[30], HREF_DBLOWERL, HREF_SINKS, dests, HREF_MSRSOURCE, srcs, HREF_DBLOWERV, Global.format(d_dbRange[0]), HREF_DBUPPERL, HREF_DBUPPERV, Global.format(d_dbRange[1]));
            }
            else {
                str = format(curStrings[31], HREF_DBLOWERL, HREF_SINKS, dests, HREF_MSRSOURCE, srcs, HREF_DBLOWERV, Global.format(d_dbRange[0]), HREF_DBUPPERL, HREF_DBUPPERV, Global.format(d_dbRange[1]));
            }
        }

        return str;
    }

    private String formatT() {
        return d_t == null ? TBEGIN : Global.format(d_t);
    }

    /**
     * Returns false at the first problem and shows an error dialog only when displayDialog is set.
     * Custom input always passes. parent is first replaced by its enclosing window, which becomes
     * the dialog's parent.
     */
    public boolean validateData(Component parent, SinkType sinkType, boolean displayDialog, boolean displayWarnings) {
        parent = Utils.findParentWindow(parent);

        if (d_input == INPUT_TIME) {
            // A deactivation needs an explicit time. TBEGIN is only accepted for activation, which
            // save() encodes as an unconnected input.
            if (d_action == ACTION_DEACTIVATE && d_t == null) {
                if (displayDialog)
                    JOptionPane.showMessageDialog(parent, String.format(Intl.intl("%1$s may only be entered if the action type is %2$s."), TBEGIN, sinkType.strings.activate), Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else if (d_input == INPUT_DEVICE) {
            if (d_srcDetectors.isEmpty()) {
                if (displayDialog)
                    JOptionPane.showMessageDialog(parent, Intl.intl("You must select at least one source detector."), Intl.intl("No Source Detectors Selected"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        else if (d_input == INPUT_DEADBAND) {
            if (d_srcMeasurer == null) {
                if (displayDialog)
                    JOptionPane.showMessageDialog(parent, Intl.intl("You must select a source device."), Intl.intl("No Source Device Selected"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // Equal bounds are rejected too, since compareTo must return a strictly negative value
            // to pass.
            if (d_dbRange[0].compareTo(d_dbRange[1]) >= 0) {
                if (displayDialog)
                    JOptionPane.showMessageDialog(parent, Intl.intl("The lower bound of the deadband must be less than the upper bound."), Intl.intl("Invalid Deadband Range"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a new control network on each call and returns its output pin for the sinks' input,
     * or null when nothing is to be connected. Custom input, timed or device input with
     * ACTION_MULTIPLE, a missing measurer and an empty detector list all give null.
     */
    public IOutPin save() {
        // Activation at TBEGIN is expressed as an unconnected input. load() reads an input with no
        // connections back as exactly this case.
        if (d_action == ACTION_ACTIVATE && d_input == INPUT_TIME && d_t == null)
            return null;

        IOutPin saverPin = null;
        if (d_input == INPUT_TIME) {
            if (d_action == ACTION_ACTIVATE || d_action == ACTION_DEACTIVATE) {
                // The second Timer argument is true for deactivation. load() maps a Timer that
                // starts on back to deactivation.
                Timer timer = new Timer(d_t, d_action == ACTION_DEACTIVATE);
                saverPin = (IOutPin)timer.getOutputPins().get(0);
            }
        }
        else if (d_input == INPUT_DEVICE) {
            if (d_action == ACTION_ACTIVATE || d_action == ACTION_DEACTIVATE) {
                // Each source is inverted individually, not the combined result. So "all of them
                // deactivate" is built as an AND of inverted inputs.
                boolean setLowSen = !d_sourceActivates;
                if (d_srcDetectors.size() > 1) {
                    if (d_logicType == LOGIC_AND || d_logicType == LOGIC_OR) {
                        // Every detector, inverted if needed, feeds the same input pin of one AND
                        // or OR node.
                        ALogicOp andOrOp = d_logicType == LOGIC_AND ? new AndOp() : new OrOp();
                        for (IOutPin outPin : d_srcDetectors) {
                            if (setLowSen) {
                                NotOp notOp = new NotOp();
                                notOp.getInputPin().connect(outPin);
                                outPin = (IOutPin)notOp.getOutputPins().get(0);
                            }
                            andOrOp.getInputPin().connect(outPin);
                        }
                        saverPin = (IOutPin)andOrOp.getOutputPins().get(0);
                    }
                    else {
                        AIntCompareOp compareOp = null;
                        // Counts become strict comparisons on the SumOp output: "at least N" is
                        // sum > N-1 and "no more than N" is sum < N+1. With N = 2, GE builds
                        // IntGreaterThanOp(1) and LE builds IntLessThanOp(3).
                        if (d_logicType == LOGIC_GE)
                            compareOp = new IntGreaterThanOp(d_n - 1);
                        else if (d_logicType == LOGIC_LE)
                            compareOp = new IntLessThanOp(d_n + 1);
                        else if (d_logicType == LOGIC_EQ)
                            compareOp = new IntEqualOp(d_n);

                        // Any other logic type leaves compareOp null, so no pin and no later
                        // stages are built.
                        if (compareOp != null) {
                            SumOp sumOp = new SumOp();
                            for (IOutPin outPin : d_srcDetectors) {
                                if (setLowSen) {
                                    NotOp notOp = new NotOp();
                                    notOp.getInputPin().connect(outPin);
                                    outPin = (IOutPin)notOp.getOutputPins().get(0);
                                }
                                sumOp.getInputPin().connect(outPin);
                            }

                            compareOp.getInputPin().connect((IOutPin)sumOp.getOutputPins().get(0));
                            saverPin = (IOutPin)compareOp.getOutputPins().get(0);
                        }
                    }
                }
                else if (d_srcDetectors.size() == 1) {
                    // A single detector is used directly, with a NotOp added only when the
                    // source's deactivation is the trigger.
                    saverPin = d_srcDetectors.get(0);
                    if (setLowSen) {
                        NotOp notOp = new NotOp();
                        notOp.getInputPin().connect(saverPin);
                        saverPin = (IOutPin)notOp.getOutputPins().get(0);
                    }
                }

                // The stages are added in a fixed order from the sources outward: latch, then
                // optional delay, then inversion for deactivation. load() peels these stages off
                // in reverse order, so changing one method requires changing the other.
                if (saverPin != null) {
                    LatchCtrl latchCtrl = new LatchCtrl();
                    latchCtrl.getInputPin().connect(saverPin);
                    saverPin = (IOutPin)latchCtrl.getOutputPins().get(0);

                    // A zero or negative delay adds no stage.
                    if (d_delay.getValueNoUnit() > 0) {
                        TimeDelayCtrl delayCtrl = new TimeDelayCtrl(d_delay);
                        delayCtrl.getInputPin().connect(saverPin);
                        saverPin = (IOutPin)delayCtrl.getOutputPins().get(0);
                    }

                    if (d_action == ACTION_DEACTIVATE) {
                        NotOp notOp = new NotOp();
                        notOp.getInputPin().connect(saverPin);
                        saverPin = (IOutPin)notOp.getOutputPins().get(0);
                    }
                }
            }
        }
        else if (d_input == INPUT_DEADBAND) {
            if (d_srcMeasurer != null) {
                // load() reverses this mapping through setDBLogic: d_dbUpper true gives direction
                // 1 and false gives direction 0.
                int tripDirection = d_dbUpper ? 1 : 0;

                DeadbandCtrl dbCtrl = new DeadbandCtrl(tripDirection, d_dbRange[0], d_dbRange[1]);
                dbCtrl.getInputPin().connect(d_srcMeasurer);
                saverPin = (IOutPin)dbCtrl.getOutputPins().get(0);
            }
        }
        else if (d_input == INPUT_CUSTOM) {
            // Custom inputs produce no pin here
        }
        return saverPin;
    }

    /**
     * Fills the fields from the network feeding inPin. It recognizes the shapes save() builds,
     * plus a Clock comparison, a CustomCtrl driven by a Clock and a bare latching device pin. When
     * recognition fails, fields set along the way keep their values and only d_input changes to
     * INPUT_CUSTOM.
     */
    public void load(IInPin inPin) {
        if (inPin.getConnections().isEmpty()) {
            // Always on
            d_action = ACTION_ACTIVATE;
            d_input = INPUT_TIME;
            setT(null);
            return;
        }

        // Try to recognize the control structures built by save(); anything that is not recognized is treated as custom logic
        boolean fallThrough = true;

        // Collapses the first run of latch, inversion or delay nodes in front of the input.
        // d_nextInputs then holds the pins feeding that run.
        DupAccumulation info = accumulateDuplicates(inPin.getConnections());

        if (info.getAccumType() == DupAccumulation.ACCUM_NONE) {
            // No latch, inversion or delay in front: examine the pin that remains
            if (info.d_nextInputs.size() == 1) {
                ISignalSource src = info.d_nextInputs.iterator().next().getAttachedSource();

                if (src instanceof ADblCompareOp) {
                    ADblCompareOp compareOp = (ADblCompareOp)src;
                    if (compareOp.getInputPin().getConnectedSources().size() == 1) {
                        // A comparison against a single clock is a timed activation
                        if (compareOp.getInputPin().getConnectedSources().iterator().next() instanceof Clock) {
                            // GT activates, anything else deactivates
                            d_action = compareOp instanceof DblGreaterThanOp ? ACTION_ACTIVATE : ACTION_DEACTIVATE;
                            d_input = INPUT_TIME;

                            setT(compareOp.getN());
                            fallThrough = false;
                        }
                    }
                }
                else if (src instanceof Timer) {
                    Timer timer = (Timer)src;
                    // A timer that starts on is read as deactivation at its setpoint; otherwise it
                    // is read as activation.
                    boolean startOn = TripFlags.initiallyOn(timer.getAlarmInfo().tripFlags);
                    UnitDouble t = timer.getAlarmInfo().setpoint;

                    d_action = startOn ? ACTION_DEACTIVATE : ACTION_ACTIVATE;
                    d_input = INPUT_TIME;
                    setT(t);
                    fallThrough = false;
                }
                else if (src instanceof CustomCtrl) {
                    CustomCtrl customCtrl = (CustomCtrl)src;
                    // Only a CustomCtrl with a single Clock input counts as timed. One trip value
                    // gives a single timed action, several give ACTION_MULTIPLE, and none leave it
                    // unrecognized.
                    boolean timeAct = customCtrl.getInputPin().getConnectedSources().size() == 1 && customCtrl.getInputPin().getConnectedSources().iterator().next() instanceof Clock;
                    if (timeAct) {
                        if (customCtrl.getTripValues().size() == 1) {
                            // Single timed activation
                            d_action = customCtrl.getInitialState() ? ACTION_DEACTIVATE : ACTION_ACTIVATE;
                            d_input = INPUT_TIME;
                            setT(customCtrl.getTripValues().first());
                            fallThrough = false;
                        }
                        else if (customCtrl.getTripValues().size() > 1) {
                            d_action = ACTION_MULTIPLE;
                            d_input = INPUT_TIME;
                            fallThrough = false;
                        }
                    }
                }
                else if (src instanceof DeadbandCtrl) {
                    DeadbandCtrl db = (DeadbandCtrl)src;
                    if (db.getInputPin().getConnections().size() == 1) {
                        IOutPin rpin = db.getInputPin().getConnections().iterator().next();
                        d_action = ACTION_MULTIPLE;
                        d_input = INPUT_DEADBAND;
                        setDBBound(db.getLowerBound(), true);
                        setDBBound(db.getUpperBound(), false);
                        // Trip direction 0 becomes d_dbUpper false and direction 1 becomes true.
                        // Any other direction leaves d_dbUpper unchanged.
                        if (db.getTripDirection() == 0)
                            setDBLogic(true, true);
                        else if (db.getTripDirection() == 1)
                            setDBLogic(true, false);
                        // The measurer is set after the bounds, so setSourceMeasurer reinterprets
                        // the loaded bounds and not the previous ones.
                        setSourceMeasurer((IDoubleOutPin)rpin);
                        fallThrough = false;
                    }
                }
                else if (src instanceof IDevice && src instanceof ISignalSource && !(src instanceof Timer)) {
                    ILogicOutPin inPinA = (ILogicOutPin)info.d_nextInputs.iterator().next();

                    // Only latching device outputs are accepted as a direct source
                    if (inPinA.latches()) {
                        d_action = ACTION_ACTIVATE;
                        d_input = INPUT_DEVICE;
                        setSources(Arrays.asList(inPinA));
                        fallThrough = false;
                    }
                }
            }
        }
        else {
            // An odd number of inversions in front means the sinks are deactivated
            int actionOffset = 0;
            if (info.getAccumType() == DupAccumulation.ACCUM_INVERT) {
                if (info.d_invertCount % 2 != 0)
                    actionOffset = 1;
                // With an even count actionOffset stays 0, since pairs of inversions cancel. The
                // walk then continues past the inversions.
                info = accumulateDuplicates(info.d_nextInputs);
            }
            // Relies on ACTION_ACTIVATE being 0 and ACTION_DEACTIVATE being 1.
            d_action = actionOffset;

            UnitDouble delayAmt = new UnitDouble(0, SI.SECOND);
            // accumulateDuplicates sums consecutive delays, so 5 s followed by 10 s reads back as
            // one 15 s delay.
            if (info.getAccumType() == DupAccumulation.ACCUM_TDELAY) {
                delayAmt = info.d_delay;
                info = accumulateDuplicates(info.d_nextInputs);
            }
            setDelay(delayAmt);
            d_input = INPUT_DEVICE;

            // The device logic is expected behind a latch
            if (info.getAccumType() == DupAccumulation.ACCUM_LATCH) {
                info = accumulateDuplicates(info.d_nextInputs);
                // An odd inversion run behind the latch means the deactivation of a single device
                // triggers the sinks. An even run fails this test and falls to the next branch,
                // where the pins behind it are checked as a non-inverted source.
                if (info.getAccumType() == DupAccumulation.ACCUM_INVERT && info.d_invertCount % 2 != 0) {
                    if (info.d_nextInputs.size() == 1) {
                        ISignalSource src = info.d_nextInputs.iterator().next().getAttachedSource();

                        if (src instanceof IDevice && !(src instanceof Timer)) {
                            setSourceActivates(false);
                            setSources(Arrays.asList((ILogicOutPin)info.d_nextInputs.iterator().next()));
                            fallThrough = false;
                        }
                    }
                }
                else if (info.d_nextInputs.size() > 0) {
                    // Only the first pin is examined. A non-Timer device there is read as a single
                    // activating source.
                    ISignalSource src = info.d_nextInputs.iterator().next().getAttachedSource();
                    if (src instanceof IDevice && !(src instanceof Timer)) {
                        setSourceActivates(true);
                        setSources(Arrays.asList((ILogicOutPin)info.d_nextInputs.iterator().next()));
                        fallThrough = false;
                    }
                    else if (src instanceof ALogicOp || src instanceof AIntCompareOp) {
                        // For a combining node, its input pins are the per-source branches. A
                        // count comparison is recognized only when its single input comes from a
                        // SumOp, whose inputs then become the branches; otherwise the set is
                        // emptied.
                        Set<? extends IOutPin> nextInputs = ((IControl)src).getInputPin().getConnections();

                        if (src instanceof AIntCompareOp) {
                            Set<? extends IOutPin> relPins = ((AIntCompareOp)src).getInputPin().getConnections();
                            if (relPins.size() == 1 && relPins.iterator().next().getAttachedSource() instanceof SumOp)
                                nextInputs = ((SumOp)relPins.iterator().next().getAttachedSource()).getInputPin().getConnections();
                            else
                                nextInputs = Collections.emptySet();
                        }

                        if (nextInputs.size() > 0) {
                            List<ILogicOutPin> userInputs = new ArrayList<ILogicOutPin>();

                            int invertCount = 0;
                            int nonInvertNonCountCount = 0;
                            // Each branch may carry only an odd inversion run in front of a
                            // non-Timer device. Anything else counts as foreign: a latch, a delay,
                            // an even inversion run, no input, or another kind of source.
                            for (IOutPin outPin : nextInputs) {
                                DupAccumulation innerAccum = accumulateDuplicates(Arrays.asList(outPin));
                                if (innerAccum.getAccumType() == DupAccumulation.ACCUM_INVERT && innerAccum.d_invertCount % 2 != 0)
                                    invertCount++;
                                else if (innerAccum.getAccumType() != DupAccumulation.ACCUM_NONE)
                                    nonInvertNonCountCount++;

                                if (innerAccum.d_nextInputs.isEmpty()) {
                                    nonInvertNonCountCount++;
                                    continue;
                                }
                                IOutPin src2 = innerAccum.d_nextInputs.iterator().next();
                                if (!(src2.getAttachedSource() instanceof IDevice && !(src2.getAttachedSource() instanceof Timer)))
                                    nonInvertNonCountCount++;
                                else
                                    userInputs.add((ILogicOutPin)innerAccum.d_nextInputs.iterator().next());
                            }

                            // The node is accepted only with no foreign branch and a uniform
                            // polarity, either no branch inverted or every branch inverted. Mixed
                            // polarity cannot be expressed with the single d_sourceActivates flag.
                            if (nonInvertNonCountCount == 0 && (invertCount == 0 || invertCount == nextInputs.size())) {
                                setSourceActivates(invertCount == 0);
                                setSources(userInputs);

                                // Map the operator back to a logic type; count comparisons also give back N
                                int setType = -1;
                                int setN = -1;
                                // Undoes the offsets added by save(): IntGreaterThanOp(1) gives
                                // "at least 2", IntLessThanOp(3) gives "no more than 2", and
                                // IntEqualOp keeps N as is.
                                if (src instanceof AndOp)
                                    setType = LOGIC_AND;
                                else if (src instanceof OrOp)
                                    setType = LOGIC_OR;
                                else if (src instanceof IntGreaterThanOp) {
                                    setType = LOGIC_GE;
                                    setN = ((AIntCompareOp)src).getN() + 1;
                                }
                                else if (src instanceof IntLessThanOp) {
                                    setType = LOGIC_LE;
                                    setN = ((AIntCompareOp)src).getN() - 1;
                                }
                                else if (src instanceof IntEqualOp) {
                                    setType = LOGIC_EQ;
                                    setN = ((AIntCompareOp)src).getN();
                                }

                                if (setType != -1) {
                                    setLogicType(setType);
                                    // setN is skipped when the recovered N is -1, so the previous
                                    // d_n is kept.
                                    if (setN != -1)
                                        setN(setN);
                                    fallThrough = false;
                                }
                            }
                        }
                    }
                }
            }
        }

        // d_action and the other fields keep whatever a partial match assigned before this point.
        if (fallThrough) {
            d_input = INPUT_CUSTOM;
        }
    }

    /**
     * Wraps the pins in a fresh accumulation and follows it as long as one kind of node repeats.
     */
    private DupAccumulation accumulateDuplicates(Collection<? extends IOutPin> nextInputs) {
        DupAccumulation dupAccum = new DupAccumulation(nextInputs);
        accumulateDuplicates(dupAccum);
        return dupAccum;
    }

    /**
     * Walks backward while exactly one pin remains, absorbing consecutive latches, NotOps or
     * TimeDelayCtrls of one kind. The first node of another kind stops the walk and stays in
     * d_nextInputs. For NotOp, NotOp, LatchCtrl the invert count becomes 2 and d_nextInputs
     * becomes the latch's output pin. A zero-length delay keeps the type at none, which lets a
     * different kind follow.
     */
    private void accumulateDuplicates(DupAccumulation accum) {
        // Zero or several pins end the walk without changing the accumulation.
        if (accum.d_nextInputs.size() != 1)
            return;

        ISignalSource src = accum.d_nextInputs.iterator().next().getAttachedSource();
        if (src instanceof LatchCtrl) {
            if (accum.getAccumType() != DupAccumulation.ACCUM_NONE && accum.getAccumType() != DupAccumulation.ACCUM_LATCH) {
                return;
            }

            accum.d_latch = true;
            accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
            accumulateDuplicates(accum);
        }
        else if (src instanceof NotOp) {
            if (accum.getAccumType() != DupAccumulation.ACCUM_NONE && accum.getAccumType() != DupAccumulation.ACCUM_INVERT) {
                return;
            }

            accum.d_invertCount++;
            accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
            accumulateDuplicates(accum);
        }
        else if (src instanceof TimeDelayCtrl) {
            if (accum.getAccumType() != DupAccumulation.ACCUM_NONE && accum.getAccumType() != DupAccumulation.ACCUM_TDELAY) {
                return;
            }

            // Delays are added together, so a chain of delays reads back as their total.
            accum.d_delay = accum.d_delay.add(((TimeDelayCtrl)src).getTimeDelay());
            accum.d_nextInputs = ((IControl)src).getInputPin().getConnections();
            accumulateDuplicates(accum);
        }
    }

    /**
     * Freeze wording is chosen only when there is at least one sink and every sink is IFreezable.
     * An empty collection, or any other kind of sink, gives ACTIVATE.
     */
    public static SinkType getSinkType(Collection<?> sinks) {
        if (!sinks.isEmpty() && sinks.stream().allMatch(o -> o instanceof IFreezable)) {
            return SinkType.FREEZE;
        }
        else {
            return SinkType.ACTIVATE;
        }
    }

    /**
     * Result of one backward walk: the kind of node absorbed, how many or how long, and the pins
     * feeding the last absorbed node.
     */
    private static class DupAccumulation {
        private static final int ACCUM_LATCH = 0;
        private static final int ACCUM_INVERT = 1;
        private static final int ACCUM_TDELAY = 2;
        private static final int ACCUM_NONE = 3;

        private boolean d_latch = false;
        private int d_invertCount = 0;
        private UnitDouble d_delay = new UnitDouble(0, SI.SECOND);
        private Collection<? extends IOutPin> d_nextInputs;

        public DupAccumulation(Collection<? extends IOutPin> pin) {
            d_nextInputs = pin;
        }

        /**
         * Priority is latch, then inversion, then positive delay. The walk mixes kinds only after
         * a zero-length delay, so this order matters only in that case.
         */
        public int getAccumType() {
            if (d_latch)
                return ACCUM_LATCH;
            if (d_invertCount > 0)
                return ACCUM_INVERT;
            if (d_delay.getValueNoUnit() > 0)
                return ACCUM_TDELAY;
            return ACCUM_NONE;
        }
    }

    /**
     * Selects the wording family. Each constant builds its 35 templates once, when the enum is
     * initialized.
     */
    public static enum SinkType {
        ACTIVATE(activate()),
        FREEZE(freeze()),
        ;

        public final Strings strings;
        private SinkType(Strings strings) {
            this.strings = strings;
        }
    }

    /**
     * values is indexed exactly as formatMessage reads it, from 0 to 34. The five labels hold the
     * family's default description and its words for on, off and the two actions; validateData
     * shows the activate label.
     */
    public static class Strings {
        public final String defaultDesc;
        public final String on;
        public final String off;
        public final String activate;
        public final String deactivate;
        public final String[] values = new String[35];
        public Strings(String defaultDesc, String on, String off, String activate, String deactivate) {
            this.defaultDesc = defaultDesc;
            this.on = on;
            this.off = off;
            this.activate = activate;
            this.deactivate = deactivate;
        }
    }

    /**
     * In each template, "<%N>" is a link whose href is argument N and whose text is argument N+1.
     * "<%Ntext>" is a link over fixed text with href argument N, and a bare "%N$s" is plain
     * argument N. Translations must keep these numbers, since formatMessage passes its arguments
     * by position.
     */
    private static Strings activate() {
        Strings strings = new Strings(Intl.intl("<Always On>"), Intl.intl("on"), Intl.intl("off"), Intl.intl("Activate"), Intl.intl("Deactivate"));
        final String[] values = strings.values;

        // Index layout: 0–3 single source, 4–13 several sources activating, 14–23 the same for
        // deactivating, 24–25 delay, 26–29 timed, 30–31 deadband, 32–34 custom.
        values[0] = Intl.intl("Activate <%1> when <%3> <%5activates>.");
        values[1] = Intl.intl("Activate <%1> when <%3> <%5deactivates>.");
        values[2] = Intl.intl("Deactivate <%1> when <%3> <%5activates>.");
        values[3] = Intl.intl("Deactivate <%1> when <%3> <%5deactivates>.");
        values[4] = Intl.intl("Activate <%1> when <%3any of> <%4> <%6activates>.");
        values[5] = Intl.intl("Activate <%1> when <%3any of> <%4> <%6deactivates>.");
        values[6] = Intl.intl("Activate <%1> when <%3all of> <%4> <%6activate>.");
        values[7] = Intl.intl("Activate <%1> when <%3all of> <%4> <%6deactivate>.");
        // Counting templates take N at %4/%5 and the sources at %6/%7, one pair later than the OR
        // and AND templates.
        values[8] = Intl.intl("Activate <%1> when <%3no more than> <%4> of <%6> <%8activate>.");
        values[9] = Intl.intl("Activate <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");
        values[10] = Intl.intl("Activate <%1> when <%3at least> <%4> of <%6> <%8activate>.");
        values[11] = Intl.intl("Activate <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");
        values[12] = Intl.intl("Activate <%1> when <%3exactly> <%4> of <%6> <%8activate>.");
        values[13] = Intl.intl("Activate <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");
        values[14] = Intl.intl("Deactivate <%1> when <%3any of> <%4> <%6activates>.");
        values[15] = Intl.intl("Deactivate <%1> when <%3any of> <%4> <%6deactivates>.");
        values[16] = Intl.intl("Deactivate <%1> when <%3all of> <%4> <%6activate>.");
        values[17] = Intl.intl("Deactivate <%1> when <%3all of> <%4> <%6deactivate>.");
        values[18] = Intl.intl("Deactivate <%1> when <%3no more than> <%4> of <%6> <%8activate>.");
        values[19] = Intl.intl("Deactivate <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");
        values[20] = Intl.intl("Deactivate <%1> when <%3at least> <%4> of <%6> <%8activate>.");
        values[21] = Intl.intl("Deactivate <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");
        values[22] = Intl.intl("Deactivate <%1> when <%3exactly> <%4> of <%6> <%8activate>.");
        values[23] = Intl.intl("Deactivate <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");
        values[24] = Intl.intl("Delay deactivation by <%1>.");
        values[25] = Intl.intl("Delay activation by <%1>.");
        values[26] = Intl.intl("Activate <%1> at t = <%3>.");
        values[27] = Intl.intl("Deactivate <%1> at t = <%3>.");
        values[28] = Intl.intl("Activate and deactivate <%1> based on the following sequence of events:");
        values[29] = Intl.intl("Activate and deactivate <%1> based on multiple timed events.");
        // Text inside "<%Ntext>" may not contain '.' or '>', or pass two of format() leaves it
        // unmatched. The bare %5$s repeats the measurer name without a link.
        values[30] = Intl.intl("Turn <%1off> <%2> when <%4> falls below <%6> and turn <%8on> when %5$s rises above <%9>.");
        values[31] = Intl.intl("Turn <%1on> <%2> when <%4> falls below <%6> and turn <%8off> when %5$s rises above <%9>.");
        values[32] = Intl.intl("<%1> exists when <%3> is true.");
        values[33] = Intl.intl("<%1> exist when <%3> is true.");
        values[34] = Intl.intl("Activation is based on custom logic.");

        return strings;
    }

    /**
     * Freeze wording, with the same index layout and placeholder numbers as activate(). Template
     * 25 delays freezing and 24 delays unfreezing, matching activation and deactivation.
     */
    private static Strings freeze() {
        Strings strings = new Strings(Intl.intl("<Never>"), Intl.intl("freeze"), Intl.intl("unfreeze"), Intl.intl("Freeze"), Intl.intl("Unfreeze"));
        final String[] values = strings.values;

        values[0] = Intl.intl("Freeze <%1> when <%3> <%5activates>.");
        values[1] = Intl.intl("Freeze <%1> when <%3> <%5deactivates>.");
        values[2] = Intl.intl("Unfreeze <%1> when <%3> <%5activates>.");
        values[3] = Intl.intl("Unfreeze <%1> when <%3> <%5deactivates>.");
        values[4] = Intl.intl("Freeze <%1> when <%3any of> <%4> <%6activates>.");
        values[5] = Intl.intl("Freeze <%1> when <%3any of> <%4> <%6deactivates>.");
        values[6] = Intl.intl("Freeze <%1> when <%3all of> <%4> <%6activate>.");
        values[7] = Intl.intl("Freeze <%1> when <%3all of> <%4> <%6deactivate>.");
        values[8] = Intl.intl("Freeze <%1> when <%3no more than> <%4> of <%6> <%8activate>.");
        values[9] = Intl.intl("Freeze <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");
        values[10] = Intl.intl("Freeze <%1> when <%3at least> <%4> of <%6> <%8activate>.");
        values[11] = Intl.intl("Freeze <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");
        values[12] = Intl.intl("Freeze <%1> when <%3exactly> <%4> of <%6> <%8activate>.");
        values[13] = Intl.intl("Freeze <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");
        values[14] = Intl.intl("Unfreeze <%1> when <%3any of> <%4> <%6activates>.");
        values[15] = Intl.intl("Unfreeze <%1> when <%3any of> <%4> <%6deactivates>.");
        values[16] = Intl.intl("Unfreeze <%1> when <%3all of> <%4> <%6activate>.");
        values[17] = Intl.intl("Unfreeze <%1> when <%3all of> <%4> <%6deactivate>.");
        values[18] = Intl.intl("Unfreeze <%1> when <%3no more than> <%4> of <%6> <%8activate>.");
        values[19] = Intl.intl("Unfreeze <%1> when <%3no more than> <%4> of <%6> <%8deactivate>.");
        values[20] = Intl.intl("Unfreeze <%1> when <%3at least> <%4> of <%6> <%8activate>.");
        values[21] = Intl.intl("Unfreeze <%1> when <%3at least> <%4> of <%6> <%8deactivate>.");
        values[22] = Intl.intl("Unfreeze <%1> when <%3exactly> <%4> of <%6> <%8activate>.");
        values[23] = Intl.intl("Unfreeze <%1> when <%3exactly> <%4> of <%6> <%8deactivate>.");
        values[24] = Intl.intl("Delay unfreezing by <%1>.");
        values[25] = Intl.intl("Delay freezing by <%1>.");
        values[26] = Intl.intl("Freeze <%1> at t = <%3>.");
        values[27] = Intl.intl("Unfreeze <%1> at t = <%3>.");
        values[28] = Intl.intl("Freeze and unfreeze <%1> based on the following sequence of events:");
        values[29] = Intl.intl("Freeze and unfreeze <%1> based on multiple timed events.");
        // In the freeze wording, the deadband templates start with the linked verb, so the
        // lower-bound label link opens the sentence.
        values[30] = Intl.intl("<%1Unfreeze> <%2> when <%4> falls below <%6> and <%8freeze> when %5$s rises above <%9>.");
        values[31] = Intl.intl("<%1Freeze> <%2> when <%4> falls below <%6> and <%8unfreeze> when %5$s rises above <%9>.");
        values[32] = Intl.intl("<%1> freezes when <%3> is true.");
        values[33] = Intl.intl("<%1> freeze when <%3> is true.");
        values[34] = Intl.intl("Freezing is based on custom logic.");

        return strings;
    }
}
