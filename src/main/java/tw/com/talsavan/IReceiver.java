/*
 * Contract for a receiver: event handler, connect, receive and disconnect with int results, plus
 * init, terminate and destroy.
 */
package tw.com.talsavan;

public interface IReceiver {
    
    
    public void init();
    public void terminate();
    public void destroy();
    
    public void setEventHandler(Handler handler);

    public int getSystemInfo();
    public int connect();
    public int receive();
    public int disconnect();
    
 
}
