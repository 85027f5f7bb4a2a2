package com.calvodex.ads.fw.host;

import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.wsmfw.ids.authn.base.common.filters.AuthnSubFilter;
import com.calvodex.wsmfw.ids.authn.base.onpremise.taskengine.CleanupTask;
import com.calvodex.wsmfw.ids.core.client.filters.IDSFilter;

import java.io.File;
import java.io.FileReader;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.LifeCycle;

/**
 * Stand-in for the host program that loads the module (the start): opens the database through
 * the persistence stand-in, runs Jetty on 127.0.0.1 with the host's security stand-in and the
 * module's IDSFilter on every path, and runs CleanupTask on a schedule (the task engine stand-in).
 */
public class HostLauncher {
    private static final Logger LOGGER = Logger.getLogger(HostLauncher.class.getName());

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("ids.port", 8080), args).join();
    }

    /** Starts the host on the port (0 picks a free one), after running the SQL files as input data. */
    public static Server start(int port, String... sqlFiles) throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", System.getProperty("user.dir"));
        }
        String serverHome = System.getProperty("server.home");
        Persistence persistence = Persistence.getInstance();
        for (String sqlFile : sqlFiles) {
            persistence.runScript(new FileReader(sqlFile));
        }

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setResourceBase(new File(serverHome, "stubs/webapp").getAbsolutePath());
        context.addFilter(HostSecurityFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder idsFilter = context.addFilter(IDSFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        idsFilter.setInitParameter("resource-config", "/resources.xml");
        idsFilter.setInitParameter("authn-filter", AuthnSubFilter.class.getName());
        context.addServlet(HostServlet.class, "/");
        server.setHandler(context);
        server.start();

        ScheduledExecutorService taskEngine = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "task-engine");
            thread.setDaemon(true);
            return thread;
        });
        long cleanupSeconds = Long.getLong("ids.cleanup.seconds", 60L);
        taskEngine.scheduleAtFixedRate(() -> {
            try {
                new CleanupTask().executeTask(new TaskContext());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "HostLauncher: CleanupTask failed - ", e);
            }
        }, cleanupSeconds, cleanupSeconds, TimeUnit.SECONDS);
        server.addEventListener(new LifeCycle.Listener() {
            @Override
            public void lifeCycleStopped(LifeCycle event) {
                taskEngine.shutdownNow();
            }
        });
        LOGGER.log(Level.INFO, "HostLauncher: listening on http://127.0.0.1:{0}", String.valueOf(connector.getLocalPort()));
        return server;
    }
}
