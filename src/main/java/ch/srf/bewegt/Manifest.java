/*
 * String constants for two app-scoped permission names, grouped like the generated Manifest class.
 */
package ch.srf.bewegt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "ch.srf.bewegt.permission.C2D_MESSAGE";
        public static final String UA_DATA =
                "ch.srf.bewegt.permission.UA_DATA";
    }
}
