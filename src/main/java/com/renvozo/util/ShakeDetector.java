/*
 * Turns accelerometer and magnetometer readings into two callbacks. Every accelerometer sample is
 * first checked for a shake, by comparing it with the last checked sample. It is then combined
 * with the latest magnetometer sample to give pitch, roll and azimuth in degrees. Sensors are
 * registered in the constructor, and unregister stops both. gravity and geomagnetic carry the
 * latest readings between events.
 */
package com.renvozo.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private Context context;
    private MotionListener listener;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private float lastX;        //上次检测时，加速度在x轴上的分量；
    private float lastY;        //上次检测时，加速度在y轴上的分量；
    private float lastZ;        //上次检测时，加速度在z轴上的分量；

    private long lastShakeTime; //上次检测的时间

    // 加速度传感器数据
    private float[] gravity = new float[3];
    // 旋转矩阵
    float[] rotationMatrix = new float[9];
    private float[] geomagnetic = new float[3];
    // 模拟方向传感器的数据
    private float[] orientation = new float[3];

    public ShakeDetector(Context context) {
        this.context = context;

        // Listening starts before setListener is called. Events before that are still processed,
        // but no callback fires.
        register();
    }


    /**
     * 判断手机摇动的方法
     *
     * @param event 传感器事件源，在onSensorChanged中已获得。
     */
    private void detectShake(SensorEvent event) {
        long nowTime = System.currentTimeMillis();
        long dbetweenTime = nowTime - lastShakeTime;
        // Samples less than 100 ms apart are ignored and do not update the last values.
        if (dbetweenTime < 100) {
            //两次检测的时间间隔太小，不予理会。
            return;
        }
        //记录当前时刻;
        lastShakeTime = nowTime;
        //获取x，y，z三个轴向的加速度;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        //计算当前加速度与上次检测时的加速度，在三个轴向各自的差，并求取三个轴向的总加速度差;
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        //更新上次三个方向上的加速度
        lastX = x;
        lastY = y;
        lastZ = z;
        //求三个总加速度差，并转化为标准力的单位值;
        double dSqrtForce = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / dbetweenTime * 10000;
        //大于某阈值，则判定为摇动。
        if (dSqrtForce >= 4000.0 && listener != null) {
            listener.onShake();
        }
    }


    /**
     * 计算角度的工具方法；
     */
    private void computeOrientation() {
        SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
        SensorManager.getOrientation(rotationMatrix, orientation);

        //计算出来的数据，方位角是 从磁场到x轴，俯仰角是x轴到平面，倾斜角是y轴到平面；
        double azimuth = Math.toDegrees(orientation[0]);
        // getOrientation fills [azimuth, pitch, roll] in radians. The listener receives them in
        // degrees in the order pitch, roll, azimuth.
        double pitch = Math.toDegrees(orientation[1]);
        double roll = Math.toDegrees(orientation[2]);

        if (listener != null) {
            listener.onOrientation(pitch, roll, azimuth);
        }
    }

    public void setListener(MotionListener listener) {
        this.listener = listener;
    }

    public void register() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }


        if (sensorManager != null) {
            try {
                // SENSOR_DELAY_FASTEST gives the highest event rate. A registration failure is
                // caught and printed, and the other sensor is then not registered.
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST);
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // The shake check runs before gravity is replaced. Orientation is recomputed only on
        // accelerometer events, using the most recent magnetometer reading.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            detectShake(event);

            gravity = event.values;
            computeOrientation();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public interface MotionListener {
        void onShake();

        void onOrientation(double pitch, double roll, double azimuth);
    }
}
