// Stand-in for GeckoView's profiler: no Gecko threads exist here, so the profile names each
// requested thread once with this process's ids (android.os.Process), GeckoMain under a child
// process of processType "tab", as Gecko's own profile does.
package org.mozilla.geckoview;

import android.os.Process;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfilerController {
    private static String[] threads = new String[0];

    private ProfilerController() {}

    public static void startProfiler(String[] aFilters, String[] aFeaturesArr) {
        threads = aFilters.clone();
    }

    public static GeckoResult<byte[]> stopProfiler() {
        try {
            JSONArray parent = new JSONArray();
            JSONArray tab = new JSONArray();
            for (String name : threads) {
                boolean main = "GeckoMain".equals(name);
                (main ? tab : parent).put(new JSONObject().put("name", name)
                        .put("processType", main ? "tab" : "default")
                        .put("pid", Process.myPid()).put("tid", Process.myTid()));
            }
            JSONObject profile = new JSONObject().put("threads", parent)
                    .put("processes", new JSONArray().put(new JSONObject().put("threads", tab)));
            return GeckoResult.fromValue(profile.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return GeckoResult.fromException(e);
        }
    }
}
