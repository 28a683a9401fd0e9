/*
 * Runnable that calls startLoad on the browser from its own thread.
 */
package tw.com.talsavan.mjpeg;

final class ReloadTask implements Runnable {

    private final FileBrowser browser;

    ReloadTask(FileBrowser browser) {
        this.browser = browser;
    }

    public final void run() {
        browser.startLoad();
    }
}
