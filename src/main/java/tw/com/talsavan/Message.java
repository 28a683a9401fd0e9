/*
 * Holds a message code, two integer arguments, an object payload and a ch value, all public and
 * mutable.
 */
package tw.com.talsavan;

public class Message {

  public int what;
  public int arg1;
  public int arg2;
  public Object obj;
  public int ch;

  public Message(int what,int arg1, int arg2, Object obj,int ch)
  {
    this.what = what;
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.obj = obj;
    this.ch = ch;
  }
}
