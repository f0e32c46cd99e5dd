/*
 * Detects shaking from accelerometer readings by tracking how much the length of the acceleration
 * vector changes between consecutive events. A change above the threshold calls onShake with that
 * change. The first quiet event more than two seconds after the last such change calls onShakeEnd.
 * Events reach onSensorChanged only after start has registered the detector.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shake detector
 */

public class ShakeDetector extends AbstractSensorDetector {

    /**
     * Shake listener
     */
    @AnyThread
    public interface ShakeListener{
        void onShake(float volume);
        void onShakeEnd();
    }

    /**
     * @param listener Shake listener
     */
    public ShakeDetector(@NonNull Context context, @Nullable ShakeListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Set shake threshold
     * @param threshold
     * The higher it is, the less sensitive
     */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    int getSensorType() {
        return Sensor.TYPE_ACCELEROMETER;
    }

    @MainThread
    @Override
    public void onSensorChanged(SensorEvent event){
        float xSpeed = event.values[0];
        float ySpeed = event.values[1];
        float zSpeed = event.values[2];
        //two continuous values minus
        float lastGravity = this.gravity;
        // gravity starts at GRAVITY_EARTH, so a device at rest gives changes near zero. For
        // example, 9.81 followed by a reading of (0, 0, 10.5) gives 10.5, a change of 0.69, which
        // is above the default 0.299.
        this.gravity = (float) Math.sqrt(xSpeed * xSpeed + ySpeed * ySpeed + zSpeed * zSpeed);
        float velocity = Math.abs(this.gravity - lastGravity);
        //The speed is bigger indicate users are shaking device
        if (velocity > threshold) {
            lastShakeTime = System.currentTimeMillis();
            shaking = true;
            if (listener != null) {
                listener.onShake(velocity);
            }
        } else if(System.currentTimeMillis() - lastShakeTime > timeoutMs
                && shaking){
            // onShakeEnd needs a later event below the threshold, so if events stop, as after
            // stop(), no end is reported.
            shaking = false;
            if (listener != null){
                listener.onShakeEnd();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    private final long timeoutMs = 2000;
    private final long debounceMs = 2000;
    private boolean shaking = false;
    private long lastShakeTime = System.currentTimeMillis();
    private float gravity = SensorManager.GRAVITY_EARTH;
    private float threshold = 0.299f;

    private ShakeListener listener;
}
