/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package athena.studio.shurikenmaster;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="athena.studio.shurikenmaster.permission.C2D_MESSAGE";
    }
}
