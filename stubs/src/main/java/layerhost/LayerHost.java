// Stand-in for the signing-layer host program: runs an OSGi framework with the module bundle and passes JSON to it.
package layerhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

/**
 * Starts Apache Felix with the stand-in {@code kz.gov.pki.*} packages and {@code org.osgi.service.log} as system
 * packages, registers a {@code KALKAN} provider and a console log service, installs and starts the module bundle
 * and finds its {@link ModuleService}. Also starts the OCSP/TSA stand-ins unless their URLs are set.
 * <p>
 * Command line: {@code java -cp stubs.jar:lib/* layerhost.LayerHost bundle.jar}; one JSON request per stdin line,
 * each run on its own thread, one answer line per request on stdout. Everything else goes to stderr.
 */
public final class LayerHost {

    public static final String MODULE_FILTER = "(module=kz.dorrelio.tinysigner)";

    private final Framework framework;
    private final Path storage;
    private final Bundle bundle;
    private final ModuleService module;

    private LayerHost(Framework framework, Path storage, Bundle bundle, ModuleService module) {
        this.framework = framework;
        this.storage = storage;
        this.bundle = bundle;
        this.module = module;
    }

    /**
     * Starts the framework and the bundle; throws (after stopping the framework) if the bundle does not start
     * or registers no module service.
     */
    public static LayerHost start(File bundleJar) throws Exception {
        NcaServices.startUnlessConfigured();
        Path storage = Files.createTempDirectory("layerhost-felix");
        Map<String, Object> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, systemPackagesExtra());
        Framework framework = new FrameworkFactory().newFramework(config);
        try {
            framework.start();
            BundleContext context = framework.getBundleContext();
            Provider provider = new KalkanProvider();
            if (Security.getProvider(provider.getName()) == null) {
                Security.addProvider(provider);
            }
            context.registerService(Provider.class, provider, new Hashtable<>());
            context.registerService(LogService.class, new ConsoleLog(), new Hashtable<>());
            Bundle bundle = context.installBundle(bundleJar.getAbsoluteFile().toURI().toString());
            bundle.start();
            Collection<ServiceReference<ModuleService>> refs =
                    context.getServiceReferences(ModuleService.class, MODULE_FILTER);
            if (refs.isEmpty()) {
                throw new IllegalStateException("bundle " + bundle.getSymbolicName() + " registered no ModuleService "
                        + MODULE_FILTER);
            }
            return new LayerHost(framework, storage, bundle, context.getService(refs.iterator().next()));
        } catch (Exception | Error e) {
            stopFramework(framework, storage);
            throw e;
        }
    }

    /** Passes one JSON request to the module and returns its answer. */
    public String call(String json) {
        return module.process(json, new HashMap<>());
    }

    public void stop() {
        stopFramework(framework, storage);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java layerhost.LayerHost <bundle.jar>");
            System.exit(2);
        }
        // stdout carries only the answers; anything else printed to it (framework, bundle) goes to stderr
        PrintStream answers = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);
        LayerHost host;
        try {
            host = start(new File(args[0]));
        } catch (Exception e) {
            System.err.println("The bundle did not start: " + e);
            e.printStackTrace();
            System.exit(1);
            return;
        }
        System.err.println(host.bundle.getSymbolicName() + " " + stateName(host.bundle.getState()));
        List<Thread> calls = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                String request = line;
                Thread t = new Thread(() -> {
                    String answer = host.call(request);
                    synchronized (answers) {
                        answers.println(answer);
                    }
                }, "module-call");
                calls.add(t);
                t.start();
            }
        }
        for (Thread t : calls) {
            t.join();
        }
        host.stop();
        System.exit(0);
    }

    /** Every kz.gov.pki.* package next to ModuleService (stubs jar or classes dir) plus the log service API. */
    private static String systemPackagesExtra() throws IOException, URISyntaxException {
        Path source = Path.of(ModuleService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        TreeSet<String> packages = new TreeSet<>();
        List<String> classes = new ArrayList<>();
        if (Files.isDirectory(source)) {
            try (Stream<Path> files = Files.walk(source)) {
                files.forEach(p -> classes.add(source.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        } else {
            try (JarFile jar = new JarFile(source.toFile())) {
                jar.stream().forEach(e -> classes.add(e.getName()));
            }
        }
        for (String name : classes) {
            if (name.startsWith("kz/gov/pki/") && name.endsWith(".class")) {
                packages.add(name.substring(0, name.lastIndexOf('/')).replace('/', '.'));
            }
        }
        packages.add("org.osgi.service.log;version=1.3.0");
        return String.join(",", packages);
    }

    private static void stopFramework(Framework framework, Path storage) {
        try {
            framework.stop();
            framework.waitForStop(10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (Stream<Path> files = Files.walk(storage)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // a leftover temp dir is harmless
        }
    }

    private static String stateName(int state) {
        switch (state) {
            case Bundle.ACTIVE: return "ACTIVE";
            case Bundle.RESOLVED: return "RESOLVED";
            case Bundle.INSTALLED: return "INSTALLED";
            case Bundle.STARTING: return "STARTING";
            case Bundle.STOPPING: return "STOPPING";
            default: return "UNINSTALLED";
        }
    }

    /** LogService 1.3 printing level, message and stack trace to stderr. */
    private static final class ConsoleLog implements LogService {
        @Override
        public void log(int level, String message) {
            log(null, level, message, null);
        }

        @Override
        public void log(int level, String message, Throwable exception) {
            log(null, level, message, exception);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public void log(ServiceReference sr, int level, String message) {
            log(sr, level, message, null);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public void log(ServiceReference sr, int level, String message, Throwable exception) {
            String name = level == LOG_ERROR ? "ERROR" : level == LOG_WARNING ? "WARNING"
                    : level == LOG_INFO ? "INFO" : level == LOG_DEBUG ? "DEBUG" : "LEVEL " + level;
            synchronized (System.err) {
                System.err.println("[" + name + "] " + message);
                if (exception != null) {
                    exception.printStackTrace(System.err);
                }
            }
        }
    }
}
