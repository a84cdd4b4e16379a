// Stand-in for the ModalBottomSheetDialogFragment library, which is not served here: an option the
// user picked in the sheet, as handed to the listener.
package com.commit451.modalbottomsheetdialogfragment;

public class Option {
    private final String title;

    Option(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
