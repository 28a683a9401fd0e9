/*
 * Dispatches messages synchronously: sendMessage calls handleMessage at once on the caller's
 * thread, and removeMessages does nothing.
 */
package tw.com.talsavan;

public abstract class Handler {
        
    public void removeMessages(int what) {
    }
    
    public Message obtainMessage(int what, int arg1, int arg2, Object obj, int ch) {

        return new Message(what, arg1, arg2, obj, ch);
    }
    
    public void sendMessage(Message m) {
        handleMessage(m);
    }
    
    abstract public void handleMessage(Message m);

}
