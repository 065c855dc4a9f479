/*
 * Custom permission names for receiving maps data and cloud-to-device messages.
 */
package lv.calbedex.CalbeDex;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "lv.calbedex.CalbeDex.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "lv.calbedex.CalbeDex.permission.C2D_MESSAGE";
    }
}
