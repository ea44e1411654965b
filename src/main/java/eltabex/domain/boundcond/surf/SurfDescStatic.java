/*
 * Gives the fixed surface descriptions, one nested subclass per predefined surface kind. Each
 * reports its PredefSurf constant through getPredefType, and both equals and isEquiv accept any
 * instance of the same subclass. Adiabatic is the only one with state: it carries a slip value
 * that takes part in both comparisons. When an older stream is read, the slip is reset to
 * ISlip.DEFAULT.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.APyroObject;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.util.Util;

public abstract class SurfDescStatic extends APyroObject implements ISurfDesc
{
    static final long serialVersionUID = 1L;

    /**
     * SurfaceManager pairs each predefined surface name with the description whose type this
     * returns.
     */
    public abstract PredefSurf getPredefType();

    public static class Adiabatic extends SurfDescStatic
    {
        static final long serialVersionUID = 1L;

        /**
         * The default slip is ISlip.DEFAULT.
         */
        public Adiabatic() {this(ISlip.DEFAULT);}
        public Adiabatic(ISlip slip) {this.slip = slip;}
        public boolean isEquiv(Object obj)
        {
            // Same test as equals: both must be Adiabatic with equal slip values.
            return (obj instanceof Adiabatic) && (slip.equals(((Adiabatic) obj).slip));
        }

        @Override
        public boolean equals(Object obj)
        {
            return (obj instanceof Adiabatic) && (slip.equals(((Adiabatic) obj).slip));
        }

        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
        {
            ois.defaultReadObject();
            // For streams whose version is below 38, slip is overwritten with ISlip.DEFAULT after
            // default reading. Because slip is final, this goes through Util.assignFinalField, and
            // any failure is rethrown as an IOException carrying only the message.
            if (EltaBexObjectInputStream.getVersion(ois) < 38)
                try {
                    Util.assignFinalField(this, "slip", ISlip.DEFAULT);
                } catch (Exception e) {
                    throw new IOException(e.getLocalizedMessage());
                }

        }

        public PredefSurf getPredefType() {return PredefSurf.ADIABATIC;};

        public final ISlip slip;
    }

    /**
     * Has no state, so any two Inert instances are equal. Surface uses this class as its basic
     * description.
     */
    public static class Inert extends SurfDescStatic
    {
        static final long serialVersionUID = 1L;
        public boolean isEquiv(Object obj)
        {
            return obj instanceof Inert;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Inert;
        }

        public PredefSurf getPredefType() {return PredefSurf.INERT;};
     }

    public static class Open extends SurfDescStatic
    {
        static final long serialVersionUID = 1L;
        public boolean isEquiv(Object obj)
        {
            return obj instanceof Open;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Open;
        }

        public PredefSurf getPredefType() {return PredefSurf.OPEN;};
     }

     /**
      * Like the other stateless descriptions, equality is decided by class alone.
      */
     public static class Mirror extends SurfDescStatic
     {
         static final long serialVersionUID = 1L;
         public boolean isEquiv(Object obj)
         {
             return obj instanceof Mirror;
         }

         @Override
         public boolean equals(Object obj)
         {
             return obj instanceof Mirror;
         }

         public PredefSurf getPredefType() {return PredefSurf.MIRROR;};
     }

    public static class Periodic extends SurfDescStatic
    {
        static final long serialVersionUID = 1L;
        public boolean isEquiv(Object obj)
        {
            return obj instanceof Periodic;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Periodic;
        }

        public PredefSurf getPredefType() {return PredefSurf.PERIODIC;};
    }

    public static class Hvac extends SurfDescStatic
    {
        static final long serialVersionUID = 1L;
        public boolean isEquiv(Object obj)
        {
            return obj instanceof Hvac;
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj instanceof Hvac;
        }

        public PredefSurf getPredefType() {return PredefSurf.HVAC;};
    }
}
