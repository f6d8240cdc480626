package org.daltalia.runtime;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the application, the web application of <code>src/main/webapp</code>, in an embedded Jetty.
 * To be run from the project root.
 */
public final class Launcher
{
    private Launcher()
    {
        // Empty
    }

    /**
     * Start the application on port 8080
     * @param args unused
     * @throws Exception if the server cannot start
     */
    public static void main(String[] args) throws Exception
    {
        // join() blocks until the server stops, which keeps the process alive.
        start(8080).join();
    }

    /**
     * Start the application
     * @param port the HTTP port, 0 for any free port
     * @return the started server
     * @throws Exception if the server cannot start
     */
    public static Server start(int port) throws Exception
    {
        // Both paths are relative to the working directory, hence the need to run from the project
        // root.
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Classes load from the parent loader first, before the webapp's own.
        context.setParentLoaderPriority(true);
        File workDirectory = new File("target/work");
        // Its result is ignored: an existing directory is fine.
        workDirectory.mkdirs();
        context.setTempDirectory(workDirectory);

        // Port 0 lets the system choose; callers read the real port from the connector.
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }
}
