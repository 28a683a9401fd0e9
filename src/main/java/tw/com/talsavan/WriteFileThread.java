/*
 * Writes a byte range to a file URL on its own thread, then tells the user through main whether it
 * worked. The write happens only when the file does not exist yet, so an existing file is left
 * untouched and reported as a failure, as is any IOException.
 */
package tw.com.talsavan;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class WriteFileThread implements Runnable
{
	private String sPath	= null;
	private byte[] baBuf	= null;
	private int iOffset		= 0;
	private int iLen		= 0;
	
	
	private Main main		= null;
	
	
	public WriteFileThread(Main main, String path, byte[] buf, int offset, int len)
	{
		this.main	= main;
		sPath		= path;
		baBuf		= buf;
		iOffset		= offset;
		iLen		= len;
	}
	
	public void run()
	{
		System.out.println("image......2...");
		boolean isSuccess = false;
		FileConnection fc = null;
		OutputStream output = null;
		try {
			System.out.println("WriteFile:" + sPath);
			
			fc = (FileConnection)Connector.open(sPath);
			System.out.println("image......2...");
			// only write when the file does not exist yet
			if ( ! fc.exists() ) {
				fc.create() ;
				output = fc.openOutputStream();
				output.write(baBuf, iOffset, iLen);
				isSuccess = true;
			}
			fc.close();

			fc = null;			

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			// The connection is closed here only when an exception skipped the close inside the
			// try block.
			if (fc != null) { try { fc.close(); fc=null;} catch (IOException e){}}
			if (output != null) {
				try { 
					output.close();
					output=null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		
		// The buffer reference is dropped once the attempt is over.
		baBuf = null;

		if (main != null) {
			if (isSuccess) {
				main.ShowInfo(main.GetResString("FileSaveSuccess"), 0, null);
			} else {
				main.ShowError(main.GetResString("FileSaveFail"), 0, null);
			}
		}
		
	}
}
