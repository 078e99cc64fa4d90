package kr.co.fennenia.yulhyulgangho;

import java.net.HttpURLConnection;
import java.net.URL;

import net.jalsavo.papyrus.basekit.UIDevice;

import stubs.server.StubServer;

/** Asks the store stand-in what it holds for this device, through its own HTTP interface. */
final class StandIn {
    private StandIn() {
    }

    /** POSTs /store/v1/<pathAndQuery> as this device; gives the status code. */
    static int post(String pathAndQuery) throws Exception {
        int port = Integer.getInteger("stubs.server.port", StubServer.DEFAULT_PORT);
        HttpURLConnection request = (HttpURLConnection) new URL("https://127.0.0.1:" + port + "/store/v1/" + pathAndQuery).openConnection();
        request.setRequestMethod("POST");
        request.setRequestProperty("Device-Identifier", UIDevice.getCurrentDevice().getUniqueIdentifier());
        return request.getResponseCode();
    }
}
