/*
 * Registers an accelerometer and a magnetic field sensor with Robolectric's sensor manager and
 * opens the sensor sub view. It then sends one reading from each sensor to every registered
 * listener and checks the heading that the compass screen prints.
 */
package net.jalsavo.bookapp.sensorview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import kr.co.fennenia.yulhyulgangho.AppStart;
import net.jalsavo.bookapp.Steps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The compass shows the heading that the accelerometer and the magnetometer give. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SensorViewTest {
    @Test
    public void compassShowsTheHeading() throws Exception {
        AppStart app = AppStart.launch();
        // The shadow of the application's sensor manager lets the test add sensors and push
        // readings that the app's listeners receive.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the sensor sub view opens, so they already exist when the
        // screen looks them up; Robolectric's manager starts with none.
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        Steps.subview(app, "sensor");
        // The controller check comes before any reading is sent, so a wrong screen fails here and
        // not on the heading text.
        assertTrue(Steps.controller(app, "sensor") instanceof SensorViewController);

        // Lying flat, with the field's north a quarter turn to the device's left: it points east.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 9.8f }).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { -20f, 0f, -40f }).build());
        // Settling lets the screen update from the two readings before its text is read.
        app.settle();
        app.screenshot("compass");
        assertTrue(app.shownText().toString(), app.shownText().contains("Heading 90"));
    }
}
