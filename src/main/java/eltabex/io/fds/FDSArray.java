package eltabex.io.fds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import thunderheadeng.units.UnitDouble;

/**
 * A fixed-size array of FDS field values with one or more dimensions. Elements are stored in
 * Fortran (column-major) order, the order in which an unindexed value list fills the array.
 */
public class FDSArray<T> implements Serializable, Cloneable
{
   static final long serialVersionUID = 1L;

   private final int[] d_dims;
   private Object[] d_data;

   /** An empty array with the given dimensions. */
   public FDSArray(int[] dimensions) {
      d_dims = dimensions.clone();
      // Length is the product of the dimensions: {3,4} gives 12 slots, and a zero dimension gives
      // none.
      int len = 1;
      for (int d : d_dims) {
         len *= d;
      }
      d_data = new Object[len];
   }

   /** A one-dimensional array holding the given values (null entries stay unset). */
   @SafeVarargs
   public FDSArray(T... values) {
      d_dims = new int[] { values.length };
      // Copied, so later changes to the caller's array don't reach this one.
      d_data = Arrays.copyOf(values, values.length, Object[].class);
   }

   public int[] getDimensions() {
      return d_dims.clone();
   }

   /** The flat storage, in Fortran order. */
   public Object getBaseArray() {
      // This is the live storage, not a copy, so writes to it change this array.
      return d_data;
   }

   public int getTotalLength() {
      return d_data.length;
   }

   /** Missing trailing indices count as zero, so get(i) on a matrix reads row i of column 0. */
   private int flatIndex(int[] indices) {
      // Column-major: with dimensions {3,4}, indices (2,1) give 2 + 1*3 = 5. Indices beyond the
      // dimension count are ignored; an index out of range throws.
      int ix = 0;
      int stride = 1;
      for (int i = 0; i < d_dims.length; i++) {
         int v = (i < indices.length) ? indices[i] : 0;
         if (v < 0 || v >= d_dims[i]) {
            throw new ArrayIndexOutOfBoundsException(Arrays.toString(indices));
         }
         ix += v * stride;
         stride *= d_dims[i];
      }
      return ix;
   }

   @SuppressWarnings("unchecked")
   public T get(int... indices) {
      return (T) d_data[flatIndex(indices)];
   }

   public void set(T value, int... indices) {
      d_data[flatIndex(indices)] = value;
   }

   /** Stores the values at consecutive flat (Fortran order) positions from start on. */
   @SafeVarargs
   public final void set(int start, T... values) {
      for (int i = 0; i < values.length; i++) {
         d_data[start + i] = values[i];
      }
   }

   public boolean isEmpty() {
      return !containsNonNull();
   }

   public boolean containsNonNull() {
      for (Object o : d_data) {
         if (o != null) {
            return true;
         }
      }
      return false;
   }

   /** True when the set values fill the first flat positions with no gap. */
   public boolean isFrontPacked() {
      // {a,b,null} is front-packed and {a,null,c} is not; all nulls counts as packed.
      boolean gap = false;
      for (Object o : d_data) {
         if (o == null) {
            gap = true;
         } else if (gap) {
            return false;
         }
      }
      return true;
   }

   @SuppressWarnings("unchecked")
   public List<T> getFrontPackedValsAsList() {
      List<T> vals = new ArrayList<>();
      for (Object o : d_data) {
         if (o == null) {
            // Stops at the first null, so values after a gap are left out.
            break;
         }
         vals.add((T) o);
      }
      return vals;
   }

   /** The elements of an array of unit values in flat order, copied into a (or a new array if a is too short). */
   public UnitDouble[] toFlatArray(UnitDouble[] a) {
      if (a.length < d_data.length) {
         a = new UnitDouble[d_data.length];
      }
      // Every element must be a UnitDouble or null, else the copy throws ArrayStoreException.
      System.arraycopy(d_data, 0, a, 0, d_data.length);
      return a;
   }

   /** All elements in flat order, nulls included. */
   @SuppressWarnings("unchecked")
   public List<T> toList() {
      return (List<T>) new ArrayList<>(Arrays.asList(d_data));
   }

   @Override
   @SuppressWarnings("unchecked")
   public FDSArray<T> clone() {
      try {
         FDSArray<T> c = (FDSArray<T>) super.clone();
         // Each clone gets its own slots, but the elements themselves are shared. The dimensions
         // are never changed, so both can hold the same array.
         c.d_data = d_data.clone();
         return c;
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof FDSArray)) {
         return false;
      }
      FDSArray<?> a = (FDSArray<?>) o;
      return Arrays.equals(d_dims, a.d_dims) && Arrays.equals(d_data, a.d_data);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(d_dims) * 31 + Arrays.deepHashCode(d_data);
   }

   @Override
   public String toString() {
      return Arrays.toString(d_data);
   }
}
