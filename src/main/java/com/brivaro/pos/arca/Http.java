/*
 * Sends one SOAP request through a single shared HttpClient. Every outcome becomes either the
 * response text or an ArcaException with a message fit for the cashier: address errors, unexpected
 * status codes, network failures and interruption each get their own message. Parsing what comes
 * back is left to the caller.
 */
package com.brivaro.pos.arca;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * SOAP 1.1 over HTTP for the ARCA services. A SOAP fault comes back with
 * HTTP 500, so its body is returned too and the parsers read the fault.
 */
final class Http {

    /**
     * Shared by all calls. Connection attempts give up after 15 seconds, and redirects are
     * followed except from https to http.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Http() {}

    /** Posts one envelope and returns the answer's body. */
    static String post(String url, String soapAction, String body) throws ArcaException {
        HttpRequest request;
        try {
            // Spaces around the configured address are trimmed, and the whole exchange is limited
            // to 60 seconds. The SOAPAction value is always sent in quotes, as an empty pair when
            // none is given.
            request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "text/xml; charset=utf-8")
                    .header("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
        } catch (IllegalArgumentException e) {
            // Bad syntax, or a scheme other than http or https, is reported by URI.create or the
            // builder as IllegalArgumentException.
            throw new ArcaException("Wrong ARCA address: " + url, e);
        }
        try {
            HttpResponse<String> response = CLIENT.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            int code = response.statusCode();
            String answer = response.body();
            // Any 2xx answer is returned. A 500 is returned only when its body mentions Fault, so
            // a 500 carrying an HTML error page throws as HTTP 500.
            if (code / 100 == 2 || (code == 500 && answer != null && answer.contains("Fault"))) {
                return answer;
            }
            throw new ArcaException("ARCA answered HTTP " + code);
        } catch (IOException e) {
            // A refused connection carries no message of its own; its kind is shown instead.
            throw new ArcaException("Cannot reach ARCA at " + url.trim() + ": "
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception replaces the
            // InterruptedException.
            Thread.currentThread().interrupt();
            throw new ArcaException("Interrupted", e);
        }
    }
}
