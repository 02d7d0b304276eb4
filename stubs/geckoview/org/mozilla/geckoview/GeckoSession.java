// Stand-in for GeckoView's GeckoSession: no renderer behind it, it only keeps the last address
// that the app asked it to load.
package org.mozilla.geckoview;

public class GeckoSession {
    private GeckoRuntime runtime;
    private String uri;

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public void loadUri(String uri) {
        this.uri = uri;
    }
}
