package org.daltalia.runtime;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public final class Launcher
{
    public static void main(String[] args) throws Exception
    {
        start(8080).join();
    }

    public static Server start(int port) throws Exception
    {
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        context.setTempDirectory(new File("target/work"));
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }
}
