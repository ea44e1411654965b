/*
 * Builds a Swing editor for a value that can be a default, a constant or a ramp: a label or
 * optional check box, a combo box listing the profile's allowable types, and a card panel holding
 * one sub-editor per type. Each type's display name is at once the combo item, the card name and
 * the key into the field, ramp-action, button and profile maps, so choosing an item flips to its
 * card. init(Variant) writes a value into the matching sub-editor and selects it, getValue reads
 * back from whichever card is selected, and validateData rejects an empty ramp. Ramp edits travel
 * through a RampAction property to its button, which flags the change and notifies the panel's
 * Comm.
 */
package eltabex.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefaultProfile;
import eltabex.domain.variant.IRampProfile;
import eltabex.domain.variant.IVarTypeProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.UnitSystem;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/** Defines the UI element associated with parameters dynamic values */
public class VariantEditor
  {
  public static final String DEFAULT = Intl.intl("Default :"),
                             RAMP   = Intl.intl("Custom :");
  
  public static final String TANH = Intl.intl("Tanh"),
                             TSQUARED = Intl.intl("<html>t<sup>2</sup></html>");

  private guiComboBox<String> d_combo;
  private guiLabel       d_rampLab;
  private String         d_valDesc;
  private guiCheckBox    d_cb;
  private Hashtable      d_tipTable = null;
  private final guiPanel d_cardPanel;
  /**
   * The maps below are all keyed by a type's display name, the same string used for the combo item
   * and the card.
   */
  private Map<String,ValueField>          d_fldMap;
  private Map<String,IVarTypeProfile>     d_varProfiles;
  private Map<String,RampAction>          d_rampMap;
  private Map<String,JButton>             d_buttons;
  private final CardLayout         d_cards;
  private final String             d_strId;
  private final VariantProfile     d_varProfile;

  public VariantEditor( String strId, String valDesc, VariantProfile profile )
    { this( strId, valDesc, profile, false ); }
  
  public VariantEditor( String strId, VariantProfile profile, boolean addCheckBox )
    { this( strId, strId, profile, addCheckBox ); }
  
  public VariantEditor( String strId, String valDesc, VariantProfile varProfile, boolean addCheckBox )
    {
    d_strId      = strId;
    d_valDesc    = valDesc;
    d_varProfile = varProfile;
    
    d_combo  = new guiComboBox();
    d_combo.addItemListener( new ItemListener()
      {
      @Override
      public void itemStateChanged( ItemEvent e ) {
        // Card names equal display names, so the selected item directly names the card to show.
        d_cards.show(d_cardPanel, (String) d_combo.getSelectedItem() );
      }
      });
    
    d_fldMap      = new HashMap<String,ValueField>();
    d_varProfiles = new HashMap<String, IVarTypeProfile>();
    d_rampMap     = new HashMap<String, RampAction>();
    d_buttons     = new HashMap<String, JButton>();
    d_rampLab     = new guiLabel( strId + ":" );
    
    d_cards     = new CardLayout();
    d_cardPanel = new guiPanel( d_cards );
    
    // The check box must exist before the option loop runs, because addComboOption links each
    // constant field and ramp button to it only when d_cb is non-null.
    if ( addCheckBox ) {
      d_cb = new guiCheckBox( strId );
      // At this point no option has been added, so this links only the combo and the label; option
      // fields and buttons are linked one by one in addComboOption.
      LinkStatus.link( d_cb, getComponents() );
      }
    
    for ( IVarTypeProfile type : varProfile.getAllowableTypes() )
      addComboOption(type);
    
    // Taken after every option is added, so the minimum is the size preferred for the full item
    // list.
    d_combo.setMinimumSize( d_combo.getPreferredSize() );
    }
  
  /**
   * Creates one card per type: an empty panel for default or unrecognised types, a value field
   * seeded with the default for constants, or an edit button for ramps. If two types share a
   * display name, the later one replaces the earlier in every map.
   */
  private void addComboOption(IVarTypeProfile type) {
    String        name  = type.getDisplayName();
    Variant       dval  = type.getDefaultValue();
    guiPanel panel;
    
    d_combo.add(name);
    
    // first create the component for the card panel
    if ( type instanceof DefaultProfile )
      panel = new guiPanel();
    else if ( type instanceof ConstProfile ) 
    {
      // Assumes a constant profile's default Variant holds a UnitDouble; the field's units come
      // from the profile's unitType.
      UnitDouble val = (UnitDouble)dval.val;
      ValueField fld = ValueFields.udFld( UnitSystem.getSource( ((ConstProfile)type).unitType) );
      fld.setValue(val);
      panel = new guiPanel( new GridBagLayout() );
      new GridBagHelper(panel,false).addRow( new Object[] { fld } );
      if (d_cb != null)
        LinkStatus.link( d_cb, new Component[] { fld } );
      d_fldMap.put(name, fld);
      
      }
    else if ( type instanceof IRampProfile ) {
      panel = new guiPanel( new GridBagLayout() );
      RampAction action = new RampAction( d_valDesc, (IRampProfile)type );
      RampBtn btn    = new RampBtn( panel.getComm(), action );
      new GridBagHelper(panel,false).addRow( new Object[] { btn } );
      if (d_cb != null)
        LinkStatus.link( d_cb, new Component[] { btn } );
      d_rampMap.put(name, action );
      d_buttons.put(name, btn);
      // Clicks are reported to the panel's Comm as well as running the ramp action.
      btn.addActionListener( panel.getComm() );
      }
    else 
      panel = new guiPanel();
    
    d_cardPanel.add( panel, name );
    d_varProfiles.put(name, type);
    }

  /** Adds the variant selection and editing UI elements to a panel at the specified row.
   *  The editor methods are added in a horizontal flow.
   * @param panel
   * @param col     The starting column (horizontal) to place the first phrase
   * @param row     The row index to place the editor phrases
   * @param top     The top inset, in pixels
   * @param left    The left inset of the label, in pixels
   * @param bottom  The bottom inset, in pixels
   * @param right   The right inset of the editor, in pixels
   */
  public void addToPanel( guiPanel panel, int col, int row, int top, int left, int bottom, int right )
    {
    // Places the label at col, the combo at col+1 and the card editor at col+2, with a fixed
    // 6-pixel gap after the label and the combo; only the editor takes the caller's right inset.
    GridBagUtil.add( panel, getVisLabel(), col+0, row, 1, 1,    top, left, bottom, 6, 0, 0.0, 0.0, 17 );
    GridBagUtil.add( panel, getCombo(), col+1, row, 1, 1,       top, 0,       bottom, 6, 2, 0.0, 0.0, 17 );
    GridBagUtil.add( panel, getEditor(),  col+2, row, 1, 1,       top, 0,       bottom, right, 2, 0.0, 0.0, 17 );
    panel.validate();
    }
  
  /** Adds the variant selection and editing to a panel in a horizontal flow. */
  public void addToPanel( guiPanel panel )
    {
    GridBagHelper gbh = new GridBagHelper( panel, true );
    gbh.addRow( new Object[] { getVisLabel(), getCombo(), getEditor() } );
    gbh.finalizeRows();
    }
  
  public String getStrLabel( )
    { return d_strId; }

  /**
   * Only a selected ramp type can fail: it fails when its ramp is empty and the checked component
   * is enabled and visible, so a hidden or disabled editor passes. bErr shows an error dialog and
   * bFocus moves focus to that component.
   */
  public boolean validateData(boolean bErr, boolean bFocus)
    {
    String curr = (String) d_combo.getSelectedItem();
    IVarTypeProfile type = d_varProfiles.get(curr);
    if ( type instanceof IRampProfile ) {
      RampAction action = d_rampMap.get( curr );
      Component comp = d_buttons.get( curr );
      // Falls back to the combo when no button is registered under this name, so the dialog and
      // focus still have a target.
      if (comp == null) comp = d_combo;
      if ( action.getRamp().isEmpty() && comp.isEnabled() && comp.isVisible() ) {
        if (bErr)
          JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(comp),
              String.format(Intl.intl("Custom %s table must not be empty."),d_valDesc),
              Intl.intl( "Ramp Error" ), JOptionPane.ERROR_MESSAGE );
        if (bFocus)
          comp.requestFocus();
        return false;
        }
      }
    return true;
    }

  /**
   * Returns null when the selection matches no known profile; a default selection carries no
   * payload, only Variant.DEFAULT.
   */
  public Variant getValue()
    {
    Variant ret = null;
    final String curr = (String) d_combo.getSelectedItem();
    IVarTypeProfile type = d_varProfiles.get(curr);
    if ( type instanceof DefaultProfile )
      ret = Variant.DEFAULT;
    else if ( type instanceof ConstProfile )
      ret = Variant.constant((UnitDouble) d_fldMap.get(curr).getValue());
    else if ( type instanceof IRampProfile ) {
      RampAction action = d_rampMap.get( curr );
      ret = Variant.ramp(action.getRamp());
      }
    return ret;
    }
  
  private void init(String id) { init(id, true); }
  
  /**
   * Switching cards is left to the combo's item listener rather than done here.
   */
  private void init( String id, boolean bInitCheckBox )
    {
    // initialize combo
    d_combo.setSelectedItem(id);
    
    // initialize check box
    if (d_cb != null)
      d_cb.setSelected(bInitCheckBox);
    }
  
  public boolean init( Variant v ) { return init(v, true); }
  
  /**
   * Uses the first profile whose type equals the variant's type; HashMap iteration order is
   * unspecified, so with several matching profiles the one chosen can vary. Returns false and
   * changes nothing when none match.
   */
  public boolean init( Variant v, boolean initCheckBox )
    {
    Variant.Type t = v.getType();
    for (Map.Entry<String,IVarTypeProfile> e : d_varProfiles.entrySet() ) {
      if (e.getValue().getType() == t) {
        editComboOption(e.getKey(), v);
        init(e.getKey(), initCheckBox);
        return true;
        }
      }
    return false;
    }
   
  /**
   * Writes the payload into the existing sub-editor before it is selected; a default variant needs
   * nothing stored.
   */
  private void editComboOption(String id, Variant v) {
    IVarTypeProfile type = d_varProfiles.get(id);   
    if ( v.isConstant() )
      d_fldMap.get(id).setValue((UnitDouble) v.val);
    else if ( v.isRamp() ) {
      RampAction action = d_rampMap.get( id );
      action.setRamp( (Ramp) v.val);
      }
    
  }

  public Component getVisLabel()
    { return d_cb == null ? getLabel() : getCheckBox(); }

  public guiLabel getLabel()
    { return d_rampLab; }

  public guiCheckBox getCheckBox()
    { return d_cb; }

  public guiComboBox getCombo()
    { return d_combo; }

  public guiPanel getEditor()
    { return d_cardPanel; }
  
  /**
   * Without a check box the value always counts as enabled.
   */
  public boolean isEnabled() {
    if ( d_cb == null )
      return true;
    return d_cb.isSelected();
    }

  public void setToolTipLookUp( Hashtable tips )
    { d_tipTable = tips; }
  
  /**
   * Gathers the combo, the label and every constant field and ramp button created so far, in that
   * order.
   */
  public Component[] getComponents() {
    List<Component> children = new ArrayList<Component>();
    children.add(d_combo);
    children.add(d_rampLab);
    children.addAll( d_fldMap.values() );
    children.addAll( d_buttons.values() );
    return (Component[])children.toArray( new Component[children.size()] );
    }
  
  /**
   * Keeps the current ramp as an Action property rather than a plain field, so each setRamp that
   * changes it fires a property change that RampBtn listens for.
   */
  private static class RampAction extends AbstractAction {
    private final String d_valDesc;
    private final IRampProfile d_rampType;
    public RampAction( String valDesc, IRampProfile rampType ) {
      super( Intl.intl("Edit Values") + "..." );
      d_valDesc = valDesc;
      d_rampType = rampType;
      // Seeds the action with the profile's default ramp, which assumes that default Variant holds
      // a Ramp.
      setRamp( (Ramp) rampType.getDefaultValue().val );      
      }
    private static final String PROP_RAMP = "ramp";
    public void setRamp(Ramp ramp) {
      putValue( PROP_RAMP, ramp );
      }
    public Ramp getRamp() {
      return (Ramp) getValue(PROP_RAMP);
      }
    @Override
    public void actionPerformed( ActionEvent e ) {
      Ramp ramp = getRamp();
      // The dialog is built from the current ramp's default input and unit type plus the ramp
      // inputs the profile offers for the application's mediator, then loaded with the current
      // ramp.
      RampFuncDlg d = new RampFuncDlg(ramp.getDefaultInput(), ramp.getFUnitType(), d_valDesc, 
          d_rampType.getRampInputs( EltaBex.getApp().getMediator() ));
      d.loadData(ramp);
      // The ramp is replaced only when doModal returns 1 and the result differs by theUtil.equal,
      // so confirming unchanged values fires no change and marks nothing modified.
      if ( d.doModal() == 1 ) {
        Ramp nramp = d.getRamp();
        if ( !theUtil.equal(ramp, nramp) )
          setRamp(nramp);
        }
      }
    }
  
  /**
   * Bridges ramp edits to the form: it listens to its own action, and any change to the ramp
   * property sets the modified flag and touches the Comm with that event.
   */
  private static class RampBtn extends JButton implements Modifiable, PropertyChangeListener {
    private final Comm d_comm;
    private boolean d_modified = false;
    public RampBtn( Comm comm, Action action ) {
      super(action);
      d_comm = comm;
      action.addPropertyChangeListener(this);
      }
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      String propName = evt.getPropertyName();
      if ( propName.equals(RampAction.PROP_RAMP) ) {
        setModified(true);
        d_comm.touch(evt);   
        }
      }
    @Override
    public boolean isModified() {
      return d_modified;
      }
    @Override
    public void setModified(boolean bModified) {
      d_modified = bModified;
      }
    }
  }
