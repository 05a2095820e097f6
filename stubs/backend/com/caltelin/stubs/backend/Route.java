// Part of the stand-in dispatch back end (stubs/backend): one HTTP endpoint.
package com.caltelin.stubs.backend;

public interface Route {
    Reply handle(Request request) throws Exception;
}
