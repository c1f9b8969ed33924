/*
 * Wraps a response's body so that reading it reports progress. Each read through source() adds the
 * bytes read to a running total and posts a FileLoadEvent with that total and the content length
 * on DingBus. The content type and length come straight from the wrapped body.
 */
package cn.lorvezo.dingbox.update;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class FileResponseBody extends ResponseBody {

    Response response;

    public FileResponseBody(Response response) {
        this.response = response;
    }

    @Override
    public MediaType contentType() {
        return response.body().contentType();
    }

    @Override
    public long contentLength() {
        return response.body().contentLength();
    }

    @Override
    public BufferedSource source() {
        // Every call to source() starts a new counter at zero.
        ForwardingSource source = new ForwardingSource(response.body().source()) {
            long bytesRead = 0;
            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long readCount = super.read(sink, byteCount);
                // End of stream (-1) adds nothing but still posts one last event with the final
                // total.
                bytesRead += readCount == -1 ? 0 : readCount;
                FileLoadEvent event = new FileLoadEvent();
                event.setReadBytes(bytesRead);
                // OkHttp reports -1 here when the length is unknown.
                event.setTotalBytes(FileResponseBody.this.contentLength());
                DingBus.getInstance().post(event);
                return readCount;
            }
        };

        return Okio.buffer(source);
    }
}
