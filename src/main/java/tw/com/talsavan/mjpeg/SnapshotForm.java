/*
 * Viewer for snapshots held by the image provider. It opens at the highest record index and has
 * commands to step between records and save the shown one as a file. Saving goes through three
 * screens. Save As shows the folder selector, whose Save command builds a numbered name and asks
 * for confirmation, and Yes then writes the raw record bytes to that folder on a background
 * thread. commandAction tells these sources apart by the displayable first and then by the
 * command.
 */
package tw.com.talsavan.mjpeg;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public final class SnapshotForm extends Form implements CommandListener {

    private Main midlet = null;
    private Image snapshot = null;
    private int snapCount = -1;
    private int currentIndex = -1;
    /**
     * Name chosen when the confirmation is shown. It is kept until Yes so the file gets the name
     * that was displayed.
     */
    private String savedName = "";

    public SnapshotForm(Main midlet) {
        super("");
        this.midlet = midlet;
        this.setTitle(this.midlet.GetResString("ViewerMenuImage"));
        this.setCommandListener(this);
    }

    public final void reload() {
        currentIndex = -1;
        snapCount = -1;
        snapshot = null;
        this.deleteAll();

        // If the provider cannot be opened, the form stays empty with snapCount at -1 and no
        // snapshot, so Save As does nothing.
        if (midlet.getProviderImage().open()) {

            midlet.getProviderImage().loadRecordIds();
            snapCount = midlet.getProviderImage().getCount();

            if (snapCount > 0) {
                showSnapshot(snapCount - 1);
            }
        }
    }

    private void showSnapshot(int index) {
        // Indexes outside 0..snapCount-1 are ignored, so stepping past either end leaves the
        // current image shown.
        if (index > -1 && index < snapCount) {
            currentIndex = index;

            this.deleteAll();
            snapshot = midlet.getProviderImage().getImage(currentIndex);
            this.append(snapshot);
        }
    }

    public final void clear() {
        this.deleteAll();
        snapshot = null;
        this.midlet = null;
        currentIndex = -1;
        snapCount = -1;
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == midlet.listFolderSelector) {
            if (c == midlet.cmdMainExit) {
                midlet.switchDisplayable(null, this);
            }
            if (c == midlet.cmdFileSave) {
                savedName = nextFileName();
                midlet.ShowConfirm(midlet.GetResString("SnapSaveTo") + " " + midlet.getListFolderSelector().getCurrentUrl() + savedName + " ?", this);
            }

        } else if (d == midlet.viewSnapshot) {

            if (c == midlet.cmdSnapSaveAs) {

                if (snapshot != null) {
                    midlet.switchDisplayable(null, midlet.getListFolderSelector());
                }
            } else if (c == midlet.cmdMainBack) {
                midlet.switchDisplayable(null, midlet.getViewer());
            } else if (c == midlet.cmdSnapNext) {
                showSnapshot(currentIndex - 1);
            } else if (c == midlet.cmdSnapPrevious) {
                showSnapshot(currentIndex + 1);
            }

        } else if (c == midlet.cmdMainYes) {
            // Shown before the save starts, so the saver's result alert comes up over this form.
            midlet.switchDisplayable(null, this);
            // The stored record bytes are written as they are, rather than taken from the
            // displayed Image.
            byte[] data = midlet.getProviderImage().getRecord(currentIndex);
            if (data != null) {
                String url = midlet.getListFolderSelector().getCurrentUrl();
                FileBrowser.saveFile(midlet, url + savedName, data, 0, data.length);
            }
        } else if (c == midlet.cmdMainNo) {
            midlet.switchDisplayable(null, this);
        }
    }

    private String nextFileName() {
        StringBuffer sb = new StringBuffer();
        String value = null;
        int count = 0;

        midlet.getProviderParameter().open();
        value = midlet.getProviderParameter().get("Snap.Count");

        try {
            if (value != null && value.length() > 0) {
                count = Integer.parseInt(value);
            } else {
                count = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        }

        // The counter advances and is stored as soon as a name is offered, even if the user then
        // answers No. After 99999 it wraps to 1, and a stored 41 gives SNAPS00042.JPG.
        count++;
        if (count > 99999) {
            count = 1;
        }
        value = String.valueOf(count);
        midlet.getProviderParameter().set("Snap.Count", value);
        sb = new StringBuffer();
        sb.append("SNAPS");
        for (int i = 0; i < 5 - value.length(); i++) {
            sb.append("0");
        }
        sb.append(value);
        sb.append(".JPG");

        midlet.getProviderParameter().close();

        return sb.toString();
    }
}
