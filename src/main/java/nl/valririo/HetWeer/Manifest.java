/*
 * Defines the string name of the app's custom maps-receive permission.
 */
package nl.valririo.HetWeer;

public final class Manifest{
    public static final class permission{
        public static final String MAPS_RECEIVE = "nl.valririo.HetWeer.permission.MAPS_RECEIVE";
    }
}
