/*
 * Drives compass views from accelerometer and magnetic field readings. The listener is registered
 * for both sensors just before the view appears and removed when it disappears, and each reading
 * is copied into mGravity or mGeoMagnetic. Once both arrays hold a reading, every new event
 * recomputes the heading in degrees and pushes it to the views in mCompassViews, which
 * storeViewCreateViewForObject fills and reloadCatalogView empties. Labels show the heading as
 * text; other views are rotated by an animation that starts from the angle kept in mLastAzimuth.
 */
package net.jalsavo.storebase;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;

import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.basekit.BKGeometry;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SensorViewBaseController extends StoreViewBaseController implements SensorEventListener
{
    protected SensorManager mSensorManager;
    protected Sensor mAccelerometer;
    protected Sensor mMagneticField;
    protected ArrayList<PapyrusObjectView> mCompassViews;
    /**
     * Latest copies of the two readings; null until the first event of each type, and both must be
     * set before any heading is computed.
     */
    protected float[] mGravity;
    protected float[] mGeoMagnetic;
    /**
     * End angle of the last rotation, stored negated and shared by all compass views.
     */
    protected float mLastAzimuth;

    public SensorViewBaseController(MainViewBaseController mainViewController)
    {
        super(mainViewController);
    }

    protected String getXmlName()
    {
        return BaseKit.isTablet() ? "sensorview_controller_tablet" : "sensorview_controller_phone";
    }

    public void initAttributes()
    {
        super.initAttributes();

        mSensorManager = (SensorManager)BaseKit.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        mCompassViews = new ArrayList<PapyrusObjectView>();
        mGravity = null;
        mGeoMagnetic = null;
        mLastAzimuth = 0.0f;
    }

    public void viewWillAppear()
    {
        super.viewWillAppear();
        // Both sensors report at SENSOR_DELAY_UI to the same onSensorChanged.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_UI);
    }

    public void viewDidDisappear()
    {
        super.viewDidDisappear();
        // Removes this listener from every sensor, so no compass updates run while hidden;
        // mGravity and mGeoMagnetic keep their last values.
        mSensorManager.unregisterListener(this);
    }

    protected StoreCatalog getDefaultCatalog()
    {
        return getMainStore().getCatalogForIdentifier("Default");
    }

    protected String getDefaultSubcatalog()
    {
        return null;
    }

    // StoreViewController
    public void reloadCatalogView()
    {
        // Cleared first so views from the previous catalog are dropped; new ones are added as
        // storeViewCreateViewForObject runs.
        mCompassViews.clear();
        super.reloadCatalogView();
    }

    protected void updateCompassViews()
    {
        float rotationMatrix[] = new float[16];
        float orientationAngles[] = new float[3];

        // No inclination matrix is requested (null); the 16-element array is filled as a 4x4
        // rotation matrix.
        SensorManager.getRotationMatrix(rotationMatrix, null, mGravity, mGeoMagnetic);
        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        float azimuth = BKGeometry.radiansToDegrees(orientationAngles[0]);
        // After conversion the azimuth lies between -180 and 180 degrees; adding 360 and taking
        // the remainder maps it to 0..360, e.g. -90 becomes 270 and 45 stays 45.
        azimuth = (azimuth + 360f) % 360f;

        for (PapyrusObjectView compassView : mCompassViews) {
            if (compassView instanceof PapyrusLabel) {
                PapyrusLabel label = (PapyrusLabel)compassView;
                String format;

                // Each label may set its own format property; the default gives one decimal, e.g.
                // 270.0.
                format = label.valueForProperty("format", "%.1f");
                label.setText(String.format(format, azimuth));
            } else {
                this.rotateCompassView(compassView, azimuth);
            }
        }

        // Stored negated to match the end angle that rotateCompassView animates to.
        mLastAzimuth = -azimuth;
    }

    protected void rotateCompassView(PapyrusObjectView compassView, float azimuth)
    {
        // Rotates the view opposite to the heading around its centre, starting from the previous
        // end angle; a heading of 90 turns it toward -90 degrees.
        RotateAnimation animation = new RotateAnimation(mLastAzimuth, -azimuth,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        animation.setDuration(250);
        // Holds the final rotation after the 250 ms animation ends instead of snapping back.
        animation.setFillAfter(true);

        compassView.startAnimation(animation);
    }

    //========================================================================================
    // StoreViewControllerDelegate
    //========================================================================================

    public PapyrusObjectView storeViewCreateViewForObject(StoreBaseView storeView,
                                                          PapyrusObject object,
                                                          PapyrusSbmlView sbmlView,
                                                          PapyrusObjectHelper objectHelper)
    {
        PapyrusObjectView view;

        view = sbmlView.createViewForStockObject(object, storeView, objectHelper);
        if (view != null) {
            // Views whose type property is compass are remembered for sensor updates; the view is
            // returned either way.
            String type = view.valueForProperty("type");
            if (type.equals("compass")) {
                mCompassViews.add(view);
            }
            return view;

        } else {
            return null;
        }
    }

    // SensorEventListener
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // SensorEventListener
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // A copy is kept because the stored reading must outlive this event object.
            mGravity = event.values.clone();
            if (mGravity != null && mGeoMagnetic != null) {
                this.updateCompassViews();
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeoMagnetic = event.values.clone();
            if (mGravity != null && mGeoMagnetic != null) {
                this.updateCompassViews();
            }
        }
    }

    public void release()
    {
        super.release();
    }

}
