package bps.core.application;

import java.io.File;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRegistration;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.support.ResourcePropertySource;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Stand-in for the host platform's start: embedded Tomcat on the port of setting bps.port, with
 * src/main/webapp as its web root, the sign-in filter and a Spring MVC dispatcher over the
 * modules, in one application context (PlatformConfig, WebConfig, SecurityConfig).
 */
public class Launcher {

    private final Tomcat tomcat = new Tomcat();
    private final AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();

    public static void main(String[] args) throws Exception {
        Launcher launcher = start();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        launcher.tomcat.getServer().await();
    }

    /**
     * Starts the platform; system properties set before override bps.properties.
     */
    public static Launcher start() throws Exception {
        Launcher launcher = new Launcher();
        launcher.run();
        return launcher;
    }

    private void run() throws Exception {
        StandardEnvironment env = new StandardEnvironment();
        env.getPropertySources().addLast(new ResourcePropertySource("classpath:bps.properties"));
        File dataDir = new File(env.resolveRequiredPlaceholders("${bps.data.dir}"));
        tomcat.setBaseDir(new File(dataDir, "tomcat").getAbsolutePath());
        tomcat.setPort(Integer.parseInt(env.getRequiredProperty("bps.port")));
        tomcat.getConnector();
        Context webapp = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        ((StandardJarScanner) webapp.getJarScanner()).setScanManifest(false);
        context.register(PlatformConfig.class, WebConfig.class, SecurityConfig.class);
        webapp.addServletContainerInitializer((classes, servletContext) -> {
            servletContext.addListener(new ContextLoaderListener(context));
            servletContext.addFilter("characterEncodingFilter", new CharacterEncodingFilter("UTF-8", true))
                    .addMappingForUrlPatterns(null, false, "/*");
            servletContext.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain"))
                    .addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST, DispatcherType.ERROR), false, "/*");
            ServletRegistration.Dynamic dispatcher = servletContext.addServlet("dispatcher",
                    new DispatcherServlet(new AnnotationConfigWebApplicationContext()));
            dispatcher.setLoadOnStartup(1);
            dispatcher.addMapping("/");
            dispatcher.setMultipartConfig(new MultipartConfigElement("", 50 * 1024 * 1024, 100 * 1024 * 1024, 0));
        }, null);
        tomcat.start();
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    public WebApplicationContext getContext() {
        return context;
    }

    public void stop() {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (LifecycleException e) {
            throw new IllegalStateException(e);
        }
    }
}
