/*
 * Adapts FemasDeepPlugin to the hybrid plugin host, handing each call the host's activity and
 * sending results back through the PluginContext.
 */
package com.talsaza.femas.deep.plugin;

import android.util.Log;

import org.syvarel.hybridx.plugin.INativePlugin;
import org.syvarel.hybridx.plugin.PluginContext;

public class DeepSupervisePlugin extends FemasDeepPlugin implements INativePlugin {
    @Override
    public void destroy() {
        Log.d("DeepSupervisePlugin", "destroy.");
    }

    @Override
    public void execute(PluginContext context, String action, String args) {
        // Each callback from the inherited dispatcher is passed to context.callback unchanged; for
        // action "1003" the dispatcher sends none, so the host gets no reply.
        execute(context.getActivity(), action, args, new DeepPluginListener() {
            @Override
            public void callBack(boolean successful, String value) {
                context.callback(successful, value);
            }
        });
    }
}
