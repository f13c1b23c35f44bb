/*
 * Tests the native app module. createAsync opens an app on a database file and resolves its new id
 * with the current state, and dispatchCommand records a patch and emits it. Destroying the React
 * instance disposes every app. Each test starts a fresh JsSide and uses OT.db in the files folder.
 */
package ro.fenrelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OTNativeAppModuleTest {
    private JsSide js;
    private OTNativeAppModule module;
    private String db;

    @Before
    public void start() {
        js = new JsSide().start();
        module = js.module(OTNativeAppModule.class);
        db = new File(RuntimeEnvironment.getApplication().getFilesDir(), "OT.db").getPath();
    }

    private JsSide.JsPromise createAsync(String dbPath) {
        JsSide.JsPromise promise = new JsSide.JsPromise();
        module.createAsync(dbPath, promise);
        return promise;
    }

    @Test
    public void createAsyncResolvesNewIdsAndState() {
        // Ids count up from 1 within one module, and a fresh database has the empty string as its
        // state.
        assertEquals(Arrays.asList(1.0, ""), createAsync(db).value);
        assertEquals(Arrays.asList(2.0, ""), createAsync(db).value);
    }

    @Test
    public void createAsyncRejectsFailedInitAndKeepsNoCommandInterface() {
        // A path under the database file itself cannot be opened, so init fails, no app 1 exists,
        // and the later command emits nothing.
        JsSide.JsPromise promise = createAsync(new File(db, "missing/OT.db").getPath());

        assertTrue(promise.message, promise.message.startsWith("During native init: cannot open "));
        module.dispatchCommand(1, "lost");
        assertTrue(js.events.isEmpty());
    }

    @Test
    public void dispatchCommandEmitsStateChangedAndKeepsState() {
        createAsync(db);
        module.dispatchCommand(1, "wipe");
        // App 7 was never created, so its command is dropped without an event.
        module.dispatchCommand(7, "unknown app");

        Map<String, Object> event = new HashMap<>();
        event.put("app", 1.0);
        event.put("patch", "wipe");
        assertEquals(1, js.events.size());
        assertArrayEquals(new Object[]{"stateChanged", event}, js.events.get(0));
        // A second app on the same file sees the earlier patch as one line of state.
        assertEquals(Arrays.asList(2.0, "wipe\n"), createAsync(db).value);
    }

    @Test
    public void instanceDestroyDisposesEverything() {
        createAsync(db);
        // After destroy, late commands emit nothing and both of the module's maps are empty.
        js.reactInstanceManager.destroy();
        module.dispatchCommand(1, "late");

        assertTrue(js.events.isEmpty());
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(module, "mApps").isEmpty());
        assertTrue(ReflectionHelpers.<Map<?, ?>>getField(module, "mCmdInterfaces").isEmpty());
    }
}
