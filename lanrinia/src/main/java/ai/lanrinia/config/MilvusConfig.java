/*
 * Provides the Milvus client as a Spring bean and prepares the resume_embeddings collection before
 * the client is handed out. The collection has a string primary key id, username, content and a
 * float vector sized from the embedding model, with VarChar limits of 64, 256 and 65535.
 */
package ai.lanrinia.config;

import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.DataType;
import io.milvus.param.ConnectParam;
import io.milvus.param.R;
import io.milvus.param.collection.CreateCollectionParam;
import io.milvus.param.collection.FieldType;
import io.milvus.param.collection.HasCollectionParam;

import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MilvusConfig {

    /**
     * Inserts have to name this same collection; the stream test expects resume_embeddings in each
     * InsertParam.
     */
    private static final String COLLECTION = "resume_embeddings";

    /**
     * Connects to Milvus and creates the collection that EmbeddingService inserts into when it is
     * missing, with a vector as wide as the embedding model's.
     */
    @Bean
    public MilvusServiceClient milvusClient(@Value("${milvus.host:localhost}") String host,
                                            @Value("${milvus.port:19530}") int port,
                                            EmbeddingModel embeddingModel) {
        MilvusServiceClient client = new MilvusServiceClient(
                ConnectParam.newBuilder().withHost(host).withPort(port).build());

        R<Boolean> exists = client.hasCollection(
                HasCollectionParam.newBuilder().withCollectionName(COLLECTION).build());
        // Boolean.TRUE.equals treats a null or false answer alike, so an unanswered check also
        // leads to createCollection, whose status then decides.
        if (!Boolean.TRUE.equals(exists.getData())) {
            // An existing collection is kept as it is, so its vector dimension stays whatever
            // dimensions() returned when it was first created.
            R<?> created = client.createCollection(CreateCollectionParam.newBuilder()
                    .withCollectionName(COLLECTION)
                    .addFieldType(FieldType.newBuilder().withName("id").withDataType(DataType.VarChar)
                            .withMaxLength(64).withPrimaryKey(true).build())
                    .addFieldType(FieldType.newBuilder().withName("username").withDataType(DataType.VarChar)
                            .withMaxLength(256).build())
                    .addFieldType(FieldType.newBuilder().withName("content").withDataType(DataType.VarChar)
                            .withMaxLength(65535).build())
                    .addFieldType(FieldType.newBuilder().withName("embedding_vector").withDataType(DataType.FloatVector)
                            .withDimension(embeddingModel.dimensions()).build())
                    .build());
            // Any status other than Success throws from the bean method, so the Spring context
            // does not start.
            if (created.getStatus() != R.Status.Success.getCode()) {
                throw new IllegalStateException("Milvus createCollection failed: " + created.getMessage());
            }
        }
        return client;
    }
}
