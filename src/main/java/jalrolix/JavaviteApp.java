/*
 * Read-only holder for one app entry: numeric id, version label, jar file name and launcher flag;
 * AppsComboBoxRenderer shows a negative id as a placeholder.
 */
package jalrolix;

public class JavaviteApp {
	
	private String version;
	private int id;
	private String jarFile;
	private boolean isLauncher;

	public JavaviteApp(int id, String version, String jarFile, boolean isLauncher) {
		this.version = version;
		this.id = id;
		this.jarFile = jarFile;
		this.isLauncher = isLauncher;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getJarFile() {
		return this.jarFile;
	}
	
	public boolean isLauncher() {
		return this.isLauncher;
	}

}
