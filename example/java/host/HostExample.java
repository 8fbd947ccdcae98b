/*
 * Drives a uni-app plug-in off-device under Robolectric. run reads the plug-in registration,
 * starts its hook class, builds a first Activity with a Weex instance and binds the module, then
 * replays each step of the input file in order. At the end it tears down the components and the
 * module. The fields activity and instance always point at the Activity on top: show swaps both
 * whenever a module call starts a new Activity and rebinds the module, while components made
 * earlier keep the instance they were built with. Steps see ${name} replaced from vars, which only
 * login fills, so login must come before steps using ${uid} or ${token}.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.weex.AppHookProxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * A short host example, not a test: does the uni-app host's part under Robolectric and prints what the
 * plug-in answers. It reads the plug-in registration, starts the hook, and runs the steps of an input
 * file (-Dexample.steps, default example/steps.json):
 * {"login": mobile}              signs in at the app server as the JS page would, setting ${uid} and ${token}
 * {"call": name, "params": {..}} a module call by its @JSMethod name, each callback payload printed
 * {"component": name, "props": {..}} a component by its registered name, shown in the Activity, its props set
 * {"tap": "idName"}              a click on the view with that id in the Activity on top
 * {"text": "idName", "value": ..} text typed into the view with that id
 * {"result": {"requestCode", "resultCode"}} an activity result handed to the components
 * {"wait": ms}                   lets the main looper and the network answer
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Maps each plug-in name to its implementing class name, read from the registration file;
     * component looks up the class to build here.
     */
    private final Map<String, String> classes = new HashMap<>();
    /**
     * Holds the substitution values for ${key} in steps. It stays empty until a login step runs,
     * so placeholders in earlier steps stay as written.
     */
    private final Map<String, String> vars = new HashMap<>();
    /**
     * Holds each component created by a component step, in creation order; result and the final
     * teardown walk this list.
     */
    private final List<WXComponent<?>> components = new ArrayList<>();
    private Activity activity;
    private WXSDKInstance instance;
    /**
     * Only one module is kept: with several module entries in the registration, the last one read
     * wins.
     */
    private WXSDKEngine.DestroyableModule module;

    @Test
    public void run() throws Exception {
        // Only the first entry of nativePlugins is used; its plugins array and hooksClass drive
        // everything below.
        JSONObject plugin = JSON.parseObject(read("src/main/assets/dcloud_uniplugins.json"))
                .getJSONArray("nativePlugins").getJSONObject(0);
        for (Object o : plugin.getJSONArray("plugins")) {
            classes.put(((JSONObject) o).getString("name"), ((JSONObject) o).getString("class"));
        }
        Application app = RuntimeEnvironment.getApplication();
        // Utils is initialised before the hook runs, so plug-in code that asks Utils for the
        // application gets this one.
        Utils.init(app);
        ((AppHookProxy) Class.forName(plugin.getString("hooksClass")).newInstance()).onCreate(app);
        // module is still null here, so show only sets activity and instance; the loop below binds
        // the module to that instance.
        show(Robolectric.buildActivity(Activity.class).setup().get());
        for (Object o : plugin.getJSONArray("plugins")) {
            if ("module".equals(((JSONObject) o).getString("type"))) {
                module = (WXSDKEngine.DestroyableModule) Class.forName(((JSONObject) o).getString("class")).newInstance();
                // Binds the module to the first Activity's instance; show rebinds it whenever a
                // call moves to a new Activity.
                module.mWXSDKInstance = instance;
            }
        }
        // The path is relative to the working directory, since read resolves it with Paths.get.
        String steps = read(System.getProperty("example.steps", "example/steps.json"));
        for (Object o : JSON.parseArray(steps)) {
            // Substitution runs on the step's JSON text just before the step, so values set by a
            // login step reach only later steps; the replaced text is then parsed again.
            JSONObject step = JSON.parseObject(substitute(JSON.toJSONString(o)));
            System.out.println("> " + step);
            // A step acts on the first matching key in this order; a step with none of these keys
            // only waits.
            if (step.containsKey("login")) login(step.getString("login"));
            else if (step.containsKey("call")) call(step.getString("call"), step.getJSONObject("params"));
            else if (step.containsKey("component")) component(step.getString("component"), step.getJSONObject("props"));
            else if (step.containsKey("tap")) tap(step.getString("tap"));
            else if (step.containsKey("text")) ((TextView) find(step.getString("text"))).setText(step.getString("value"));
            else if (step.containsKey("result")) result(step.getJSONObject("result"));
            // A missing wait reads as 0, yet wait still idles the looper once, so each step gets
            // at least one 20 ms turn.
            wait(step.getIntValue("wait"));
        }
        // Each component gets pause before destroy, in creation order.
        for (WXComponent<?> component : components) {
            component.onActivityPause();
            component.onActivityDestroy();
        }
        // Precondition: the registration lists a module, since module is dereferenced here as the
        // last call.
        module.destroy();
    }

    private void show(Activity activity) {
        this.activity = activity;
        // fireEvent is overridden so that events a component sends toward JS are printed as ref,
        // type and JSON data.
        instance = new WXSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                System.out.println("event " + ref + " " + type + ": " + JSON.toJSONString(data));
            }
        };
        // Once a module exists, a newly shown Activity takes it over, so later calls run against
        // the new instance.
        if (module != null) module.mWXSDKInstance = instance;
    }

    private void login(String mobile) throws Exception {
        String server = System.getProperty("jwell.server", "http://127.0.0.1:8090");
        // The server comes from the jwell.server property, the same one Config.url reads; the path
        // is fixed.
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/jplat-im/im/login").openConnection();
        connection.setDoOutput(true);
        // Writing a form body with doOutput set makes this a POST; the verification code and
        // platform are fixed values.
        connection.getOutputStream().write(("mobile=" + URLEncoder.encode(mobile, "UTF-8") + "&code=1234&platform=2").getBytes(StandardCharsets.UTF_8));
        // Expects a JSON reply whose data object holds userId and token; those become ${uid} and
        // ${token}.
        JSONObject data = JSON.parseObject(new String(readAll(connection), StandardCharsets.UTF_8)).getJSONObject("data");
        vars.put("uid", data.getString("userId"));
        vars.put("token", data.getString("token"));
        System.out.println("signed in as " + vars.get("uid"));
    }

    private void call(String name, JSONObject params) throws Exception {
        // getMethods includes inherited public methods; the first one with @JSMethod and exactly
        // this name is used, and the loop returns after it.
        for (Method method : module.getClass().getMethods()) {
            if (method.getAnnotation(JSMethod.class) == null || !method.getName().equals(name)) continue;
            // Methods with no parameters get no arguments; any other is called as (params,
            // callback), with an empty object when the step gave no params.
            if (method.getParameterTypes().length == 0) {
                method.invoke(module);
            } else {
                method.invoke(module, params == null ? new JSONObject() : params, new JSCallback() {
                    @Override
                    public void invoke(Object data) {
                        System.out.println("callback " + name + ": " + JSON.toJSONString(data));
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        // Kept-alive callbacks print the same way, once per payload.
                        invoke(data);
                    }
                });
            }
            // Takes at most one Activity that the call started. Robolectric records starts instead
            // of running them, so the Activity is built here from the same Intent, extras
            // included, and becomes the one on top.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
                System.out.println("started " + next.getComponent().getClassName());
            }
            return;
        }
        // Reached only when no method matched; an unknown name is reported, not thrown.
        System.out.println("no @JSMethod " + name);
    }

    private void component(String name, JSONObject props) throws Exception {
        // Builds the component reflectively through the three-argument Weex constructor, with no
        // parent container.
        WXComponent<?> component = (WXComponent<?>) Class.forName(classes.get(name))
                .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                .newInstance(instance, null, new BasicComponentData(name));
        // The host view becomes the whole content of the top Activity, so later tap and text steps
        // search inside this component's views.
        component.createView();
        activity.setContentView(component.getHostView());
        components.add(component);
        // Matches each prop key against every @WXComponentProp name. Every matching setter is
        // called with the raw JSON value, and keys with no match are ignored.
        for (String key : props.keySet()) {
            for (Method method : component.getClass().getMethods()) {
                WXComponentProp prop = method.getAnnotation(WXComponentProp.class);
                if (prop != null && prop.name().equals(key)) {
                    method.invoke(component, props.get(key));
                }
            }
        }
    }

    /**
     * Reports a name that finds no view instead of failing.
     */
    private void tap(String idName) {
        View view = find(idName);
        System.out.println(view == null ? "no view " + idName : "tap " + idName);
        if (view != null) view.performClick();
    }

    /**
     * Resolves the id name within the Activity's own package and searches only the Activity on
     * top.
     */
    private View find(String idName) {
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    private void result(JSONObject result) {
        for (WXComponent<?> component : components) {
            // Every component created so far receives the same two codes, with null Intent data.
            component.onActivityResult(result.getIntValue("requestCode"), result.getIntValue("resultCode"), null);
        }
    }

    private static void wait(int ms) throws InterruptedException {
        // Sleeps in real time so network threads can answer, while the main looper advances in the
        // same 20 ms slices; for example, wait 100 gives about five turns.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    private String substitute(String text) {
        for (Map.Entry<String, String> var : vars.entrySet()) {
            // This is plain text replacement of each ${key}; a placeholder with no entry in vars
            // is left as is.
            text = text.replace("${" + var.getKey() + "}", var.getValue());
        }
        return text;
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * Reads the response body 4 KB at a time until the stream reports no more bytes.
     */
    private static byte[] readAll(HttpURLConnection connection) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = connection.getInputStream().read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
