/*
 * Holds one language string for the banner's language combo box.
 */
package jalrolix;

public class LanguageSelected {
	
	private String language;

	public LanguageSelected(String language) {
		this.language = language;
	}
	
	public String getLanguage() {
		return this.language;
	}

}
