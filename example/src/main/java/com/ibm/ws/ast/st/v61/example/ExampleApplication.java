package com.ibm.ws.ast.st.v61.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The example's Eclipse application (com.ibm.ws.ast.st.v61.example.app): runs the commands of the command line in
 * order in this one Eclipse session; commands are separated by "," arguments and each prints what came back.
 */
public class ExampleApplication implements IApplication {
	/** A command of the example: runs with its arguments and prints what came back. */
	public interface Command {
		/**
		 * Runs the command.
		 * 
		 * @param name the command's name (one class may serve several)
		 * @param args its arguments (Strings)
		 */
		void run(String name, List args) throws Exception;
	}

	/** The commands, one line each: the name, then the Command that runs it. */
	static final Object[][] COMMANDS = {
		{ "bundles", new BundlesCommand() },
		{ "define", new ServerCommands() },
		{ "save", new LifecycleCommands() },
		{ "start", new LifecycleCommands() },
		{ "stop", new LifecycleCommands() },
		{ "terminate", new LifecycleCommands() },
		{ "stop-by-name", new LifecycleCommands() },
		{ "restart", new LifecycleCommands() },
		{ "watch", new LifecycleCommands() },
		{ "info", new InfoCommands() },
		{ "profile", new InfoCommands() },
		{ "profile-delete", new InfoCommands() },
		{ "wsdl2java", new WebServiceCommands() },
		{ "xml-name-to-java", new WebServiceCommands() },
		{ "endpoint-enabler", new WebServiceCommands() },
		{ "ear", new PublishCommands() },
		{ "add-module", new PublishCommands() },
		{ "remove-module", new PublishCommands() },
		{ "edit", new PublishCommands() },
		{ "publish", new PublishCommands() },
		{ "app-start", new PublishCommands() },
		{ "app-stop", new PublishCommands() },
		{ "app-restart", new PublishCommands() },
		{ "app-state", new PublishCommands() },
		{ "utc", new PublishCommands() },
	};

	/**
	 * Runs the commands; an unknown command prints the usage and returns 2, a command that throws returns 1.
	 */
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		List line = new ArrayList();
		// The list starts with one line already in it, so the arguments before the first "," fill
		// it. A leading "," leaves that first line empty, and the usage check below rejects it.
		List lines = new ArrayList(Collections.singleton(line));
		for (int i = 0; args != null && i < args.length; i++) {
			// Only an argument that is exactly "," splits lines. "a,b" stays one argument.
			if (args[i].equals(","))
				lines.add(line = new ArrayList());
			else
				line.add(args[i]);
		}
		// Every line is checked before any runs, so a wrong name in a later command prints the
		// usage without running the earlier ones. An empty line also prints the usage; it comes
		// from no arguments, a trailing "," or ",,".
		for (int i = 0; i < lines.size(); i++) {
			List l = (List) lines.get(i);
			if (l.isEmpty() || command((String) l.get(0)) == null) {
				StringBuffer b = new StringBuffer("usage: java -jar example.jar <workspace-dir> <command> [args] [, <command> [args]]...\ncommands:");
				for (int j = 0; j < COMMANDS.length; j++)
					b.append(' ').append(COMMANDS[j][0]);
				System.out.println(b);
				return new Integer(2);
			}
		}
		for (int i = 0; i < lines.size(); i++) {
			List l = (List) lines.get(i);
			System.out.println("> " + l);
			try {
				// The name is passed along because one Command class serves several names. The
				// arguments are a view of the line after its name.
				command((String) l.get(0)).run((String) l.get(0), l.subList(1, l.size()));
			} catch (Throwable t) {
				// Any Throwable, Errors too, stops the remaining commands. The trace goes to
				// stdout, interleaved with the commands' output.
				t.printStackTrace(System.out);
				return new Integer(1);
			}
		}
		return IApplication.EXIT_OK;
	}

	/** Returns the command of that name, or null. */
	private static Command command(String name) {
		// The first matching entry wins, so a name repeated further down COMMANDS is never
		// reached.
		for (int i = 0; i < COMMANDS.length; i++)
			if (COMMANDS[i][0].equals(name))
				return (Command) COMMANDS[i][1];
		return null;
	}

	public void stop() {
		// nothing to stop: the commands run on the application's thread
	}
}
