/*
 * Runs a short message flow when string setting 10 is present. The constructor reads the link, a
 * timeout and a launch limit, and counts each launch in record "pc" when the limit is nonzero.
 * update builds three MenuNode forms on first use through buildForms, shows forms[formIndex] and
 * acts on the code the form reports: 24 opens the link and exits, 6 exits, and 1 or 5 return 4 and
 * drop the forms. onKey moves formIndex between forms. Without a link, update returns 2 at once
 * and getType reports 2.
 */
package game2;

import platform.ui.graphics.Image;

/**
 * Message flow shown when a link setting is present.
 *
 * Builds three message forms, counts launches against an optional limit
 * and can open the configured link.
 */
public final class LoadingScreen implements Runnable {

    private MenuNode[] forms;
    MenuNode    currentForm;
    int         formIndex;
    boolean     hasLink;
    private boolean   linkEnabled;
    int         timeoutMs;
    boolean     exiting;
    private String    linkUrl;
    int         state;
    boolean     finished;
    private int maxTries;
    private int tries;

    public LoadingScreen() {
        formIndex = 0;

        // Read the link and limit settings
        linkUrl   = GameScreen2.getString(10);
        hasLink   = linkUrl != null;
        // A null linkUrl also leaves linkEnabled true, because "nolink".equals(null) is false.
        linkEnabled = !"nolink".equals(linkUrl);

        String timeout_str = GameScreen2.getString(11);
        if (timeout_str != null) {
            // The setting is in seconds, so "5" gives 5000.
            timeoutMs = Integer.parseInt(timeout_str) * 1000;
        }

        String tries_str = GameScreen2.getString(12);
        if (tries_str != null) {
            maxTries = Integer.parseInt(tries_str);
            if (maxTries != 0) {
                int n = 0;
                // The launch count is kept as one byte, raised by one on each construction.
                // Example: limit 3 and stored count 3 give n = 4, which exceeds the limit and
                // selects form 1.
                byte[] counter = GameScreen2.readRecord("pc");
                if (counter != null)
                    n = counter[0];
                else
                    counter = new byte[1];
                n++;
                counter[0] = (byte) n;
                GameScreen2.saveRecord("pc", counter, 1);
                tries = n;
                if (n > maxTries) {
                    formIndex = 1;
                }
            }
        }
    }

    public final void buildForms() {
        int si;

        si = 0x8A;

        String msg = GameScreen2.readString(si);
        String title;
        if (maxTries > 0) {
            // The count shown is maxTries - tries + 1. For example, limit 3 and tries 1 show "3".
            msg = msg + "\\n" + GameScreen2.formatArgs(GameScreen2.readString(si + 1),
                    new String[] { "" + (maxTries - tries + 1) });
            if (tries > maxTries)
                title = GameScreen2.readString(si + 2);
            else
                title = GameScreen2.readString(si + 3);
        } else {
            title = GameScreen2.readString(si + 3);
        }

        String footer;
        String body;
        if (linkEnabled) {
            // String ids run from si to si + 8. Command 24 is defined only when the link is
            // enabled, matching the keyState value set on forms 1 and 2.
            GameScreen2.defineCommand(0x18, si + 4, 0);
            body = title + "\\n" + GameScreen2.readString(si + 5);
            footer = GameScreen2.readString(si + 6);
        } else {
            footer = GameScreen2.readString(si + 7);
            body = title + "\\n" + footer;
        }

        forms = new MenuNode[3];
        String header = GameScreen2.readString(si + 8);

        forms[0] = new MenuNode();
        forms[0].setup(1, 2, 0);
        forms[0].setTitle(header, (Image)null, 1);
        forms[0].setItem(1, 1, msg, (Image[])null, 0);
        // The keyState codes set here (1, 24, 6 and 5) are the values update tests in choices[1].
        forms[0].keyState[0] = 1;
        forms[0].layout(GameScreen2.getWidth(), GameScreen2.getPlayHeight(), false);

        forms[1] = new MenuNode();
        forms[1].setup(1, 2, 0);
        forms[1].setTitle(header, (Image)null, 1);
        forms[1].setItem(1, 1, body, (Image[])null, 0);
        if (linkEnabled)
            forms[1].keyState[0] = 24;
        forms[1].keyState[1] = 6;
        forms[1].layout(GameScreen2.getWidth(), GameScreen2.getPlayHeight(), false);

        forms[2] = new MenuNode();
        forms[2].setup(1, 2, 0);
        forms[2].setTitle(header, (Image)null, 1);
        forms[2].setItem(1, 1, footer, (Image[])null, 0);
        if (linkEnabled)
            forms[2].keyState[0] = 24;
        // Past the limit, the footer form's second key is 6, which finishes and exits. Otherwise
        // it is 5, which returns 4 to the caller.
        if (tries > maxTries)
            forms[2].keyState[1] = 6;
        else
            forms[2].keyState[1] = 5;
        forms[2].layout(GameScreen2.getWidth(), GameScreen2.getPlayHeight(), false);
    }

    public final boolean onKey(int key) {
        boolean consumed = false;
        if (hasLink) {
            // Key 2 returns to the message form, or to form 1 once the limit is passed. Key 4 goes
            // to the footer form.
            if (key == 2) {
                GameScreen2.disableLoading();
                if (tries > maxTries)
                    formIndex = 1;
                else
                    formIndex = 0;
                consumed = true;
            } else if (key == 4) {
                exiting = false;
                formIndex = 2;
                consumed = true;
            }
        }
        return consumed;
    }

    public final int update(int dt) {
        int result = 0;

        if (hasLink) {
            if (!finished) {
                if (forms == null) {
                    buildForms();
                }
                int choice;
                // A form change resets the new form and skips its update on that call, so the
                // switch itself always yields choice 0.
                if (currentForm == null || currentForm != forms[formIndex]) {
                    currentForm = forms[formIndex];
                    currentForm.reset();
                    choice = 0;
                } else {
                    int[] choices = currentForm.update(dt);
                    if (choices != null) {
                        if (choices[1] == 1) {
                            exiting = true;
                            choice = 4;
                        } else if (choices[1] == 24) {
                            AppHost.openUrl(linkUrl);
                            finished = true;
                            choice = 0;
                        } else if (choices[1] == 5) {
                            exiting = true;
                            choice = 4;
                        } else {
                            if (choices[1] == 6) {
                                finished = true;
                            }
                            choice = 0;
                        }
                    } else {
                        choice = 0;
                    }
                }

                // Dropping forms makes the next update rebuild them through buildForms, starting
                // again at form 0.
                if (choice != 0) {
                    formIndex = 0;
                    GameScreen2.clearSoftKeys();
                    currentForm = null;
                    forms = null;
                }
                if (finished) {
                    // Any exception from exit is ignored. finished stays true, so later calls
                    // return 0 without doing work.
                    try {
                        AppHost.instance.exit(false);
                    } catch (Exception e) {
                    }
                }
                result = choice;
            }
        } else {
            // With no link, every call reports 2.
            result = 2;
        }
        return result;
    }

    @Override
    public final void run() {
    }

    public final String getTitle() {
        return hasLink ? GameScreen2.readString(0x2D) : null;
    }

    public final int getType() {
        return hasLink ? 4 : 2;
    }
}
