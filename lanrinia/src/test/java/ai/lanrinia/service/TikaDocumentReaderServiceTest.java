/*
 * Checks TikaDocumentReaderService.readSource on a real file in a JUnit temp directory and on one
 * that does not exist.
 */
package ai.lanrinia.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.ai.document.Document;
import org.springframework.core.io.FileSystemResource;

class TikaDocumentReaderServiceTest {

    @TempDir
    Path dir;

    @Test
    void readsTheTextOfAFile() throws Exception {
        Path file = Files.writeString(dir.resolve("resume.txt"), "Jane Doe\nSkills: Java, Kafka\n");

        // A plain text file is expected to yield exactly one Document holding its text.
        assertThat(new TikaDocumentReaderService().readSource(new FileSystemResource(file)))
                .map(Document::getText).singleElement().asString().contains("Skills: Java, Kafka");
    }

    @Test
    void missingFileThrowsWithTheCause() {
        // A missing file must raise a RuntimeException that keeps the underlying exception as its
        // cause and names the file in its message.
        assertThatThrownBy(() -> new TikaDocumentReaderService().readSource(new FileSystemResource(dir.resolve("none.txt"))))
                .isInstanceOf(RuntimeException.class)
                .hasCauseInstanceOf(Exception.class)
                .hasMessageContaining("none.txt");
    }
}
