/*
 * Builds a hidden, read-only window that shows the given changelog under a fixed heading in a
 * 400x500 scroll pane; callers must make it visible.
 */
package jalrolix;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class Changelog extends JFrame {
	
	public Changelog(String changelog) {
		
		JEditorPane changelogContent = new JEditorPane();  
		changelogContent.setEditable(false);
		changelogContent.setContentType("text/html");  
		// The argument is inserted as is, so it is read as HTML markup.
		changelogContent.setText("<html><body><h1>Launcher changelog</h1><hr/>" + changelog + "</body></html>");
		
		JScrollPane changelogPane = new JScrollPane(changelogContent);   
		Dimension dim = new Dimension(400, 500);
		changelogPane.setPreferredSize(dim);
	
		this.setLayout(new BorderLayout());
		this.add(changelogPane, BorderLayout.CENTER);
		
		this.setTitle("Changelog");
		this.pack();
		this.setLocationRelativeTo(null);
		this.setVisible(false);
	}

}
