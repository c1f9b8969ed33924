package testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import standin.server.StandInServer;

/**
 * Base of the app's tests: the manifest's application (Robolectric creates it), the REST stand-in
 * server on the loopback, and, after each test, the app's process-wide holders cleared, since
 * Robolectric keeps static fields from one test to the next while it gives each a new Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Classes whose static singletons or context holders outlive a test. */
    private static final String[] HOLDERS = {
            "android.support.v4.content.LocalBroadcastManager",
            "com.evrodor.dingcare.BoxApplication",
            "com.evrodor.dingcare.utils.ImageLoader",
            "cn.lorvezo.mydoctor.base.activity.BaseApplication",
            "cn.lorvezo.mydoctor.base.util.ToastUtils",
            "cn.lorvezo.mydoctor.common.widgets.LorvezoToast",
            "cn.lorvezo.mydoctor.common.sharepref.SharePrefWrapper",
            "cn.lorvezo.mydoctor.common.sharepref.SpDbHelper",
            "cn.lorvezo.mydoctor.common.utils.LogcatHelper",
            "com.evrodor.dingbox.DingApplication",
            "com.evrodor.dingbox.DingManager",
            "com.evrodor.dingbox.BoxManager",
            "com.evrodor.dingbox.base.uibase.activity.BaseActivity",
            "com.evrodor.dingbox.DingBoxDirector",
            "com.evrodor.dingbox.common.sharepref.SharePrefWrapper",
            "com.evrodor.dingbox.base.database.dingboxdb.DingBoxDB",
            "com.evrodor.dingbox.base.database.dingboxdb.BoxDBController",
            "com.evrodor.dingbox.base.database.dingboxdb.DeviceInfoDBController",
            "com.evrodor.dingbox.base.database.dingboxdb.PlanDBController",
            "com.evrodor.dingbox.base.database.dingboxdb.RecordDBController",
            "com.evrodor.dingbox.base.database.dingboxdb.ReminderDBController",
            "com.evrodor.dingbox.base.database.dingboxdb.ReminderInfoController",
            "com.evrodor.dingbox.base.database.dingboxdb.ReminderMedicineDBController",
            "com.evrodor.dingbox.base.database.dingboxdb.ReminderPlanTimeDBController",
            "com.evrodor.dingbox.base.database.dingboxdb.UserInfoDBController",
            "com.evrodor.dingbox.base.uibase.dialog.DingToast",
    };

    protected StandInServer server;
    protected Application app;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.start();
    }

    /** Stops the stand-in server; its address stays set, so the app's requests find nothing there. */
    protected void serverDown() {
        String address = System.getProperty("dingcare.server");
        server.stop();
        System.setProperty("dingcare.server", address);
    }

    @After
    public void stopServerAndClearHolders() throws Exception {
        for (ServiceController<?> service : services) {
            service.get().onDestroy();     // its own clean-up (timers); its clients are gone
        }
        server.stop();
        for (String name : HOLDERS) {
            Class<?> c = Class.forName(name, false, getClass().getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Class<?> t = f.getType();
                boolean holder = t == c || Context.class.isAssignableFrom(t) || SQLiteOpenHelper.class.isAssignableFrom(t);
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && holder) {
                    f.setAccessible(true);
                    f.set(null, null);
                } else if (Modifier.isStatic(m) && Collection.class.isAssignableFrom(t)) {
                    f.setAccessible(true);
                    ((Collection<?>) f.get(null)).clear();
                }
            }
        }
    }

    /** The intent of the next activity the app starts (waits for it). */
    protected Intent next() {
        return Wait.next(app);
    }

    /** Opens the activity the intent names, as Android would, and returns it once resumed. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the next activity the app starts. */
    protected <T extends Activity> T openNext() {
        return open(next());
    }

    /**
     * Makes bindService on the given service reach a real instance of it, created as Android would
     * (Robolectric otherwise hands a bound client no binder), and returns that instance.
     */
    protected <S extends Service> S bindable(Class<S> service) {
        Intent intent = new Intent(app, service);
        ServiceController<S> controller = Robolectric.buildService(service, intent).create();
        services.add(controller);
        S s = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, service), s.onBind(intent));
        return s;
    }
}
