/* Stand-in for the thunderheadeng native transfer layer (the link to the native renderer, which is not there). */
package thunderheadeng.io.nativexfer;

/** The link to the native side. There is no native side here: calls to it do nothing. */
public final class Native
{
    private Native() {}

    /** The manager of native calls. */
    public static final Manager manager = new Manager();

    /** Forwards method calls to the native counterparts of objects. */
    public static final class Manager
    {
        private Manager() {}

        /** Calls method number method of obj's native counterpart (of class cls); does nothing here. */
        public void execMethod(Class<?> cls, Object obj, int method, Object[] args) {}
    }
}
