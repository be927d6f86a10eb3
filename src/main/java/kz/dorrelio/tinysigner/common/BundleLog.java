package kz.dorrelio.tinysigner.common;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * The bundle's log: writes through the OSGi LogService found in the bundle's context.
 */
public enum BundleLog {
    LOG;

    private volatile LogService logService;

    /**
     * Finds the LogService; throws when the host offers none, so the bundle does not start.
     */
    public void discoverLogService() {
        BundleContext context = FrameworkUtil.getBundle(BundleLog.class).getBundleContext();
        ServiceReference<LogService> reference = context.getServiceReference(LogService.class);
        if (reference == null) {
            throw new IllegalStateException("no log service");
        }
        logService = context.getService(reference);
    }

    public void info(String message) {
        log(LogService.LOG_INFO, message, null);
    }

    public void error(String message, Throwable e) {
        log(LogService.LOG_ERROR, message, e);
    }

    /**
     * Before the LogService is found, messages go to standard error.
     */
    public void log(int level, String message, Throwable e) {
        LogService service = logService;
        if (service != null) {
            service.log(level, message, e);
        } else {
            System.err.println(message);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
