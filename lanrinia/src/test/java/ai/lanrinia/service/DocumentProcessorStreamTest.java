/*
 * Drives the Kafka Streams topology of DocumentProcessorStream through TopologyTestDriver, with
 * real Tika reading and a real EmbeddingService whose EmbeddingModel and MilvusServiceClient are
 * mocks. Each test writes a file into a temp directory and pipes a JSON upload naming it into the
 * uploaded topic. It then reads JSON events from the success or failure topic and checks the
 * captured Milvus insert. Topic names are written into the stream's fields before buildPipeline
 * wires the topology.
 */
package ai.lanrinia.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.MutationResult;
import io.milvus.param.R;
import io.milvus.param.dml.InsertParam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.TestInputTopic;
import org.apache.kafka.streams.TestOutputTopic;
import org.apache.kafka.streams.TopologyTestDriver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.test.util.ReflectionTestUtils;

class DocumentProcessorStreamTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    private final EmbeddingModel embeddingModel = mock(EmbeddingModel.class);
    private final MilvusServiceClient milvus = mock(MilvusServiceClient.class);
    private TopologyTestDriver driver;
    private TestInputTopic<String, String> uploads;
    private TestOutputTopic<String, String> successes;
    private TestOutputTopic<String, String> failures;

    @BeforeEach
    void buildPipeline() {
        DocumentProcessorStream stream = new DocumentProcessorStream(
                new TikaDocumentReaderService(), new EmbeddingService(embeddingModel, milvus));
        ReflectionTestUtils.setField(stream, "JB_DOCUMENT_UPLOADED_TOPIC", "uploaded");
        ReflectionTestUtils.setField(stream, "JB_DOCUMENT_PROCESS_SUCCESS_TOPIC", "success");
        ReflectionTestUtils.setField(stream, "JB_DOCUMENT_PROCESS_FAILURE_TOPIC", "failure");
        StreamsBuilder builder = new StreamsBuilder();
        stream.buildPipeline(builder);
        // The driver processes each piped record synchronously, so results can be read right after
        // pipeInput returns.
        driver = new TopologyTestDriver(builder.build());
        uploads = driver.createInputTopic("uploaded", new StringSerializer(), new StringSerializer());
        successes = driver.createOutputTopic("success", new StringDeserializer(), new StringDeserializer());
        failures = driver.createOutputTopic("failure", new StringDeserializer(), new StringDeserializer());
        // Defaults for the happy path: a two-float embedding and an insert that reports success;
        // the failure test overrides them step by step.
        when(embeddingModel.embed(anyString())).thenReturn(new float[] {0.25f, 0.5f});
        when(milvus.insert(any(InsertParam.class))).thenReturn(R.success(MutationResult.getDefaultInstance()));
    }

    @AfterEach
    void close() {
        driver.close();
    }

    private void upload(Path location) throws Exception {
        // The JSON keys username and location match the properties UploadEvent binds.
        uploads.pipeInput("key", MAPPER.writeValueAsString(
                Map.of("username", "jane", "location", location.toString())));
    }

    @Test
    void uploadIsEmbeddedStoredAndReportedAsSuccess() throws Exception {
        Path resume = Files.writeString(dir.resolve("resume.txt"), "Jane Doe\nSkills: Java, Kafka\n");
        upload(resume);

        assertThat(failures.isEmpty()).isTrue();
        // readValue throws when the topic is empty, so this also proves a success event was
        // produced.
        JsonNode event = MAPPER.readTree(successes.readValue());
        assertThat(event.get("username").asText()).isEqualTo("jane");
        assertThat(event.get("original_location").asText()).isEqualTo(resume.toString());
        assertThat(event.get("embedding_id").asText()).isNotBlank();

        ArgumentCaptor<InsertParam> insert = ArgumentCaptor.forClass(InsertParam.class);
        // verify without a count means exactly one insert.
        verify(milvus).insert(insert.capture());
        // Each field holds one value per row; with one row, get(0) is that row's value.
        Map<String, List<?>> row = insert.getValue().getFields().stream()
                .collect(Collectors.toMap(InsertParam.Field::getName, InsertParam.Field::getValues));
        assertThat(insert.getValue().getCollectionName()).isEqualTo("resume_embeddings");
        // The id stored in Milvus must be the embedding_id announced in the event.
        assertThat(row.get("id")).isEqualTo(List.of(event.get("embedding_id").asText()));
        assertThat((String) row.get("content").get(0)).contains("Skills: Java, Kafka");
        // The float array {0.25f, 0.5f} is expected as a list of Float.
        assertThat(row.get("embedding_vector").get(0)).isEqualTo(List.of(0.25f, 0.5f));
    }

    @Test
    void everyFailureGoesToTheFailureTopicWithDetails() throws Exception {
        Path resume = Files.writeString(dir.resolve("resume.txt"), "Jane Doe\nSkills: Java, Kafka\n");

        upload(Files.writeString(dir.resolve("blank.txt"), "   \n  \n"));
        assertFailure("No text content");

        upload(dir.resolve("missing.txt"));
        assertFailure("missing.txt");

        // An empty vector counts as a failed embedding even though insert would still succeed.
        when(embeddingModel.embed(anyString())).thenReturn(new float[0]);
        upload(resume);
        assertFailure("Failed to generate embeddings");

        // A one-float vector passes the embedding step, so the message of the refused insert has
        // to reach error_details.
        when(embeddingModel.embed(anyString())).thenReturn(new float[] {1f});
        when(milvus.insert(any(InsertParam.class))).thenReturn(R.failed(R.Status.UnexpectedError, "insert refused"));
        upload(resume);
        assertFailure("insert refused");

        assertThat(successes.isEmpty()).isTrue();
    }

    private void assertFailure(String details) throws Exception {
        JsonNode event = MAPPER.readTree(failures.readValue());
        assertThat(event.get("username").asText()).isEqualTo("jane");
        assertThat(event.get("error_details").asText()).contains(details);
        // get returns Java null for a missing key, so the event must carry embedding_id as an
        // explicit JSON null.
        assertThat(event.get("embedding_id").isNull()).isTrue();
    }
}
