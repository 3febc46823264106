// Stand-in for the AWS SDK's Kinesis recorder, which keeps records on the phone and sends them to
// Kinesis streams. AWS cannot be had here. Records are kept as files under the directory given, and
// submitAllRecords posts each to POST {aws.kinesis.endpoint}/streams/{stream}, where the system
// property aws.kinesis.endpoint names the receiving server (the back-end stand-in serves it).
package aws.kinesis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import aws.auth.CognitoCachingCredentialsProvider;
import aws.regions.Regions;

public final class EventRecorder {

    private static final String RECORD_SUFFIX = ".rec";
    private static final Object SUBMIT_LOCK = new Object();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final File recordsDir;

    public EventRecorder(File directory, Regions region, CognitoCachingCredentialsProvider credentialsProvider) {
        this.recordsDir = new File(directory, "event_recorder");
    }

    /** Keeps the record in a file of its own under the stream's folder. */
    public void saveRecord(byte[] data, String streamName) throws IOException {
        File streamDir = new File(recordsDir, streamName);
        if (!streamDir.isDirectory() && !streamDir.mkdirs()) {
            throw new IOException("Cannot create " + streamDir);
        }
        // Named by time so records go out in the order saved; written under another suffix first
        // so a submit never reads a half-written record.
        File part = File.createTempFile(String.format(Locale.US, "%013d-%06d-", System.currentTimeMillis(), SEQUENCE.incrementAndGet() % 1000000), ".part", streamDir);
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(data);
        }
        File record = new File(streamDir, part.getName().replace(".part", RECORD_SUFFIX));
        if (!part.renameTo(record)) {
            part.delete();
            throw new IOException("Cannot store record " + record);
        }
    }

    /**
     * Posts every kept record, stream by stream in the order saved, and deletes each one the server
     * accepts (2xx). Stops at the first record not accepted and throws; it and the rest stay for the
     * next submit. Throws IllegalStateException, sending nothing, when aws.kinesis.endpoint is unset.
     */
    public void submitAllRecords() throws IOException {
        String endpoint = System.getProperty("aws.kinesis.endpoint");
        if (endpoint == null || endpoint.isEmpty()) {
            throw new IllegalStateException("aws.kinesis.endpoint is not set; records kept");
        }
        synchronized (SUBMIT_LOCK) {
            File[] streams = recordsDir.listFiles(File::isDirectory);
            if (streams == null) return;
            for (File streamDir : streams) {
                File[] records = streamDir.listFiles((dir, name) -> name.endsWith(RECORD_SUFFIX));
                if (records == null) continue;
                Arrays.sort(records);
                for (File record : records) {
                    int status = post(endpoint + "/streams/" + streamDir.getName(), Files.readAllBytes(record.toPath()));
                    if (status < 200 || status >= 300) {
                        throw new IOException("Record " + record.getName() + " of stream " + streamDir.getName() + " not accepted: HTTP " + status);
                    }
                    record.delete();
                }
            }
        }
    }

    private static int post(String url, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
