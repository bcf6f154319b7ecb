/*
 * Builds an undecorated, centred window showing the given message followed by "... " beside an
 * animated spinner. The constructor does not show the window, so the caller must make it visible.
 */
package jalrolix;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Interface graphique du JavaVite Launcher affichant un chargement
 */
public class LoadingFrame extends JFrame { 
    public LoadingFrame(String message){
        setTitle(message);
        JPanel pane = new JPanel();
        ImageIcon loading = new ImageIcon(this.getClass().getResource("/resources/spinner.gif"));
        setLayout(new BorderLayout());
        pane.add(new JLabel(message+"... ", loading, SwingConstants.CENTER));
        // With the panel as image observer, each new GIF frame triggers a repaint of the panel, so
        // the spinner animates.
        loading.setImageObserver(pane);
        add(pane, BorderLayout.CENTER);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Must come before pack, since setUndecorated is refused once the frame is displayable.
        setUndecorated(true);  // Suppression de toute décoration de la fenêtre JFrame
        pack();
        this.setLocationRelativeTo(null);
    }
}
