package nl.valririo.HetWeer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * Starts the YQL replacement (stubs/yql) as its own process once for the test JVM; it ends with this JVM.
 */
public final class YqlServerProcess {
    private YqlServerProcess() {
    }

    public static void start() throws Exception {
        // Another listener already on port 443, such as one started earlier, is reused rather than
        // started twice.
        if (listening())
            return;
        new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/yql/YqlServer.java",
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))
                .redirectErrorStream(true).redirectOutput(new File("target/yql.log")).start();
        // Waits up to 300 × 100 ms = 30 s for the port, with no error if it never opens.
        for (int i = 0; i < 300 && !listening(); i++)
            Thread.sleep(100);
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
