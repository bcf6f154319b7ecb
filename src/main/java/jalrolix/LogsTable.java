/*
 * Lists the regular files of a logs folder, sorted by name and with their last-modified date, in a
 * read-only table, and zips the rows the player selects into one file named after the player. The
 * constructor fills the logs array and the table model in the same order, and the table has no
 * sorter. A selected row index is therefore also its file's index in logs, which
 * exportSelectedLogs relies on. A selection, then a folder choice, must both be present before
 * anything is written.
 */
package jalrolix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

/**
 * Fenêtre d'export des logs : les fichiers du dossier logs sélectionnés sont exportés dans un zip au nom du joueur
 */
public class LogsTable extends JFrame {
	
	private JTable table;
	/**
	 * Files in table-row order; row i of the table shows logs[i].
	 */
	private File[] logs;
	/**
	 * Prefix of the zip name: "Ana" gives "Ana_logs.zip".
	 */
	private String pseudo;
	private ResourceBundle labels;

	public LogsTable(String logsFolder, String pseudo, ResourceBundle labels) {
		super();
		this.pseudo = pseudo;
		this.labels = labels;
		setTitle(labels.getString("export_logs"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		// Liste des fichiers du dossier logs, triés par nom
		logs = new File(logsFolder).listFiles(File::isFile);
		// listFiles returns null when the folder is missing or unreadable; an empty array gives an
		// empty table and not a NullPointerException.
		if(logs == null) logs = new File[0];
		// File compares full paths, and all the paths share one folder, so this orders by file
		// name: c.log, a.log, b.log become a.log, b.log, c.log.
		Arrays.sort(logs);
		
		SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Cells are made read-only so that a double-click selects a row instead of editing a name.
		DefaultTableModel model = new DefaultTableModel(new String[] {labels.getString("file_name"), labels.getString("date")}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for(File log : logs) {
			model.addRow(new Object[] {log.getName(), dateformat.format(new Date(log.lastModified()))});
		}
		table = new JTable(model);
		
		JButton export = new JButton(labels.getString("export_logs"));
		export.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportSelectedLogs();
			}
		});
		
		JScrollPane tablePane = new JScrollPane(table);
		tablePane.setPreferredSize(new Dimension(500, 300));
		setLayout(new BorderLayout());
		add(tablePane, BorderLayout.CENTER);
		add(export, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}
	
	/**
	 * Exporte les logs sélectionnés dans un zip, dans le dossier choisi par le joueur
	 */
	private void exportSelectedLogs() {
		// Indices of the selected rows, which are also indices into logs.
		int[] rows = table.getSelectedRows();
		
		if(rows.length == 0) {
			JOptionPane.showMessageDialog(this, labels.getString("no_log_selected"), labels.getString("info"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		JFileChooser folderChooser = new JFileChooser();
		folderChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		folderChooser.setAcceptAllFileFilterUsed(false);
		folderChooser.setDialogTitle(labels.getString("select_export_folder"));
		folderChooser.setApproveButtonText(labels.getString("validate"));
		
		// Cancelling or closing the chooser writes nothing.
		if(folderChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		
		// An existing file of that name in the chosen folder is replaced, since FileOutputStream
		// truncates it.
		File zipFile = new File(folderChooser.getSelectedFile(), pseudo + "_logs.zip");
		
		// Closing the stream in try-with-resources writes the end of the zip before the success
		// message is shown. Each entry is named by the file name alone, not its path.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for(int row : rows) {
				zip.putNextEntry(new ZipEntry(logs[row].getName()));
				Files.copy(logs[row].toPath(), zip);
				zip.closeEntry();
			}
		} catch (IOException e) {
			// The success message is skipped after an error.
			JOptionPane.showMessageDialog(this, e.getMessage(), labels.getString("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		JOptionPane.showMessageDialog(this, labels.getString("logs_exported") + " : " + zipFile, labels.getString("info"), JOptionPane.INFORMATION_MESSAGE);
	}

}
