package iaik.smime.ess.utils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * A modal dialog asking for a password. setVisible(true) returns when OK or Cancel is pressed or the dialog is
 * closed; getPassword() then gives the password, or null if it was not confirmed with OK.
 */
class PasswordDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JPasswordField field = new JPasswordField(20);
    private char[] password;

    PasswordDialog(String title) {
        super((Frame) null, title, true);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            password = field.getPassword();
            dispose();
        });
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        add(new JLabel(" Password:"), BorderLayout.WEST);
        add(field, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }

    char[] getPassword() {
        return password;
    }
}
