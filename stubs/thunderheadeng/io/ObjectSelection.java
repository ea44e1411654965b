/* Stand-in for the thunderheadeng file layer: objects on the clipboard. */
package thunderheadeng.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/** Clipboard contents that offer one object per flavor. */
public class ObjectSelection implements Transferable, ClipboardOwner
{
    private final DataFlavor[] d_flavors;
    private final Object[] d_data;

    /** data[i] is the content for flavors[i]. */
    public ObjectSelection(DataFlavor[] flavors, Object[] data)
    {
        d_flavors = flavors.clone();
        d_data = data.clone();
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() { return d_flavors.clone(); }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (DataFlavor f : d_flavors)
            if (f.equals(flavor))
                return true;
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        for (int i = 0; i < d_flavors.length; i++)
            if (d_flavors[i].equals(flavor))
                return d_data[i];
        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {}
}
