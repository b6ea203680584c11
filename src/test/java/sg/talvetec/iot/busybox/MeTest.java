/*
 * Tests of the Me tab. The first test checks the server and user labels and the About screen. It
 * then changes the password through the form, logs out, and logs back in with the new password.
 * The second test sends each invalid form and checks the error put on the right field and that no
 * password request reached the server. A wrong original password must then give the server's
 * refusal as a toast and leave the form open, with the server still holding the old password.
 */
package sg.talvetec.iot.busybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.server.RestServer;

/** Job 7: the Me tab shows the account, changes the password, opens About. */
public class MeTest extends AppTestBase {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ModifyPasswordActivity openModifyPassword(MainActivity main) {
        // The Me tab is selected before its password row is clicked.
        main.findViewById(R.id.navigation_me).performClick();
        main.findViewById(R.id.layoutPassword).performClick();
        // The click starts ModifyPasswordActivity, and next returns it.
        return next(ModifyPasswordActivity.class);
    }

    /** Fills the form and presses the action bar's Modify. */
    private static void modify(ModifyPasswordActivity form, String org, String pw, String confirm) {
        type(form, R.id.originalPassword, org);
        type(form, R.id.newPassword, pw);
        type(form, R.id.confirmedPassword, confirm);
        // The form's Modify action is the custom action bar's right icon.
        form.getSupportActionBar().getCustomView().findViewById(R.id.ivRight).performClick();
    }

    private static CharSequence error(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getError();
    }

    @Test
    public void meTabShowsAccountChangesPasswordAndOpensAbout() {
        MainActivity main = loginAsDemo();
        main.findViewById(R.id.navigation_me).performClick();
        // The label has two spaces after the colon, and the server shown is the stub's host.
        assertEquals("Server:  " + RestServer.HOST, text(main, R.id.txtServer));
        assertEquals("Username:  demo", text(main, R.id.txtUser));

        main.findViewById(R.id.layoutAbout).performClick();
        AboutActivity about = next(AboutActivity.class);
        assertEquals("Busybox", text(about, R.id.app_name));
        assertEquals("Version 1.0", text(about, R.id.version));

        ModifyPasswordActivity form = openModifyPassword(main);
        // demo123 is the demo account's password, which the server still holds after the refusal
        // in the other test.
        modify(form, "demo123", "secret9", "secret9");
        // The form closes itself on success before the Done toast is checked.
        waitFor(form::isFinishing);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        // the new password logs in after logging out
        main.findViewById(R.id.layoutLogout).performClick();
        LoginActivity login = next(LoginActivity.class);
        type(login, R.id.username, "demo");
        type(login, R.id.password, "secret9");
        login.findViewById(R.id.login).performClick();
        next(MainActivity.class);
    }

    @Test
    public void passwordFormChecksFieldsAndShowsServerRefusal() {
        ModifyPasswordActivity form = openModifyPassword(loginAsDemo());
        // An empty original password is refused before any other check is reported.
        modify(form, "", "secret9", "secret9");
        assertEquals("Please input original password", error(form, R.id.originalPassword));
        // Five characters are one short of the six the form asks for.
        modify(form, "demo123", "abc12", "abc12");
        assertEquals("New password too short. At least 6 characters", error(form, R.id.newPassword));
        modify(form, "demo123", "abc123", "");
        assertEquals("Please input confirm password", error(form, R.id.confirmedPassword));
        // The two entries differ only in case, so the comparison is case-sensitive.
        modify(form, "demo123", "abc123", "ABC123");
        assertEquals("New password and confirm password do not match", error(form, R.id.confirmedPassword));
        // None of the four invalid forms sent a request to the server.
        assertFalse(server.requests().contains("POST /api/app/password"));

        // This form passes every local check, so only the server can refuse it.
        modify(form, "wrong1", "abc123", "abc123");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Failed: original password is wrong", ShadowToast.getTextOfLatestToast());
        // After the refusal the form is shown again and stays open for another try.
        assertEquals(View.VISIBLE, form.findViewById(R.id.password_form).getVisibility());
        assertFalse(form.isFinishing());
        // The stub server still holds the old password.
        assertEquals("demo123", server.password());
    }
}
