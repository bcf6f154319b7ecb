package jalrolix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: a temporary install and the stand-in API, and the launcher's windows found and answered as a user would.
 */
final class Gui {

	/**
	 * Set by install and read by conf and the tests. Because it is shared static state, the tests
	 * must not run in parallel.
	 */
	static Path home;

	/** A temporary user.home whose .javavite.conf points at a new install folder and holds these lines; develop mode. */
	static Path install(String... conf) throws IOException {
		home = Files.createTempDirectory("home");
		Path base = Files.createDirectories(home.resolve("jvv"));
		// The base folder is always the first line; the caller's lines follow it unchanged.
		List<String> lines = new ArrayList<>(List.of("javavite_basedir=" + base));
		lines.addAll(List.of(conf));
		Files.write(home.resolve(".javavite.conf"), lines);
		// The launcher reads .javavite.conf from user.home, so this points it at the temporary
		// home.
		System.setProperty("user.home", home.toString());
		System.setProperty("develop_mode", "true");
		return base;
	}

	static Properties conf() {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(home.resolve(".javavite.conf"))) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	static ResourceBundle labels(String bundle, String language) {
		// Uses the same tag conversion and UTF-8 control as the launcher, so the expected texts
		// match what it shows.
		return ResourceBundle.getBundle("locales." + bundle, Locale.forLanguageTag(language.replace('_', '-')), new UTF8Control());
	}

	/**
	 * Starts stubs/ApiServer on a free port over these apps.csv rows, with the stand-in game under each app's jar_file,
	 * and points the launcher at it.
	 */
	static Path api(String... apps) throws Exception {
		Path data = Files.createTempDirectory("api");
		List<String> rows = new ArrayList<>(List.of("id;version;version_type;jar_file;isLauncher"));
		rows.addAll(List.of(apps));
		Files.write(data.resolve("apps.csv"), rows);
		Files.write(data.resolve("apps_versions_types.csv"), List.of("id;version_type", "1;alpha", "2;beta", "3;stable"));
		Files.createDirectories(data.resolve("apps"));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Game");
		for (String app : apps) {
			String[] row = app.split(";");
			if (row[4].equals("1")) continue;
			try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(data.resolve("apps").resolve(row[3])), manifest)) {
				jar.putNextEntry(new JarEntry("Game.class"));
				// /Game.class must be on the test classpath, otherwise this is a
				// NullPointerException.
				jar.write(Gui.class.getResourceAsStream("/Game.class").readAllBytes());
			}
		}
		int port;
		// Port 0 lets the system pick a free port. The socket is closed so that ApiServer can bind
		// the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// ApiServer is in the default package, which cannot be imported
		Class.forName("ApiServer").getMethod("main", String[].class).invoke(null, (Object) new String[] {data.toString(), String.valueOf(port)});
		// The trailing slash matches the /jvv-api/ context of ApiServer.
		System.setProperty("jvv_api_url", "http://127.0.0.1:" + port + "/jvv-api/");
		return data;
	}

	/** Waits up to 20 s for a showing component of that type that passes the test. */
	static <T extends Component> T find(Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		await(() -> {
			for (Window window : Window.getWindows()) {
				collect(window, type, test, found);
			}
			return !found.isEmpty();
		});
		// When several components match, the first in window and child order is returned.
		return found.get(0);
	}

	private static <T extends Component> void collect(Component component, Class<T> type, Predicate<T> test, List<T> found) {
		// A hidden component's children are skipped as well.
		if (!component.isShowing()) return;
		if (type.isInstance(component) && test.test(type.cast(component))) found.add(type.cast(component));
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) collect(child, type, test, found);
		}
	}

	static JButton button(String text) {
		return find(JButton.class, button -> text.equals(button.getText()));
	}

	/** Clicks without waiting, since the click may open a modal dialog. */
	static void click(javax.swing.AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Answers the dialog that shows, and returns its message. */
	static String answer(int option) {
		JOptionPane pane = find(JOptionPane.class, p -> true);
		String message = String.valueOf(pane.getMessage());
		// The message is read before setValue closes the dialog on the EDT.
		SwingUtilities.invokeLater(() -> pane.setValue(option));
		// Waits for the dialog to close, so the next find cannot return the same pane.
		await(() -> !pane.isShowing());
		return message;
	}

	/** Chooses this folder in the chooser that shows. */
	static void choose(Path folder) {
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(folder.toFile());
			chooser.approveSelection();
		});
		await(() -> !chooser.isShowing());
	}

	static void await(BooleanSupplier condition) {
		// Checks every 100 ms for up to 20000 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("waited 20 s in vain");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void closeAll() throws Exception {
		// invokeAndWait makes sure the windows are disposed before the next test starts.
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) window.dispose();
		});
	}

}
