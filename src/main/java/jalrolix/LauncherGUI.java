/*
 * Builds and runs the JavaVite launcher window: a banner holding a language selector, a central
 * grid panel of controls, and a footer showing the launcher version. Choosing a release channel
 * asks the launcher for a new app list and swaps it into the grid. Each change of selection
 * re-checks whether that app's jar exists in the launcher's apps folder and enables either the
 * download button or the three start buttons. Start buttons run the chosen jar as a separate "java
 * -jar" process on a worker thread. The auto-download checkbox and a moved install each rewrite
 * the setup properties file.
 */
package jalrolix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

/**
 * Interface graphique de JavaVite Launcher
 */
public class LauncherGUI extends JFrame {
    /**
     * Current app selector. setAppsList replaces it when the channel changes, so listeners read
     * this field at click time and always see the combo now on screen.
     */
    private JComboBox<JavaviteApp> apps;
    private JComboBox<String> appsType;
    private JPanel launcherPanel;
    private Launcher launcher;
    /**
     * The frame itself, kept so anonymous listeners, where "this" is the listener, can reach the
     * frame's methods.
     */
    private LauncherGUI thisInstance;
    private JButton downloadJar, moveInstall, exportLogs, whatsNewLauncher;
    private JButton start_client, start_server, start_editor;
    private JLabel infoInstallLabel = null;
    /**
     * Constraints shared by the layout code in setLauncherJPanel and by showInfoInstallLabel. Any
     * field set by one add stays set for the next add unless it is overwritten.
     */
    private GridBagConstraints gbc;
    private ResourceBundle javaviteLabels;
    /**
     * Set once in setLauncherJPanel and read only by the client start button.
     */
    private boolean setXmx = false;
    /**
     * logsFolder starts as <base dir>/logs and is reassigned after a successful move. pseudo comes
     * from config/client.conf and is passed to the log export window.
     */
    private String logsFolder, pseudo;

    /**
     * Constructeur de la fenêtre JavaVite Launcher
     * @param javaviteSetupPath
     * @param javaviteBaseDir
     * @param launcher
     */
    public LauncherGUI(Path javaviteSetupPath, Path javaviteBaseDir, Launcher launcher){
        super();
        this.getRootPane().putClientProperty("menuBarEmbedded", true); // Window decoration style
        setTitle("JavaVite");
        // Must be assigned before createLanguageSelector and setLauncherJPanel run, because both
        // read it.
        this.launcher = launcher;
        thisInstance = this;
        javaviteLabels = launcher.getJavaviteLabels();
        logsFolder = Paths.get(javaviteBaseDir.toString(), "logs").toString();
        Path conf_dir = Paths.get(javaviteBaseDir.toString(), "config");
        System.out.println(logsFolder);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE); // La fermeture est gérée par le listener ci-dessous
        addWindowListener(new WindowAdapter() {  // Alerte la fermeture de JavaVite Launcher
            @Override
            public void windowClosing(WindowEvent we) {
                // A fresh always-on-top frame is the parent, so the confirmation dialog opens
                // above other windows.
                JFrame jf = new JFrame();
                jf.setAlwaysOnTop(true);
                int result = JOptionPane.showConfirmDialog(jf, javaviteLabels.getString("exit_confirmation"),javaviteLabels.getString("confirmation"), JOptionPane.YES_NO_OPTION);
                // Only Yes exits the program. With DO_NOTHING_ON_CLOSE, No or closing the dialog
                // leaves the launcher open.
                if(result == JOptionPane.YES_OPTION){
                    System.exit(0);
                }
            }
        });
        Properties properties = new Properties(); 
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(javaviteSetupPath.toFile());
            properties.load(fis);
            fis.close();
        }catch (IOException errIO){
            errIO.printStackTrace();
        }
        // Ajout d'une bannière à la fenêtre JavaVite Launcher
        setLayout(new BorderLayout()); 
        // The language selector is built first and handed to the banner, so it needs launcher and
        // javaviteLabels already set.
        Bandeau bandeau = new Bandeau(createLanguageSelector());
        add(bandeau, BorderLayout.NORTH);
        // Création du contenu de la fenêtre évoluant selon les actions du joueur
        setLauncherJPanel(javaviteBaseDir, conf_dir);
        // launcherPanel is only assigned inside setLauncherJPanel, so that call must come before
        // this add.
        add(launcherPanel, BorderLayout.CENTER);
        // Création d'un bandeau au pied de la fenêtre
        JPanel Pied = new JPanel();
        Pied.setBackground(Color.gray);
        Pied.setLayout(new BorderLayout());
        Pied.add(new JLabel(javaviteLabels.getString("footer_label")),BorderLayout.BEFORE_LINE_BEGINS);
        Pied.add(new JLabel(javaviteLabels.getString("launcher_version")+" : "+Version.version),BorderLayout.AFTER_LINE_ENDS);
        add(Pied, BorderLayout.SOUTH);
        // pack sizes the frame from preferred sizes, including the 700x300 of the central panel. A
        // null relative component centres the window on screen.
        this.pack();
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }
    
    /**
     * Organisation du contenu de la fenêtre soumis aux actions de l'utilisateur
     * @param conf_dir
     */
    private void setLauncherJPanel(Path javaviteBaseDir, Path  conf_dir){
        launcherPanel = new JPanel();
        Dimension dim = new Dimension(700,300);
        launcherPanel.setPreferredSize(dim);
        // Read before the checkbox is built, so its initial tick matches the setup file.
        boolean autoDLconfig = getAutoDLConfig();
        JCheckBox autoDL = new JCheckBox(javaviteLabels.getString("auto_dl"), autoDLconfig); // Auto-téléchargement des circuits
        autoDL.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // Each toggle rereads the setup file and writes it back at once.
                setAutoDLConfig(autoDL.isSelected());                                   // Mise à jour configuration du launcher
            }
        });
        // Types d'application à télécharger
        String listeAppsType[] = {javaviteLabels.getString("stable"),javaviteLabels.getString("beta"),javaviteLabels.getString("alpha")};
        DefaultComboBoxModel<String> appsTypeModel = new DefaultComboBoxModel<>( listeAppsType);
        appsType = new JComboBox<>(appsTypeModel);
        // Channel 3 matches index 0, the first entry of appsType, so the initial list agrees with
        // the initial channel.
        apps = launcher.createAppsSelector(3);
        appsType.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // The index maps to a channel number. For example, index 0 (stable) gives 3, index
                // 1 (beta) gives 2, and any other index (alpha) gives 1.
                int appTypeSelected = 3;
                if(appsType.getSelectedIndex() == 0){
                    appTypeSelected =3;
                }
                else if(appsType.getSelectedIndex() == 1){
                    appTypeSelected =2;
                }
                else{
                    appTypeSelected = 1;
                }
                JComboBox<JavaviteApp> listApps = launcher.createAppsSelector(appTypeSelected); // Création de la liste déroulante des applications JavaVite téléchargeables
                // The listener is attached before setAppsList, so later selections in the new
                // combo also refresh the buttons.
                listApps.addActionListener(new ActionListener(){
                    @Override
                    public void actionPerformed(ActionEvent e){
                       updateButtonsStatus();
                    }
                });
                thisInstance.setAppsList(listApps, true);
                // Refreshes the buttons for the default selection of the newly built list.
                updateButtonsStatus();
            }
        });
        // Covers only the first combo. Replacement combos get their listener from the channel
        // listener above.
        apps.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                 updateButtonsStatus();
            }
        });
        // Vérification de la version de Java et de la mémoire allouée à la JVM
        String arch = System.getProperty("sun.arch.data.model");
        // 1048576 is 2^20 bytes per MB. For example, a heap limit of 2000683008 bytes gives 1907
        // MB, which is under 2000 and sets setXmx.
        long maxMemory = Runtime.getRuntime().maxMemory()/1048576; // Récupération de la mémoire maximale utilisée par la JVM sous Java (en MB)
        // Only the client launch uses setXmx. Server and editor are always started without -Xmx.
        if(arch.equals("32") || maxMemory < 2000){ // Java 32 bits ou mémoire insuffisante : le client sera lancé avec -Xmx
            System.out.println("Java install informations");
            System.out.println("Arch : "+arch);
            System.out.println("Max Mem : "+maxMemory);
            setXmx = true;
        }
        else{
            System.out.println("Running on java 64 bits with enough memory");
        }
        start_client = new JButton(javaviteLabels.getString("start_client"));
        start_client.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // The jar name and path are resolved at click time from the current selector and
                // launcher.getAppsDir().
                final String app_file = ((JavaviteApp)apps.getSelectedItem()).getJarFile();
                final Path jar_path = Paths.get(launcher.getAppsDir().toString(), app_file);
                // The process runs on its own thread so waitFor blocks that thread, not the Swing
                // event thread, and the launcher stays responsive.
                Thread t1 = new Thread(new Runnable(){
                    public void run(){
                        try {
                            Process p;
                            if(setXmx){
                                // inheritIO makes the child share the launcher's standard input,
                                // output and error, so nothing here reads its streams.
                                p = new ProcessBuilder("java", "-Xmx1280m", "-Dsun.java2d.dpiaware=true", "-jar", jar_path.toString(), "client").inheritIO().start();
                                p.waitFor();
                            }
                            else{
                                p = new ProcessBuilder("java", "-Dsun.java2d.dpiaware=true", "-jar", jar_path.toString(), "client").inheritIO().start();
                                p.waitFor();
                            }
                        } catch (Exception err) {
                            System.out.println(err);
                        }
                    }
                });
                t1.start(); 
            }
        });
        start_server = new JButton(javaviteLabels.getString("start_server"));
        start_server.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                final String app_file = ((JavaviteApp)apps.getSelectedItem()).getJarFile();
                final Path jar_path = Paths.get(launcher.getAppsDir().toString(), app_file);
                Thread t1 = new Thread(new Runnable(){
                    public void run(){
                        try {
                            // Unlike the client, the server gets no -Xmx or dpiaware flag, and its
                            // output is not inherited.
                            Process p = new ProcessBuilder("java", "-jar", jar_path.toString(), "server").start();
                            // The child's output and error streams go to two ReadStream objects,
                            // which are started before waitFor.
                            ReadStream s1 = new ReadStream("stdin", p.getInputStream());
                            ReadStream s2 = new ReadStream("stderr", p.getErrorStream());
                            s1.start();
                            s2.start();
                            p.waitFor();
                        } catch (Exception err) {
                            System.out.println(err);
                        }
                    }
                });
                t1.start();     
            }
        });
        start_editor = new JButton(javaviteLabels.getString("start_editor"));
        start_editor.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                final String app_file = ((JavaviteApp)apps.getSelectedItem()).getJarFile();
                final Path jar_path = Paths.get(launcher.getAppsDir().toString(), app_file);
                Thread t1 = new Thread(new Runnable(){
                    public void run(){
                        try {
                            // Same as the server launch except for the "editor" argument.
                            Process p = new ProcessBuilder("java", "-jar", jar_path.toString(), "editor").start();
                            ReadStream s1 = new ReadStream("stdin", p.getInputStream());
                            ReadStream s2 = new ReadStream("stderr", p.getErrorStream());
                            s1.start();
                            s2.start();
                            p.waitFor();
                        } catch (Exception err) {
                            System.out.println(err);
                        }
                    }
                });
                t1.start();    
            }
        });
        downloadJar = new JButton(javaviteLabels.getString("dl_app"));
        downloadJar.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                final String app_file = ((JavaviteApp)apps.getSelectedItem()).getJarFile();
                Thread t1 = new Thread(new Runnable(){
                    public void run(){
                        // Runs off the event thread. The frame is passed to the launcher along
                        // with the jar name.
                        launcher.downloadAppJar(app_file, thisInstance);
                    }
                });
                t1.start();    
            }
        });
        moveInstall = new JButton(javaviteLabels.getString("move_install"));
        moveInstall.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                final JFileChooser basedirChooser = new JFileChooser();
                // Only directories can be chosen, and the all-files filter is removed from the
                // chooser.
                basedirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                basedirChooser.setAcceptAllFileFilterUsed(false);
                basedirChooser.setDialogTitle(javaviteLabels.getString("select_new_install_folder"));
                basedirChooser.setApproveButtonText(javaviteLabels.getString("validate"));
                int returnVal = basedirChooser.showOpenDialog(null);
                if(returnVal == JFileChooser.APPROVE_OPTION){
                    // Reached only when the user confirms a folder. Cancel leaves every setting
                    // unchanged.
                    Path basedir_path = basedirChooser.getSelectedFile().toPath();
                    FileOutputStream fos = null;
                    try{
                        // The setup file is read first and written back with only javavite_basedir
                        // changed, so other keys such as auto_dl_circuits survive.
                        Properties properties = new Properties(); // Propriétés du fichier de configuration
                        FileInputStream fis = new FileInputStream(launcher.getJavaviteSetupPath().toFile());
                        properties.load(fis);
                        fis.close();
                        properties.setProperty("javavite_basedir", basedir_path.toString());
                        fos = new FileOutputStream(launcher.getJavaviteSetupPath().toFile());
                        properties.store(fos, "Fichier de paramètres JavaVite");
                        fos.close();
                        // Order matters: the new base dir is saved first, then folders move from
                        // the launcher's current dir, then the launcher, logs folder and label are
                        // updated. An IOException partway through skips the later steps.
                        launcher.moveFolders(javaviteBaseDir, basedir_path);
                        launcher.setJavaviteBasePath(basedir_path);
                        logsFolder = Paths.get(basedir_path.toString(), "logs").toString();
                        thisInstance.showInfoInstallLabel(basedir_path);
                    }catch (IOException err){
                        System.out.println(err);
                    }
                }
            }
        });
        // Ouverture de la fenêtre des notes de version
        whatsNewLauncher = new JButton(javaviteLabels.getString("whats_new")); 
        whatsNewLauncher.addActionListener(new ActionListener(){    // Clic sur le bouton "what's new"
            @Override
            public void actionPerformed(ActionEvent e){
                launcher.getHtmlReleaseNotes().setVisible(true);    // Ouverture du dialog
            }
        });
        // Récupération du pseudo du joueur
        Path client_conf = Paths.get(conf_dir.toString(),"client.conf");
        Properties properties = new Properties(); 
        FileInputStream fis = null;
        // The default pseudo stays when client.conf is missing or unreadable. getProperty's
        // default covers a file without a "pseudo" key.
        pseudo = "Jojo"; // Initialisation de pseudo en "Jojo"
        try{
            fis = new FileInputStream(client_conf.toFile());
            properties.load(fis);
            fis.close();
            pseudo = properties.getProperty("pseudo", "Jojo"); // Définition de pseudo à partir du fichier "client.conf" en local
        }catch (IOException e){
            e.printStackTrace();
        }
        exportLogs = new JButton(javaviteLabels.getString("export_logs"));
        exportLogs.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e){
                // Uses the logs folder of the current install dir; moveInstall updates it.
                new LogsTable(logsFolder, pseudo, javaviteLabels).setVisible(true);
            }
        });
        // Panneau JavaVite Launcher
        GridBagLayout layout = new GridBagLayout();
        gbc = new GridBagConstraints();
        launcherPanel.setLayout(layout);
        // Affichage du menu
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 2;
        // From here every add sets gridx, gridy, gridwidth, insets and anchor explicitly, because
        // gbc is shared and keeps earlier values.
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.insets = new Insets(1, 1, 1, 5);
        launcherPanel.add(new JLabel(javaviteLabels.getString("app_type")), gbc);
        gbc.gridx = 2; gbc.gridy = 0; gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(1, 5, 1, 1);
        launcherPanel.add(appsType, gbc);
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.LINE_END;
        gbc.insets = new Insets(1, 1, 1, 5);
        launcherPanel.add(new JLabel(javaviteLabels.getString("version")), gbc);
        // The initial selector is not on the panel yet, so update is false and nothing is removed.
        setAppsList(apps, false);
        gbc.gridx = 4; gbc.gridy = 1; gbc.gridwidth = 2;
        gbc.insets=new Insets(1, 1, 1, 1);
        gbc.anchor= GridBagConstraints.CENTER;
        launcherPanel.add(downloadJar, gbc);
        // Séparateur (barre horizontale)
        gbc.gridx = 1; gbc.gridy = 2; gbc.gridwidth = 6;
        gbc.insets = new Insets(5, 1, 5, 1);
        // Nothing later resets fill, so HORIZONTAL stays on gbc for every later add here and in
        // showInfoInstallLabel.
        gbc.fill=GridBagConstraints.HORIZONTAL;
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        sep.setPreferredSize(new Dimension(5,1));
        gbc.anchor= GridBagConstraints.CENTER;
        launcherPanel.add(sep, gbc);
        // Lancement des applications
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 2;
        gbc.insets=new Insets(10, 25, 1, 25);
        gbc.anchor= GridBagConstraints.CENTER;
        launcherPanel.add(start_client, gbc);
        gbc.gridx = 2; gbc.gridy = 3; gbc.gridwidth = 2;
        gbc.insets=new Insets(10, 25, 1, 25);
        gbc.anchor= GridBagConstraints.CENTER;
        launcherPanel.add(start_server, gbc);
        gbc.gridx = 4; gbc.gridy = 3; gbc.gridwidth = 2;
        gbc.insets=new Insets(10, 25, 1, 25);
        gbc.anchor= GridBagConstraints.CENTER;
        launcherPanel.add(start_editor, gbc);
        // Called only after all four buttons exist, because updateButtonsStatus enables or
        // disables each of them.
        updateButtonsStatus();
        gbc.gridx = 1; gbc.gridy = 4; gbc.gridwidth = 6;
        gbc.insets = new Insets(5,5,5,5);
        gbc.anchor = GridBagConstraints.WEST;
        launcherPanel.add(autoDL, gbc);
        // Affichage du chemin d'installation
        gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 2;
        gbc.insets = new Insets(40,5,2,10);
        gbc.anchor = GridBagConstraints.WEST;
        // If the image read throws IOException, the icon stays null and the label below shows text
        // only.
        ImageIcon questionIcon = null;
        try{       
            questionIcon = new ImageIcon(ImageIO.read(this.getClass().getResource("/resources/question-mark.png")));
            Image image = questionIcon.getImage(); // Transformation de l'image
            Image newimg = image.getScaledInstance(20, 20,  Image.SCALE_SMOOTH);
            questionIcon  = new ImageIcon(newimg);  // Transformation de l'ImageIcon
        }catch (IOException err){
            System.out.println(err);
        }
        launcherPanel.add(new JLabel(javaviteLabels.getString("installation_folder")+" : ", questionIcon, SwingConstants.CENTER), gbc);
        // showInfoInstallLabel places the path at column 3, row 5, and overwrites the shared gbc.
        // The rows below set their constraints again.
        showInfoInstallLabel(javaviteBaseDir);
        gbc.gridx = 3; gbc.gridy = 6; gbc.gridwidth = 2;
        gbc.insets = new Insets(0,5,5,5);
        gbc.anchor = GridBagConstraints.WEST;
        launcherPanel.add(moveInstall, gbc);
        // Ajout d'une bulle d'information contenant des informations sur les logs
        ImageIcon questionIconLogs = null;
        try{       
            questionIconLogs = new ImageIcon(ImageIO.read(this.getClass().getResource("/resources/question-mark.png")));
            Image image = questionIconLogs.getImage(); // Transformation de l'image
            Image newimg = image.getScaledInstance(20, 20,  Image.SCALE_SMOOTH);
            questionIconLogs  = new ImageIcon(newimg);  // Transformation de l'ImageIcon
        }catch (IOException err){
            System.out.println(err);
        }
        // The shared ToolTipManager applies this zero delay to every tooltip in the application,
        // not just this label.
        ToolTipManager.sharedInstance().setInitialDelay(0); // Bulle immédiate
        JLabel questionLog = new JLabel(questionIconLogs);
        questionLog.setToolTipText(javaviteLabels.getString("logs_infos"));
        gbc.gridx = 2; gbc.gridy = 7; gbc.gridwidth = 1;
        gbc.insets = new Insets(0,5,5,0);
        gbc.anchor = GridBagConstraints.EAST;
        launcherPanel.add(questionLog, gbc);
        gbc.gridx = 3; gbc.gridy = 7; gbc.gridwidth = 2;
        gbc.insets = new Insets(0,5,5,5);
        gbc.anchor = GridBagConstraints.WEST;
        launcherPanel.add(exportLogs, gbc);
        // Bouton d'ouverture de la fenêtre des notes de version
        gbc.gridx = 3; gbc.gridy = 8; gbc.gridwidth = 2;
        gbc.insets = new Insets(0,5,5,5);
        gbc.anchor = GridBagConstraints.WEST;       
        launcherPanel.add(whatsNewLauncher, gbc);
    }
    
    /**
     * Ajout du chemin d'installation
     * @param javaviteBaseDir
     */
    public void showInfoInstallLabel(Path javaviteBaseDir){
        // The first call finds no label. Later calls remove the old one, so only one path label is
        // ever on the panel.
        if(infoInstallLabel != null){
            launcherPanel.remove(infoInstallLabel);
        }
        gbc.gridx = 3; gbc.gridy = 5; gbc.gridwidth = 5;
        gbc.insets = new Insets(40,5,2,10);
        gbc.anchor = GridBagConstraints.WEST;
        infoInstallLabel = new JLabel(javaviteBaseDir.toString());
        launcherPanel.add(infoInstallLabel, gbc);
        // revalidate re-lays out the grid after the remove and add.
        launcherPanel.revalidate();
    }
    
    /**
     * Puts selector in grid cell (2,1) and stores it in apps. A local GridBagConstraints is used,
     * so the shared gbc field is not changed. update must be true only when an earlier selector is
     * already on the panel. Callers attach listeners before calling.
     */
    public void setAppsList(JComboBox<JavaviteApp> selector, boolean update){
        if(update){
            launcherPanel.remove(apps);
        }
        apps = selector;
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 2; gbc.gridy = 1; gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(1, 5, 1, 1);
        launcherPanel.add(apps, gbc);
        // Repaint and revalidate show the swapped combo without resizing the frame.
        this.repaint();
        this.revalidate();
    }
    
    /**
     * Active ou désactive les boutons selon l'application sélectionnée et la présence de son jar
     */
    public void updateButtonsStatus(){
        // An entry whose id is -1 disables all four buttons, whether or not a jar exists.
        if(((JavaviteApp)apps.getSelectedItem()).getId() == -1){
            downloadJar.setEnabled(false);
            start_client.setEnabled(false);
            start_server.setEnabled(false);
            start_editor.setEnabled(false);
        }
        else{
            final String app_file = ((JavaviteApp)apps.getSelectedItem()).getJarFile();
            Path appPath = Paths.get(launcher.getAppsDir().toString(), app_file);
            // For example, if the selected app's jar is present in the apps folder, the three
            // start buttons are enabled and download is disabled. If it is absent, the reverse
            // applies.
            if(appPath.toFile().exists()){
                start_client.setEnabled(true);
                start_server.setEnabled(true);
                start_editor.setEnabled(true);
                downloadJar.setEnabled(false);
            }
            else{
                downloadJar.setEnabled(true);
                start_client.setEnabled(false);
                start_server.setEnabled(false);
                start_editor.setEnabled(false);
            }
        }
    }

    /**
     * Ajout d'une liste déroulante permettant de sélectionner la langue du texte du launcher
     * @return box
     */
    public JComboBox<LanguageSelected> createLanguageSelector(){
        JComboBox<LanguageSelected> box = new JComboBox<LanguageSelected>();
        HashMap<String, Integer> languageIndex = new HashMap<String, Integer>();
        List<String> languages = new ArrayList<String>();
        languages.add("fr_FR");
        languages.add("en_GB");
        languages.add("it_IT");
        languages.add("es_ES");
        // languageIndex maps each code to its combo position. For example, "fr_FR" maps to 0 and
        // "it_IT" maps to 2.
        int i = 0;
        for(String language : languages){
            box.addItem(new LanguageSelected(language));
            languageIndex.put(language, i);
            i += 1;
        }
        box.setRenderer(new LanguageComboBoxRenderer());
        // launcher.getLanguage() must be one of the four codes. Any other value makes get return
        // null, and unboxing that null throws NullPointerException.
        box.setSelectedIndex(languageIndex.get(launcher.getLanguage()));
        // The listener is added after the initial selection, so setting the start value does not
        // call updateLanguage.
        box.addActionListener (new ActionListener() {        
            @Override
            public void actionPerformed(ActionEvent e){
                LanguageSelected languageSelected = (LanguageSelected)box.getSelectedItem();
                launcher.updateLanguage(languageSelected.getLanguage());
            }
        });
        return box;
    }

    /**
     * Récupère la configuration de téléchargement automatique des circuits
     * @return autoDLValue
     */
    private boolean getAutoDLConfig(){
        boolean autoDLValue;
        Path javaviteSetupPath = launcher.getJavaviteSetupPath();
        Properties properties = new Properties(); 
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(javaviteSetupPath.toFile());
            properties.load(fis);
            fis.close();
            // A missing key reads as "false".
            String autoDL = properties.getProperty("auto_dl_circuits", "false");
            // Boolean.valueOf is true only for "true", ignoring case. Any other text, such as
            // "yes", gives false.
            autoDLValue = Boolean.valueOf(autoDL);
        }catch (IOException e){
            e.printStackTrace();
            // An unreadable setup file makes the checkbox start unticked.
            autoDLValue = false;
        }
        return autoDLValue;
    }

    /**
     * Enregistre la configuration de téléchargement automatique des circuits
     * @param autoDLValue
     */
    private void setAutoDLConfig(boolean autoDLValue){
        Path javaviteSetupPath = launcher.getJavaviteSetupPath();
        Properties properties = new Properties();
        FileInputStream fis = null;
        try{
            fis = new FileInputStream(javaviteSetupPath.toFile());
            properties.load(fis);
            fis.close();
            // Read-modify-write: other keys in the file are kept. If the load fails, the catch is
            // reached and nothing is written.
            properties.setProperty("auto_dl_circuits", String.valueOf(autoDLValue));
            FileOutputStream fos = new FileOutputStream(javaviteSetupPath.toFile());
            // store rewrites the whole file with this header comment and a timestamp line.
            properties.store(fos, "Fichier de paramètres JavaVite");
            fos.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
