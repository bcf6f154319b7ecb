package jalrolix;

import com.fasterxml.jackson.databind.JsonNode;
import com.formdev.flatlaf.FlatLightLaf;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.commons.io.FileUtils;

/**
 * Runs the whole start sequence in the constructor: config file, logs, local database, sync with
 * the API, launcher update check, and then the GUI. Creating an instance starts the launcher.
 */
public class Launcher {

	private Path jarPath;
	private Path appsDir;
	private Path javaviteBasePath;
	private Path logsDir;
	
	private Changelog htmlReleaseNotes;
	
	// Labels
	private ResourceBundle javaviteLabels;
	
	// Selected language
	private String language = null;
	// Default language
	private String defaultLanguage;
	
	// Connected to the Javavite Website
	private boolean connectedToJVV = false;
	
	// API Key to call to the Javavite API
	private static final ApiCall api = new ApiCall("YOUR_API_KEY");
	
	/**
	 * Constructor
	 */
	public Launcher() {
		  
		// Charger le pilote JDBC
		try {
			// A missing driver is only printed; connections opened later will fail.
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// Pour gerer le mode developpeur
		boolean developMode = Boolean.valueOf(System.getProperty("develop_mode", "false"));
		// Fichier log du lanceur
		SimpleDateFormat dateformat  = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String launchDateTime = dateformat.format(new Date());
		String logFileName = "launcher_" + launchDateTime + ".log";
		// Publishes the log file name through the system properties. The name is "launcher_", a
		// 15-character yyyyMMdd_HHmmss stamp, and ".log".
		System.setProperty("launcherLogFile", logFileName);
		
		// Appliquer un scaling
		System.setProperty("flatlaf.uiScale", "1");
		
		// Désactiver la décoration par défaut pour la fenêtre de chargement
		LoadingFrame.setDefaultLookAndFeelDecorated(false);
		
		// Activer la décoration du Look and Feel pour les fenêtres
	    JFrame.setDefaultLookAndFeelDecorated(true);
		
		// Activer la décoration du Look and Feel pour les dialogues
	    JDialog.setDefaultLookAndFeelDecorated(true);
		
		// The decoration flags are set before the look and feel. If FlatLaf cannot be applied, the
		// default look and feel stays.
		try {
		    UIManager.setLookAndFeel(new FlatLightLaf());
		} catch (Exception ex) {
		    System.err.println("Impossible d'appliquer FlatLaf : " + ex.getMessage());
		}
		
		// Récupérer la langue par défaut
		getDefaultLanguage();
		
		// Vérification de l'existence du fichier de configuration (demande d'installation du dossier Javavite)
		checkJavaviteConfig();
		// Chemin du fichier de config
		Path javaviteSetupPath = getJavaviteSetupPath();
		// Chemin du dossier d'installation de Javavite
		javaviteBasePath = Paths.get(getJavaviteBasedir());
		// Vérification de l'existence du dossier logs ou création du dossier + suppression des logs de plus d'une semaine
		check_logs_folder();
		
		// Output is redirected only after check_logs_folder has set logsDir. Until then messages
		// go to the console, and in develop mode they always do.
		if (!developMode) {
			try {
				File logFile = new File(Paths.get(logsDir.toString(), logFileName).toString());
				PrintStream fileOut = new PrintStream(new FileOutputStream(logFile));
				
				System.setOut(fileOut);
				System.setErr(fileOut);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Vérification de l'existence de la base de données locale du Lanceur
		check_local_database();
		
		jarPath = getJarPath();
		appsDir = getJavaviteAppsPath();
		// Création d'une connexion à la DB locale
		Connection connectionLocal = getLocalDBConnection();
		
		boolean restart = false;
		
		// Récupération de la langue
		language = getJavaviteLanguage();
		
		// Chargement de la traduction
		loadingLanguage();
		
		// Any exception, or a false success flag, leaves the launcher offline. Offline, no
		// cleaning, sync or update check runs, and only the GUI opens.
		try {
			// Tester la connexion à l´API
	        JsonNode json = api.callApiJvv("test");
	
	        // Vérifier que la connexion a réussi
	        boolean success = json.get("success").asBoolean();
	
	        if(success) {
	            // Si la connexion a réussi, on est connecté au site de Javavite
	            connectedToJVV = true;
	        } else {
	        	connectedToJVV = false;
	        }
	    } catch (Exception e) {
	    	connectedToJVV = false;
	    }
		
		if(connectedToJVV) {
			// Runs before checkAppsUpdates, so jars are compared against the apps table as it was
			// before this start's sync.
			if(appsDir.toFile().exists()) cleanAppsFolder(connectionLocal);
			
			// Supprime les vieux lanceurs du dossier du lanceur
			cleanLaunchers();
			
			// The connection is null when SQLite could not be opened, and every sync step below
			// needs it.
			if(connectionLocal!=null) {
				// Vérifier si la table apps_versions_types de la database locale est à jour
				checkAppsVersionsTypes(connectionLocal);
				
				// Vérifier si les apps de la database locale sont à jour avec celles du site
				checkAppsUpdates(connectionLocal);
				
				restart = checkLauncherUpdate(connectionLocal);
			}
		}
		if(connectionLocal!=null) closeConnection(connectionLocal);
		
		// Release notes are built online or offline.
		generateReleaseNotes();
		
		// When checkLauncherUpdate returned true, the GUI is not opened.
		if(!restart) {
			new LauncherGUI(javaviteSetupPath, javaviteBasePath, this);
		}
	}
	
	/**
	 * Fonction main()
	 * @param args
	 */
	public static void main(String[] args) {
		new Launcher();
	}
	
	/**
	 * Vérification de l'existence du dossier logs ou création du dossier + suppression des logs de plus d'une semaine
	 */
	private void check_logs_folder() {
		logsDir = getJavaviteLogsPath();
		
		try {
			// createDirectories does nothing when the folder already exists.
			Files.createDirectories(logsDir);
		} catch (Exception e) {
			System.out.println("Error while creating log folder");
		}
		
		File log_dir = logsDir.toFile();
		for(File f : log_dir.listFiles()) {
			long diff = new Date().getTime() - f.lastModified();

	        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, one week, which still fits in an int. Any
	        // file in logs older than that by modification time is deleted, not only launcher
	        // logs. A failed delete is ignored.
	        if (diff > 7 * 24 * 60 * 60 * 1000) {
	            f.delete();
	        }
		}
	}
	
	/**
	 * Retourne le chemin du dossier logs
	 * @return
	 */
	private Path getJavaviteLogsPath() {
		return Paths.get(javaviteBasePath.toString(), "logs");
	}
	
	/** 
	 * Récupérer la langue pour les traductions
	 */
	private void getDefaultLanguage() {
		// Format de la langue : "fr_FR", comme dans les fichiers locales
		Locale defaultLocale = Locale.getDefault();
		// Builds the "language_COUNTRY" form of the system locale, e.g. "en_US", then replaces it
		// with a language that has a label file.
		defaultLanguage = defaultLocale.getLanguage() + "_" + defaultLocale.getCountry();
		
		defaultLanguage = getExistingLanguage(defaultLanguage);
	}
	
	/**
     * Chargement des traductions
     */
    private void loadingLanguage() {
    	String languageUsed;
    	if(language==null) languageUsed = defaultLanguage;
    	else languageUsed = language;
    	
    	// The value is split at the first underscore: "fr_FR" gives language "fr" and region "FR".
    	// It must contain an underscore.
    	String language_lang = languageUsed.substring(0, languageUsed.indexOf("_"));
        String language_country = languageUsed.substring(languageUsed.indexOf("_") + 1);

    	Locale locale = new Locale.Builder().setLanguage(language_lang).setRegion(language_country).build();
    	
    	javaviteLabels = ResourceBundle.getBundle("locales.launcher_labels", locale, new UTF8Control());
	}
	
    /**
	 * Retourne le chemin du dossier des applications
	 * @return
	 */
	public Path getJavaviteAppsPath() {
		return Paths.get(javaviteBasePath.toString(), "apps");
	}
	
	/**
     * Récupère la variable javavite_basedir dans le fichier .javavite.conf
     * @return
     */
    public String getJavaviteBasedir() {
    	Path javaviteSetupPath = getJavaviteSetupPath();
    	
    	Properties properties = new Properties();
    	FileInputStream fis = null;
    	
    	try {
        	fis = new FileInputStream(javaviteSetupPath.toFile());
        	
            properties.load(fis); 
            
            fis.close();
       } catch (IOException e) {
           e.printStackTrace();
       }
    	
    	// The config file must hold javavite_basedir. It is read from disk again on every call.
    	return properties.get("javavite_basedir").toString();
    }
    
    /**
     * Récupère la variable javavite_language dans le fichier config
     * @return
     */
    private String getJavaviteLanguage() {
    	Path javaviteSetupPath = getJavaviteSetupPath();
    	
    	Properties properties = new Properties();
    	FileInputStream fis = null;
    	
    	try {
        	fis = new FileInputStream(javaviteSetupPath.toFile());
        	
            properties.load(fis); 
            
            fis.close();
       } catch (IOException e) {
           e.printStackTrace();
       }
    	
    	// With no language in the file, the system default is used. The stored value is then
    	// replaced by its normalized form, so the file is rewritten on every start.
    	String javaviteLanguage = properties.getProperty("javavite_language", defaultLanguage);
    	
    	javaviteLanguage = getExistingLanguage(javaviteLanguage);
    	
    	properties.setProperty("javavite_language", javaviteLanguage);
    	
    	try {
            FileOutputStream fos = new FileOutputStream(javaviteSetupPath.toFile());
            // store rewrites the whole file with this comment header and keeps every key that was
            // loaded.
            properties.store(fos, "Fichier de paramètres JavaVite");
            fos.close();
        } catch (IOException e) {
        	  e.printStackTrace();
        }
    	
    	return javaviteLanguage;
    }
    
    /**
     * Retourne la langue valide selon les fichiers locales/launcher_labels_[xx_XX].properties disponibles dans les ressources
     * @param languageTested
     * @return
     */
    private String getExistingLanguage(String languageTested) {
    	// A null language is treated as en_GB.
    	if(languageTested == null) {
    		languageTested = "en_GB";
    	}
    	String languageFilename = "/locales/launcher_labels_" + languageTested + ".properties";
    	
    	// Only the exact file name is looked up. Example: a default locale with no country gives
    	// "fr_", which has no file, so the language falls back to "fr_FR". A language without a
    	// listed fallback ends at "en_GB". The fallback codes are not themselves checked against
    	// the resources.
    	if(getClass().getResource(languageFilename) == null) {
    		String language_lang = languageTested.substring(0, languageTested.indexOf("_"));
    		
    		if(language_lang.equals("en")) {
        		languageTested = "en_GB";
        	} else if(language_lang.equals("fr")) {
        		languageTested = "fr_FR";
        	} else if(language_lang.equals("it")) {
        		languageTested = "it_IT";
        	} else if(language_lang.equals("es")) {
        		languageTested = "es_ES";
        	} else languageTested = "en_GB";
    	}
    	
    	return languageTested;
    }
    
    /**
     * Fonction permettant de créer le Selecteur pour les applications Javavite
     * @param appType
     * @return
     */
    public JComboBox<JavaviteApp> createAppsSelector(int appType) {
    	boolean appFound = false;
    	
    	JComboBox<JavaviteApp> box = new JComboBox<>();
    	
    	Connection connLocal = getLocalDBConnection();
    	try {
    		Statement stmt = connLocal.createStatement();
            
            // Newest ids first; launcher rows are excluded.
            String sql = "SELECT * FROM apps WHERE version_type=" + appType + " AND isLauncher=0 ORDER BY id DESC";
            
            // Exécution de la requête et récupération des résultats
            ResultSet rs = stmt.executeQuery(sql);
            
            // Parcourir les lignes de résultats
            while (rs.next()) {
                appFound = true;
                box.addItem(new JavaviteApp(rs.getInt("id"), rs.getString("version"), rs.getString("jar_file"), false));
            }

            // Fermer les ressources
            rs.close();
            stmt.close();
    	} catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    	
    	box.setRenderer(new AppsComboBoxRenderer());
    	
    	// A placeholder with id -1 and empty strings keeps the box non-empty when no app of this
    	// type was read.
    	if(!appFound) box.addItem(new JavaviteApp(-1, "", "", false));
    	
    	closeConnection(connLocal);
    	
    	return box;
    }
    
    /**
     * Retourne le chemin de la database du launcher
     * @return
     */
    public Path getLauncherDBPath() {
    	// Database locale
        String javavite_basedir = getJavaviteBasedir();
		// Comes from the config file on each call, not from javaviteBasePath.
		return Paths.get(javavite_basedir, "jalrolix.db");
    }
    
    /**
     * Vérification de l'existence et copie de la base de données du launcher au premier lancement
     */
    public void check_local_database() {
		// The bundled database is copied only when none exists, so an existing local database is
		// never overwritten.
		Path launcherDB = getLauncherDBPath();
		
		// Copie de la database du launcher depuis les ressources
		if(!launcherDB.toFile().exists()) {
	        // Récupère le fichier dans les ressources
	        try (InputStream in = getClass().getResourceAsStream("/resources/jalrolix.db"))
	        {
                byte[] buffer = in.readAllBytes();  
                
                // Copie le fichier
                try (OutputStream outStream = new FileOutputStream(launcherDB.toFile())) {
                	outStream.write(buffer);  
                }
	        } catch (IOException e) {  
	               System.out.println(e);
	        }
		}
    }
    
    /**
     * Retourne une connexion à la database locale du launcher
     * @return
     */
    public Connection getLocalDBConnection() {
    	Connection connection = null;
    	
    	// Database locale
        Path resourceDB = getLauncherDBPath();
    	
        try {
	        connection = DriverManager.getConnection("jdbc:sqlite:" + resourceDB.toString());
        } catch (SQLException e) {
    		e.printStackTrace();
        }
        
        return connection;
    }
    
    /**
     * Ferme une connexion à la database locale
     */
    public void closeConnection(Connection conn) {
    	try {
    		conn.close();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }
    
    /**
     * Fonction permettant de récupérer les ids de la table apps_versions_types via l´API Javavite
     * @return
     */
    public Set<Integer> getAppsVersionsTypesIds() {
    	Set<Integer> listFieldInteger = null;
    	
        try {
            JsonNode json = api.callApiJvv("apps-versions-types/ids");
            
            // findValues collects every "id" field anywhere in the JSON tree, and duplicates
            // collapse in the set. On any failure null is returned, which callers treat as no
            // answer, unlike an empty set.
            listFieldInteger = json.findValues("id").stream().map(JsonNode::asInt).collect(Collectors.toSet());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return listFieldInteger;
    }
    
    /**
     * Fonction permettant de récupérer les ids de la table apps via l´API Javavite
     * @return
     */
    public Set<Integer> getAppsIds() {
    	Set<Integer> listFieldInteger = null;
    	
        try {
            JsonNode json = api.callApiJvv("apps/ids");
            
            // Same rules as getAppsVersionsTypesIds: ids from anywhere in the tree, and null on
            // failure.
            listFieldInteger = json.findValues("id").stream().map(JsonNode::asInt).collect(Collectors.toSet());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return listFieldInteger;
    }
    
    /**
     * Fonction permettant de récupérer une liste de données depuis la DB locale
     * @param conn
     * @param field
     * @param table
     * @param fieldType
     * @return
     */
    public Set<?> getListFromField(Connection conn, String field, String table, String fieldType) {
    	Set<Integer> listFieldInteger = null;
		Set<String> listFieldString = null;
		
		// Only "Integer" and "String" are handled; any other type returns null. Field and table go
		// into the SQL text as given, so they must be column and table names.
		if(fieldType.equals("Integer")) {
    		listFieldInteger = new HashSet<> ();
    	} else if(fieldType.equals("String")) {
    		listFieldString = new HashSet<> ();
    	}
    	
    	try {
            Statement stmt = conn.createStatement();
            
            String sql = "SELECT " + field + " FROM " + table;
            
            // Exécution de la requête et récupération des résultats
            ResultSet rs = stmt.executeQuery(sql);
            
            // Parcourir les lignes de résultats
            while (rs.next()) {
            	if(fieldType.equals("Integer")) {
            		listFieldInteger.add(rs.getInt(field));
            	} else if(fieldType.equals("String")) {
            		listFieldString.add(rs.getString(field));
            	}
            }

            // Fermer les ressources
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    	
    	if(fieldType.equals("Integer")) {
    		return listFieldInteger;
    	} else if(fieldType.equals("String")) {
    		return listFieldString;
    	}
    	
    	return null;
    }
    
    /**
     * Fonction permettant de récupérer les données d'une application via l´API Javavite et l'ajouter dans la DB locale
     * @param connectionLocal
     * @param id
     */
    public void updateAppsTable(Connection connectionLocal, int id) {
    	try {
            JsonNode json = api.callApiJvv("apps/" + id);

            // A missing field throws, and the catch turns that into a skipped row.
            String version = json.get("version").asText();
            int versionType = json.get("version_type").asInt();
            String jarFile = json.get("jar_file").asText();
            int isLauncher = json.get("isLauncher").asInt();
            
            addAppInLocalDB(connectionLocal, id, version, versionType, jarFile, isLauncher);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Fonction permettant d'ajouter une ligne à la table apps de la DB locale
     * @param conn
     * @param id
     * @param version
     * @param versionType
     * @param jarFile
     * @param isLauncher
     */
    public void addAppInLocalDB(Connection conn, int id, String version, int versionType, String jarFile, int isLauncher) {
    	String query = "INSERT INTO apps (id, version, version_type, jar_file, isLauncher) VALUES (?,?,?,?,?)";

    	PreparedStatement pstmt;
		try {
			pstmt = conn.prepareStatement(query);
			pstmt.setInt(1, id);
	    	pstmt.setString(2, version);
	    	pstmt.setInt(3, versionType);
	    	pstmt.setString(4, jarFile);
	    	pstmt.setInt(5, isLauncher);
	    	
	    	pstmt.executeUpdate();
	    	
	    	pstmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fonction permettant de supprimer une application de la DB locale
     * @param connLocal
     * @param id
     */
    public void deleteApp(Connection connLocal, int id) {
    	try {
    		Statement statement = connLocal.createStatement();
    		String query = "SELECT * FROM apps where id=" + id;
    		// Récupérer les résultats de la requête
    		ResultSet resultSet = statement.executeQuery(query);
    		
    		String version = null;
    		int isLauncher = 0;
    		
    		while (resultSet.next()) {
                // The version is read before the row is deleted because the jar name is built from
                // it.
                version = resultSet.getString("version");
                isLauncher = resultSet.getInt("isLauncher");
            }
    		
    		resultSet.close();
    		statement.close();
    		
    		String sql = "DELETE FROM apps where id = ?";
    		PreparedStatement pstmt = connLocal.prepareStatement(sql);
    		pstmt.setInt(1, id);
    		
    		pstmt.executeUpdate();
    		
    		pstmt.close();
    		
    		// Only app rows have a jar to remove, named "javavite_" + version + ".jar"; version
    		// 1.2.0 gives javavite_1.2.0.jar. An unknown id leaves version null, so only the
    		// delete runs, matching no row.
    		if(version != null && isLauncher == 0) {
    			// Suppression du jar
    			Path appPath = Paths.get(appsDir.toString(), "javavite_" + version + ".jar");
    			
				if(appPath.toFile().exists()) FileUtils.delete(appPath.toFile());
    		}
    	} catch (SQLException | IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Fonction permettant de check manuellement (mise à jour de la database) si les applications ont ete ajoutees ou supprimees de la database distante, puis mise à jour dans la database locale
     * @param connectionLocal
     */
    public void checkAppsUpdates(Connection connectionLocal) {
    	Set<Integer> localIds = (Set<Integer>) getListFromField(connectionLocal, "id", "apps", "Integer");
    	Set<Integer> remoteIds = getAppsIds();
    	// Sans réponse de l'API, la database locale est gardée telle quelle
    	if(remoteIds == null) return;
    	
    	// This changes only the set returned by getAppsIds; localIds stays whole for the delete
    	// phase below.
    	remoteIds.removeAll(localIds);

        // L'ensemble remoteIds contient maintenant uniquement les éléments en plus par rapport à localIds
        if (remoteIds.size() > 0) {
        	for (int idApp : remoteIds) {
        	    updateAppsTable(connectionLocal, idApp);
        	}
        }
        
        // The ids are fetched a second time because removeAll above emptied the first set of every
        // known id. Example: local {1,2,3} and remote {2,3,4} first insert 4; local minus remote
        // then leaves {1}, which is deleted. A null answer here stops after the inserts, with no
        // deletions.
        remoteIds = getAppsIds();
        if(remoteIds == null) return;
        
        localIds.removeAll(remoteIds);
        
        // L'ensemble localIds contient maintenant uniquement les éléments en plus par rapport à remoteIds
        if (localIds.size() > 0) {
        	for (int idApp : localIds) {
        	    deleteApp(connectionLocal, idApp);
        	}
        }
    }
    
    /**
     * Fonction permettant d'ajouter dans la database locale les ids de la database distante qui n'y sont pas encore
     * @param connectionLocal
     */
    public void checkAppsVersionsTypes(Connection connectionLocal) {
    	Set<Integer> localIds = (Set<Integer>) getListFromField(connectionLocal, "id", "apps_versions_types", "Integer");
    	Set<Integer> remoteIds = getAppsVersionsTypesIds();
    	if(remoteIds == null) return;
    	
    	// Only missing types are added; local types the server no longer lists are kept.
    	remoteIds.removeAll(localIds);

        // L'ensemble remoteIds contient maintenant uniquement les éléments en plus par rapport à localIds
        if (remoteIds.size() > 0) {
        	for (int idAppVersion : remoteIds) {
        	    addAppVersionType(connectionLocal, idAppVersion);
        	}
        }
    }
    
    /**
     * Fonction permettant de récupérer les données d'une version type via l´API Javavite et l'ajouter dans la DB locale
     * @param connectionLocal
     * @param id
     */
    public void addAppVersionType(Connection connectionLocal, int id) {
    	try {
            JsonNode json = api.callApiJvv("apps-versions-types/" + id);

            String versionType = json.get("version_type").asText();
            
            addAppVersionTypeInLocalDB(connectionLocal, id, versionType);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Nettoie le dossier d'applications en supprimant les applis qui ne sont plus dans la database locale
     * 
     * @param localConnection
     */
    public void cleanAppsFolder(Connection localConnection) {
    	// Liste les jar des applications téléchargées
    	String[] appsDownloaded = appsDir.toFile().list();
    	
    	Set<String> listAppsVersions = new HashSet<>();
    	
    	try {
            Statement stmt = localConnection.createStatement();
            
            String sql = "SELECT version FROM apps WHERE isLauncher=0";
            
            // Exécution de la requête et récupération des résultats
            ResultSet rs = stmt.executeQuery(sql);
            
            // Parcourir les lignes de résultats
            while (rs.next()) {
            	listAppsVersions.add(rs.getString("version"));
            }

            // Fermer les ressources
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    	
    	// list() returns null for a missing folder. The constructor calls this method only when
    	// appsDir exists.
    	for(String app : appsDownloaded) {
    		if(app.indexOf("javavite_") != -1 && app.indexOf(".jar") != -1) {
    			// Takes the text between the first underscore and the first ".jar":
    			// "javavite_1.2.0.jar" gives "1.2.0". That text is matched against the versions of
    			// app rows.
    			String appVersion = app.substring(app.indexOf("_") + 1, app.indexOf(".jar"));

    			if(!listAppsVersions.contains(appVersion)) {
    				// Suppression du jar
        			try {
						FileUtils.delete(Paths.get(appsDir.toString(), app).toFile());
					} catch (IOException e) {
						System.out.println(e);
					}
    			}
    		}
    	}
    }
    
    /**
     * Nettoie les lanceurs d'anciennes versions
     */
    public void cleanLaunchers() {
    	// Liste les jar des lanceurs
    	String[] launchers = jarPath.getParent().toFile().list();
    	
    	for(String app : launchers) {
    		if(app.indexOf("jalrolix_") != -1 && app.indexOf(".jar") != -1) {
    			// Chemin du jar trouvé
    			Path appPath = Paths.get(jarPath.getParent().toString(), app);
    			
    			// The running jar is recognised by an exact path string match and kept. Every
    			// other jalrolix_ jar in its folder is deleted.
    			if(!appPath.toString().equals(jarPath.toString())) {
    				// Suppression du jar
        			try {
        				FileUtils.delete(appPath.toFile());
					} catch (IOException e) {
						System.out.println(e);
					}
    			}
    		}
    	}
    }
    
    /**
     * Fonction permettant d'ajouter une ligne à la table apps_versions_types de la DB locale
     * @param conn
     * @param id
     * @param versionType
     */
    public void addAppVersionTypeInLocalDB(Connection conn, int id, String versionType) {
    	String query = "INSERT INTO apps_versions_types (id, version_type) VALUES (?,?)";

    	PreparedStatement pstmt;
		try {
			pstmt = conn.prepareStatement(query);
			pstmt.setInt(1, id);
	    	pstmt.setString(2, versionType);
	    	
	    	pstmt.executeUpdate();
	    	
	    	pstmt.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Fonction permettant de retourner la dernière version du launcher
     * @param connLocal
     * @return
     */
    public JavaviteApp getLastLauncherVersion(Connection connLocal) {
    	try {
    		Statement statement = connLocal.createStatement();
    		// The launcher row with the highest id is taken as the latest. Returns null when there
    		// is none or the query fails.
    		String query = "SELECT * FROM apps where isLauncher=1 ORDER BY id DESC LIMIT 1";
    		// Récupérer les résultats de la requête
    		ResultSet resultSet = statement.executeQuery(query);
    		// Aucun lanceur dans la database locale
    		if(!resultSet.next()) {
    			resultSet.close();
    			statement.close();
    			return null;
    		}
    		int id = resultSet.getInt("id");
    		String version = resultSet.getString("version");
    		String jarFile = resultSet.getString("jar_file");
    		boolean isLauncher = resultSet.getBoolean("isLauncher");
    		
    		JavaviteApp app = new JavaviteApp(id, version, jarFile, isLauncher);
    		
    		resultSet.close();
        	statement.close();
        	
        	return app;
    	} catch (SQLException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Fonction permettant de récupérer le basepath URL des applications Javavite
     * @return
     */
    public String getAppsResourcesURL() {
    	try {
            JsonNode json = api.callApiJvv("resources-paths/apps");
            
            return json.get("remote_basepath").asText();
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	return null;
        }
    }
    
    /**
     * Fonction permettant de récupérer le basepath URL des applications Launcher Javavite
     * @return
     */
    public String getLaunchersResourcesURL() {
    	try {
            JsonNode json = api.callApiJvv("resources-paths/launchers");
            
            return json.get("remote_basepath").asText();
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	return null;
        }
    }
    
    /**
     * Offers to download and start the latest launcher when its version differs from the running
     * one. Returns false when nothing was started.
     */
    public boolean checkLauncherUpdate(Connection connectionLocal) {
    	JavaviteApp lastVersion = getLastLauncherVersion(connectionLocal);
    	
    	if(lastVersion!=null) {
    		// Any difference from the running version counts as an update, whether the stored
    		// version is newer or older.
    		if(!lastVersion.getVersion().equals(Version.version)) {
        		int dialogResult = JOptionPane.showConfirmDialog(null, javaviteLabels.getString("update_launcher_question"), javaviteLabels.getString("info"), JOptionPane.YES_NO_OPTION);
        		
        		if(dialogResult == JOptionPane.YES_OPTION) {
        			LoadingFrame loadingResources = new LoadingFrame(javaviteLabels.getString("update_launcher"));
        			loadingResources.setVisible(true);
        			// When running from a classes folder rather than a jar, nothing is downloaded
        			// and the loading frame is simply closed.
        			if (jarPath.toString().endsWith(".jar")) {
        				String urlBasePath = getLaunchersResourcesURL() + lastVersion.getJarFile();
        		        Path destPath = Paths.get(jarPath.getParent().toString(), lastVersion.getJarFile());

        		        // jar_file comes from the local database. The destination must stay inside
        		        // the launcher folder and must not exist yet, so an existing jar is never
        		        // overwritten.
        		        if(destPath.toFile().exists() || !isInsideFolder(jarPath.getParent(), destPath)) {
        		        	// Message Ok dialogue erreur
        					JOptionPane.showMessageDialog (null, javaviteLabels.getString("cannot_update_launcher") + " : " + lastVersion.getJarFile(), javaviteLabels.getString("error"), JOptionPane.ERROR_MESSAGE);
        					loadingResources.dispose();
        					return false;
        		        } else {
        		        	try {
        		        		// Timeouts of 0 put no limit on the connect and read waits.
        		        		FileUtils.copyURLToFile(new URL(urlBasePath), destPath.toFile(), 0, 0);
        		        		// The downloaded launcher starts as its own process sharing this
        		        		// console, then this one exits. On that launcher's next connected
        		        		// start, cleanLaunchers removes the older jalrolix_ jars, this one
        		        		// included.
        		        		new ProcessBuilder(
           					         "java", "-jar", destPath.toString()
           					     ).inheritIO().start();
        		        		System.exit(0);
        		        		loadingResources.dispose();
        		        		return true;
        					} catch (IOException e) {
        						e.printStackTrace();
        						System.out.println(e);
        					}
        		        }
        			}

        			loadingResources.dispose();
        		}
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Retourne le chemin du fichier .javavite.conf
     * @return
     */
    public Path getJavaviteSetupPath() {
        return Paths.get(System.getProperty("user.home"), ".javavite.conf");
    }
    
    /**
     * Vérifie que le fichier javavite.conf existe, sinon demande de choisir un dossier d'installation
     * Vérifie que le chemin enregistré dans le fichier javavite.conf existe, sinon demande de choisir un dossier d'installation
     */
    public void checkJavaviteConfig() {
    	Path javaviteSetupPath = getJavaviteSetupPath();
    	
    	boolean reAskBaseDir = false;
    	
    	// On first launch the folder chooser appears, and cancelling exits. When the file exists
    	// but its folder is gone, the chooser appears again, and cancelling keeps the stale path.
    	if (Files.exists(javaviteSetupPath)) {
    		javaviteBasePath = Paths.get(getJavaviteBasedir());
    		
    		File jvvPath = javaviteBasePath.toFile();
    		
    		if(!jvvPath.exists()) reAskBaseDir = true;
	    }
    	
    	if(!Files.exists(javaviteSetupPath) || reAskBaseDir) {
    		// The chooser needs labels before the configured language is read. language is still
    		// null here, so the default language is used.
    		loadingLanguage();
    		
    		JFileChooser basedirChooser = new JFileChooser();
    		basedirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    		basedirChooser.setAcceptAllFileFilterUsed(false);
   		    basedirChooser.setDialogTitle(javaviteLabels.getString("select_install_folder"));
    		basedirChooser.setApproveButtonText(javaviteLabels.getString("validate"));
    		
    		int returnVal = basedirChooser.showOpenDialog(null);
    		
    		if(returnVal == JFileChooser.APPROVE_OPTION) {
        		Path basedir_path = basedirChooser.getSelectedFile().toPath();
        		
        		FileOutputStream fos = null;
        		
        		try {
        			Properties properties = new Properties();
        			// Un fichier existant garde ses autres paramètres
        			if(reAskBaseDir) {
        				// The existing file is reloaded so the rewritten file keeps its other
        				// keys, such as the language.
        				FileInputStream fis = new FileInputStream(javaviteSetupPath.toFile());
        				properties.load(fis);
        				fis.close();
        			}
        			properties.setProperty("javavite_basedir", basedir_path.toString());
        			fos = new FileOutputStream(javaviteSetupPath.toFile());
        			properties.store(fos, "Fichier de paramètres JavaVite");
        			fos.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	} else if(!Files.exists(javaviteSetupPath)) {
        		// Premier lancement sans dossier d'installation choisi : le lanceur s'arrête
        		System.exit(0);
        	}
    	}
    }
    
    /**
     * Télécharger un fichier jar d'une application Javavite sur le site
     * 
     * @param jarFile
     * @param gui
     */
    public void downloadAppJar(String jarFile, LauncherGUI gui) {
    	LoadingFrame loadingResources = new LoadingFrame(javaviteLabels.getString("download_app"));
    	loadingResources.setVisible(true);
    	String urlBasePath = getAppsResourcesURL() + jarFile;
        Path destPath = Paths.get(appsDir.toString(), jarFile);

        // Same checks as the launcher update: no overwrite and no path outside appsDir.
        if(destPath.toFile().exists() || !isInsideFolder(appsDir, destPath)) {
        	// Message Ok dialogue erreur
			JOptionPane.showMessageDialog (null, javaviteLabels.getString("download_app_error") + " : " + jarFile, javaviteLabels.getString("error"), JOptionPane.ERROR_MESSAGE);
        } else {
        	try {
        		FileUtils.copyURLToFile(new URL(urlBasePath), destPath.toFile(), 0, 0);
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println(e);
			}
        }
        
        loadingResources.dispose();
        
        // The buttons are refreshed whether the download succeeded, failed or was refused.
        gui.updateButtonsStatus();
    }
    
    /**
     * Vérifie que le chemin cible se trouve à l'intérieur du dossier de base
     * @param base
     * @param target
     * @return
     */
    private static boolean isInsideFolder(Path base, Path target) {
    	Path normalizedBase = base.toAbsolutePath().normalize();
    	Path normalizedTarget = target.toAbsolutePath().normalize();
    	
    	// Both paths are made absolute and normalized first, so ".." is resolved. With base
    	// /a/apps, the target /a/apps/../x.jar becomes /a/x.jar and is rejected. startsWith
    	// compares whole name elements, so /a/apps2 is not inside /a/apps. The base folder itself
    	// is also rejected.
    	return normalizedTarget.startsWith(normalizedBase) && !normalizedTarget.equals(normalizedBase);
    }
    
    /**
     * Retourne le chemin du jar de Javavite Launcher
     * @return
     */
    public Path getJarPath() {
    	String jarPathStr = "";
    	
    	try {
    		// The code source is the jar when packaged and the classes folder otherwise, which is
    		// why checkLauncherUpdate tests for ".jar".
    		jarPathStr = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    	} catch (URISyntaxException e) {
    		e.printStackTrace();
    	}
    	
    	return Paths.get(jarPathStr);
    }
    
    /**
	 * @return the appsDir
	 */
	public Path getAppsDir() {
		return appsDir;
	}

	/**
	 * @param appsDir the appsDir to set
	 */
	public void setAppsDir(Path appsDir) {
		this.appsDir = appsDir;
	}

	/**
	 * @return the javaviteBasePath
	 */
	public Path getJavaviteBasePath() {
		return javaviteBasePath;
	}

	/**
	 * @param javaviteBasePath the javaviteBasePath to set
	 */
	public void setJavaviteBasePath(Path javaviteBasePath) {
		this.javaviteBasePath = javaviteBasePath;
	}

	/**
     * Déplace les dossiers du repertoire d'installation de Javavite vers un nouveau
     * 
     * @param previousPath
     * @param newPath
     */
    public void moveFolders(Path previousPath, Path newPath) {
    	// Anciens et nouveaux chemins
    	Path appsOldPath = Paths.get(javaviteBasePath.toString(), "apps");
    	Path appsNewPath = Paths.get(newPath.toString(), "apps");
    	Path configOldPath = Paths.get(javaviteBasePath.toString(), "config");
    	Path configNewPath = Paths.get(newPath.toString(), "config");
    	Path logsOldPath = Paths.get(javaviteBasePath.toString(), "logs");
    	Path logsNewPath = Paths.get(newPath.toString(), "logs");
    	Path replaysOldPath = Paths.get(javaviteBasePath.toString(), "replays");
    	Path replaysNewPath = Paths.get(newPath.toString(), "replays");
    	Path resourcesOldPath = Paths.get(javaviteBasePath.toString(), "resources");
    	Path resourcesNewPath = Paths.get(newPath.toString(), "resources");
    	Path launcherDBOldPath = Paths.get(javaviteBasePath.toString(), "jalrolix.db");
    	Path launcherDBNewPath = Paths.get(newPath.toString(), "jalrolix.db");
    	Path resourcesDBOldPath = Paths.get(javaviteBasePath.toString(), "javavite_resources.db");
    	Path resourcesDBNewPath = Paths.get(newPath.toString(), "javavite_resources.db");
    	
    	// Déplacer les fichiers et les dossiers vers le nouveau répertoire
        moveFolder(appsOldPath, appsNewPath);
        moveFolder(configOldPath, configNewPath);
        moveFolder(logsOldPath, logsNewPath);
        moveFolder(replaysOldPath, replaysNewPath);
        moveFolder(resourcesOldPath, resourcesNewPath);
        moveFolder(launcherDBOldPath, launcherDBNewPath);
        moveFolder(resourcesDBOldPath, resourcesDBNewPath);
        
        // Sources come from the current javaviteBasePath. The fields change even if some moves
        // failed, and the config file is not rewritten here.
        javaviteBasePath = newPath;
        appsDir = appsNewPath;
    }
    
    /**
     * Déplace un dossier
     * @param oldPath
     * @param newPath
     */
    public void moveFolder(Path oldPath, Path newPath) {
    	if(oldPath.toFile().exists()) {
    		try {
    			// Missing entries are skipped. REPLACE_EXISTING cannot replace a non-empty
    			// directory, and a non-empty directory cannot be moved to another file store; such
    			// errors are only printed.
    			Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.out.println(e);
			}
    	}
    }
    
    /**
     * Generation du texte des infos de version
     */
    public void generateReleaseNotes() {
    	// Convertir le fichier .md en HTML
	    Parser parser = Parser.builder().build();
	    
	    String htmlReleaseNotesText = "";
		
		try {
			// Read the CHANGELOG file
			InputStream is = getClass().getResourceAsStream("/CHANGELOG.md");
			InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
			BufferedReader reader = new BufferedReader(streamReader);
			
			String changelog = "";
			String line;
			while ((line = reader.readLine()) != null) {
				changelog += line + "\n";
			}
			reader.close();

			Node document = parser.parse(changelog);
			HtmlRenderer renderer = HtmlRenderer.builder().build();

			// Informations de versions
			
			Node currentNode = document.getFirstChild();
			boolean addToReleaseNotes = false;
			int headers = 0;
			
			while (currentNode != null) {
			    String nodeHtml = renderer.render(currentNode);
			    // A heading matches only if it renders as exactly "<h1>" + version + "</h1>". A
			    // heading with any extra text never starts collecting, and the notes stay empty.
			    if(nodeHtml.trim().equals("<h1>" + Version.version + "</h1>")) {
			    	addToReleaseNotes = true;
			    	headers = 1;
			    }
			    // Collecting starts at the h1 whose text is exactly the running version, and the
			    // count starts at 1. Each later h1 raises the count, and an h1 met once the count
			    // is already 3 ends the loop. The text therefore holds the current version's
			    // section plus the two h1 sections that follow it.
			    if(nodeHtml.trim().startsWith("<h1>") && addToReleaseNotes && !nodeHtml.trim().equals("<h1>" + Version.version + "</h1>") && headers == 3) break;
			    
			    if(nodeHtml.trim().startsWith("<h1>") && addToReleaseNotes && !nodeHtml.trim().equals("<h1>" + Version.version + "</h1>") && headers < 3) headers++;
			    if(addToReleaseNotes) {
			    	htmlReleaseNotesText += nodeHtml;
			    }
			    currentNode = currentNode.getNext();
			}
		} catch (IOException e) {
			// Do nothing
		}
		
		// The text is empty when no matching heading exists. An IOException keeps whatever was
		// collected before it.
		htmlReleaseNotes = new Changelog(htmlReleaseNotesText);
    }

	/**
	 * @return the htmlReleaseNotes
	 */
	public Changelog  getHtmlReleaseNotes() {
		return htmlReleaseNotes;
	}
	
	/**
	 * @return the javaviteLabels
	 */
	public ResourceBundle getJavaviteLabels() {
		return javaviteLabels;
	}

	
	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Met à jour la langue dans le fichier de configuration
	 * @param language
	 */
	public void updateLanguage(String language) {
		Path javaviteSetupPath = getJavaviteSetupPath();
		
    	Properties properties = new Properties();
    	FileInputStream fis = null;
    	
    	try {
        	fis = new FileInputStream(javaviteSetupPath.toFile());
        	
            properties.load(fis); 
            
            fis.close();
            
            // Only the file changes. The language field and the loaded labels stay as they are for
            // this run.
            properties.setProperty("javavite_language", language);
            
            FileOutputStream fos = new FileOutputStream(javaviteSetupPath.toFile());
            properties.store(fos, "Fichier de paramètres JavaVite");
            fos.close();
            
            // The language must contain an underscore; it is split like in loadingLanguage.
            String language_lang = language.substring(0, language.indexOf("_"));
	        String language_country = language.substring(language.indexOf("_") + 1);

	    	Locale locale = new Locale.Builder().setLanguage(language_lang).setRegion(language_country).build();
	    	// The notice is shown in the newly chosen language, using the change_language bundle.
	    	ResourceBundle changeLanguageLabels = ResourceBundle.getBundle("locales.change_language", locale, new UTF8Control());
	    	
	    	JOptionPane.showMessageDialog (null, changeLanguageLabels.getString("restart_message"), changeLanguageLabels.getString("info"), JOptionPane.INFORMATION_MESSAGE);
       } catch (IOException e) {
           e.printStackTrace();
       }
	}
    
}
