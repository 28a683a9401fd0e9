/*
 * Both methods print only the message to standard output and ignore the tag.
 */
package tw.com.talsavan;

/**
 * Simple logging to the console.
 */

public class Log {

  public Log() {

  }

  public static void i(String tag, String msg )
  {
    System.out.println(msg);
  }

  public static void e(String tag, String msg )
  {
    System.out.println(msg);
  }
}
