/*
 * Shows each LanguageSelected item as its language's own name with a capital first letter; any
 * other value is shown as the default renderer shows it.
 */
package jalrolix;

import java.awt.Component;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LanguageComboBoxRenderer extends DefaultListCellRenderer {
	
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		
		if(value instanceof LanguageSelected) {
			// "fr_FR" is shown as the language's own name, "Français"
			Locale locale = Locale.forLanguageTag(((LanguageSelected) value).getLanguage().replace("_", "-"));
			String name = locale.getDisplayLanguage(locale);
			// The first letter is upper-cased with the language's own locale, so a name such as
			// "français" is shown as "Français".
			value = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
		}
		// The parent sets this label's text and colours and returns this same label.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		return this;
	}

}
