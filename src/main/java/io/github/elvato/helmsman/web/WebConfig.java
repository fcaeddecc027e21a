package io.github.elvato.helmsman.web;

import java.nio.file.Path;
import java.util.List;

/** Parsed configuration for the web module. TLS means "both files present". */
public record WebConfig(String bind, int port, Path tlsCert, Path tlsKey, List<String> trustedProxies) {

    /**
     * TLS is on only when both paths are set; WebSettings rejects having just one.
     */
    public boolean https() {
        return tlsCert != null && tlsKey != null;
    }
}
