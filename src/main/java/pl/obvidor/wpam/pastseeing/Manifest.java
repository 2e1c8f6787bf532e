/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package pl.obvidor.wpam.pastseeing;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "pl.obvidor.wpam.pastseeing.permission.C2D_MESSAGE";
  }
}
