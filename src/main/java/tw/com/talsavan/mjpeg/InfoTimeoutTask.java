/*
 * Timer task that sends OK to the about form, to move on to the viewer, unless OK was already
 * handled.
 */
package tw.com.talsavan.mjpeg;

import java.util.TimerTask;

final class InfoTimeoutTask extends TimerTask {

    private final AboutForm form;

    InfoTimeoutTask(AboutForm form) {
        this.form = form;
    }

    public final void run() {
        if (!form.redirected) {
            System.out.println("\nInfo Timeout: Redirect to Viewer...");
            Main midlet = AboutForm.getMidlet(form);
            form.commandAction(midlet.cmdMainOK, null);
        }
    }
}
