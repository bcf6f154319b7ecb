/*
 * Shows a centered progress window for a known number of tracks; each fill call advances the bar
 * by one, and the window disposes itself when the count reaches that total.
 */
package jalrolix;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class DownloadProgress extends JFrame {

	private JProgressBar progressBar;
	private int current = 0;
	private int max_current;

	public DownloadProgress(String title, int n_tracks){

		super();
		setTitle(title);
		// The user cannot close the window; it closes only when fill reaches the total.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		JPanel panel = new JPanel();


		max_current = n_tracks;
		progressBar = new JProgressBar(0,n_tracks);
		progressBar.setValue(0);
		progressBar.setStringPainted(true); 
		progressBar.setSize(700, 50);

		panel.add(progressBar);
		add(panel);

		pack();
		setSize(700, 100);
		setLocationRelativeTo(null);
		setVisible(true);

	}

	public void fill() {
		current++;
		progressBar.setValue(current);
		
		if(current == max_current) {
			this.dispose();
		}
	}

}
