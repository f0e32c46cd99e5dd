package ry;

import android.app.Activity;
import android.app.Application;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.renvozo.meitupic.meltenor.core.redirect.RedirectMaterialControl;
import com.renvozo.meitupic.meltenor.selector.SubModuleDataManager;
import com.renvozo.mtcpdownload.DownloadManager;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionManager;
import com.renvozo.toolcollection.videoeditor.subscription.billing.BillingDataSource;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import storage.StorageUtil;

/**
 * Before each test: the bus's main-thread poster forgets deliveries that the previous test left
 * queued. Robolectric drops the main looper's messages between tests, and the poster, which sends
 * one message per batch, would otherwise wait for the dropped one and deliver no MAIN event again.
 * The bus also forgets the screens of earlier tests (an activity or fragment, or an object of one, such as
 * IMGStickerActivity's subscriber) and their application (App hears the bus for its run): Robolectric drops them without destroying them, so they never
 * unregister, and a later test's event would reach them (a private subscriber class, which ART calls,
 * is refused by the JVM's reflection). So are the material lists (SubModuleDataManager) those screens kept.
 * The store stand-in and the member state start unpaid: a purchase an earlier test set is forgotten.
 * Glide (one for the process) stops: the images the dropped screens asked for would otherwise be
 * handed to the main looper while Robolectric sets up this test, and Robolectric runs the main
 * looper's messages before it makes this test's ActivityThread, so an old screen's image, and the
 * layout it asks for, would reach framework code that reads the current application (an NPE in the
 * test's setup). This test's first image starts a new Glide on its own application.
 */
public class MainPosterReset implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // The material lists that dropped screens listen to (a screen's close stops its list) are
            // forgotten, so a later test's screen loads its own instead of getting theirs replayed.
            Field lists = SubModuleDataManager.class.getDeclaredField("instances");
            lists.setAccessible(true);
            ((Map<?, ?>) lists.get(null)).clear();
            // The app's single instances are made again for this test: the redirect's material control forgets an
            // earlier test's screen waiting on it, the app downloads an earlier test's tasks and application, and the
            // store stand-in and the member state start unpaid (a purchase that an earlier test set is forgotten;
            // this test's App makes its own from its own preferences).
            for (Field single : new Field[]{RedirectMaterialControl.class.getDeclaredField("instance"),
                    DownloadManager.class.getDeclaredField("instance"), BillingDataSource.class.getDeclaredField("instance"),
                    SubscriptionManager.class.getDeclaredField("INSTANCE")}) {
                single.setAccessible(true);
                single.set(null, null);
            }
            // The file provider reads its roots once: they are this test's folders, not an earlier test's.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // The storage helper forgets its external root too: each test has its own, and an earlier
            // test's root has no free space registered (an editor would find none and close).
            StorageUtil.reset();
            // Glide's loads for the dropped screens end here, before Robolectric runs the main looper
            // without an ActivityThread (see above). A load still waiting on the network is dropped when
            // its answer comes: the stopped pools would refuse its next step on the network's thread, an
            // uncaught error that the app's crash reporter answers by ending the process.
            Field current = Glide.class.getDeclaredField("glide");
            current.setAccessible(true);
            Object glide = current.get(null);
            if (glide != null) {
                Object jobs = field(field(glide, "engine"), "engineJobFactory");
                for (String pool : new String[]{"diskCacheExecutor", "sourceExecutor", "sourceUnlimitedExecutor", "animationExecutor"}) {
                    ((ThreadPoolExecutor) field(field(jobs, pool), "delegate")).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
                }
            }
            Glide.tearDown();
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            Object bus = instance.get(null);
            if (bus == null) {
                return;
            }
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) field(bus, "typesBySubscriber")).keySet())) {
                if (ofAScreen(subscriber)) {
                    ((EventBus) bus).unregister(subscriber);
                }
            }
            Object poster = field(bus, "mainThreadPoster");
            if (poster == null) {
                return;
            }
            synchronized (poster) {
                Object queue = field(poster, "queue");
                set(queue, "head", null);
                set(queue, "tail", null);
                set(poster, "handlerActive", false);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean ofAScreen(Object subscriber) throws IllegalAccessException {
        if (subscriber instanceof Activity || subscriber instanceof Fragment || subscriber instanceof Application) {
            return true;
        }
        for (Field field : subscriber.getClass().getDeclaredFields()) {
            if (field.getName().equals("this$0")) {
                field.setAccessible(true);
                Object outer = field.get(subscriber);
                return outer instanceof Activity || outer instanceof Fragment;
            }
        }
        return false;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
