/*
 * Runs under Robolectric with the manifest's Application. It checks that Application.getInstance
 * is that same object, that the HTTP and cache-proxy singletons exist, and that a user id of 42
 * round-trips through both SettingManager and UserDao.
 */
package cn.allenex.naptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import cn.allenex.naptime.http.CacheProxyServer;
import cn.allenex.naptime.http.HttpUtils;
import cn.allenex.naptime.model.User;
import cn.allenex.naptime.persistence.UserDao;
import cn.allenex.naptime.setting.SettingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: the manifest's Application is created and its singletons serve the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void manifestApplicationStartsWithItsSingletonsUsable() {
        // Clearing the static instance by reflection makes getInstance build a new SettingManager,
        // so the test does not reuse one left by other code in the same run.
        ReflectionHelpers.setStaticField(SettingManager.class, "mInstance", null);
        Application application = Application.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), application);
        assertNotNull(HttpUtils.getInstance());
        assertNotNull(CacheProxyServer.getInstance().getProxy());

        SettingManager.getInstance().setUser(42);
        assertEquals(42, SettingManager.getInstance().getUser());
        User user = new User();
        user.setUserID(42);
        // A second UserDao reads the user back, so the check passes only if the user was stored
        // beyond the first DAO instance.
        new UserDao(application).create(user);
        assertEquals(42, new UserDao(application).getUser().getUserID());
    }
}
