package com.sylenia.tripod.nanoserver;

/**
 * The served NanoHTTPD 2.1.1 (fi.iki.elonen) under the name the files of this package use.
 * Response, IHTTPSession and Method are its member types.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }
}
