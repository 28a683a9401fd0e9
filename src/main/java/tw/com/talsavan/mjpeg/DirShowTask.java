/*
 * Loader-thread body that lists the browser's current directory. It reports a SecurityException
 * through ShowError and only prints other failures.
 */
package tw.com.talsavan.mjpeg;

final class DirShowTask implements Runnable {

    private final FileBrowser browser;

    DirShowTask(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        try {
            FileBrowser.showCurrentDir(browser);
        } catch (SecurityException se) {
            FileBrowser.getMidlet(browser).ShowError("You are not authorized to access the restricted API", 2000, browser);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
