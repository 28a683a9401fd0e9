/*
 * Builds a help screen from a per-locale text resource. readHelpText loads "/lang/help/<code>.txt"
 * as UTF-8 and drops a leading byte order mark. addHelpItems then splits the text into lines: an
 * unindented line starts a heading, and each line that starts with four spaces joins the body of
 * the heading above it, giving one StringItem per heading. The Back command switches to the viewer
 * and calls the midlet's DestroyViewInfo.
 */
package tw.com.talsavan.mjpeg;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class HelpForm extends Form implements CommandListener {

    private Main midlet = null;

    public HelpForm(Main midlet) {
        super("");
        this.midlet = midlet;

        setCommandListener(this);
        addHelpItems();
    }

    private void addHelpItems() {
        deleteAll();
        setTitle(midlet.GetResString("MenuHelp"));

        String helpText, header = "";
        int next = 0, previous = 0;
        StringBuffer sb = new StringBuffer();

        // The text comes back trimmed, so its last line has no trailing newline and is handled
        // after the loop.
        helpText = readHelpText();

        // lines end with "\n" or "\r\n"; indented lines belong to the preceding header
        while ((next = helpText.indexOf("\n", previous)) > -1) {
            // next - 1 drops a '\r' before the '\n'.
            String line = helpText.substring(previous, (next > previous && helpText.charAt(next - 1) == '\r') ? next - 1 : next);
            System.out.println(line);
            // Body lines keep their indentation, and each is preceded by a newline; "Intro\n
            // a\n    b" gives heading "Intro" with body "\n    a\n    b".
            if (line.startsWith("    ")) {
                sb.append("\n");
                sb.append(line);
            } else {

                // While no heading has been seen, nothing is emitted and sb is not cleared, so
                // indented lines before the first heading end up in that heading's body.
                if (header.length() > 0) {
                    append(new StringItem(header, sb.toString()));
                    sb.delete(0, sb.length());
                }

                header = line;
            }
            previous = next + 1;
        }

        // Text after the last newline is always added as body, even if it is not indented; a
        // one-line file "Title" therefore never sets a heading and produces an empty form.
        int textLen = helpText.length();
        if (textLen - previous > 0) {
            String line = helpText.substring(previous);
            sb.append("\n");
            sb.append(line);
        }

        // An empty header means no unindented line was followed by a newline, so nothing is added.
        if (header.length() > 0) {
            append(new StringItem(header, sb.toString()));
        }
    }

    private String readHelpText() {
        InputStreamReader reader = null;
        InputStream instr = null;
        String encoding = "UTF-8";
        String localeCode = midlet.getCultureInfo().getCurrentCode();

        String filePath = "/lang/help/" + localeCode + ".txt";
        char[] buffer = new char[256];
        StringBuffer sb = new StringBuffer();

        try {
            // With no file for the locale the stream is null, the reader constructor throws, the
            // catch logs it, and the method returns an empty string, leaving the form blank.
            instr = this.getClass().getResourceAsStream(filePath);
            reader = new InputStreamReader(instr, encoding);

            int readed = 0;
            int bomChar = 0;
            // Reading one character first lets a leading U+FEFF be dropped, because the decoder
            // may pass it through.
            if (reader.read(buffer, bomChar, 1) > 0) {
                // don't need unicode BOM
                if (buffer[0] != '\uFEFF') {
                    sb.append(buffer, bomChar, 1);
                }
            }

            while ((readed = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, readed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (instr != null) {
            try {
                instr.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // trim also removes the first line's leading spaces and the final newline.
        return sb.toString().trim();
    }

    public final void commandAction(Command c, Displayable d) {

        // Commands other than Back are ignored.
        if (c == midlet.cmdMainBack) {
            midlet.switchDisplayable(null, midlet.getViewer());
            midlet.DestroyViewInfo();
        }
    }
}
