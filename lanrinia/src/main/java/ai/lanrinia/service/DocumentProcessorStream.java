/*
 * Builds a Kafka Streams topology that turns each document upload event into a completion event
 * and publishes it to a success topic or a failure topic. Spring passes the StreamsBuilder to
 * buildPipeline during bean setup. Each record's value then goes through processDocument, which
 * reads the document at the event's location, joins its text, and hands it to EmbeddingService for
 * storage. processDocument never throws: any exception becomes a completion event with non-empty
 * error details, and the split uses that field to choose the topic. Record keys pass through
 * unchanged.
 */
package ai.lanrinia.service;

import ai.lanrinia.model.CompletionEvent;
import ai.lanrinia.model.UploadEvent;

import java.util.stream.Collectors;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Branched;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.Produced;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.document.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.UrlResource;
import org.springframework.kafka.support.serializer.JsonSerde;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

@Component
public class DocumentProcessorStream {

    private static final Logger logger = LoggerFactory.getLogger(DocumentProcessorStream.class);

    /**
     * buildPipeline reads these topic fields, so it depends on them being injected before it runs;
     * each falls back to the default shown when the property is absent.
     */
    @Value("${jb.document.uploaded.topic:jb-document-uploaded}")
    private String JB_DOCUMENT_UPLOADED_TOPIC;
    
    @Value("${jb.document.process.success.topic:jb-document-process-success}")
    private String JB_DOCUMENT_PROCESS_SUCCESS_TOPIC;
    
    @Value("${jb.document.process.failure.topic:jb-document-process-failure}")
    private String JB_DOCUMENT_PROCESS_FAILURE_TOPIC;

    private final DocumentReaderService documentService;
    private final EmbeddingService embeddingService;

    public DocumentProcessorStream(DocumentReaderService documentService,
                                 EmbeddingService embeddingService) {
        this.documentService = documentService;
        this.embeddingService = embeddingService;
    }

    @Autowired
    public void buildPipeline(StreamsBuilder streamsBuilder) {
        // Create input stream from upload events
        KStream<String, UploadEvent> inputStream = streamsBuilder.stream(
                JB_DOCUMENT_UPLOADED_TOPIC,
                Consumed.with(
                    Serdes.String(),
                    new JsonSerde<>(UploadEvent.class)
                )
        );

        // Process the documents and split the stream based on processing results
        inputStream
            .map((eventKey, event) -> {
                logger.info("Received upload event for user: {} at location: {}", 
                    event.getUsername(), event.getLocation());
                // processDocument runs synchronously inside the stream, so a slow read or
                // embedding call holds up later records; the incoming key is kept on both output
                // topics.
                return new KeyValue<>(eventKey, processDocument(event));
            })
            .split()
            .branch((key, value) -> value.getErrorDetails() == null || value.getErrorDetails().isEmpty(),
                Branched.withConsumer(successStream -> successStream
                    .to(JB_DOCUMENT_PROCESS_SUCCESS_TOPIC,
                        Produced.with(Serdes.String(), new JsonSerde<>(CompletionEvent.class)))))
            .branch((key, value) -> value.getErrorDetails() != null && !value.getErrorDetails().isEmpty(),
                Branched.withConsumer(failureStream -> failureStream
                    .to(JB_DOCUMENT_PROCESS_FAILURE_TOPIC,
                        Produced.with(Serdes.String(), new JsonSerde<>(CompletionEvent.class)))));

        logger.info("Resume processing pipeline configured successfully");
    }

    private CompletionEvent processDocument(UploadEvent uploadEvent) {
        try {
            // Extract text content from the document
            String textContent = documentService.readSource(
                    new UrlResource(ResourceUtils.getURL(uploadEvent.getLocation())))
                .stream().map(Document::getText).collect(Collectors.joining("\n"));
            
            // Text that is only whitespace is treated like a failed read and goes down the failure
            // path through the catch below.
            if (textContent == null || textContent.trim().isEmpty()) {
                throw new RuntimeException("No text content extracted from resume");
            }

            // Process and store embeddings
            String embeddingId = embeddingService.processAndStoreEmbeddings(
                uploadEvent.getUsername(), 
                textContent
            );

            // Create success result
            CompletionEvent result = new CompletionEvent(
                uploadEvent.getUsername(),
                uploadEvent.getLocation(),
                "Resume processed successfully"
            );
            // The id is set only on success; it is the key of the row EmbeddingService stored.
            result.setEmbeddingId(embeddingId);

            logger.info("Successfully processed resume for user: {} with embedding ID: {}", 
                uploadEvent.getUsername(), embeddingId);
            return result;

        } catch (Exception e) {
            // Catching every exception, including reader, embedding and store failures, means one
            // bad upload yields a failure event instead of stopping the stream.
            logger.error("Error processing resume: {}", e.getMessage(), e);
            // Error details must be non-empty so the event is routed to the failure topic
            String errorDetails = e.getMessage();
            // An exception with a null or empty message falls back to toString(), which gives at
            // least the exception class name.
            if (errorDetails == null || errorDetails.isEmpty()) {
                errorDetails = e.toString();
            }
            return new CompletionEvent(
                uploadEvent.getUsername(),
                uploadEvent.getLocation(),
                "Resume processing failed",
                errorDetails
            );
        }
    }
}
