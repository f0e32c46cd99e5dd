/*
 * Base for detectors that listen to one sensor type. The subclass names the type through
 * getSensorType, start registers this object with the SensorManager at game rate, and stop
 * unregisters it. Subclasses overriding start or stop must call the base version.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

public abstract class AbstractSensorDetector implements SensorEventListener {

    AbstractSensorDetector(@NonNull Context context) {
        this.context = context;
        sensorManager = (SensorManager)context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Get sensor type
     */
    abstract int getSensorType();

    @AnyThread
    @CallSuper
    public void start(){
        // Starting an already started detector stops it
        if (sensor != null){
            stop();
            return;
        }

        // If the device has no sensor of this type, sensor stays null, so a later start tries
        // again instead of stopping.
        sensor = sensorManager.getDefaultSensor(getSensorType());
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    @AnyThread
    @CallSuper
    public void stop(){
        if (sensor != null && sensorManager != null){
            sensorManager.unregisterListener(this, sensor);
        }
        sensor = null;
    }

    private Sensor sensor;
    private SensorManager sensorManager;
    private Context context;

}
