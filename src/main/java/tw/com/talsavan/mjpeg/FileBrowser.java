package tw.com.talsavan.mjpeg;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser extends List implements CommandListener {

    /**
     * This is null when the device lacks the FileConnection optional package, and
     * hasFileConnection reports exactly that.
     */
    private static String fileConnVersion = System.getProperty("microedition.io.file.FileConnection.version");
    private Image dirIcon = null;
    private Main midlet = null;
    private String titleOverride = null;
    private String currentDir = "";
    private CommandListener parentListener = null;
    /**
     * Holds one flag per list item in the same order, so an item's index also shows whether it is
     * a directory. Every append is paired with an addElement.
     */
    private Vector entryIsDir = new Vector();
    /**
     * Thread running DirShowTask. startLoad does not start another while this one is alive.
     */
    private Thread loaderThread = null;

    public static final String photosDir = System.getProperty("fileconn.dir.photos");

    public FileBrowser(Main midlet, String url) {

        super("", List.IMPLICIT);
        this.midlet = midlet;
        // Registers through super because this class's setCommandListener only records the owner's
        // listener, and the list's own events must still reach commandAction here.
        super.setCommandListener(this);

        try {
            dirIcon = Image.createImage("/res/dir.png");
        } catch (IOException e) {
            e.printStackTrace();
            dirIcon = null;
        }

        try {
            Image.createImage("/res/file.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (url == null) {
            currentDir = "";
        } else {
            int startPos = url.indexOf("file:///");
            if (startPos > -1) {
                currentDir = url.substring(startPos + "file:///".length());
                if (currentDir.length() > 0 && !currentDir.endsWith("/")) {
                    currentDir += "/";
                }
            }
        }

        startLoad();
    }

    public final void release() {
        dirIcon = null;
        midlet = null;
        titleOverride = null;
        currentDir = null;
        parentListener = null;

        if (entryIsDir != null) {
            entryIsDir.removeAllElements();
        }
        entryIsDir = null;

        if (loaderThread != null) {
            try {
                loaderThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loaderThread = null;
    }

    public static boolean hasFileConnection() {
        return (fileConnVersion != null);
    }

    /**
     * Returns at once. The write and any result reporting happen inside FileSaver on its own
     * thread.
     */
    public static void saveFile(Main mainClass, String url, byte[] data, int offset, int length) {
        Thread fileSaverThread = new Thread(new FileSaver(mainClass, url, data, offset, length));
        fileSaverThread.start();
    }

    public final void startLoad() {
        // A load requested while the previous one is still alive is ignored rather than queued.
        if (loaderThread != null && loaderThread.isAlive()) {
            return;
        }

        loaderThread = new Thread(new DirShowTask(this));
        loaderThread.start();
    }

    public final void setTitle(String str) {
        // Remembering the title keeps showCurrentDir from replacing it with the directory path.
        this.titleOverride = str;
        super.setTitle(str);
    }

    private void openDir(String path) {
        System.out.println("openDir=" + path);
        // Only directory names ending in '/' and ".." change the location. Any other selection is
        // ignored.
        if (path.endsWith("/") || path.equals("..")) {
            if ("".equals(path)) {
                currentDir = "";
            } else if (path.equals("..")) {
                // Searching from length - 2 skips the trailing slash to find the slash before the
                // last segment. From E:/Photos/, the slash at index 2 gives E:/. From E:/, no
                // slash is found, which gives the root.
                int start = currentDir.lastIndexOf('/', currentDir.length() - 2);
                if (start != -1) {
                    currentDir = currentDir.substring(0, start + 1);
                } else {
                    currentDir = "";
                }
            } else {
                currentDir += path;
            }

            // The reload runs on a new thread through ReloadTask, so the UI thread returns at
            // once.
            Thread thread = new Thread(new ReloadTask(this));
            thread.start();
        }
    }

    public final void commandAction(Command cmd, Displayable d) {

        if (cmd.equals(midlet.cmdMainBack)) {

            // At the root, Back acts like Exit and is forwarded to the owner. Elsewhere it moves
            // up one level.
            if (currentDir.equals("")) {
                if (parentListener != null) {
                    parentListener.commandAction(midlet.cmdMainExit, d);
                }
            } else {
                openDir("..");
            }

        } else if (cmd.equals(midlet.cmdMainExit)) {

            if (parentListener != null) {
                parentListener.commandAction(midlet.cmdMainExit, d);
            }

        } else if (cmd.equals(midlet.cmdFileSave)) {

            if (parentListener != null) {
                parentListener.commandAction(midlet.cmdFileSave, d);
            }

        } else if ((cmd == midlet.cmdMainSelect) || (cmd == List.SELECT_COMMAND)) {
            int selectedIndex = ((List) d).getSelectedIndex();
            if (selectedIndex > -1) {
                String newDir = ((List) d).getString(selectedIndex);
                String url;
                if ("..".equals(newDir)) {
                    url = newDir;
                } else if (Boolean.TRUE.equals(entryIsDir.elementAt(selectedIndex))) {
                    url = newDir + "/";
                } else {
                    url = newDir;
                }

                openDir(url);
            }
        }
    }

    /**
     * Overridden to store the owner's listener instead of replacing this list's own handler. Exit
     * and Save are later forwarded to it.
     */
    public final void setCommandListener(CommandListener l) {
        this.parentListener = l;
    }

    public final String getCurrentUrl() {
        return "file:///" + currentDir;
    }

    static void showCurrentDir(FileBrowser browser) {
        Enumeration entries = null;
        FileConnection fc = null;

        System.out.println("showCurrDir=" + browser.currentDir);
        if (browser.titleOverride == null) {
            browser.setListTitle(browser.currentDir);
        }

        // The waiting screen stays up while listing. The list is shown again only after its
        // entries are added.
        browser.midlet.ShowWaiting(browser);

        browser.deleteAll();
        browser.entryIsDir.removeAllElements();
        if ("".equals(browser.currentDir)) {
            entries = FileSystemRegistry.listRoots();
        } else {

            try {
                String fullName = "file:///" + browser.currentDir;
                fc = (FileConnection) Connector.open(fullName);
                entries = fc.list();

            } catch (IOException e) {
                e.printStackTrace();
                // On an open or list failure the roots are shown from the top, with the ".."
                // entry staying.
                entries = FileSystemRegistry.listRoots();
                browser.currentDir = "";
            }

            // parent is a directory
            browser.entryIsDir.addElement(Boolean.TRUE);
            browser.append("..", browser.dirIcon);
        }
        if (entries == null) {
            try {
                fc.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            // Only names ending in '/' are added, with the slash stripped, so files never appear
            // and entryIsDir holds only TRUE.
            while (entries.hasMoreElements()) {

                String currName = (String) entries.nextElement();
                char lastChar = currName.charAt(currName.length() - 1);
                if (lastChar == '/') {

                    browser.entryIsDir.addElement(Boolean.TRUE);
                    browser.append(currName.substring(0, currName.length() - 1), browser.dirIcon);
                }

            }

            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (browser.size() > 0) {
                browser.setSelectedIndex(0, true);
            }

            browser.midlet.switchDisplayable(null, browser);
        }
    }

    static Main getMidlet(FileBrowser browser) {
        return browser.midlet;
    }

    // sets the list title without touching the title override
    private void setListTitle(String title) {
        super.setTitle(title);
    }

}
