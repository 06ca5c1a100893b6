package ru.brinetia.intercom.support;

import android.util.Patterns;

import com.evsaria.dev.java.classes.callbacks.Callback1;
import com.evsaria.dev.java.classes.items.Item;
import com.evsaria.dev.java.libs.debug.Debug;
import com.evsaria.dev.java.tools.ToolsThreads;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import kotlin.Unit;

import ru.brinetia.intercom.controllers.cloud.ControllerCloud;
import ru.brinetia.intercom.models.Device;

public class ToolsNetwork {

    public static boolean isCorrectDoorStationUrl(String url) {

        if (url == null || url.length() == 0)
            return false;

        return Patterns.WEB_URL.matcher(toDoorStationUrl(url) + ":80").matches();
    }

    public static String toDoorStationUrl(String url) {
        // replace removes every occurrence of each scheme text, not only a leading one.
        return url
                .replace("http://", "")
                .replace("https://", "");
    }

    public static void hasLocalIp(Device device, Callback1<Boolean> callback) {

        ToolsThreads.INSTANCE.thread(() -> {

            // Starts false, so a bad URL or an unresolvable host reports "not local" and the
            // callback still runs.
            Item<Boolean> res = new Item<>(false);

            try {
                URL url = new URL(ControllerCloud.INSTANCE.getServer(device, false, false));
                InetAddress byName = Inet4Address.getByName(url.getHost());
                // isSiteLocalAddress is true for the private ranges 10.x.x.x, 172.16–31.x.x and
                // 192.168.x.x.
                res.setA(byName.isSiteLocalAddress());
            } catch (UnknownHostException | MalformedURLException e) {
                Debug.INSTANCE.err(e);
            }

            // Runs once after the try, whether resolution succeeded or failed.
            ToolsThreads.INSTANCE.main(() -> {
                callback.callback(res.getA());
                return Unit.INSTANCE;
            });

            return Unit.INSTANCE;
        });
    }

}
