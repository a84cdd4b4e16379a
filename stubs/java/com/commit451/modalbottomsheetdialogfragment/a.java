// Stand-in for the ModalBottomSheetDialogFragment library, which is not served here: an option the
// user picked in the sheet, as handed to the listener.
package com.commit451.modalbottomsheetdialogfragment;

public class a {
    private final String title;

    a(String title) {
        this.title = title;
    }

    /** The option's title. */
    public String b() {
        return title;
    }
}
