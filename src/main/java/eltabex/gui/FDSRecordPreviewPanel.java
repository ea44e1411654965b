/*
 * Shows the FDS input text for one or more objects in a read-only scrolling text pane, and can
 * highlight the field values that changed since the previous call. setRecord runs the renderer
 * into an FDSRecordCollector, keeps either every filtered record or only those keyed by the given
 * objects or by null, and groups them by type. Only for types with exactly one record both now and
 * last time, it diffs the two and attaches a FieldRenderer that notes where each changed value
 * lands in the text. Records are printed into a fresh document through DocWriter, and the pane's
 * document is swapped only when the text differs from what was last shown. The records from one
 * call are the baseline for the next, so call order decides what gets highlighted.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.domain.IPyroObject;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSFieldRenderer;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class FDSRecordPreviewPanel extends guiPanel {
    private FDSRenderer d_render;
    private FDSRenderProps d_renderProps;
    private String d_oldText;
    private JTextPane d_textPane;
    private boolean d_invalid;
    /**
     * Records grouped by type from the last setRecord call that got past the null check; while
     * this is null no diff is made.
     */
    private Map<String, List<FDSRenderRecord>> d_prevRecs = null;
    /**
     * When true every collected record that passes the filter is shown; when false only records
     * mapped to one of the given objects or to a null key.
     */
    public boolean d_renderDeps;
    private Predicate<FDSRenderRecord> d_recordFilter;

    public FDSRecordPreviewPanel(FDSRenderer render, FDSRenderProps props) {
    	this(render, props, Filters.acceptAll());
    }
    public FDSRecordPreviewPanel(FDSRenderer render, FDSRenderProps props,
    		Predicate<FDSRenderRecord> recordFilter) {
        super(new BorderLayout());
        d_recordFilter = recordFilter;
        
        d_render = render;
        d_renderProps = props;
                
        d_textPane = new JTextPane();
        d_textPane.setEditable(false);
        d_textPane.setFont(d_textPane.getFont().deriveFont(10.5f));
        
        JScrollPane sp = new JScrollPane(d_textPane);

        d_invalid = false;
        // Starting from empty text means a first call whose records print nothing returns before
        // installing its document.
        d_oldText = "";
        
        d_renderDeps = false;
        
        sp.setBorder(BorderFactory.createEtchedBorder());
        sp.setPreferredSize(new Dimension(10, 70));
        add(sp, BorderLayout.CENTER);
    }
    
    public void setRecordFilter(Predicate<FDSRenderRecord> recordFilter) {
    	d_recordFilter = recordFilter;
    }
    
    public void setRenderDeps(boolean renderDeps) {
        d_renderDeps = renderDeps;
    }
    
    public void setRecord(IPyroObject obj, boolean diffSubmit) {
        // A null object becomes an empty list, so records are still collected and compared rather
        // than taking the null-collection branch below.
        setRecord(obj == null ? Collections.emptyList() : Arrays.asList(obj), diffSubmit);
    }
    
    public void setRecord(Collection<? extends IPyroObject> objs, boolean diffSubmit) {
        // A new document is built on every call; the pane keeps its current one unless the
        // rendered text changes.
        StyledDocument doc = (StyledDocument)d_textPane.getEditorKit().createDefaultDocument();
        Style text = doc.addStyle("diff_style", null);
        StyleConstants.setBackground(text, new Color(240, 216, 168));

        // A null collection shows an empty document and leaves the previous records and last text
        // untouched.
        if (objs == null) {
            d_textPane.setDocument(doc);
            return;
        }
        PrintWriter pw = new PrintWriter(new DocWriter(doc));

        FDSRecordCollector c = new FDSRecordCollector(d_renderProps);
        d_render.renderObjects(c, objs, Collections.emptyMap());

        List<FDSRenderRecord> recs;
        if (d_renderDeps) {
        	recs = c.getRecords().stream()
        			.filter(d_recordFilter)
        			.collect(Collectors.toList());
        } else {
            recs = c.getRecordMap().entrySet().stream()
                    .filter(e -> objs.contains(e.getKey()) || e.getKey() == null)
                    .map(e -> e.getValue())
                    .flatMap(e -> e.stream())
                    .filter(d_recordFilter)
                    .collect(Collectors.toList());
        }
        
        // Map record type->list of records
        Map<String, List<FDSRenderRecord>> curRecs = new HashMap<>();
        for(FDSRenderRecord rec : recs) {
            List<FDSRenderRecord> typeRecs = curRecs.computeIfAbsent(rec.getType(),
                            k -> new ArrayList<>());
            
            typeRecs.add(rec);
        }

        
        // Render differences between the previous and current records for each type with single
        // instances
        // Note that we only identify record types where this is exactly one record, since
        // having multiple records of one type makes it non-deterministic which record maps to
        // which previous record
        Map<FDSRenderRecord, IFDSFieldRenderer> renderers = new LinkedIdentityHashMap<>();
        // With two SURF records and one MESH record now, only MESH can be diffed, since a pairing
        // between several records of one type is ambiguous.
        if (diffSubmit && d_prevRecs != null) {
            for (Entry<String, List<FDSRenderRecord>> curRec : curRecs.entrySet()) {
                if (curRec.getValue().size() != 1) continue;
                List<FDSRenderRecord> prevRecs = d_prevRecs.get(curRec.getKey());
                if (prevRecs == null || prevRecs.size() != 1) continue;
                FDSRenderRecord oldRec = curRec.getValue().get(0);
                // The previous record is diffed against the current one, and the names it reports
                // as additional or different form the set to highlight.
                FDSRecord.DiffResult diff = prevRecs.get(0).diff(oldRec);
                Set<String> changeProps = new HashSet<>(diff.additional);
                changeProps.addAll(diff.different);
                renderers.put(oldRec, new FieldRenderer(doc, changeProps));
            }
        }
        // Stored before the text comparison below, so even a render that leaves the text unchanged
        // becomes the baseline for the next diff.
        d_prevRecs = curRecs;
                        
        for(FDSRenderRecord rec : recs) {
            // Push and pop wrap the single-line setting so each record prints on one line without
            // leaving the shared render props altered.
            d_renderProps.pushProps();
            d_renderProps.setRenderMultiLine(false);
            rec.renderRecord(pw, d_renderProps, 
                    renderers.getOrDefault(rec, DefaultFieldRenderer.INSTANCE));
            d_renderProps.popProps();
        }
        
        try {
            String text2 = doc.getText(0, doc.getLength());
            // Identical text returns before the document swap, so the pane keeps its old document
            // and its old highlights.
            if (text2.equals(d_oldText)) {
                return;
            }
            else d_oldText = text2;
        } catch (BadLocationException exc) {}//Should never happen
        
        d_textPane.setDocument(doc);
        
        // The recorded offsets index this same document, which is now installed; each range is
        // selected and restyled, replacing its attributes.
        for(FieldRenderer f : theUtil.filter(renderers.values(), FieldRenderer.class)) {
            for(int[] changeIx : f.d_changeIxes.values()) {
                // A changed name that was never rendered keeps its null entry and gets no
                // highlight.
                if (changeIx == null) continue;
                d_textPane.setCaretPosition(changeIx[0]);
                d_textPane.moveCaretPosition(changeIx[1]);
                d_textPane.setCharacterAttributes(text, true);
            }
        }
        // Moving the caret to the start clears the last selection made for highlighting.
        d_textPane.setCaretPosition(0);
    }
    
    /**
     * Writer that appends each chunk at the end of the document with no attributes; close and
     * flush do nothing, and a failed insert is ignored.
     */
    private static class DocWriter extends Writer {
        private final Document d_doc;
        
        public DocWriter(Document doc) {
            d_doc = doc;
        }
        
        public int size() {
            return d_doc.getLength();
        }
        
        @Override
        public void close() throws IOException {
        }

        @Override
        public void flush() throws IOException {
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            try {
                d_doc.insertString(d_doc.getLength(), new String(cbuf, off, len), null);
            } catch (BadLocationException exc) {
            }
        }
    }
    
    /**
     * The document length is read before and after writing a value to find its range; this works
     * because a PrintWriter built on a Writer passes writes straight through to the DocWriter.
     */
    private static class FieldRenderer implements IFDSFieldRenderer {
        private final Document d_doc;
        private Map<String, int[]> d_changeIxes;
        
        public FieldRenderer(Document doc, Set<String> changeProps) {
            d_doc = doc;
            d_changeIxes = new HashMap<>(changeProps.size());
            for(String change: changeProps){
                d_changeIxes.put(change, null);
            }
        }
        
        @Override
        public void render(PrintWriter writer, String key, String val) {
            int start = d_doc.getLength();
            writer.append(val);
            int end = d_doc.getLength();
            // Only names in the changed set record a range; a name rendered twice keeps its last
            // range.
            if (d_changeIxes.containsKey(key)) {
                d_changeIxes.put(key, new int[] {start, end});
            }
        }
    }
}
