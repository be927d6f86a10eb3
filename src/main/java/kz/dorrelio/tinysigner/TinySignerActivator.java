/*
 * Starts the bundle inside an OSGi framework by finding the provider and log services and
 * registering one ModuleService, tagged with a "module" property. The service handler parses a
 * JSON request with "method" and "args" fields and decodes args[0] through Gson into a parameter
 * object. It then dispatches to a single shared TinySigner and returns its JSON string. Concurrent
 * work is refused with MODULE_IN_PROCESS based on TinySigner.inProcess, and thrown exceptions
 * become error responses instead of escaping the handler.
 */
package kz.dorrelio.tinysigner;

import com.google.gson.Gson;

import java.util.Hashtable;

import kz.dorrelio.tinysigner.common.BundleLog;
import kz.dorrelio.tinysigner.common.BundleProvider;
import kz.dorrelio.tinysigner.entities.ErrorCode;
import kz.dorrelio.tinysigner.entities.RespObj;
import kz.dorrelio.tinysigner.entities.request.DownloadProgressParameters;
import kz.dorrelio.tinysigner.entities.request.SignParameters;
import kz.dorrelio.tinysigner.exception.InvalidParametersException;
import kz.gov.pki.osgi.layer.api.ModuleService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class TinySignerActivator implements BundleActivator {

    /**
     * Any discovery or registration failure is logged and rethrown as a plain Exception, so the
     * framework sees that start failed.
     */
    public void start(BundleContext bundleContext) throws Exception {
        try {
            BundleProvider.KALKAN.discoverProviderService();
            BundleLog.LOG.discoverLogService();
            registerService(bundleContext);
        } catch (Exception e) {
            BundleLog.LOG.error(e.getMessage(), e);
            throw new Exception("Can not start bundle TinySign!");
        }
    }

    private void registerService(BundleContext context) {
        // All service calls share this one instance, so its synchronized methods serialize on a
        // single monitor.
        TinySigner tinySigner = new TinySigner();
        Hashtable<String, String> props = new Hashtable<>();
        props.put("module", "kz.dorrelio.tinysigner");
        context.registerService(ModuleService.class.getName(), (ModuleService) (jsonString, headers) -> {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A missing "method" key makes getString throw, and the generic catch turns that
                // into a GENERAL error.
                String mname = jsonObject.getString("method");
                JSONArray args = jsonObject.optJSONArray("args");
                if (args == null) {
                    return getErrorResponse(null, "args parameter is not set", ErrorCode.INVALID_ARGS);
                }
                // args[0] must be a JSON string; any other type fails the cast and yields a
                // GENERAL error.
                String parametersJson = (String) args.get(0);
                Gson gson = new Gson();
                switch (mname) {
                    case "signFileUrl":
                        SignParameters signParameters = gson.fromJson(parametersJson, SignParameters.class);
                        // This quick busy check runs outside TinySigner's lock;
                        // checkSignParameters re-checks the flag once inside.
                        if (TinySigner.inProcess) {
                            return getErrorResponse(signParameters.getProcessId(), "module already in process", ErrorCode.MODULE_IN_PROCESS);
                        } else {
                            return tinySigner.signFileUrl(signParameters);
                        }
                    case "signFile":
                        signParameters = gson.fromJson(parametersJson, SignParameters.class);
                        if (TinySigner.inProcess) {
                            return getErrorResponse(signParameters.getProcessId(), "module already in process", ErrorCode.MODULE_IN_PROCESS);
                        } else {
                            // The base64 file comes from args[1]; if it is absent, JSONArray.get
                            // throws and the call ends as a GENERAL error.
                            String fileBase64 = (String) args.get(1);
                            signParameters.setFileBase64(fileBase64);
                            return tinySigner.signFile(signParameters);
                        }
                    case "signFileLocal":
                        signParameters = gson.fromJson(parametersJson, SignParameters.class);
                        if (TinySigner.inProcess) {
                            return getErrorResponse(signParameters.getProcessId(), "module already in process", ErrorCode.MODULE_IN_PROCESS);
                        } else {
                            return tinySigner.signFileLocal(signParameters);
                        }
                    case "tsAuth":
                        signParameters = gson.fromJson(parametersJson, SignParameters.class);
                        // The auth payload is read from args[1] before the busy check, so a
                        // missing payload fails even when the module is busy.
                        String authDataToSign = (String) args.get(1);
                        signParameters.setAuthSignData(authDataToSign);
                        if (TinySigner.inProcess) {
                            return getErrorResponse(signParameters.getProcessId(), "module already in process", ErrorCode.MODULE_IN_PROCESS);
                        } else {
                            return tinySigner.signForAuth(signParameters);
                        }
                    case "downloadProgress":
                        DownloadProgressParameters downloadProgressParameters = gson.fromJson(parametersJson, DownloadProgressParameters.class);
                        // While busy, a call whose process id already has a controller is let
                        // through, which lets follow-up "update" and "sign" steps of the running
                        // session proceed.
                        if (TinySigner.inProcess && TinySigner.reqIdToController.get(downloadProgressParameters.getProcessId()) == null) {
                            return getErrorResponse(downloadProgressParameters.getProcessId(), "module already in process", ErrorCode.MODULE_IN_PROCESS);
                        } else {
                            String fileBase64 = null;
                            if (args.length() > 1) {
                                fileBase64 = (String) args.get(1);
                            }
                            return tinySigner.downloadProgress(downloadProgressParameters, fileBase64);
                        }
                    case "upModuleWindow":
                        // Requires a running process with a registered controller; otherwise
                        // MODULE_NOT_IN_PROCESS is returned.
                        if (!TinySigner.inProcess || TinySigner.reqIdToController.isEmpty()) {
                            return getErrorResponse(null, "no window to up", ErrorCode.MODULE_NOT_IN_PROCESS);
                        }
                        return tinySigner.upModuleWindow();
                    default:
                        return getErrorResponse(null, "no such method: " + mname, ErrorCode.INVALID_MODULE_METHOD_NAME);
                }
            } catch (InvalidParametersException e) {
                // Parameter failures map to INVALID_ARGS with no process id, and that error
                // response also clears the busy flag.
                BundleLog.LOG.error(e.getMessage(), e);
                return getErrorResponse(null, e.getMessage(), ErrorCode.INVALID_ARGS);
            } catch (Exception e) {
                BundleLog.LOG.error(e.getMessage(), e);
                return getErrorResponse(null, e.getMessage(), ErrorCode.GENERAL);
            }
        }, props);
    }

    private String getErrorResponse(String reqId, String msg, ErrorCode errorCode) {
        // Every error response clears inProcess, except a MODULE_IN_PROCESS rejection, which leaves
        // the running process busy.
        if (errorCode != ErrorCode.MODULE_IN_PROCESS) {
            TinySigner.inProcess = false;
        }
        // Builds the same RespObj shape as TinySigner's responses, so callers parse errors and
        // results alike.
        RespObj<String> responseForJS = new RespObj<>(errorCode.getErrorCode());
        responseForJS.setErrorMessage(msg);
        responseForJS.setProcessId(reqId);
        return JSONObject.wrap(responseForJS).toString();
    }

    /**
     * Nothing to release here; the framework unregisters the bundle's services when the bundle
     * stops.
     */
    public void stop(BundleContext bundleContext) throws Exception {
    }
}
