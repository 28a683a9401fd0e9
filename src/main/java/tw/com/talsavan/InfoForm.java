/*
 * Builds a form of application and device details, such as the version logo, names, memory
 * figures, the current site and the platform. The constructor calls showInfo at once, so main must
 * already be able to supply resource strings, the provider site and the viewer. setAutoClose
 * starts a one-shot timer that sends cmdMainOK to commandAction after 3000 ms. bAutoClose stops
 * that timer from acting after OK has already been handled, and Destroy cancels the timer.
 */
package tw.com.talsavan;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public class InfoForm extends Form implements CommandListener
{
  // CLASS VARIABLE
  Main main = null;

  private Image imgLogo = null;
  /**
   * This is set to true only when OK is handled, so a timer that fires later does nothing.
   */
  boolean bAutoClose = false;
  private Timer tmr = null;

  // CONSTRUCTOR.
  public InfoForm(Main _main)
  {
    super("");
    main = _main;
    setCommandListener(this);
    showInfo();
  }

  // LOCAL METHOD.
  public void showInfo()
  {
    // Clears earlier items first, so calling showInfo again rebuilds the form instead of adding
    // duplicate items.
    deleteAll();

    // Set Info title.
    setTitle(main.GetResString("MenuInfo"));

    // Show Main Logo
    try
    {
      switch (main.iVersion)
      {
        case Main.VERSION_STANDARD:
          imgLogo = Image.createImage("/res/logo_std.png");
          break;
        case Main.VERSION_PRO:
          imgLogo = Image.createImage("/res/logo_pro.png");
          break;
        // The premium version and any unknown version both load the same logo file.
        case Main.VERSION_PREMIUM:
          imgLogo = Image.createImage("/res/logo_bac.png");
          break;
        default:
          imgLogo = Image.createImage("/res/logo_bac.png");
          break;
      }
      append(new ImageItem(null, imgLogo, ImageItem.LAYOUT_CENTER, null));
    }
    catch (IOException e)
    {
      // If the logo fails to load, the form is built without an image and the text items are still
      // added.
      e.printStackTrace();
    }
    // Show Main Information.
    String s = "";
    switch (main.iVersion)
    {
      case Main.VERSION_STANDARD:
        s = main.GetResString("InfoVersionStd");
        break;
      case Main.VERSION_PRO:
        s = main.GetResString("InfoVersionPro");
        break;
      case Main.VERSION_PREMIUM:
        s = main.GetResString("InfoVersionPremium");
        break;
      default:
        // An unknown version number falls back to the basic version text.
        s = main.GetResString("InfoVersionBasic");
        break;
    }
    append(new StringItem(main.getAppProperty("MIDlet-Name"),
                          main.getAppProperty("MIDlet-Version") + " " + s));
    append(new StringItem(System.getProperty("microedition.profiles"),
                          System.getProperty("microedition.configuration")));

    Runtime rt = Runtime.getRuntime();
    // Both figures are in bytes and are read only once, when showInfo runs, so they do not update
    // while the form is shown.
    append(new StringItem(main.GetResString("InfoTotalMemory"),
                          String.valueOf(rt.totalMemory())));
    append(new StringItem(main.GetResString("InfoFreeMemory"),
                          String.valueOf(rt.freeMemory())));

    // Site details are shown only when a site is selected. The text is the site name followed by
    // the viewer's connecting state, for example "Home, true".
    if (main.getProviderSite().getCurrentSite() != null)
    {
      append(new StringItem(main.GetResString("InfoCurrentSite"),
                            main.getProviderSite().getCurrentSite().sSiteName+
                            ", "+main.viewViewer.isConnecting()));

      append(new StringItem(main.GetResString("InfoChannelSize"),
                            main.getViewer().ChannelAndSize()));
    }

    String strPlatform = System.getProperty("microedition.platform");
    // A device that does not define the platform property is shown as "Unknown".
    if (strPlatform == null)
      strPlatform = "Unknown";
    append(new StringItem(main.GetResString("InfoPlatform"),
                          strPlatform));
  }

  // MEMORY RECLAIM.
  public void Destroy()
  {
    deleteAll();
    imgLogo = null;
    // Closing the form ends a pending auto-close and its timer thread.
    if (tmr != null)
      tmr.cancel();
  }

  // EVENT HANDLER.
  public void setAutoClose()
  {
    // Return to the viewer after 3 seconds unless already closed.
    TimerTask task = new TimerTask()
    {
      public void run()
      {
        if (!bAutoClose)
        {
          System.out.println("\nInfo Timeout: Redirect to Viewer...");
          // Runs on the timer's thread and passes a null displayable, which commandAction never
          // reads.
          commandAction(main.cmdMainOK, null);
        }
      }
    };

    tmr = new Timer();
    tmr.schedule(task, 3000);

    // Clearing the task does not cancel the timer; Destroy does.
    task = null;
  }

  public void commandAction(Command _cmd, Displayable _disp)
  {
    if (_cmd == main.cmdMainBack)
    {
      main.switchDisplayable(null, main.getViewer());
      main.DestroyViewInfo();
    }
    else if (_cmd == main.cmdMainOK)
    {
      // Set before the viewer changes site, so a timer that has not yet fired will skip its
      // redirect.
      bAutoClose = true;
      main.getViewer().ChangeSite();
      main.switchDisplayable(null, main.getViewer());
      main.DestroyViewInfo();
    }
  }
}
