/*
 * Shows JavaviteApp entries in a list or combo box by their version string, or as a fixed
 * placeholder text when the id is negative; other values render as the default renderer does.
 */
package jalrolix;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class AppsComboBoxRenderer extends DefaultListCellRenderer {
	
	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		
		if(value instanceof JavaviteApp) {
			if(((JavaviteApp) value).getId() >= 0) {
				value = ((JavaviteApp) value).getVersion();
			} else {
				value = "No available app";
			}
		}
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		
		return this;
	}

}
