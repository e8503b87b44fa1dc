/*
 * Fragment that reports the live-engineering server's state in one text view, chosen from its
 * START_LIVE_SERVER argument; it only reads the server's state and never starts or stops it.
 */
package com.sylenia.tripod.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylenia.tripod.R;
import com.sylenia.tripod.nanoserver.LiveEngineeringServer;

/**
 * Shows the state of the live-engineering server: started, stopping, or nothing to do when the
 * fragment has no START_LIVE_SERVER argument.
 */
public class LiveEnginneringFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.backbone_fragment_no_action_layout, container, false);
        TextView stateText = (TextView) view.findViewById(R.id.textView1);
        Bundle arguments = getArguments();
        // A missing bundle and a missing key both fall to the no-action title, so the boolean is
        // read only when the key was set.
        if (arguments == null || !arguments.containsKey("START_LIVE_SERVER")) {
            stateText.setText(R.string.tripod_title_no_action);
        } else if (arguments.getBoolean("START_LIVE_SERVER")) {
            // The no-argument getInstance gives null until a server has been made; null and a
            // server that is not alive both show "not started".
            LiveEngineeringServer server = LiveEngineeringServer.getInstance();
            stateText.setText(server != null && server.isAlive()
                    ? "Live Engineering Server started" : "Live Engineering Server not started");
        } else {
            // A false argument only changes the text; the server itself is not touched here.
            stateText.setText(R.string.tripod_title_stopping_live_server);
        }
        return view;
    }
}
