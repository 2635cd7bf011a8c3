package net.galrevik.installer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import lombok.Setter;

/**
 * Asks the licence server whether a key is valid. The system property license.url, when set, takes
 * the place of the given address.
 */
public class License {
    @Setter
    private String license;
    private final String url;
    @Getter
    private boolean valid;

    public License(String license, String url) {
        this.license = license;
        this.url = System.getProperty("license.url", url);
    }

    /**
     * Only an HTTP 200 answer makes the key valid; any other answer, or no answer, leaves it invalid.
     */
    public void requestSnet() {
        try {
            URI uri = URI.create(url + "?license=" + URLEncoder.encode(license, StandardCharsets.UTF_8));
            HttpResponse<Void> response = HttpClient.newHttpClient()
                    .send(HttpRequest.newBuilder(uri).GET().build(), HttpResponse.BodyHandlers.discarding());
            valid = response.statusCode() == 200;
        } catch (Exception e) {
            valid = false;
        }
    }
}
