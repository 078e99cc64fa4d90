/*
 * Console shell that, when constructed, registers app, catalog and book commands, each created
 * from its class by BaseKit.createObjectForClass and cast to ShellCommand.
 */
package net.jalsavo.storebase;

import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.console.ConsoleShell;
import net.jalsavo.papyrus.console.ShellCommand;

public class BookAppConsoleShell extends ConsoleShell {
	public BookAppConsoleShell() {
		registerCommandForClass(AppShellCommand.class);
		registerCommandForClass(CatalogShellCommand.class);
		registerCommandForClass(BookShellCommand.class);
	}

	protected void registerCommandForClass(Class cls) {
		ShellCommand command = (ShellCommand) BaseKit.createObjectForClass(cls);
		registerCommand(command);
	}
}
