/*
 * Part of the stand-in for the store's server (see StandInServer): the answer to HEAD on a file's
 * download link, which the app's HttpClientUtils.getRedirectedUrl sends before each download to
 * learn the direct link. The headers GET /download/<id> would give, no bytes, and no download
 * counted.
 *
 * Routing (in StandInServer.handle, right after the request body is read):
 *     if (DownloadHead.handle(this, exchange, path)) return;
 */
package com.lanvilor.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

class DownloadHead {

    static boolean handle(StandInServer server, HttpExchange exchange, String path) throws IOException {
        if (!exchange.getRequestMethod().equals("HEAD") || !path.startsWith("/download/")) {
            return false;
        }
        StandInServer.Item item;
        try {
            item = server.getItem(Long.parseLong(path.substring("/download/".length())));
        } catch (NumberFormatException e) {
            item = null;
        }
        if (item == null || item.directory) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + item.name + "\"");
            exchange.sendResponseHeaders(200, -1);
        }
        return true;
    }
}
