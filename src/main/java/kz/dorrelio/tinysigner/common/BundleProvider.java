package kz.dorrelio.tinysigner.common;

import java.security.Provider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The crypto provider the host offers as a java.security.Provider service.
 */
public enum BundleProvider {
    KALKAN;

    private volatile Provider provider;

    /**
     * Finds the provider service; throws when the host offers none, so the bundle does not start.
     */
    public void discoverProviderService() {
        BundleContext context = FrameworkUtil.getBundle(BundleProvider.class).getBundleContext();
        ServiceReference<Provider> reference = context.getServiceReference(Provider.class);
        if (reference == null) {
            throw new IllegalStateException("no provider service");
        }
        provider = context.getService(reference);
    }

    public Provider getProvider() {
        return provider;
    }
}
