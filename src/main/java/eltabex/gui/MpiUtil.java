package eltabex.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import eltabex.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

/**
 * Helpers that run mpiexec and hydra_service next to the given executable to check, validate and
 * register MPI credentials, reporting failures in dialogs.
 */
public class MpiUtil
{	 
	/**
	 * Returns 0 when the status check passes; otherwise the chosen option index from the warning
	 * dialog, where 0 is Ignore and 1 is Cancel (or -1 if the dialog is closed).
	 */
	public static int testHydraServiceReady(Window wnd, File mpiexe)
	{
		File h = new File(mpiexe.getParentFile(), "hydra_service.exe");
		
		ProcessBuilder cmd = new ProcessBuilder(h.getPath(), "-status");
		try
		{
			Process p = cmd.start();
			ProcessUtil.ProcessResult result = ProcessUtil.run(p);
			
			// Any text on stderr counts as a failure, even if the process exits normally.
			if (!result.stderr.isEmpty())
			{
				throw new Exception(result.stderr);
			}
		}
		catch (Exception e)
		{
			StringBuffer msg = new StringBuffer();
			msg.append(Intl.intl("Error connecting to MPI process manager (hydra service):"));
			msg.append(System.lineSeparator());
			msg.append(e.getLocalizedMessage());
			
			e.printStackTrace();
			return JOptionPane.showOptionDialog(
					wnd,
					msg.toString(),
					Intl.intl("Hydra Service Warning"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null,
					new String[] { Intl.intl("Ignore"), Intl.intl("Cancel") },
					Intl.intl("Ignore"));
		}
		return 0;
	}

	/**
	 * Returns true only when stdout starts with SUCCESS and stderr is empty; any other output is
	 * shown as an error and reported as false.
	 */
	public static boolean testMpiCredentialsPresent(Window wnd, File mpiexc)
	{
		ProcessBuilder cmd = new ProcessBuilder(mpiexc.getPath(), "-validate");
		try
		{
            Process p = cmd.start();
            ProcessUtil.ProcessResult result = ProcessUtil.run(p);
			
			if (result.stderr.isEmpty() && result.stdout.startsWith("SUCCESS"))
			{
				return true;
			}
			else if (result.stderr.isEmpty() && result.stdout.startsWith("FAIL"))
			{
				return false;
			}
			else
			{
				throw new Exception(result.stderr + System.lineSeparator() + result.stdout);
			}
		}
		catch (Exception e)
		{
			StringBuffer msg = new StringBuffer();
			msg.append(Intl.intl("Error validating stored credentials:"));
			msg.append(System.lineSeparator());
			msg.append(e.getLocalizedMessage());
			
			e.printStackTrace();
			
			JOptionPane.showMessageDialog(wnd, msg.toString(), "MPIEXEC -VALIDATE", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Checks credentials by running "mpiexec hostname" with a limit of 20 passed to
	 * ProcessUtil.run; non-empty stdout means success.
	 */
	public static boolean validateMpiAuth(Window wnd, File mpiexe)
			throws Exception
	{
		ProcessBuilder cmd = new ProcessBuilder(mpiexe.getPath(), "hostname");
		try
		{
			Process p = cmd.start();
			
			// result.success is false when the run did not finish within the limit, handled here
			// as too slow.
			ProcessUtil.ProcessResult result = ProcessUtil.run(p, 20);
			
			if (!result.success)
			{
				StringBuffer msg = new StringBuffer();
				msg.append(Intl.intl("Error: mpiexec hostname took too long to execute"));
				msg.append(System.lineSeparator());
				msg.append(result.stdout.trim());
				msg.append(System.lineSeparator());
				msg.append(result.stderr.trim());

				throw new Exception(msg.toString());
			}
			else if (result.stdout.contains("Credentials") && result.stdout.contains("rejected"))
			{
				throw new FailedLoginException(result.stdout);
			}
			else if (result.stdout.contains("bind error") || result.stderr.contains("bind error"))
			{
				StringBuffer msg = new StringBuffer();
				msg.append(Intl.intl("Error starting test process using stored credentials:"));
				msg.append(System.lineSeparator());
				msg.append(result.stdout.trim());
				msg.append(System.lineSeparator());
				msg.append(result.stderr.trim());
				msg.append(System.lineSeparator());

				msg.append(Intl.intl("This error usually indicates multiple conflicting MPI installations."));
				
				throw new Exception(msg.toString());
			}
			else if (!result.stdout.isEmpty())
			{
				return true;
			}
			else
			{
				StringBuffer msg = new StringBuffer();
				msg.append(Intl.intl("Error starting test process using stored credentials:"));
				msg.append(System.lineSeparator());
				msg.append(result.stdout.trim());
				msg.append(System.lineSeparator());
				msg.append(result.stderr.trim());
				
				throw new Exception(msg.toString());
			}
		}
		catch (FailedLoginException e)
		{
			e.printStackTrace();
			
			StringBuffer msg = new StringBuffer();
			msg.append(Intl.intl("Error starting test process using stored credentials:"));
			msg.append(System.lineSeparator());
			msg.append(e.getLocalizedMessage().trim());
			msg.append(System.lineSeparator());
			msg.append(System.lineSeparator());
			msg.append(Intl.intl("Click Cancel to re-enter credentials."));
			
			// Ignore is option 0, which equals OK_OPTION, so Ignore returns true and Cancel
			// returns false, which makes the caller prompt again.
			return JOptionPane.OK_OPTION == JOptionPane
					.showOptionDialog(
							wnd,
							msg.toString(),
							Intl.intl("MPI Authentication Test"),
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							new String[] { Intl.intl("Ignore"),
									Intl.intl("Cancel") },
							Intl.intl("Ignore"));
		}
	}

	/**
	 * Initializes the MPI execution environment by prompting for the currently
	 * logged-in user and password, unless valid credentials are already
	 * stored.
	 * <p>
	 * After registering, the credentials are checked with
	 * {@link #validateMpiAuth(Window, File)}; the prompt is repeated until
	 * that check passes or the dialog is canceled.
	 * 
	 * <p>
	 * This is the same thing that the following command-line sequence
	 * accomplishes:
	 * 
	 * <pre>
	 * mpiexec -whoami
	 * mpiexec -register <i>for username</i>
	 * </pre>
	 * 
	 * @param mpiexc
	 *            the MPI executor
	 * @return <code>true</code> if valid credentials are stored or were
	 *         <em>successfully entered</em>, or <code>false</code> if canceled
	 *         or an error occured.
	 */
	public static boolean mpiAuth(Window wnd, File mpiexc)
	{
		try
		{
			// Stored credentials that pass validation skip the prompt; credentials that are
			// missing or failing fall through to re-registration.
			if (testMpiCredentialsPresent(wnd, mpiexc))
			{
				if (validateMpiAuth(wnd, mpiexc))
				{
				    return true;	
				}
			}
			
			// The last line of whoami output is taken as the default user; with no output the
			// field starts empty.
			List<String> whoAmIresult = listInput(mpiexc, getMPIArgs(mpiexc, "-whoami"));
			String user = whoAmIresult.isEmpty() ? "" : whoAmIresult
					.get(whoAmIresult.size() - 1);

			int idx = user.indexOf('\\');
			// Only the domain part before the backslash is upper-cased, for example "corp\bob"
			// becomes "CORP\bob".
			if (0 <= idx)
			{
				String domain = user.substring(0, idx);
				String username = user.substring(idx + 1);
				user = String.format("%s\\%s", domain.toUpperCase(), username);
			}
			
			// Loops until validation passes; only Cancel in the dialog or an exception leaves it
			// with false.
			for (;;)
			{
				// prompt for password
				PasswordDlg dlg = new PasswordDlg(wnd, user);

				// 1 is the OK result of the dialog
				if (dlg.doModal() != 1)
				{
					return false;
				}

				String enteredUser = dlg.getUser();
				if (enteredUser.isEmpty())
				{
					authError(wnd, Intl.intl("MPI requires a user name."));
					continue;
				}
				char[] pwd = dlg.getPassword();

				if (pwd.length == 0)
				{
					authError(wnd,
							Intl.intl("MPI requires a non-blank password."));
					continue;
				}
				
				String[] cmd = getMPIArgs(mpiexc, "-register");
				Process p = Runtime.getRuntime().exec(cmd, null,
						mpiexc.getParentFile());
				PrintWriter pw = new PrintWriter(p.getOutputStream());
				pw.println(enteredUser);
				// The password is written twice because -register reads it once and then reads a
				// confirmation.
				pw.println(pwd);
				pw.println(pwd);
				
				pw.flush();

				// clear password recovery opportunity, dispose of old data
				Arrays.fill(pwd, '0');

				// wait for the process and drain its output
				listInput(p);

				// The process output is drained before validation, so registration has finished
				// before the check runs.
				if(validateMpiAuth(wnd, mpiexc))
				{
					break;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			authError(wnd, formatException(e));
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(wnd, e.getLocalizedMessage(), Intl.intl("MPI Authentication Test"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private static String formatException(Exception e)
	{
		return String.format(
				Intl.intl("An unknown error ocurred running mpiexec:%n%s"), e
						.getClass().getSimpleName()
						+ ": " + e.getLocalizedMessage());
	}

	private static void authError(Window wnd, String msg)
	{
		JOptionPane.showMessageDialog(wnd, msg, Intl.intl("Authorization Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Invokes the program located at <code>command[0]</code> in the directory
	 * containing <code>mpiexc</code>, and captures all output. If any
	 * exceptions occur from reading the output stream, they are re-thrown.
	 * 
	 * @param command
	 *            the command to invoke
	 * @return a list of all lines of standard output from the process
	 * @throws IOException
	 */
	private static List<String> listInput(File mpiexc, String[] command)
			throws IOException
	{
		File wkDir = mpiexc.getParentFile();

		Process p = Runtime.getRuntime()
				.exec(command, null, wkDir);

		return listInput(p);

	}

	/**
	 * @param p
	 *            a running process, this method will block until the process
	 *            finishes
	 * @return the captured output (standard out) of the process
	 * @throws IOException
	 *             if any I/O error occurs while reading the streams
	 */
	private static List<String> listInput(Process p) throws IOException
	{
		InputCatcher catcher = new InputCatcher(p.getInputStream());
		Thread t = new Thread(catcher);
		Thread errCatch = new Thread(new InputCatcher(p.getErrorStream()));

		t.start();
		errCatch.start();

		// and wait
		try
		{
			// Interrupts are swallowed here so the output is still complete when it is returned;
			// the thread's interrupt status is lost.
			p.waitFor();
		}
		catch (InterruptedException e)
		{
			// ignore, we want to wait
		}

		try
		{
			t.join();
		}
		catch (InterruptedException e)
		{
			// ignore, we want to wait
		}
		// join the error thread
		try
		{
			errCatch.join();
		}
		catch (InterruptedException e)
		{
			// ignore
		}

		// Only a read error on stdout is rethrown; stderr content and stderr read errors are
		// discarded.
		if (catcher.d_caughtError != null)
			throw catcher.d_caughtError;

		// return the captured standard output
		return catcher.d_input;
	}

	private static String[] getMPIArgs(File mpiexc, String arg)
	{
		return new String[] { mpiexc.getAbsolutePath(),
				arg };
	}

	/**
	 * Prompts the user for MPI User Credentials in a password dialog.
	 * <p>
	 * The dialog will prompt for
	 * <ol>
	 * <li>A User to register with MPI (see <code>-register</code>)
	 * <li>A Password
	 * </ol>
	 */
	private static class PasswordDlg extends guiDialog
	{
		private final JPasswordField d_password;

		private final guiTextField d_user;

		public PasswordDlg(Window parent, String user)
		{
			// The 9 is passed through to guiDialog unchanged, the same value used by the other
			// dialogs here.
			super(parent, Intl.intl("Enter Password"), 9);

			MultiLineLabel lbl = new MultiLineLabel(
					Intl
							.intl("Please enter a password for MPI to start processes on your computer."));
			lbl.setColumns(30);

			guiLabel u, p;
			u = new guiLabel(Intl.intl("Username:"));
			p = new guiLabel(Intl.intl("Password:"));

			d_user = new guiTextField(user);
			d_password = new JPasswordField();
			d_password.setEchoChar('*');

			guiPanel dlgPane = getDialogPane();
			dlgPane.setLayout(new GridBagLayout());

			GridBagUtil.add(dlgPane, lbl, 0, 0, 2, 1, 0, 0,
					12, 0,
					GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(dlgPane, u, 0, 1, 1, 1, 0, 0, 12,
					6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(dlgPane, d_user, 1, 1, 1, 1, 0, 0, 12,
					0, GridBagConstraints.HORIZONTAL,
					1.0, 0.0, GridBagConstraints.WEST);

			GridBagUtil.add(dlgPane, p, 0, 2, 1, 1, 0, 0, 0,
					6, GridBagConstraints.NONE, 0.0, 0.0,
					GridBagConstraints.WEST);

			GridBagUtil.add(dlgPane, d_password, 1, 2, 1, 1, 0, 0,
					0, 0,
					GridBagConstraints.HORIZONTAL, 1.0, 0.0,
					GridBagConstraints.WEST);

			addWindowFocusListener(new WindowAdapter()
			{
				@Override
				public void windowGainedFocus(WindowEvent e)
				{
					// Focus goes to the user field whenever the dialog regains focus, not only the
					// first time.
					d_user.requestFocusInWindow();
				}
			});
		}

		/**
		 * @return the password
		 */
		public char[] getPassword()
		{
			// Returns a fresh array that the caller is expected to overwrite after use.
			return d_password.getPassword();
		}

		/**
		 * @return the user
		 */
		public String getUser()
		{
			return d_user.getValue();
		}

	}

	private static class MPIAuthException extends Exception
	{
		public MPIAuthException(String message)
		{
			super(message);
		}
	}

	/**
	 * Collects every line of a stream until EOF; a read error stops collection and is stored for
	 * the waiting thread.
	 */
	private static class InputCatcher implements Runnable
	{
		private final List<String> d_input;

		private final InputStream d_stream;

		private IOException d_caughtError = null;

		/**
		 * @param stream
		 *            the stream to read from
		 */
		public InputCatcher(InputStream stream)
		{
			super();
			d_stream = stream;
			d_input = new ArrayList<String>();
		}

		public void run()
		{
			try
			{
				BufferedReader r = new BufferedReader(new InputStreamReader(
						d_stream));
				String line = null;
				while ((line = r.readLine()) != null)
				{
					d_input.add(line);
				}
			}
			catch (IOException e)
			{
				// The lines read before the error stay in d_input.
				d_caughtError = e; // store errors for the application
			}
		}
	}
}
