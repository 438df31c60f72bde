/* Stand-in for Appsee (com.appsee), which no registry serves: start() accepts the API key and
 * records nothing. */
package com.appsee;

public final class Appsee {

    private Appsee() {
    }

    public static void start(String apiKey) {
    }
}
