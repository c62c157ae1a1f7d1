/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.calrofen.lovehunter;

@SuppressWarnings("ALL")
public final class Manifest {
  public final static class permission {
    public final static String C2D_MESSAGE = "com.calrofen.lovehunter.permission.C2D_MESSAGE";
  }
}
