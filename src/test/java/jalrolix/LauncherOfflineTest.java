package jalrolix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that need no API: it is unreachable here.
 */
class LauncherOfflineTest {

	/**
	 * English labels, matching the windows of the tests whose conf sets en_GB.
	 */
	private final ResourceBundle labels = Gui.labels("launcher_labels", "en_GB");

	@BeforeAll
	static void offline() {
		// Set once before any test, so no launcher built here is given another API address.
		System.setProperty("jvv_api_url", "http://127.0.0.1:1/jvv-api/");
		// The default locale decides the language picked at first start, which the first test
		// expects to be en_GB.
		Locale.setDefault(Locale.US);
	}

	@AfterEach
	void close() throws Exception {
		// Disposing every window keeps a test's dialogs and frames from being found by the next
		// test.
		Gui.closeAll();
	}

	@Test
	void firstStartOrAGoneInstallFolderAsksTheFolderAndPreparesIt() throws Exception {
		Path base = Gui.install();
		// Without the conf file this is a first start, though the install folder itself already
		// exists.
		Files.delete(Gui.home.resolve(".javavite.conf"));
		Path logs = Files.createDirectories(base.resolve("logs"));
		// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
		long day = 24 * 60 * 60 * 1000L;
		Files.writeString(logs.resolve("old.log"), "");
		// One log is dated 8 days back and the other 6 days back; the assertions below expect the
		// first deleted and the second kept.
		logs.resolve("old.log").toFile().setLastModified(System.currentTimeMillis() - 8 * day);
		Files.writeString(logs.resolve("recent.log"), "");
		logs.resolve("recent.log").toFile().setLastModified(System.currentTimeMillis() - 6 * day);

		// The constructor waits on the modal folder chooser, so it runs on its own thread while
		// this one finds and answers the chooser.
		new Thread(Launcher::new).start();
		javax.swing.JFileChooser chooser = Gui.find(javax.swing.JFileChooser.class, c -> true);
		assertEquals(labels.getString("select_install_folder"), chooser.getDialogTitle());
		assertEquals(labels.getString("validate"), chooser.getApproveButtonText());
		Gui.choose(base);
		// Waiting for the main window means the conf, the database and the log cleanup are done
		// before they are checked.
		Gui.find(LauncherGUI.class, frame -> true);

		Properties conf = Gui.conf();
		assertEquals(base.toString(), conf.getProperty("javavite_basedir"));
		// en_US has no labels of its own: its language's en_GB is used
		assertEquals("en_GB", conf.getProperty("javavite_language"));
		// The install's database must be a byte-for-byte copy of the one bundled in the jar.
		assertArrayEquals(Launcher.class.getResourceAsStream("/resources/jalrolix.db").readAllBytes(), Files.readAllBytes(base.resolve("jalrolix.db")));
		assertFalse(Files.exists(logs.resolve("old.log")));
		assertTrue(Files.exists(logs.resolve("recent.log")));

		// A saved install folder that is gone is asked again, and the other settings stay
		Gui.closeAll();
		// The saved folder does not exist, and the other two settings must come through unchanged.
		Files.write(Gui.home.resolve(".javavite.conf"), List.of("javavite_basedir=" + Gui.home.resolve("gone"), "javavite_language=it_IT", "auto_dl_circuits=true"));
		new Thread(Launcher::new).start();
		Gui.choose(base);
		Gui.find(LauncherGUI.class, frame -> true);
		conf = Gui.conf();
		assertEquals(base.toString(), conf.getProperty("javavite_basedir"));
		assertEquals("it_IT", conf.getProperty("javavite_language"));
		assertEquals("true", conf.getProperty("auto_dl_circuits"));
	}

	@Test
	void offlineStartShowsTheLocalStateWithTheButtonsOff() throws Exception {
		Path base = Gui.install("javavite_language=fr_FR");
		new Launcher();
		ResourceBundle french = Gui.labels("launcher_labels", "fr_FR");

		// An accented value that reads back intact shows the bundle was decoded as UTF-8.
		assertEquals("Télécharger", french.getString("dl_app"));
		JComboBox<?> apps = Gui.find(JComboBox.class, box -> box.getSelectedItem() instanceof JavaviteApp);
		assertEquals(-1, ((JavaviteApp) apps.getSelectedItem()).getId());
		for (String key : List.of("dl_app", "start_client", "start_server", "start_editor")) {
			// The key is passed as the message so that a failure names the button.
			assertFalse(Gui.button(french.getString(key)).isEnabled(), key);
		}
		@SuppressWarnings("rawtypes")
		JComboBox language = Gui.find(JComboBox.class, box -> box.getSelectedItem() instanceof LanguageSelected);
		@SuppressWarnings("unchecked")
		JLabel shown = (JLabel) language.getRenderer().getListCellRendererComponent(new JList<>(), language.getSelectedItem(), 0, false, false);
		assertEquals("Français", shown.getText());
		// The install folder path must be shown as a label of its own.
		Gui.find(JLabel.class, label -> base.toString().equals(label.getText()));
		// Expected form: the translated label, " : ", then the version, 1.7.1.
		Gui.find(JLabel.class, label -> (french.getString("launcher_version") + " : 1.7.1").equals(label.getText()));
	}

	@Test
	void autoDownloadSettingIsSavedAndReadBackAtTheNextStart() throws Exception {
		Gui.install("javavite_language=en_GB");
		new Launcher();
		// The main window is expected to hold a single check box, the auto-download one.
		JCheckBox autoDL = Gui.find(JCheckBox.class, box -> true);
		assertFalse(autoDL.isSelected());

		Gui.click(autoDL);
		// The click runs later on the event thread, so the test polls the conf until the value is
		// saved; the language line must survive the save.
		Gui.await(() -> "true".equals(Gui.conf().getProperty("auto_dl_circuits")));
		assertEquals("en_GB", Gui.conf().getProperty("javavite_language"));

		Gui.closeAll();
		// A fresh launcher must read the saved value back and show the box ticked.
		new Launcher();
		assertTrue(Gui.find(JCheckBox.class, box -> true).isSelected());
	}

	@Test
	void moveInstallMovesTheFoldersAndKeepsTheOtherSettings() throws Exception {
		Path base = Gui.install("javavite_language=en_GB", "auto_dl_circuits=true");
		Files.createDirectories(base.resolve("apps"));
		Files.createDirectories(base.resolve("config"));
		Files.writeString(Files.createDirectories(base.resolve("logs")).resolve("a.log"), "");
		new Launcher();
		Path moved = Files.createDirectories(Gui.home.resolve("moved"));

		// The click opens a modal chooser, which Gui.choose then answers.
		Gui.click(Gui.button(labels.getString("move_install")));
		Gui.choose(moved);
		// The label showing the new path marks the end of the move.
		Gui.find(JLabel.class, label -> moved.toString().equals(label.getText()));

		// jalrolix.db is not created by the test; the launcher makes it at start, and the move
		// must carry it too.
		for (String name : List.of("apps", "config", "logs", "jalrolix.db")) {
			assertTrue(Files.exists(moved.resolve(name)), name);
			assertFalse(Files.exists(base.resolve(name)), name);
		}
		Properties conf = Gui.conf();
		assertEquals(moved.toString(), conf.getProperty("javavite_basedir"));
		assertEquals("en_GB", conf.getProperty("javavite_language"));
		assertEquals("true", conf.getProperty("auto_dl_circuits"));
		// The log export window must now list the logs from the moved folder.
		Gui.click(Gui.button(labels.getString("export_logs")));
		assertEquals("a.log", Gui.find(JTable.class, table -> true).getValueAt(0, 0));
	}

	@Test
	void exportLogsZipsTheSelectedLogsAndNothingWithoutASelection() throws Exception {
		Path base = Gui.install("javavite_language=en_GB");
		// The player name comes from config/client.conf, so the zip is expected as Ana_logs.zip.
		Files.writeString(Files.createDirectories(base.resolve("config")).resolve("client.conf"), "pseudo=Ana\n");
		Path logs = Files.createDirectories(base.resolve("logs"));
		// The files are written out of name order so that the table's order shows the sorting.
		for (String name : List.of("c.log", "a.log", "b.log")) Files.writeString(logs.resolve(name), "log " + name);
		Path out = Files.createDirectories(Gui.home.resolve("out"));
		new Launcher();

		Gui.click(Gui.button(labels.getString("export_logs")));
		// Waiting for three rows makes sure the table was filled from the logs folder.
		JTable table = Gui.find(JTable.class, t -> t.getRowCount() == 3);
		// The launcher window has a button with the same text, so the search is limited to the
		// export window's button.
		javax.swing.JButton export = Gui.find(javax.swing.JButton.class, button -> SwingUtilities.getWindowAncestor(button) instanceof LogsTable);
		Gui.click(export);
		// With no row selected, only an information dialog must appear, with no chooser and no
		// zip.
		assertEquals(labels.getString("no_log_selected"), Gui.answer(JOptionPane.OK_OPTION));

		// After sorting, rows 0 and 1 are a.log and b.log.
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 1));
		Gui.click(export);
		Gui.choose(out);
		assertEquals(labels.getString("logs_exported") + " : " + out.resolve("Ana_logs.zip"), Gui.answer(JOptionPane.OK_OPTION));
		// Only the zip is written into the chosen folder.
		assertEquals(List.of(out.resolve("Ana_logs.zip")), Files.list(out).collect(Collectors.toList()));
		try (ZipFile zip = new ZipFile(out.resolve("Ana_logs.zip").toFile())) {
			// The entries follow the selected rows' order, and their contents are the files'
			// bytes.
			assertEquals(List.of("a.log", "b.log"), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
			assertEquals("log a.log", new String(zip.getInputStream(zip.getEntry("a.log")).readAllBytes()));
		}
	}

	@Test
	void whatsNewShowsTheChangelogOfThisVersion() throws Exception {
		Gui.install("javavite_language=en_GB");
		new Launcher();
		Gui.click(Gui.button(labels.getString("whats_new")));
		JEditorPane changelog = Gui.find(JEditorPane.class, pane -> true);
		String text = changelog.getDocument().getText(0, changelog.getDocument().getLength());
		// The changelog shown must be the launcher's, with the entry for version 1.7.1.
		assertTrue(text.contains("Launcher changelog") && text.contains("1.7.1") && text.contains("Updates itself"), text);
	}

	@Test
	void languageChoiceIsSavedAndAnnouncedInThatLanguage() throws Exception {
		Gui.install("javavite_language=en_GB");
		new Launcher();
		JComboBox<?> language = Gui.find(JComboBox.class, box -> box.getSelectedItem() instanceof LanguageSelected);

		// The third item is expected to be it_IT; selecting it triggers the save and a modal
		// message.
		SwingUtilities.invokeLater(() -> language.setSelectedIndex(2));
		// The restart message is in the newly chosen language, not the current one.
		assertEquals(Gui.labels("change_language", "it_IT").getString("restart_message"), Gui.answer(JOptionPane.OK_OPTION));
		assertEquals("it_IT", Gui.conf().getProperty("javavite_language"));

		Gui.closeAll();
		new Launcher();
		// Gui.button waits up to 20 s and fails if no button shows the Italian label after the
		// restart.
		Gui.button(Gui.labels("launcher_labels", "it_IT").getString("dl_app"));
	}

	@Test
	void closingAsksAndNoKeepsTheLauncherOpen() throws Exception {
		Gui.install("javavite_language=en_GB");
		new Launcher();
		LauncherGUI gui = Gui.find(LauncherGUI.class, frame -> true);

		// Dispatching WINDOW_CLOSING does what the window's close box does.
		SwingUtilities.invokeLater(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));
		assertEquals(labels.getString("exit_confirmation"), Gui.answer(JOptionPane.NO_OPTION));
		// Answering No must leave the main window open.
		assertTrue(gui.isShowing());
	}

	@Test
	void progressWindowCountsUpAndClosesItselfAtTheEnd() {
		// A total of 2: each fill adds one, and the window is expected to close itself on reaching
		// the total.
		DownloadProgress progress = new DownloadProgress("Tracks", 2);
		JProgressBar bar = Gui.find(JProgressBar.class, b -> true);
		progress.fill();
		assertEquals(1, bar.getValue());
		assertTrue(progress.isDisplayable());
		progress.fill();
		assertEquals(2, bar.getValue());
		// After the second fill the window has been disposed.
		assertFalse(progress.isDisplayable());
	}

}
