/*
 * Turns a document's text into one embedding vector and stores it, together with the username and
 * the full text, as one row in the Milvus collection resume_embeddings. It returns a fresh random
 * UUID as the row id, which callers put on their completion event. Failures surface as
 * RuntimeException, which DocumentProcessorStream turns into failure events.
 */
package ai.lanrinia.service;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.MutationResult;
import io.milvus.param.R;
import io.milvus.param.dml.InsertParam;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.model.EmbeddingUtils;
import org.springframework.stereotype.Service;

@Service
public class EmbeddingService {

    private static final Logger logger = LoggerFactory.getLogger(EmbeddingService.class);

    private final EmbeddingModel embeddingModel;
    private final MilvusServiceClient milvusClient;

    public EmbeddingService(EmbeddingModel embeddingModel, 
                          MilvusServiceClient milvusClient) {
        this.embeddingModel = embeddingModel;
        this.milvusClient = milvusClient;
    }

    /**
     * Each field below holds a single value, so one call inserts exactly one row; the field names
     * and the vector length must match the collection's schema.
     */
    public String processAndStoreEmbeddings(String username, String textContent) {
        logger.info("Processing embeddings for user: {}", username);

        // Generate embeddings using OpenAI
        float[] embeddings = embeddingModel.embed(textContent);
        // An empty vector is rejected rather than stored, because it could not be searched
        // against.
        if (embeddings.length == 0) {
            throw new RuntimeException("Failed to generate embeddings from OpenAI");
        }

        logger.info("Generated embeddings with {} dimensions", embeddings.length);

        // Generate unique ID for this embedding
        String embeddingId = UUID.randomUUID().toString();

        // Prepare fields for Milvus insertion
        List<InsertParam.Field> fields = Arrays.asList(
                new InsertParam.Field("id", Collections.singletonList(embeddingId)),
                new InsertParam.Field("username", Collections.singletonList(username)),
                new InsertParam.Field("content", Collections.singletonList(textContent)),
                new InsertParam.Field("embedding_vector", Collections.singletonList(EmbeddingUtils.toList(embeddings)))
        );

        // Create insert parameters
        InsertParam insertParam = InsertParam.newBuilder()
                .withCollectionName("resume_embeddings")
                .withFields(fields)
                .build();

        // Insert into Milvus
        R<MutationResult> insertResult = milvusClient.insert(insertParam);
        // The insert outcome arrives as a status code inside R, so any code other than success is
        // turned into an exception; without this check the caller would publish an id with no
        // stored row.
        if (insertResult.getStatus() != R.Status.Success.getCode()) {
            throw new RuntimeException("Failed to insert into Milvus: " + insertResult.getMessage());
        }

        logger.info("Successfully stored embeddings in Milvus with ID: {}", embeddingId);
        // A new UUID is made on every call, so reprocessing the same upload stores a second row
        // with a different id.
        return embeddingId;
    }
}
