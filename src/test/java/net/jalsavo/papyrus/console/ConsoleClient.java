package net.jalsavo.papyrus.console;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * A developer's terminal on the debug console: a TCP connection to 127.0.0.1:8888, where a
 * debuggable build listens once it has started. The console runs on the app's main looper, which
 * is left to run while an answer is awaited.
 */
public final class ConsoleClient implements AutoCloseable {
    private final Socket mSocket;
    private final InputStream mIn;
    private final OutputStream mOut;
    final String greeting;

    public ConsoleClient() throws IOException {
        mSocket = new Socket("127.0.0.1", 8888);
        mSocket.setSoTimeout(50);
        mIn = mSocket.getInputStream();
        mOut = mSocket.getOutputStream();
        greeting = readUntilPrompt();
    }

    /** Sends one line; returns what the console answers before its next prompt. */
    public String run(String command) throws IOException {
        mOut.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        mOut.flush();
        String answer = readUntilPrompt();
        return answer.endsWith("$ ") ? answer.substring(0, answer.length() - 2).trim() : answer;
    }

    private String readUntilPrompt() throws IOException {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        for (int i = 0; i < 200 && !text.toString().endsWith("$ "); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                int length = mIn.read(buffer);
                if (length < 0) {
                    break;
                }
                text.append(new String(buffer, 0, length, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException nothingYet) {
                // keep the looper running
            }
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        mSocket.close();
    }
}
