package com.valnelin.rainsound;

/** Manifest class */
public final class Manifest {
  /** Permission class */
  public static final class permission {
    /** Permission */
    public static final String C2D_MESSAGE = "com.valnelin.rainsound.permission.C2D_MESSAGE";
  }
}
