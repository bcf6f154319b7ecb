/*
 * Runs the launcher against a local HTTP API started once for the class by Gui.api over four app
 * rows: launcher 1.7.1 (id 1), stable 2.0.0 and 2.1.0, and beta 2.2.0-beta. Tests cover the API
 * client's error on a status other than 200 and the sync of the local SQLite database and apps
 * folder with the API. They also cover the type and version combos, downloading a jar and starting
 * an app whose output reaches the log. installWith and sql prepare and read the install's database
 * directly through JDBC, and shownVersions reads the versions listed in the apps combo.
 */
package jalrolix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that talk to the API: the stand-in of stubs/ answers.
 */
class LauncherOnlineTest {

	/**
	 * The API's data folder, shared by every test; a test that changes files in it must put them
	 * back.
	 */
	private static Path api;
	private final ResourceBundle labels = Gui.labels("launcher_labels", "en_GB");

	@BeforeAll
	static void online() throws Exception {
		// Rows are id;version;version_type;jar_file;isLauncher, where type 3 is stable and type 2
		// is beta; the launcher row gets no jar under apps/.
		api = Gui.api("1;1.7.1;3;jalrolix_1.7.1.jar;1", "2;2.0.0;3;javavite_2.0.0.jar;0", "3;2.1.0;3;javavite_2.1.0.jar;0", "4;2.2.0-beta;2;javavite_2.2.0-beta.jar;0");
	}

	@AfterEach
	void close() throws Exception {
		Gui.closeAll();
	}

	/** An install whose local database already holds this app, with its jar in apps/. */
	private static Path installWith(int id, String version) throws Exception {
		Path base = Gui.install("javavite_language=en_GB");
		// The local database starts as the bundled one, then receives the one extra row.
		Files.copy(Launcher.class.getResourceAsStream("/resources/jalrolix.db"), base.resolve("jalrolix.db"));
		sql(base, "INSERT INTO apps VALUES (" + id + ", '" + version + "', 3, 'javavite_" + version + ".jar', 0)");
		Path jar = Files.createDirectories(base.resolve("apps")).resolve("javavite_" + version + ".jar");
		Path served = api.resolve("apps").resolve(jar.getFileName());
		// A version the API also serves gets the same bytes; any other version, such as 0.9, gets
		// an empty file.
		Files.write(jar, Files.exists(served) ? Files.readAllBytes(served) : new byte[0]);
		return base;
	}

	private static List<String> sql(Path base, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + base.resolve("jalrolix.db"))) {
			// Statements other than SELECT run as updates and give an empty list; a SELECT gives
			// the first column of each row as text.
			if (!sql.startsWith("SELECT")) {
				connection.createStatement().executeUpdate(sql);
				return rows;
			}
			ResultSet result = connection.createStatement().executeQuery(sql);
			while (result.next()) rows.add(result.getString(1));
		}
		return rows;
	}

	private static List<String> shownVersions() {
		JComboBox<?> apps = Gui.find(JComboBox.class, box -> box.getSelectedItem() instanceof JavaviteApp);
		List<String> versions = new ArrayList<>();
		for (int i = 0; i < apps.getItemCount(); i++) versions.add(((JavaviteApp) apps.getItemAt(i)).getVersion());
		return versions;
	}

	@Test
	void apiAnswersOtherThan200AreErrors() throws Exception {
		ApiCall call = new ApiCall("key");
		// Type id 3 is "stable" in apps_versions_types.csv.
		assertEquals("stable", call.callApiJvv("apps-versions-types/3").get("version_type").asText());
		// The API answers 404 for an unknown id, and the client must turn that into a
		// RuntimeException carrying the status.
		RuntimeException error = assertThrows(RuntimeException.class, () -> call.callApiJvv("apps/99"));
		assertEquals("Erreur API : HTTP 404", error.getMessage());
		call.close();
	}

	@Test
	void syncAddsTheNewRowsAndDeletesGoneAppsAndUnknownJars() throws Exception {
		// The local database holds id 9, which the API does not have, and the apps folder gets a
		// jar, 0.1, that no app names.
		Path base = installWith(9, "0.9");
		Files.write(base.resolve("apps").resolve("javavite_0.1.jar"), new byte[0]);
		new Launcher();
		Gui.find(LauncherGUI.class, frame -> true);

		// After the sync the local ids are exactly the API's ids, 1 to 4.
		assertEquals(List.of("1", "2", "3", "4"), sql(base, "SELECT id FROM apps ORDER BY id"));
		assertEquals(List.of("alpha", "beta", "stable"), sql(base, "SELECT version_type FROM apps_versions_types ORDER BY id"));
		try (var jars = Files.list(base.resolve("apps"))) {
			// Both local jars must be gone, and the sync itself must download none.
			assertEquals(0, jars.count());
		}
	}

	@Test
	void syncWhoseIdsCallsFailKeepsTheLocalAppsAndOpensTheWindow() throws Exception {
		Path base = installWith(2, "2.0.0");
		// test still answers, but the ids routes fail
		Path apps = api.resolve("apps.csv"), types = api.resolve("apps_versions_types.csv");
		// Without the CSV files the apps and types routes fail while "test" still answers, so only
		// the ids calls fail.
		Files.move(apps, api.resolve("apps.off"));
		Files.move(types, api.resolve("types.off"));
		try {
			new Launcher();
			Gui.find(LauncherGUI.class, frame -> true);
		} finally {
			// Restored in finally so the following tests find the API whole.
			Files.move(api.resolve("apps.off"), apps);
			Files.move(api.resolve("types.off"), types);
		}
		// A failed sync must leave the local app row and its jar in place.
		assertEquals(List.of("2"), sql(base, "SELECT id FROM apps"));
		assertTrue(Files.exists(base.resolve("apps").resolve("javavite_2.0.0.jar")));
	}

	@Test
	void typeComboListsThatTypesVersionsNewestFirst() throws Exception {
		Gui.install("javavite_language=en_GB");
		new Launcher();
		// The type combo is found by its selected label, the stable type.
		JComboBox<?> type = Gui.find(JComboBox.class, box -> labels.getString("stable").equals(box.getSelectedItem()));
		// The two stable versions are expected newest first: 2.1.0 before 2.0.0.
		assertEquals(List.of("2.1.0", "2.0.0"), shownVersions());

		// invokeAndWait lets the combo's listeners finish before the versions are read.
		SwingUtilities.invokeAndWait(() -> type.setSelectedIndex(1));
		assertEquals(List.of("2.2.0-beta"), shownVersions());

		SwingUtilities.invokeAndWait(() -> type.setSelectedIndex(2));
		// The third type, alpha, has no app, so the combo holds a single empty version, and both
		// buttons must be off.
		assertEquals(List.of(""), shownVersions());
		assertFalse(Gui.button(labels.getString("dl_app")).isEnabled());
		assertFalse(Gui.button(labels.getString("start_client")).isEnabled());
	}

	@Test
	void downloadSavesTheJarAndAgainGivesTheErrorAndKeepsIt() throws Exception {
		Path base = Gui.install("javavite_language=en_GB");
		Launcher launcher = new Launcher();
		LauncherGUI gui = Gui.find(LauncherGUI.class, frame -> true);

		Gui.click(Gui.button(labels.getString("dl_app")));
		// The client button turning on marks the end of the download.
		Gui.await(() -> Gui.button(labels.getString("start_client")).isEnabled());
		assertFalse(Gui.button(labels.getString("dl_app")).isEnabled());
		Path jar = base.resolve("apps").resolve("javavite_2.1.0.jar");
		byte[] served = Files.readAllBytes(api.resolve("apps").resolve("javavite_2.1.0.jar"));
		assertArrayEquals(served, Files.readAllBytes(jar));

		// The jar is already present; this call runs on its own thread because it is expected to
		// show a modal error, which this thread answers.
		new Thread(() -> launcher.downloadAppJar("javavite_2.1.0.jar", gui)).start();
		assertEquals(labels.getString("download_app_error") + " : javavite_2.1.0.jar", Gui.answer(JOptionPane.OK_OPTION));
		// The failed second download must leave the first jar unchanged.
		assertArrayEquals(served, Files.readAllBytes(jar));
	}

	@Test
	void serverButtonStartsTheGameWhoseOutputReachesTheLog() throws Exception {
		// A local 2.1.0 with the jar the API serves, so it can be started.
		installWith(3, "2.1.0");
		new Launcher();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Autoflush makes each logged line visible in the buffer as soon as it is printed.
		System.setOut(new PrintStream(log, true));
		try {
			Gui.click(Gui.button(labels.getString("start_server")));
			// Lines read from the started game's output are logged as the stream name, " : ", then
			// the line; the name expected here is "stdin".
			Gui.await(() -> log.toString().contains("stdin : Stand-in game started as server"));
		} finally {
			// The console is restored even when the wait fails.
			System.setOut(console);
		}
	}

}
