package request;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.CaptureResultListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import params.RequestParamsBuilder;

/**
 * A camera2 request in layers: a builder made from another one applies that one's values,
 * targets and result listeners first, then its own, so a copy can change a value without
 * touching the builder it came from.
 */
@RequiresApi(api = 21)
public class CaptureRequestBuilder {

    private final CameraDevice cameraDevice;
    private final CaptureRequestBuilder parent;
    private final Map<CaptureRequest.Key<?>, Object> values = new LinkedHashMap<>();
    private final Set<Surface> targets = new LinkedHashSet<>();
    private final List<CaptureResultListener<CaptureResult>> listeners = new ArrayList<>();

    public CaptureRequestBuilder(CameraDevice cameraDevice) {
        this.cameraDevice = cameraDevice;
        this.parent = null;
    }

    public CaptureRequestBuilder(CaptureRequestBuilder parent) {
        this.cameraDevice = parent.cameraDevice;
        this.parent = parent;
    }

    public <T> void set(CaptureRequest.Key<T> key, T value) {
        values.put(key, value);
    }

    public void addTarget(Surface surface) {
        targets.add(surface);
    }

    public void addParams(RequestParamsBuilder params) {
        listeners.add(params.getListener());
    }

    /** Writes the values of this layer (after those of the layers under it) into the request. */
    @SuppressWarnings("unchecked")
    protected void configure(CaptureRequest.Builder builder) {
        if (parent != null) {
            parent.configure(builder);
        }
        for (Map.Entry<CaptureRequest.Key<?>, Object> entry : values.entrySet()) {
            builder.set((CaptureRequest.Key<Object>) entry.getKey(), entry.getValue());
        }
    }

    private void collect(Set<Surface> allTargets, List<CaptureResultListener<CaptureResult>> allListeners) {
        if (parent != null) {
            parent.collect(allTargets, allListeners);
        }
        allTargets.addAll(targets);
        allListeners.addAll(listeners);
    }

    /** The request from the given template (CameraDevice.TEMPLATE_*) with every layer applied. */
    public CaptureRequest build(int template) throws CameraAccessException {
        CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(template);
        configure(builder);
        Set<Surface> allTargets = new LinkedHashSet<>();
        collect(allTargets, new ArrayList<CaptureResultListener<CaptureResult>>());
        for (Surface surface : allTargets) {
            builder.addTarget(surface);
        }
        return builder.build();
    }

    /** Hands each partial and final result of the request to the listeners of every layer. */
    public CameraCaptureSession.CaptureCallback createCallback() {
        final List<CaptureResultListener<CaptureResult>> allListeners = new ArrayList<>();
        collect(new LinkedHashSet<Surface>(), allListeners);
        return new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
                for (CaptureResultListener<CaptureResult> listener : allListeners) {
                    listener.onCaptureResult(partialResult);
                }
            }

            @Override
            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                for (CaptureResultListener<CaptureResult> listener : allListeners) {
                    listener.onCaptureResult(result);
                }
            }
        };
    }
}
