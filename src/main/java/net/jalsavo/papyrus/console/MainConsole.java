/*
 * Serves the console shell over TCP. The shared instance starts a server on a port and wraps each
 * accepted connection in a ShellStream. It passes each received line to the ConsoleShell and
 * writes back the result followed by a "$ " prompt. Every method locks on this instance, so the
 * server, the shell and the stream list change together.
 */
package net.jalsavo.papyrus.console;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKStream;
import net.jalsavo.papyrus.basekit.BKTcpServer;
import net.jalsavo.papyrus.basekit.NSArray;
import net.jalsavo.papyrus.basekit.NSRunLoop;
import net.jalsavo.papyrus.basekit.NSString;

public class MainConsole implements BKTcpServer.Delegate, ShellStream.Delegate {

	private static MainConsole sMainConsole;


	/**
	 * The instance is created lazily without locking, so the first call should happen on a single
	 * thread.
	 */
	public static MainConsole getMainConsole() {
		if (sMainConsole == null) {
			sMainConsole = new MainConsole();
		}
		return sMainConsole;
	}


	protected BKTcpServer mServer;
	protected ConsoleShell mShell;
	protected ArrayList<ShellStream> mStreams;


    public void startWithShell(ConsoleShell shell, int port) {
        synchronized (this) {
            BKTcpServer server = new BKTcpServer();
            server.setDelegate(this);
            server.setPort(port);
            // The run loop is attached only if the server starts. The fields below are set either
            // way.
            if (server.start()) {
                server.attachRunLoop(NSRunLoop.getCurrentRunLoop());
            }
            mServer = server;
            mShell = shell;
            mStreams = new ArrayList<ShellStream>();
        }
    }

    public void stop() {
        synchronized (this) {
            for (ShellStream stream : NSArray.safeArray(mStreams)) {
                stream.close();
            }
            mServer.stop();
            mServer = null;
            mShell = null;
            mStreams = null;
        }
    }


	public void writeMessage(String message) {
        synchronized (this) {
            // Sends the message to every connected client, each time followed by a newline.
            for (ShellStream stream : NSArray.safeArray(mStreams)) {
                stream.sendMessage(message);
                stream.sendMessage("\n");
            }
        }
	}


	// BKTcpServer.Delegate

	// override
	public void tcpServerDidAcceptConnectionWithStream(BKTcpServer server, BKStream inputStream) {
        synchronized (this) {
            ShellStream stream = new ShellStream(inputStream);
            stream.setDelegate(this);
            stream.attachRunLoop(NSRunLoop.getCurrentRunLoop());
            // Sends the first prompt when the connection is accepted. After that, each handled
            // line ends with a new prompt.
            stream.sendMessage("$ ");
            mStreams.add(stream);
        }
    }


	// ShellStream.Delegate

	// override
	public void shellStreamDidReceiveLine(ShellStream stream, String line) {
        synchronized (this) {
            String message = null;
            // An empty line runs nothing but still gets a fresh prompt.
            if (line.length() > 0) {
                message = mShell.executeCommand(line);
            }
            if (message != null) {
                // Trimming the output and adding exactly one newline keeps the prompt on its own
                // line, whatever the command's output ends with.
                message = NSString.getStringByTrimmingWhitespaces(message);
                stream.sendMessage(message);
                stream.sendMessage("\n");
            }
            stream.sendMessage("$ ");
        }
    }

	// override
	public void shellStreamDidCloseWithError(ShellStream stream, int errorCode) {
        synchronized (this) {
            // Removing the closed stream stops writeMessage from writing to it again.
            mStreams.remove(stream);
        }
    }
}
