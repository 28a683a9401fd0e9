/*
 * Builds an information screen with a logo and version text chosen by the midlet's edition, the
 * application name and version, the platform profile and configuration, heap figures and, when a
 * site is selected, its name, connection state and channel size. The constructor fills the form
 * through populate, which clears the form first, so calling it again refreshes the content instead
 * of adding to it. Back returns to the viewer. OK, which InfoTimeoutTask also sends, sets
 * redirected, tells the viewer the site changed and then returns to it.
 */
package tw.com.talsavan.mjpeg;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class AboutForm extends Form implements CommandListener {

    private Main midlet = null;
    private Image logoImage = null;
    /**
     * Set when OK is handled, so the timeout task does not send OK again after the user has
     * already left the form.
     */
    boolean redirected = false;
    /**
     * Timer of the auto-close, cancelled when the form is cleared.
     */
    Timer timer = null;

    public AboutForm(Main midlet) {
        super("");
        this.midlet = midlet;

        setCommandListener(this);
        populate();
    }

    public final void populate() {
        deleteAll();
        setTitle(midlet.GetResString("MenuInfo"));
        // If the logo resource fails to load, the stack trace is printed and the form goes on with
        // text items only.
        try {
            switch (midlet.iVersion) {
                case Main.VERSION_STANDARD:
                    logoImage = Image.createImage("/res/logo_std.png");
                    break;
                case Main.VERSION_PRO:
                    logoImage = Image.createImage("/res/logo_pro.png");
                    break;
                case Main.VERSION_PREMIUM:
                    logoImage = Image.createImage("/res/logo_bac.png");
                    break;
                // The premium edition and any unlisted edition value share the same logo resource.
                default:
                    logoImage = Image.createImage("/res/logo_bac.png");
                    break;
            }

            append(new ImageItem(null, logoImage, ImageItem.LAYOUT_CENTER, null));
        } catch (IOException e) {
            e.printStackTrace();
        }

        String versionStr = null;
        switch (midlet.iVersion) {
            case Main.VERSION_STANDARD:
                versionStr = midlet.GetResString("InfoVersionStd");
                break;
            case Main.VERSION_PRO:
                versionStr = midlet.GetResString("InfoVersionPro");
                break;
            case Main.VERSION_PREMIUM:
                versionStr = midlet.GetResString("InfoVersionPremium");
                break;
            default:
                versionStr = midlet.GetResString("InfoVersionBasic");
                break;
        }
        // The name and version come from the MIDlet-Name and MIDlet-Version application
        // properties, with the edition text added after one space.
        append(new StringItem(midlet.getAppProperty("MIDlet-Name"), midlet.getAppProperty("MIDlet-Version") + " " + versionStr));
        append(new StringItem(System.getProperty("microedition.profiles"), System.getProperty("microedition.configuration")));

        Runtime rt = Runtime.getRuntime();
        // Both figures are taken from Runtime in bytes when the form is populated, and they change
        // only when populate runs again.
        append(new StringItem(midlet.GetResString("InfoTotalMemory"), String.valueOf(rt.totalMemory())));
        append(new StringItem(midlet.GetResString("InfoFreeMemory"), String.valueOf(rt.freeMemory())));

        // The site lines appear only when a current site exists, and the connection flag is added
        // to the name as the text true or false.
        if (midlet.getProviderSite().currentSite != null) {
            append(new StringItem(midlet.GetResString("InfoCurrentSite"),
                    midlet.getProviderSite().currentSite.name + ", " + midlet.viewViewer.isConnected()));

            append(new StringItem(midlet.GetResString("InfoChannelSize"),
                    midlet.getViewer().getImageTitle()));
        }
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "Unknown";
        }

        append(new StringItem(midlet.GetResString("InfoPlatform"), platform));

    }

    public final void clear() {

        deleteAll();
        logoImage = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == midlet.cmdMainBack) {
            // Back and OK both show the viewer before DestroyViewInfo. Only OK first marks the
            // form redirected and calls onSiteChanged.
            midlet.switchDisplayable(null, midlet.getViewer());
            midlet.DestroyViewInfo();
        } else if (c == midlet.cmdMainOK) {
            redirected = true;
            midlet.getViewer().onSiteChanged();
            midlet.switchDisplayable(null, midlet.getViewer());
            midlet.DestroyViewInfo();
        }

    }

    /**
     * Gives InfoTimeoutTask the private midlet reference it needs to reach the OK command.
     */
    static Main getMidlet(AboutForm form) {
        return form.midlet;
    }

}
