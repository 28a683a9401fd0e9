package tw.com.talsavan.mjpeg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ChannelMenu extends List implements CommandListener {

	// app main class
	private Main main = null;

	// channel list with strings
	private String[] channelLabels = null;

	// current selected channel
	private int channel;
	
	/**
	 * ChannelMenu constructor
	 * @param mid Main
	 * @param title String
	 */
	public ChannelMenu(Main mid, String title) {
		super(title, List.IMPLICIT);
		channel = 1;
		
		main = mid;
		
		setCommandListener(this);
		
		String labelPrefix = main.GetResString("ViewerMenuChannel") +" "; // Channel 1
		
		
		// load channel list names
		channelLabels = new String[] {			
			labelPrefix + "1",
			labelPrefix + "2",
			labelPrefix + "3",
			labelPrefix + "4",
			labelPrefix + "5",
			labelPrefix + "6",
			labelPrefix + "7",
			labelPrefix + "8",
			labelPrefix + "9",
			labelPrefix + "10",
			labelPrefix + "11",
			labelPrefix + "12",
			labelPrefix + "13",
			labelPrefix + "14",
			labelPrefix + "15",
			labelPrefix + "16"
		};
		
		for (int i = 0; i < channelLabels.length; i++) {
			append(channelLabels[i],null);
		}

	}
	
	public void release() {
		deleteAll();
				
		main = null;
		channelLabels = null;
	}
	
	/**
	 * select specific channel
	 * @param ch int
	 */
	public void setChannel( int ch ){
		if ( ch > 0 && ch <= this.size() ) {
			channel = ch;
			setSelectedIndex(channel - 1, true);
		}
	}
	
	/**
	 * Returns current selected channel
	 * @return int
	 */
	public int getChannel(){
		return channel;
	}
	
	
	/**
	 * commandAction for CommandListener interface
	 */
	public void commandAction(Command command, Displayable displayable) {
		
		
		if( command == main.cmdMainSelect || command == List.SELECT_COMMAND) {
			
			channel = getSelectedIndex() + 1;
			System.out.println("\nChange Channel to: "+ channel);
			
			main.getProviderSite().currentSite.channel = channel;
	
			// show viewer image
			main.switchDisplayable(null, main.getViewer());
			
			main.getViewer().restart();

			
		} else if  (command == main.cmdMainCancel ) {
			main.switchDisplayable(null, main.getViewer());
			
		}

	}
}
