package eltabex.util;

/** Holds a value that may be null, so that a null value can be told apart from no value. */
public final class Nullable<T>
  {
  /**
   * A Nullable holding null says "the value is null", while a null Nullable says "no value".
   */
  public final T val;

  public Nullable(T val)
    {
    this.val = val;
    }
  }
