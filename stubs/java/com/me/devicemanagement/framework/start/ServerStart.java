// Stand-in for the host server: opens the database, lays the server home, runs the EDR service and serves it over HTTP.
package com.me.devicemanagement.framework.start;

import com.adventnet.client.components.table.web.ViewServlet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.edr.core.service.EDRCoreService;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.DELETE;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class ServerStart {

    private static final Logger LOGGER = Logger.getLogger("ServerStart");

    private final EDRCoreService service = new EDRCoreService();
    private ScheduledExecutorService scheduler;
    private Server server;

    public static void main(String[] args) throws Exception {
        ServerStart start = new ServerStart();
        start.start();
        Runtime.getRuntime().addShutdownHook(new Thread(start::stop));
        start.server.join();
    }

    /** Settings: system properties edr.db.url, server.home and edr.port (0 takes a free port). */
    public int start() throws Exception {
        String home = new File(System.getProperty("server.home", "target/server-home")).getAbsolutePath();
        // the module joins server.home and its folders with plain string joining
        System.setProperty("server.home", home + File.separator);
        PersistenceImpl.init(System.getProperty("edr.db.url", "jdbc:h2:file:" + home + "/db/edr;AUTO_SERVER=TRUE"));
        for (String folder : new String[]{"host-sql", "edr-module/sql"}) {
            for (Path script : resourceFiles(folder)) {
                PersistenceImpl.getInstance().runScript(new String(Files.readAllBytes(script), StandardCharsets.UTF_8));
            }
        }
        Path conf = Paths.get(ServerStart.class.getResource("/conf").toURI());
        for (Path file : resourceFiles("conf")) {
            Path target = Paths.get(home, "conf").resolve(conf.relativize(file).toString());
            if (!Files.exists(target)) {
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }

        service.synchronousCreate(new WritableDataObject());
        service.synchronousStart();

        server = new Server(new InetSocketAddress("127.0.0.1", Integer.getInteger("edr.port", 8020)));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(home);
        for (Map.Entry<Object, Object> servlet : settings("servlets").entrySet()) {
            context.addServlet(new ServletHolder((HttpServlet) Class.forName((String) servlet.getKey()).getDeclaredConstructor().newInstance()), (String) servlet.getValue());
        }
        ServletHolder viewPage = new ServletHolder(new ViewServlet());
        context.addServlet(viewPage, "/views/*");
        context.addServlet(viewPage, "/graphs/*");
        for (Map.Entry<String, Set<Class<?>>> api : JerseyControllerLoader.getInstance().getControllerClasses().entrySet()) {
            ResourceConfig config = new ResourceConfig(api.getValue()).register(new SignInFilter());
            context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/" + api.getKey() + "/*");
        }
        context.addServlet(new ServletHolder(new ServletContainer(new ResourceConfig(CustomGroups.class).register(new SignInFilter()))), "/host/*");
        server.setHandler(context);
        server.start();
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.setProperty("edr.port", String.valueOf(port));

        scheduler = Executors.newSingleThreadScheduledExecutor();
        for (Map.Entry<Object, Object> task : settings("schedules").entrySet()) {
            SchedulerExecutionInterface job = (SchedulerExecutionInterface) Class.forName((String) task.getKey()).getDeclaredConstructor().newInstance();
            long period = Long.parseLong((String) task.getValue());
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    job.executeTask(new Properties());
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "Scheduled task failed: " + task.getKey(), t);
                }
            }, period, period, TimeUnit.SECONDS);
        }
        LOGGER.log(Level.INFO, "Serving on http://127.0.0.1:{0}/", String.valueOf(port));
        return port;
    }

    public void stop() {
        try {
            scheduler.shutdownNow();
            server.stop();
            DCQueueHandler.drain();
            service.synchronousStop();
            service.synchronousDestroy();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stop failed", e);
        }
    }

    /** The login named, with its roles from the host's Aaa tables; null when none is named or it is not known. */
    public static User findUser(String login) {
        if (login == null) {
            return null;
        }
        try (Connection con = PersistenceImpl.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT LOGIN_ID, USER_ID FROM AaaLogin WHERE NAME = ?")) {
            ps.setString(1, login);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                long loginId = rs.getLong(1);
                return new User(login, loginId, rs.getLong(2), DMUserHandler.getRoles(loginId));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The module's settings file /edr-module/<name>.properties (UTF-8). */
    public static Properties settings(String name) {
        Properties props = new Properties();
        try (InputStream in = ServerStart.class.getResourceAsStream("/edr-module/" + name + ".properties")) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }

    private static Set<Path> resourceFiles(String folder) throws Exception {
        Set<Path> files = new TreeSet<>();
        for (URL url : java.util.Collections.list(ServerStart.class.getClassLoader().getResources(folder))) {
            try (Stream<Path> walk = Files.walk(Paths.get(url.toURI()))) {
                walk.filter(Files::isRegularFile).forEach(files::add);
            }
        }
        return files;
    }

    /** The host's group screens: a group's members edited ({"added": [...], "removed": [...]}) or the group deleted. */
    @javax.ws.rs.Path("customGroups/{groupId}")
    public static class CustomGroups {

        @PUT
        @CustomerSegmented
        public void modify(@PathParam("groupId") Long groupId, Map<String, List<Long>> members) throws DataAccessException {
            CustomGroupHandler.getInstance().modifyGroupMembers(CustomerInfoUtil.getInstance().getCustomerId(), groupId,
                    members.getOrDefault("added", List.of()), members.getOrDefault("removed", List.of()));
        }

        @DELETE
        @CustomerSegmented
        public void delete(@PathParam("groupId") Long groupId) throws DataAccessException {
            CustomGroupHandler.getInstance().deleteGroup(CustomerInfoUtil.getInstance().getCustomerId(), groupId);
        }
    }

    /**
     * Plain sign-in: the header X-Login names the login, whose roles come from the host's Aaa
     * tables; a request without a known login is refused (401). For @CustomerSegmented methods the customer comes from the query customerId or the
     * header X-Customer, else the default customer.
     */
    static class SignInFilter implements ContainerRequestFilter, ContainerResponseFilter {

        @Context
        private ResourceInfo resourceInfo;

        @Override
        public void filter(ContainerRequestContext request) {
            CustomerInfoUtil.CURRENT_CUSTOMER.remove();
            ApiFactoryProvider.CURRENT_USER.remove();
            User user = findUser(request.getHeaderString("X-Login"));
            if (user == null) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                return;
            }
            ApiFactoryProvider.CURRENT_USER.set(user);
            request.setSecurityContext(new SecurityContext() {
                public Principal getUserPrincipal() {
                    return user;
                }

                public boolean isUserInRole(String role) {
                    return user.getAllRoles().contains(role);
                }

                public boolean isSecure() {
                    return false;
                }

                public String getAuthenticationScheme() {
                    return "X-Login";
                }
            });
            if (resourceInfo.getResourceMethod() != null && resourceInfo.getResourceMethod().isAnnotationPresent(CustomerSegmented.class)) {
                String customer = request.getUriInfo().getQueryParameters().getFirst("customerId");
                customer = customer != null ? customer : request.getHeaderString("X-Customer");
                Long customerId = customer != null ? Long.valueOf(customer) : CustomerInfoUtil.getInstance().getCustomerId();
                CustomerInfoUtil.CURRENT_CUSTOMER.set(customerId);
                request.setProperty("customerId", customerId);
            }
        }

        @Override
        public void filter(ContainerRequestContext request, javax.ws.rs.container.ContainerResponseContext response) {
            CustomerInfoUtil.CURRENT_CUSTOMER.remove();
            ApiFactoryProvider.CURRENT_USER.remove();
        }
    }
}
