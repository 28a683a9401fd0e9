/*
 * Checked exception with an optional detail message; it adds nothing beyond Exception.
 */
package tw.com.talsavan;

public class ChangeStateException extends Exception
{
	
    /**
     * Default Constructor
     */
    public ChangeStateException()
    {
        super();
    }

    /**
     * Constructor with String
     */
    public ChangeStateException(String msg)
    {
        super(msg);
    }
}
