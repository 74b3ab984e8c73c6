// Stand-in for libs.mjn.prettydialog.PrettyDialogCallback (not served): a PrettyDialog button's click.
package libs.mjn.prettydialog;

public interface PrettyDialogCallback {
    void onClick();
}
