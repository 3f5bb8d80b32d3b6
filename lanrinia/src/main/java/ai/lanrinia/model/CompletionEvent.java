/*
 * Holds the result of processing one uploaded document as a JSON-mapped event. It records who
 * uploaded the document, where it was, and a status message. On success it carries the stored
 * embedding id, and on failure it carries the error details.
 */
package ai.lanrinia.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

public class CompletionEvent {
    @JsonProperty("username")
    private String username;

    @JsonProperty("original_location")
    private String originalLocation;

    @JsonProperty("message")
    private String message;

    /**
     * Filled from the local clock, with no time zone, when the object is created; setTimestamp can
     * replace it.
     */
    @JsonProperty("timestamp")
    private LocalDateTime timestamp = LocalDateTime.now();

    @JsonProperty("embedding_id")
    private String embeddingId;

    /**
     * DocumentProcessorStream routes by this field alone: a non-empty value sends the event to the
     * failure topic, and null or empty sends it to the success topic.
     */
    @JsonProperty("error_details")
    private String errorDetails;

    // Default constructor for Jackson
    public CompletionEvent() {}

    // Constructor for success events
    public CompletionEvent(String username, String originalLocation, String message) {
        this();
        this.username = username;
        this.originalLocation = originalLocation;
        this.message = message;
    }

    // Constructor for error events
    public CompletionEvent(String username, String originalLocation, String message, String errorDetails) {
        // Reuses the success constructor so only errorDetails differs; embeddingId stays null on
        // failure events.
        this(username, originalLocation, message);
        this.errorDetails = errorDetails;
    }

    // Getters and setters
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    
    public String getOriginalLocation() { return originalLocation; }
    public void setOriginalLocation(String originalLocation) { this.originalLocation = originalLocation; }
    
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    
    public LocalDateTime getTimestamp() { return timestamp; }
    public void setTimestamp(LocalDateTime timestamp) { this.timestamp = timestamp; }
    
    public String getEmbeddingId() { return embeddingId; }
    public void setEmbeddingId(String embeddingId) { this.embeddingId = embeddingId; }
    
    public String getErrorDetails() { return errorDetails; }
    public void setErrorDetails(String errorDetails) { this.errorDetails = errorDetails; }
}
