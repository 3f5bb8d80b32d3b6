package ai.lanrinia.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An uploaded document to process: whose it is and where it lies (a path on disk or a URL).
 */
public class UploadEvent {
    @JsonProperty("username")
    private String username;

    /**
     * This value is passed to ResourceUtils.getURL, so it may be a plain file path or a URL.
     */
    @JsonProperty("location")
    private String location;

    public String getUsername() { return username; }

    public String getLocation() { return location; }
}
