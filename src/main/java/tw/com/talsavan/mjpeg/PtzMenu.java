/*
 * List of camera movement commands whose seven fixed entries map by position to PtzCommandThread
 * indexes: home, left, right, up, down, zoom in, zoom out. Choosing one starts that thread and
 * returns to the viewer, while Cancel just returns. reloadChannels trims anything past the seven
 * fixed items and starts PresetCommandThread, but only while needsLoad is set and the viewer is
 * connected.
 */
package tw.com.talsavan.mjpeg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class PtzMenu extends List implements CommandListener {

    private Main midlet = null;
    private int selectedIndex = 0;
    private boolean needsLoad = true;
    private String[] ptzLabels = null;

    public PtzMenu(Main midlet, String title) {

        super(title, List.IMPLICIT);
        this.midlet = midlet;
        setCommandListener(this);
        // The array order is the index sent with each command, so reordering it changes which
        // movement an item triggers.
        ptzLabels = new String[]{
            this.midlet.GetResString("ViewerMenuPTZHome"),
            this.midlet.GetResString("ViewerMenuPTZLeft"),
            this.midlet.GetResString("ViewerMenuPTZRight"),
            this.midlet.GetResString("ViewerMenuPTZUp"),
            this.midlet.GetResString("ViewerMenuPTZDown"),
            this.midlet.GetResString("ViewerMenuPTZZoomIn"),
            this.midlet.GetResString("ViewerMenuPTZZoomOut")
        };

        reset();
    }

    public final void release() {
        deleteAll();
        this.midlet = null;
        ptzLabels = null;
    }

    public final void reset() {
        selectedIndex = 0;
        needsLoad = true;
        // Rebuilding from the labels removes any entries added after the fixed seven and allows
        // loading again.
        deleteAll();

        for (int i = 0; i < ptzLabels.length; i++) {
            append(ptzLabels[i], null);
        }

        setSelectedIndex(selectedIndex, true);
    }

    public final void selectItem(int index) {
        // Out-of-range indexes, such as -1 when nothing is selected, send no command.
        if ((index > -1) && (index < this.size())) {
            selectedIndex = index;
            setSelectedIndex(selectedIndex, true);
            (new PtzCommandThread(this, selectedIndex)).start();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if ((c == midlet.cmdMainSelect) || (c == List.SELECT_COMMAND)) {
            selectItem(this.getSelectedIndex());
            midlet.switchDisplayable(null, midlet.getViewer());
        } else if (c == midlet.cmdMainCancel) {
            midlet.switchDisplayable(null, midlet.getViewer());
        }
    }

    public final void reloadChannels() {
        if ((needsLoad) && (midlet.getViewer().isConnected())) {
            // Seven is the number of fixed labels, so only items beyond them are removed.
            while (this.size() > 7) {
                this.delete(this.size() - 1);
            }
            (new PresetCommandThread(this)).start();
        }
    }

    static Main getMidlet(PtzMenu menu) {
        return menu.midlet;
    }

    /**
     * needsLoad stays false until reset().
     */
    static void clearNeedsLoad(PtzMenu menu) {
        menu.needsLoad = false;
    }
}
