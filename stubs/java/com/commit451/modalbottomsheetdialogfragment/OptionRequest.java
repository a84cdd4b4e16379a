// Stand-in for the ModalBottomSheetDialogFragment library, which is not served here: the request
// for one option of the sheet (id, title, icon resource).
package com.commit451.modalbottomsheetdialogfragment;

public class OptionRequest {
    final int id;
    final String title;
    final int icon;

    public OptionRequest(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
