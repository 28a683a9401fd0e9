/*
 * Shows an implicit list of 16 channels, each labelled with a localized prefix and its number.
 * Choosing one stores the 1-based channel in the current site, returns to the viewer and reopens
 * its video connection, while cancel just returns. iChannel mirrors the selection as list index
 * plus one.
 */
package tw.com.talsavan;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class ChannelList extends List implements CommandListener
{
	private Main main = null;
	private String [] saChannel = null;
	/**
	 * 1-based channel number, equal to the selected list index plus one.
	 */
	private int iChannel = 1;
	
	public ChannelList(Main _main, String title)
	{
		super(title, javax.microedition.lcdui.Choice.IMPLICIT);
		main = _main;

		this.setCommandListener(this);
        // The label is the "ViewerMenuChannel" resource string plus a space, followed by the
        // channel number.
        String s = main.GetResString("ViewerMenuChannel")+" ";
        saChannel = new String[]
        {
                        (s+"1"),
                        (s+"2"),
                        (s+"3"),
                        (s+"4"),
                        (s+"5"),
                        (s+"6"),
                        (s+"7"),
                        (s+"8"),
                        (s+"9"),
                        (s+"10"),
                        (s+"11"),
                        (s+"12"),
                        (s+"13"),
                        (s+"14"),
                        (s+"15"),
                        (s+"16")
        };

		for (int i = 0; i < saChannel.length; i++)
		{	
			this.append(saChannel[i], null);
		}
	}

	public void Destroy()
	{	
		deleteAll();
    	main = null;
        saChannel = null;
	}

    /**
     * Back to channel 1, which is the first list item.
     */
    public void reset()
    {
        this.iChannel = 1;
        this.setSelectedIndex(iChannel-1, true);
    }

	/**
	 * Values below 1 or above the item count are ignored and the previous channel is kept;
	 * setChannel(16) selects index 15.
	 */
	public void setChannel(int i)
	{
		if(i>0 && i<=this.size())
		{
			iChannel = i;
			this.setSelectedIndex(i-1, true);
		}
	}
	
	public int getChannel()
	{
		return this.iChannel;
	}
// commandAction for the channel list
/////////////////////////////////////////////////////
    public void commandAction(Command _cmd, Displayable _disp)
    {
    	// Either the main select command or the implicit list selection counts as choosing a
    	// channel.
    	if (_cmd == main.cmdMainSelect || _cmd == List.SELECT_COMMAND)
		{
			
            iChannel = getSelectedIndex()+1;
            
            System.out.println("\nChange Channel to: " + iChannel);
            
            // The channel is stored on the current site before the viewer reopens its video
            // connection.
            main.getProviderSite().getCurrentSite().iChannel = iChannel;
            
            main.switchDisplayable(null, main.getViewer());
            main.getViewer().OpenConnectionVideo();
            
		}
		else if (_cmd == main.cmdMainCancel)
		{
            // Cancel returns to the viewer without changing iChannel or the site's channel.
            main.switchDisplayable(null, main.getViewer());
            
		}
    }






}
