/*
 * Stand-in for the game's jar, which cannot be had here; it is not the game.
 * It prints the mode it was started with (client, server or editor) and its other arguments, then exits.
 * stubs/start.sh builds it into a jar under each app's jar_file.
 */
public class Game {

	public static void main(String[] args) {
		System.out.println("Stand-in game started as " + (args.length > 0 ? args[0] : "(no mode)"));
		for(int i = 1; i < args.length; i++) {
			System.out.println("Argument : " + args[i]);
		}
	}

}
