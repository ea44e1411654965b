/* Stand-in for the thunderheadeng utility layer: reference counting of disposables. */
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/*
  Maintains a reference count and disposes the object when it drops to zero.
 */
public class DisposableCounter
implements Serializable,
           Cloneable
{
    
    static final long serialVersionUID = 1L;
    
    /**
     * Transient: the count is never written out, and readObject resets it to one.
     */
    private transient int d_numReferences;

    public DisposableCounter()
    {
        d_numReferences = 1;
    }

    public void acquire(Disposable object)
    {
        d_numReferences++;
    }

    /**
     * Disposes once the count reaches zero or below, so an extra release past zero disposes again.
     */
    public void release(Disposable object)
    {
        d_numReferences--;
        if (d_numReferences <= 0)
            object.dispose();
    }

    public Object clone()
    throws CloneNotSupportedException
    {
        DisposableCounter theClone = (DisposableCounter) super.clone();
        // A clone starts as a single fresh reference and does not share the original's count.
        theClone.d_numReferences = 1;
        return theClone;
    }

    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        d_numReferences = 1;
    }
}
