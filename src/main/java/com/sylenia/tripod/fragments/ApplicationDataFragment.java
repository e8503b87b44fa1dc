/*
 * Shows a screen that starts an embedded HTTP server on port 9999, addressed by the device's Wi-Fi
 * IP, and displays its URL. onResume starts the server when there is none or it has stopped, and a
 * stop button and onDestroy stop it. The server is given a one-item list holding a template file
 * under the app's external files directory. A nested NanoHTTPD subclass reads template1/index.html
 * from the assets and returns it for every request.
 */
package com.sylenia.tripod.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sylenia.tripod.R;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.nanoserver.LiveEngineeringServer;
import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApplicationDataFragment extends Fragment implements View.OnClickListener {
    private TextView serverIpText;
    /**
     * Created in startServer and kept so that onResume can check isAlive and the stop button and
     * onDestroy can stop it; null until the first start.
     */
    private LiveEngineeringServer server;
    private final static String TAG = ApplicationDataFragment.class.getSimpleName();
    /**
     * Shared by the URL shown to the user, the server built in startServer and the nested server.
     */
    private static final int SERVER_PORT = 9999;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.backbone_fragment_application_data_layout, container, false);
        // Set by startServer to the server URL and cleared by the stop button.
        serverIpText = (TextView) view.findViewById(R.id.backbone_nono_serverip);
        ImageButton closeServerBtn = (ImageButton) view.findViewById(R.id.backbone_stop_nano);
        closeServerBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts only when no server exists or the last one has stopped, for example after the
        // stop button, so resuming with a live server leaves it running.
        if (server == null || !server.isAlive()) {
            startServer();
        }
    }

    private void startServer() {
        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress returns the IPv4 address packed in an int with the first octet in the low
        // byte.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        // Low byte first: an int of 0x0101A8C0 gives 192.168.1.1.
        String ipAddressString = String.format("%d.%d.%d.%d", (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));

        // The URL is displayed and logged before the server starts, so it shows even if the start
        // below fails.
        serverIpText.setText("http://" + ipAddressString + ":" + SERVER_PORT);
        BLog.i(TAG, "IP_INFO http://" + ipAddressString + ":" + SERVER_PORT);


        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            String dataDir = info.applicationInfo.dataDir;
            List<File> files = new ArrayList<>();
            // getExternalFilesDir(null) is the app-specific external directory; the template path
            // is built beneath it.
            String externalFilesDir = getActivity().getExternalFilesDir(null).getAbsolutePath();
            File template = new File(externalFilesDir + "/template1/index.html");
            files.add(template);
            // The server receives the Wi-Fi address as host, the port, the one-file list and the
            // activity.
            server = new LiveEngineeringServer(ipAddressString, SERVER_PORT, files, getActivity());
            // start can throw IOException, for instance when the port is already bound. The error
            // is only logged, and server still holds the new instance.
            server.start();
        } catch (PackageManager.NameNotFoundException e) {
            BLog.e(TAG, "onResume() :: " + e);
        } catch (IOException ioe) {
            BLog.e(TAG, "onResume() :: " + ioe);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (server != null) {
            // Stops the server when the fragment is destroyed so the port is released.
            server.stop();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backbone_stop_nano) {
            if (server != null) {
                // The stopped instance is kept. onResume then finds it not alive and starts a new
                // one.
                server.stop();
                Toast.makeText(getActivity(), "Server Stopped", Toast.LENGTH_SHORT).show();
                serverIpText.setText("");
            }
        }
    }

    /**
     * HTTP server that serves the bundled template page
     */
    private class TemplateServer extends NanoHTTPD {


        /**
         * Only the port is passed, with no host, so it listens on all interfaces.
         */
        public TemplateServer() throws IOException {
            super(SERVER_PORT);
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parameters, Map<String, String> files) {
            logHeaders(header);
            InputStream indexStream = null;
            try {
                // Each request reopens the asset and returns it, whatever the URI or method.
                indexStream = getActivity().getAssets().open("template1/index.html");
            } catch (IOException e) {
                e.printStackTrace();
            }

            String res = null;
            try {
                // The buffer is sized by available() and filled by a single read, and the bytes
                // are decoded with the platform default charset.
                byte[] buffer = new byte[indexStream.available()];
                indexStream.read(buffer);
                res = new String(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new Response(res);
        }

        /**
         * Joins each header as "key : value" on its own line.
         */
        private void logHeaders(Map<String, String> header) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : header.entrySet()) {
                sb.append(e.getKey() + " : " + e.getValue() + "\n");
            }
        }

    }
}
