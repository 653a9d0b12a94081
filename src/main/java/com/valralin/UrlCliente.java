package com.valralin;

/**
 * The backend's address: "https://" + host + uri is the base of the app's calls.
 */
public class UrlCliente {

    /**
     * Public and not final, so tests repoint it at a local server.
     */
    public static String host = "localhost";
    public static String uri = "/api";
}
