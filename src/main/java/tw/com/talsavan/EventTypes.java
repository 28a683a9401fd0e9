/*
 * Integer event kinds; HttpReceiver tags error messages with ERROR and stream data with DATA.
 */
package tw.com.talsavan;

public class EventTypes {

    static public final int ACTION = 1;

    static public final int DATA  = 2;

    static public final int ERROR = 3;

}
