/*
 * Reads any resource Apache Tika can parse into Spring AI documents through TikaDocumentReader.
 */
package ai.lanrinia.service;

import java.util.List;

import org.springframework.ai.document.Document;
import org.springframework.ai.reader.tika.TikaDocumentReader;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class TikaDocumentReaderService implements DocumentReaderService {
    @Override
    public List<Document> readSource(Resource resource) {
        try {
            return new TikaDocumentReader(resource).read();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
