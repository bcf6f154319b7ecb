/*
 * Checks the self-update path by loading the packaged target/jalrolix_1.7.1.jar in its own class
 * loader while the API offers launcher 1.8.0. A directory named like the new launcher's jar stands
 * where that file would go. After the user says yes to updating, the test expects the
 * cannot-update error, then the main window, with the older launcher file removed and the
 * directory left as it was.
 */
package jalrolix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The self-update, from the packaged jar: it only runs from a jar.
 */
class LauncherUpdateIT {

	@Test
	void newerLauncherWhoseFileCannotBeClearedGivesTheErrorAndNoUpdate() throws Exception {
		Gui.api("1;1.7.1;3;jalrolix_1.7.1.jar;1", "2;1.8.0;3;jalrolix_1.8.0.jar;1");
		Gui.install("javavite_language=en_GB");
		Path folder = Files.createDirectories(Gui.home.resolve("launcher"));
		Path jar = Files.copy(Paths.get("target", "jalrolix_1.7.1.jar"), folder.resolve("jalrolix_1.7.1.jar"));
		Files.write(folder.resolve("jalrolix_1.0.jar"), new byte[0]);
		// The newer launcher's file is already there, and cleanLaunchers cannot delete it
		Files.createDirectories(folder.resolve("jalrolix_1.8.0.jar").resolve("in-use"));

		// With the platform loader as parent, jalrolix classes load from the copied jar and not
		// from the test classpath.
		ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
		Class<?> launcher = loader.loadClass("jalrolix.Launcher");
		// The constructor waits on modal dialogs, so it runs on its own thread.
		new Thread(() -> {
			try {
				launcher.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}).start();

		ResourceBundle labels = Gui.labels("launcher_labels", "en_GB");
		assertEquals(labels.getString("update_launcher_question"), Gui.answer(JOptionPane.YES_OPTION));
		assertEquals(labels.getString("cannot_update_launcher") + " : jalrolix_1.8.0.jar", Gui.answer(JOptionPane.OK_OPTION));
		Gui.find(JFrame.class, frame -> "JavaVite".equals(frame.getTitle()));
		// jalrolix_1.0.jar, older than the running 1.7.1, is removed even though the update fails.
		assertFalse(Files.exists(folder.resolve("jalrolix_1.0.jar")));
		try (var files = Files.list(folder.resolve("jalrolix_1.8.0.jar"))) {
			assertEquals(List.of("in-use"), files.map(file -> file.getFileName().toString()).collect(Collectors.toList()));
		}
	}

}
