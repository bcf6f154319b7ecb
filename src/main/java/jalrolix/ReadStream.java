package jalrolix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Lit la sortie d'une application lancée, ligne par ligne, et l'écrit dans le log du launcher
 */
public class ReadStream extends Thread {
	
	private String name;
	private InputStream stream;

	public ReadStream(String name, InputStream stream) {
		this.name = name;
		this.stream = stream;
	}
	
	@Override
	public void run() {
		// Reading until the end of the stream keeps the child's output drained. The platform's
		// default charset is used.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The name is the prefix the tests look for, as in "stdin : ...".
				System.out.println(name + " : " + line);
			}
		} catch (IOException e) {
			System.out.println(e);
		}
	}

}
