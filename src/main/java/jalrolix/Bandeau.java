/*
 * Header banner panel that asks for a 750x250 area, places the given language combo box in its
 * top-right corner, and paints an image resource horizontally centered behind it.
 */
package jalrolix;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class Bandeau extends JPanel {

	private static final long serialVersionUID = -2263353429750128697L;

	public Bandeau(JComboBox<LanguageSelected> language) {
		Dimension dim = new Dimension(750, 250);
		
		this.setPreferredSize(dim);
		
		GridBagConstraints constraints = new GridBagConstraints();
		
		this.setLayout(new GridBagLayout());
		
		constraints.gridx = 0;
		constraints.gridy = 0;
		
		constraints.weightx = 1;
		constraints.weighty = 1;
		
		// With both weights at 1 the single cell fills the panel, so NORTHEAST pins the combo box
		// to the top-right corner.
		constraints.anchor = GridBagConstraints.NORTHEAST;
		
		constraints.insets = new Insets(2, 2, 2, 2);
		
		this.add(language, constraints);
	}
	
	@Override
	public void paintComponent(Graphics g) {
		try {
			Image imgTete = ImageIO.read(getClass().getResource("/resources/JAVAVITE.png"));
			
			// Drawn at 585x250 and centered: at width 750, x = (750-585)/2 = 82.
			g.drawImage(imgTete, (this.getWidth()-585)/2, 0, 585, 250, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
