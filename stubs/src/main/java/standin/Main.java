// Stand-in for a Bukkit server's start (none can be had here): loads the plug-in jars named, then
// runs console lines from standard input until "stop" or the end of the input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInServer server = new StandInServer(new File("."), out);
        for (String jar : args) {
            server.loadPlugin(new File(jar));
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.line(line)) {
            // each line has run, with its tick
        }
        server.stop();
        // Plug-in threads such as bStats' timer would keep the JVM alive, as on a real server.
        System.exit(0);
    }
}
