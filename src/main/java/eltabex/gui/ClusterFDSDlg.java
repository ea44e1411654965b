package eltabex.gui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.FDSClusterOptions;
import eltabex.domain.Grid;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.Pair;
import thunderheadeng.util.UncUtil;

/**
 * Dialog for cluster FDS processing.
 */
public class ClusterFDSDlg extends guiDialog {
    
    /* Member Data */
    private final List<Grid> d_grids;

    private final guiTextField d_locationTF;
    private final JButton d_locationBtn;
    private final guiTableEditor d_tableEditor;
    private final guiTable d_table;

    private static Map<String, String> d_shared;

    /**
     * FDS output file
     */
    private File d_outFile;

    /**
     * Constructor
     */
    public ClusterFDSDlg(JFrame owner, List<Grid> grids, PyroMod mod) {

        super(owner, Intl.intl("Cluster FDS Parameters"), 9);

        /* Locals */
        guiLabel l;

        /* Init */
        d_grids = grids;

        /* Create panel */
        GridBagHelper helper = new GridBagHelper(getDialogPane(), true);

        /* File chooser field */
        d_locationTF = new guiTextField();
        d_locationTF.setEditable(false);
        d_locationTF.setColumns(30);
        d_locationBtn = new JButton(PyroGuiUtil.loadTeciIcon("Open16.gif"));
        d_locationBtn.setToolTipText(Intl.intl("Click to save FDS file."));
        d_locationBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // Prompt for location
                guiFileChooser fc = EltaBex.getFilenames().getFileChooser(new String[] { "FDS", "FDS 6 Input Files" });
                fc.setSelectedFile(d_outFile);

                // Choose file
                int ret = fc.showSaveDialog(null);
                if (ret == JFileChooser.APPROVE_OPTION) {
                    File sel = fc.getSelectedFile();
                    
                    // Convert File Path to UNC
                    try{
                        d_outFile = new File(UncUtil.convertToUnc(sel.toString()));
                    }catch(Throwable t){
                        t.printStackTrace();
                        d_outFile = sel;
                    }// end try/catch

                    d_locationTF.setText(d_outFile.getAbsolutePath());

                    System.out.println(d_outFile.getPath());
                }// end if
            }// end actionPerformed()
        });

        /* FDS File Warning */
        l = new guiLabel(Intl.intl("Note: FDS file should be saved in a shared location"));

        /* Hosts table */
        String[] columnNames = {Intl.intl("Host"), Intl.intl("Number of Processes"), Intl.intl("Assigned Meshes")};
        d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(columnNames, new Class[] { String.class, Integer.class, String.class }), 0);
        d_table = d_tableEditor.getTable();
        d_table.setColumnEditable(2, false);
        d_table.setNullValuesAllowed(false);

           //#############################
          //#### NUM OF MESH FIELD ######
         //#############################

        /* Number of meshes */
        guiTextField numMeshesTF = new guiTextField();
        numMeshesTF.setEditable(false);
        numMeshesTF.setText(Integer.toString(d_grids.size()));

         //#############################
        //######## Local Host #########
        //#############################

        /* Creates New Text Field */
        guiTextField localHostTF = new guiTextField();
        localHostTF.setEditable(false);
        guiLabel localLabel = null;

        /* Attempts To Get The User's Host Name */
        try{

            // If the local name cannot be resolved, the label stays null and the Local Host row is
            // left out of the layout.
            String localHost = getHostname();
            localHostTF.setText(localHost);

            /* Create Label */
            localLabel = new guiLabel(Intl.intl("Local Host:"));

        }// end try
        catch(IOException exc){
            localLabel = null;
        }// end try/catch

        
        helper.addRow(new Object[] {
            Intl.intl("FDS File Location:"),
            d_locationTF,
            1.0,
            2,
            d_locationBtn
        });

        //#### Adds a label to inform users to save FDS file in
        // a public location ####
        helper.addRow(new Object[] {
            l,
            0
        });

        helper.addRow(new Object[] {
            d_tableEditor,
            new double[] { 1, 1 },  // Weights
            0
        });

        // --> Prints out local information when it is available <--  
        if(localLabel != null){

            //#### Adds a label to show the user's Host Name ####
            helper.addRow(new Object[] {
                localLabel,
                2,
                localHostTF
            });
        }// end if


        helper.addRow(new Object[] {
            Intl.intl("Number of meshes: "),
            2,
            numMeshesTF
        });
        
        helper.finalizeRows();
        
        /* Intercept table changes to update assignments */
        d_table.getModel().addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only edits to the host or process columns recompute assignments. This also
                // covers whole-table events, whose column is reported as ALL_COLUMNS (-1).
                if (e.getColumn() < 2) {    // Data in first two columns changed -> update assigned meshes
                    updateAssignedMeshes();
                }
            }
        });

        /* Allow resizing for long host names */
        setResizable(true);

        // Read MPI hosts/process info from prefs
        List<Pair<String, Integer>> hosts = getHostsFromPrefs();

        /* Set initial table values */
        setHostsToTable(hosts);
        d_table.autoSizeColumns(100);
        // Assignments are filled only after the rows are loaded, because setHostsToTable runs
        // before any mesh text exists.
        updateAssignedMeshes();

        // Offer to move the FDS file location if the PSM file has moved
        FDSClusterOptions cOpt = mod.getClusterOptions();
        if(cOpt != null){

            if(cOpt.hasFileChanged == true){
                // The prompt is deferred to the event queue so it appears once this constructor
                // has returned and the dialog can act as its parent.
                EventQueue.invokeLater(new Runnable() {
                    public void run(){

                        int sel = JOptionPane.showConfirmDialog(ClusterFDSDlg.this,
                                Intl.intl("Update FDS file location to match new save location?"),
                                Intl.intl("PSM File Moved"),
                                JOptionPane.YES_NO_OPTION);
                        if(sel == JOptionPane.YES_OPTION){
                            String psmFileName = ((EltaBex)Application.getApp()).getFilename();
                            // The .fds name is built from the PSM filename with its extension
                            // split off, in the same place as the saved PSM.
                            String shortName = FilenameManager.splitFilename(psmFileName)[0];

                            // Convert File Path to UNC
                            try{
                                d_outFile = new File(UncUtil.convertToUnc(shortName + ".fds"));
                            }catch(Throwable t){
                                t.printStackTrace();
                                d_outFile = new File(shortName + ".fds");
                            }// end try/catch

                            d_locationTF.setText(d_outFile.toString());
                        }// end if
                    }// end run()
                });
            }// end if
        }// end if

    }// end ClusterFDSDlg()


    //************************************************************************************
    //*******                         Public Methods                                 *****
    //************************************************************************************


    //----------- doModal -------------
    /** Brings up dialog in modal mode. Saves the hosts to preferences when confirmed.
     * 
     * @return       The button the dialog was closed with
     */   
    @Override
    public int doModal() {
        int ret = super.doModal();
        // The preferences are written only when the dialog closes with result 1. Any other close
        // leaves the stored hosts unchanged.
        if (ret == 1) {

            //#### Gets hostname/process list and saves it to persistent data ####
            saveHostsToPrefs(getHostsFromTable());

        }// end if
        return ret;
        
    }// end doModal()


    //----------- getHostFromPrefs -------------
    /** Gets list of pairs from persistent data, and returns it back to the user
     * 
     * @return      List of pairs as <host (string), process (integer)>
     */
    private List<Pair<String,Integer>> getHostsFromPrefs() {
        
        // Read MPI hosts/process info from prefs
        int nRows = PyroPrefs.getInt(PyroPrefs.PREF_CLUSTER_NUMHOSTS);
        List<Pair<String,Integer>> hosts = new ArrayList<Pair<String,Integer>>(nRows);

        for (int r=0; r<nRows; r++) {

            String prefkey1 = "mpi_host_"+r;
            String prefkey2 = "mpi_proc_"+r;
            
            String h = PyroPrefs.instance().getString(prefkey1, null);
            int p = PyroPrefs.instance().getInt(prefkey2, -1);
            // Entries with no stored host, or with the default process value of -1, are dropped,
            // so the returned list can be shorter than nRows.
            if (h!=null && p>=0) {
                hosts.add(new Pair<>(h,p));
            }// end if

        }// end for

        return hosts;

    }// end getHostsFromPrefs()


    //----------- saveHostsToPrefs -------------
    /** Saves user information to persistent data
     * 
     * @param hosts List of pairs as <host (string), process (integer)>
     */
    private void saveHostsToPrefs(List<Pair<String,Integer>> hosts) {

        // Save MPI hosts/process info to prefs
        PyroPrefs.set(PyroPrefs.PREF_CLUSTER_NUMHOSTS, hosts.size(), true);
            
        int j=0;

        for (Pair<String,Integer> hostProc : hosts) {

            String prefkey1 = "mpi_host_"+j;
            String prefkey2 = "mpi_proc_"+j;
            
            PyroPrefs.instance().set(prefkey1, hostProc.v1);
            PyroPrefs.instance().set(prefkey2, hostProc.v2);

            j++;

        }// end for ( hosts )
        
    }// end saveHostsToPrefs()


    //----------- getHostsFromTable -------------
    private List<Pair<String,Integer>> getHostsFromTable() {

        /* Locals */
        Integer nProc;
        String strHost;

        // Create List
        List<Pair<String,Integer>> hosts = new ArrayList<Pair<String,Integer>>();
        
        // Iterate through table rows
        TableModel model = d_table.getModel();

        for (int r=0; r<model.getRowCount(); r++) 
        {     
            // The process count can be null for a row that has not been filled in.
            nProc = (Integer)d_table.getValueAt(r, 1); 
            strHost = (String)d_table.getValueAt(r, 0);
            if (strHost!=null) {
                // Host names are lowered here, so assignment keys, getHosts keys and the duplicate
                // check all see lower-case names. A null name stays null.
                strHost = strHost.toLowerCase();
            }
            hosts.add(new Pair<>(strHost, nProc));

        }// end for

        return hosts;

    }// end getHostsFromTable()


    //----------- setHostsToTable -------------
    /** Grabs "host" info and displays it in the GUI's table
     * 
     * @param hosts -- List of all the hosts to be imported
     */
    private void setHostsToTable(List<Pair<String,Integer>> hosts) {

        //#### Fills the table rows ####
        guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();
        model.setRowCount(hosts.size());

        for (int r=0; r<hosts.size(); r++) {
            Pair<String,Integer> hostProc = hosts.get(r);
            model.setValueAt(hostProc.v1, r, 0);
            model.setValueAt(hostProc.v2, r, 1);
        }// end for

    }// end setHostsToTable()


    //----------- getMeshAssignments -------------
    /**
     * Determine mesh assignments to MPI hosts based on the number of processes
     * requested per host. Each host is assigned one or more meshes (according to
     * the requested number of processes). If there are more meshes than requested
     * processes, the extra meshes will be added to the last valid host.
     * @return ordered map linking hosts to assigned meshes
     */
    private Map<String, List<Grid>> getMeshAssignments() {

        /* Check for No Data */
        if (d_grids.isEmpty()) {
            // With no grids the map is empty, so every row's mesh column is set to an empty
            // string.
            return Collections.emptyMap();
        }// end if

        /* Do Work */
        List<Pair<String, Integer>> hosts = getHostsFromTable(); // (hostname, numProc) pairs
        List<Pair<String, List<Grid>>> assigned = new ArrayList<Pair<String, List<Grid>>>(); // (hostname, meshes[]) pairs
        String firstHost = null;
        // Meshes are handed out in the order of the grid list, so each host receives a contiguous
        // run of grids. Example: 5 grids with hosts (a,2),(b,2) gives a two grids, b two grids,
        // then the fifth grid joins b as an extra.
        Deque<Grid> unassigned = new ArrayDeque<Grid>(d_grids);

        // Loop through hosts in the list
        for (Pair<String, Integer> hostProc : hosts) {

            //#### Grab hostname and proces count ####
            String host = hostProc.v1;
            // The first host is recorded before the null and process-count checks. If no host is
            // usable, it can still receive every mesh in the fallback below, even when its own
            // count is zero or its name is null.
            if (firstHost==null) {
                firstHost = host;
            }// end if

            Integer np = hostProc.v2;

            // Rows with no name, no count, or a count of zero or less get no meshes and never
            // become the last valid host.
            if (host==null || np==null || np<=0) {
                continue;
            }// end if

            // Assign meshes to this host
            List<Grid> meshes = new ArrayList<Grid>();

            //#### adds meshes to a single host ###
            for (int i=0; i<np && !unassigned.isEmpty(); i++) {
                meshes.add(unassigned.removeFirst());
            }// end for
            // A host that reaches an empty queue gets no entry at all. The Assigned Meshes column
            // then shows blank for it.
            if (!meshes.isEmpty()) {
                assigned.add(new Pair<String, List<Grid>>(host, meshes));
            }
        }// end for ( host )

        if (!unassigned.isEmpty()) {    // Extra meshes -> assign to last valid host

            if (!assigned.isEmpty()) {

                Pair<String, List<Grid>> lastHost = assigned.get(assigned.size()-1);
                List<Grid> meshes = lastHost.v2;
                // This adds to the list already stored in the pair, so the last host that received
                // meshes also takes every leftover mesh.
                meshes.addAll(unassigned);

            }
            else if (firstHost!=null) { // All meshes are extra and assigned to the first host

                // This branch is reached only when no host took any mesh. The first row then gets
                // every grid, in the original order.
                List<Grid> meshes = new ArrayList<Grid>(d_grids);
                assigned.add(new Pair<String, List<Grid>>(firstHost, meshes));

            }
        }// end if

        // A LinkedHashMap keeps row order. Keys come from getHostsFromTable and are lower case, so
        // two rows that differ only in case share one key, and the later row replaces the earlier
        // one.
        Map<String, List<Grid>> map = new LinkedHashMap<String, List<Grid>>();

        for (Pair<String, List<Grid>> hostMeshes : assigned) {
            map.put(hostMeshes.v1, hostMeshes.v2);
        }

        return map;
    }

    /** Fills in the assigned meshes column */
    private void updateAssignedMeshes() {

        /* Get mesh assignments (per host) */
        Map<String, List<Grid>> assigned = getMeshAssignments();
        String mesh;
        String host;

        // Fill in mesh column
        guiDefaultTableModel model = (guiDefaultTableModel)d_table.getModel();

        for (int r=0; r<model.getRowCount(); r++) 
        { 
            host = (String)model.getValueAt(r, 0);
            mesh = "";

            // Assignment keys are lower case host names
            if (host!=null && assigned.containsKey(host.toLowerCase())) 
            {
                // Prepare assigned mesh names for display
                for (Grid g : assigned.get(host.toLowerCase())) {

                    if (!mesh.isEmpty())  {
                        mesh += "; ";
                    }// end if

                    mesh += g.getName();

                }// end for ( assigned )
            }// end if
            // Writing column 2 fires tableChanged with column 2, which the listener ignores. That
            // stops this method from calling itself again.
            model.setValueAt(mesh,r,2);
        }// end for ( rows )
    }// end updateAssignedMeshes()


    //----------- setFDSFile -------------
    /** Sets the FDS file and shows its path in the dialog
     * @param fdsFile -- file being imported
     */  
    public void setFDSFile(File fdsFile) {

        // Convert File Path to UNC
        try{
            d_outFile = new File(UncUtil.convertToUnc(fdsFile.toString()));
        }catch(Throwable t){
            t.printStackTrace();
            d_outFile = fdsFile;
        }// end try/catch

        d_locationTF.setText(d_outFile.getAbsolutePath());

    }// end setFDSFile()


    //----------- getOutFile -------------
    /** Returns saved location as a 'File' datatype */  
    public File getOutFile() {
        return d_outFile;
    }// end getOutFile()


    //----------- getHosts -------------
    /** Returns Hosts with their associated Processes on Cluster FDS
     * 
     * @return    Map in the form < Host (String), Processes (Integer) >
     */  
    public Map<String,Integer> getHosts() {

        //#### Creates Internal List of hosts and processes ####
        List<Pair<String,Integer>> hosts = getHostsFromTable();
        Map<String,Integer> hostsMap = new LinkedHashMap<String,Integer>(hosts.size());

        for (Pair<String,Integer> p : hosts) {
            hostsMap.put(p.v1,p.v2);
        }// end for ( hosts )

        return hostsMap;

    }// end getHosts()


    //----------- setHosts -------------
    /** Sets List of Hosts with their associated Processes on Cluster
     * 
     * @param newHosts   Map in the form < Host (String), Processes (Integer) >
     */  
    public void setHosts(Map<String,Integer> newHosts) {

        /* Get current hosts and processes */
        Map<String,Integer> currHosts = getHosts();

        // Initialize all current hosts to zero processes
        Map<String,Integer> mergedHosts = new LinkedHashMap<String,Integer>();

        for (String h : currHosts.keySet()) {
            mergedHosts.put(h, 0);
        }// end for ( currHosts )

        // Copy in the provided hosts/processes and assign table
        mergedHosts.putAll(newHosts);
        List<Pair<String, Integer>> hl = new ArrayList<Pair<String, Integer>>(mergedHosts.size());
        
        for (Map.Entry<String,Integer> entry : mergedHosts.entrySet()) {
            hl.add(new Pair<>(entry.getKey(), entry.getValue()));
        }// end for ( new )

        setHostsToTable(hl);

    }// end setHosts()


    //----------- validateData -------------
    /** Does multiple checks on the data being imported
     * @param showErrors         -- dialog requesting error input from the user when invalid entries have been made
     * @param focusInvalidField  -- focuses the cursor on the data field where the user has made a mistake
     * @return                   -- Return 'true' if data is valid according to the tests 
     */  
    @Override
    public boolean validateData(boolean showErrors, boolean focusInvalidField) 
    {
        /* All fields must be valid */
        if (!super.validateData(showErrors, focusInvalidField)) {
            return false;
        }// end if

        /* Check hosts */
        List<Pair<String,Integer>> hosts = getHostsFromTable();

        if (hosts.isEmpty()) {  // Must have at least one host

            if (showErrors) {   
                JOptionPane.showMessageDialog(this, Intl.intl("Enter at least one host."));
            }// end if

            return false;

        }// end if

        // All hosts must have positive number of processes
        for (Pair<String,Integer> p : hosts) {

            // Zero passes this check. Such a host just receives no meshes. A null count would fail
            // on unboxing here.
            if (p.v2<0) {

                if (showErrors) {
                    JOptionPane.showMessageDialog(this, Intl.intl("The number of processes must be positive."));
                }// end if

                return false;

            }// end if

        }// end for ( hosts )

        // All host names must be different (case insensitive)
        Set<String> hostset = new HashSet<String>();

        for (Pair<String,Integer> p : hosts) {

            // Names were already lowered in getHostsFromTable, which makes this set
            // case-insensitive. Two null names also count as duplicates.
            if (!hostset.add(p.v1)) {
                if (showErrors) {
                    JOptionPane.showMessageDialog(this, Intl.intl("Duplicate host names"));
                }// end if
                return false;
            }// end if

        }// end for ( host set(Map<> ) )

        // If FDS file not in shared location, ask whether to continue with the chosen path
        try{

            String myHost = getHostname();

            // The share check is needed only when another machine must read the file. A single row
            // naming this machine skips it. A null first host name would throw here and be caught
            // below.
            if ((hosts.size()>1) || (hosts.size()==1 && !(hosts.get(0).v1.equalsIgnoreCase(myHost)))) {
                
                // Check location of the FDS file
                String confirmMsg = null;

                if(UncUtil.isInAdminShare(d_outFile.getAbsolutePath()) == true)
                {
                    confirmMsg = Intl.intl("FDS file may not be in a public share.\n" +
                                           "Would you like to continue with the chosen path?");

                }// end if

                // This check runs after the admin-share test, so if both apply, the visibility
                // message replaces the other one.
                if(UncUtil.isShared(d_outFile.getAbsolutePath()) == false)
                {
                    confirmMsg = Intl.intl("FDS file may not be visible to other hosts.\n" +
                                           "Would you like to continue with the chosen path?");

                }// end if

                if(confirmMsg != null)
                {
                    // Prompt the User
                    if(showErrors){
                        int sel = JOptionPane.showConfirmDialog(this,
                                                                confirmMsg,
                                                                Intl.intl("Warning"),
                                                                JOptionPane.YES_NO_OPTION,
                                                                JOptionPane.WARNING_MESSAGE);
                        if(sel != JOptionPane.YES_OPTION){
                            return false;
                        }// end if
                        
                    }// end if
                }// end if  
            }// end if   

         }catch(Throwable t){
             // Error Checking Threw an exception!
             System.out.println(Intl.intl("Error validating FDS output folder."));
             t.printStackTrace();
         }

        /* Done */
        return true; 

    }// end validateData()


    //----------- getHostname -------------
    /** Obtains the name of the local host
     * @return                      -- String containing local hostname
     */
    private String getHostname() throws IOException {

        /* Get the local host address */
        InetAddress addr = InetAddress.getLocalHost();

        /* Returns User's Host Name (May Throw Error!!!) */
        return addr.getHostName();

    }// end getHostName()


    //----------- getNumProcess -------------
    /** 
     * @return                      -- Integer of Available Cores
     */
    private int getNumProcess() {

        /* Create Runtime Object To Get #Cores */
        Runtime runt = Runtime.getRuntime();

        /* Returns Number of Cores Available To Java Virtual Machine */
        return runt.availableProcessors();

    }// end getNumProcess()


}// end ClusterFDSDlg.java
